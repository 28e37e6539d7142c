package com.dortedor.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.work.Configuration

/**
 * The application: the process-wide Context, the activity that is resumed now (the TV remote
 * sends its keys there), the subscription status restored from its cache, and the keep-alive
 * chain started once per process. WorkManager starts on
 * demand with this configuration.
 */
class MyApp : Application(), Configuration.Provider {

    var currentActivity: Activity? = null
        private set

    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        app = this
        SubscriptionHelper.init(this)
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                if (currentActivity === activity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
        KeepAliveWorker.scheduleInitial(this)
    }

    companion object {
        private lateinit var app: MyApp

        @get:JvmName("instanceProperty")
        val instance: MyApp
            get() = app

        fun getInstance(): MyApp = app
    }
}
