/*
 * Replaces the activity's channels with a fetched list while keeping the scroll position. It stops
 * the loading indicators, preloads the guide from the first channel that has an EPG URL, swaps the
 * list, rebuilds categories and reapplies the current search. An empty fetch never overwrites
 * existing channels.
 */
package com.dortedor.app

import android.util.Log
import android.view.View
import com.dortedor.app.model.M3uChannel
import com.dortedor.app.utils.EpgParser

/**
 * @param activity Host activity for UI
 * @param parsedChannels Freshly fetched list
 * @param isAutoUpdate Whether this was an automatic refresh
 */
internal fun applyFetchedChannels(
    activity: TvProChannelListActivity,
    parsedChannels: List<M3uChannel>,
    isAutoUpdate: Boolean
) {
    activity.loadingIndicator.visibility = View.GONE
    activity.swipeRefreshLayout.isRefreshing = false

    if (parsedChannels.isNotEmpty()) {
        // Only manual refreshes drop the cached guide; auto-updates keep it.
        if (!isAutoUpdate) EpgParser.clearEpgCache()
        val epgUrl = parsedChannels.find { !it.epgUrl.isNullOrEmpty() }?.epgUrl
        if (epgUrl != null) {
            EpgParser.preloadEpg(epgUrl)
        }
        val layoutManager = activity.rvChannels.layoutManager
        // Captured before clearing so the scroll position can be restored once filtering
        // repopulates the list.
        val state = layoutManager?.onSaveInstanceState()
        activity.channels.clear()
        activity.channels.addAll(parsedChannels)
        activity.updateCategories()
        if (activity.searchEditText.text.isNotEmpty()) {
            activity.filterChannels(activity.searchEditText.text.toString())
        } else {
            activity.filterChannels("")
        }
        state?.let { activity.rvChannels.layoutManager?.onRestoreInstanceState(it) }
    } else {
        // Filtering an empty list lets the activity show its empty state after a manual fetch.
        if (!isAutoUpdate && activity.channels.isEmpty()) {
            activity.filterChannels("")
        } else {
            Log.w("TvProChannel", "Fetched empty list during auto-update, keeping existing data.")
        }
    }
}
