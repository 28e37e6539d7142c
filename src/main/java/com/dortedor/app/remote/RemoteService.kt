/*
 * Android service that keeps the remote server alive: onCreate starts RemoteServer and advertises
 * its port through NsdHelper, and onDestroy undoes both in reverse order. It cannot be bound, and
 * START_STICKY asks the system to recreate it after it is killed.
 */
package com.dortedor.app.remote

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class RemoteService : Service() {
    private lateinit var nsdHelper: NsdHelper

    override fun onCreate() {
        super.onCreate()
        nsdHelper = NsdHelper(this)
        RemoteServer.start()
        nsdHelper.registerService(RemoteServer.PORT)
        Log.d("RemoteService", "Remote service started on TV")
    }

    override fun onDestroy() {
        nsdHelper.unregisterService()
        RemoteServer.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return Service.START_STICKY
    }
}
