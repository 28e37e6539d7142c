/*
 * Routes a tapped TV show once the subscription check answers: premium users go to
 * TvShowDetailActivity with the show as the "TV_SHOW_DATA" extra, and others go to
 * PrimeBuyActivity.
 */
package com.dortedor.app

import android.content.Intent
import com.dortedor.app.model.TvShow

class TvShowStatusCallback(
    private val homeActivity: HomeActivity,
    private val tvShow: TvShow
) : SubscriptionHelper.SubscriptionStatusCallback {

    override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
        // Skips navigation if HomeActivity is finishing or destroyed by the time the asynchronous
        // check returns.
        if (!homeActivity.isFinishing && !homeActivity.isDestroyed) {
            if (isPremium) {
                val intent = Intent(homeActivity, TvShowDetailActivity::class.java)
                intent.putExtra("TV_SHOW_DATA", tvShow)
                homeActivity.startActivity(intent)
            } else {
                homeActivity.startActivity(Intent(homeActivity, PrimeBuyActivity::class.java))
            }
        }
    }
}
