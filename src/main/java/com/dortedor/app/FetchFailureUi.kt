package com.dortedor.app

import android.view.View

/**
 * @param activity Host activity for UI
 * @param isAutoUpdate Whether this was an automatic refresh
 */
internal fun fetchFailureUi(activity: TvProChannelListActivity, isAutoUpdate: Boolean) {
    activity.loadingIndicator.visibility = View.GONE
    activity.swipeRefreshLayout.isRefreshing = false
    // A failed fetch keeps any loaded channels; the empty filter runs only after a manual fetch
    // with nothing loaded.
    if (!isAutoUpdate && activity.channels.isEmpty()) {
        activity.filterChannels("")
    }
}
