/*
 * Wires the remote layout's buttons to RemoteClient commands and connects to a TV that NsdHelper
 * finds. onCreate starts discovery and stops it at the first resolved TV, whose host and port go
 * to RemoteClient. onDestroy stops discovery and disconnects.
 */
package com.dortedor.app.remote

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.dortedor.app.databinding.ActivityRemoteBinding

/** The phone as the TV's remote: finds the TV through NSD and sends RemoteServer's commands. */
class RemoteActivity : AppCompatActivity() {
    private lateinit var binding: ActivityRemoteBinding
    private lateinit var nsdHelper: NsdHelper
    private val remoteClient = RemoteClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRemoteBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBackNav.setOnClickListener { finish() }

        // The connection state later replaces the searching and connecting messages set below.
        remoteClient.onConnectionStateChanged = { connected ->
            binding.tvStatus.text = if (connected) "Connected" else "Disconnected"
        }

        // Each button sends one fixed command name on every tap.
        mapOf(
            binding.btnUp to "UP", binding.btnDown to "DOWN", binding.btnLeft to "LEFT",
            binding.btnRight to "RIGHT", binding.btnOk to "OK", binding.btnMenu to "MENU",
            binding.btnBackRemote to "BACK", binding.btnChUp to "CH_UP", binding.btnChDown to "CH_DOWN",
            binding.btnVolUp to "VOL_UP", binding.btnVolDown to "VOL_DOWN"
        ).forEach { (button, command) ->
            button.setOnClickListener { remoteClient.sendCommand(command) }
        }

        binding.tvStatus.text = "Searching for TV..."
        nsdHelper = NsdHelper(this)
        nsdHelper.discoverServices { service ->
            runOnUiThread {
                // The first TV resolved is the one this screen drives
                nsdHelper.stopDiscovery()
                // The hop to the UI thread is needed because NsdHelper calls back on an NSD
                // thread, and views may be touched only from the main thread.
                binding.tvStatus.text = "Connecting to ${service.serviceName}..."
                remoteClient.connect(service.host, service.port)
            }
        }
    }

    override fun onDestroy() {
        // Safe after an earlier stop, since stopDiscovery does nothing once its listener is
        // cleared.
        nsdHelper.stopDiscovery()
        remoteClient.disconnect()
        super.onDestroy()
    }
}
