/*
 * Opens a TCP connection to a given address on a background coroutine and sends text commands over
 * it, one per line. connect sets the socket, writer and isConnected flag that sendCommand and
 * disconnect share. onConnectionStateChanged is called on the main thread: true once connected,
 * false on failure or disconnect. sendCommand sends nothing until connect has succeeded.
 */
package com.dortedor.app.remote

import java.io.PrintWriter
import java.net.InetAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class RemoteClient {
    private var socket: Socket? = null
    private var writer: PrintWriter? = null
    private var isConnected = false
    
    var onConnectionStateChanged: ((Boolean) -> Unit)? = null

    fun connect(ip: InetAddress, port: Int) {
        GlobalScope.launch(Dispatchers.IO) {
            try {
                socket = Socket(ip, port)
                // Autoflush is on, so each println leaves at once without a separate flush.
                writer = PrintWriter(socket!!.getOutputStream(), true)
                isConnected = true
                launch(Dispatchers.Main) {
                    onConnectionStateChanged?.invoke(true)
                }
                // RemoteServer never answers, so this read ends only when the connection is closed or lost
                val own = socket!!
                try { while (own.getInputStream().read() != -1) {} } catch (e: Exception) {}
                // Runs only if this socket is still the current one and no disconnect has happened
                // yet, so a finished read does not close twice or report false twice.
                if (isConnected && socket === own) disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                launch(Dispatchers.Main) {
                    onConnectionStateChanged?.invoke(false)
                }
            }
        }
    }

    fun sendCommand(cmd: String) {
        // Commands issued before the connection is up, or after a disconnect, are dropped without
        // notice.
        if (!isConnected) return
        GlobalScope.launch(Dispatchers.IO) {
            try {
                writer?.println(cmd)
                // PrintWriter keeps write errors to itself, so a lost connection shows only here.
                if (writer?.checkError() == true) disconnect()
            } catch (e: Exception) {
                e.printStackTrace()
                disconnect()
            }
        }
    }

    fun disconnect() {
        isConnected = false
        try {
            writer?.close()
        } catch (e: Exception) {}
        try {
            socket?.close()
        } catch (e: Exception) {}
        // Posted to the main thread because disconnect is also called from IO coroutines in
        // connect and sendCommand.
        GlobalScope.launch(Dispatchers.Main) {
            onConnectionStateChanged?.invoke(false)
        }
    }
}
