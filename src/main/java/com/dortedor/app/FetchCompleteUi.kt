package com.dortedor.app

import android.view.View

/**
 * @param activity Host activity for UI
 * @param isAutoUpdate Whether this was an automatic refresh
 */
internal fun fetchCompleteUi(activity: TvProChannelListActivity, isAutoUpdate: Boolean) {
    activity.loadingIndicator.visibility = View.GONE
    activity.swipeRefreshLayout.isRefreshing = false
    // Only a manual fetch with no channels loaded refilters; auto-updates leave the current list
    // untouched.
    if (!isAutoUpdate && activity.channels.isEmpty()) {
        activity.filterChannels("")
    }
}
