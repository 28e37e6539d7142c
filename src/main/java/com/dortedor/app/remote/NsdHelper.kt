/*
 * Wraps NsdManager so the TV calls registerService and unregisterService, and the phone calls
 * discoverServices and stopDiscovery. Each start call keeps its listener, because NsdManager needs
 * that same listener to undo it. The listener is cleared on undo or when the start fails. Every
 * service of the type that is found is resolved, and only resolved ones reach the caller.
 */
package com.dortedor.app.remote

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/**
 * Network service discovery for the TV remote: the TV registers RemoteServer's port under
 * SERVICE_TYPE, the phone discovers that type and resolves the TV's address and port.
 */
class NsdHelper(context: Context) {
    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    /**
     * Set only between a register call and its undo or failure; unregisterService does nothing
     * while it is null.
     */
    private var registrationListener: NsdManager.RegistrationListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    fun registerService(port: Int) {
        val serviceInfo = NsdServiceInfo().apply {
            serviceName = SERVICE_NAME
            serviceType = SERVICE_TYPE
            // The port is the only value that differs per registration. NsdManager may rename the
            // service if the name is taken on the network, and onServiceRegistered logs the name
            // actually used.
            setPort(port)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) {
                Log.d(TAG, "Registered ${info.serviceName}")
            }

            override fun onRegistrationFailed(info: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "Registration failed: $errorCode")
                // Cleared so a later unregisterService does not hand NsdManager a listener it
                // never accepted.
                registrationListener = null
            }

            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, errorCode: Int) {}
        }
        registrationListener = listener
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun unregisterService() {
        registrationListener?.let { nsdManager.unregisterService(it) }
        registrationListener = null
    }

    /** Calls onResolved (on an NSD thread) with the host and port of each TV found. */
    fun discoverServices(onResolved: (NsdServiceInfo) -> Unit) {
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(service: NsdServiceInfo) {
                // Each found service gets its own ResolveListener. A failed resolve is only
                // logged, so that TV never reaches onResolved.
                nsdManager.resolveService(service, object : NsdManager.ResolveListener {
                    override fun onServiceResolved(info: NsdServiceInfo) = onResolved(info)

                    override fun onResolveFailed(info: NsdServiceInfo, errorCode: Int) {
                        Log.e(TAG, "Resolve failed: $errorCode")
                    }
                })
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e(TAG, "Discovery failed: $errorCode")
                // Cleared so a later stopDiscovery does not pass a listener whose discovery never
                // started.
                discoveryListener = null
            }

            override fun onDiscoveryStarted(serviceType: String) {}
            // A lost service is not reported; callers keep whatever they already resolved.
            override fun onServiceLost(service: NsdServiceInfo) {}
            override fun onDiscoveryStopped(serviceType: String) {}
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        discoveryListener = listener
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    }

    fun stopDiscovery() {
        discoveryListener?.let { nsdManager.stopServiceDiscovery(it) }
        discoveryListener = null
    }

    companion object {
        private const val TAG = "NsdHelper"
        const val SERVICE_TYPE = "_omnixremote._tcp"
        const val SERVICE_NAME = "OMNIX TV"
    }
}
