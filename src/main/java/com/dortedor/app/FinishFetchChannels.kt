/*
 * Resets the loading UI after a fetch. A manual fetch that leaves the list empty also reruns an
 * empty filter.
 */
package com.dortedor.app

import android.view.View

private fun TvProChannelListActivity.finishFetchChannels(isAutoUpdate: Boolean) {
    loadingIndicator.visibility = View.GONE
    swipeRefreshLayout.isRefreshing = false
    if (!isAutoUpdate && channels.isEmpty()) {
        filterChannels("")
    }
}
