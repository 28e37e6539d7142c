/*
 * Routes a tapped app entry once the subscription check answers: premium users open
 * TvProChannelListActivity with the app's url and name as "M3U_URL" and "PROVIDER_NAME", and
 * others go to PrimeBuyActivity.
 */
package com.dortedor.app

import android.content.Intent
import com.dortedor.app.model.OttApp

class YourAppStatusCallback(
    private val homeActivity: HomeActivity,
    private val app: OttApp
) : SubscriptionHelper.SubscriptionStatusCallback {

    override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
        // Skips navigation if HomeActivity is finishing or destroyed by the time the asynchronous
        // check returns.
        if (!homeActivity.isFinishing && !homeActivity.isDestroyed) {
            if (isPremium) {
                val intent = Intent(homeActivity, TvProChannelListActivity::class.java)
                intent.putExtra("M3U_URL", app.url)
                intent.putExtra("PROVIDER_NAME", app.name)
                homeActivity.startActivity(intent)
            } else {
                homeActivity.startActivity(Intent(homeActivity, PrimeBuyActivity::class.java))
            }
        }
    }
}
