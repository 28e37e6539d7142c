/*
 * Finishes starting playback once a source URL has been resolved. First it may publish a list of
 * alternative sources to the activity and its stream-option row. Then it starts the player with
 * the resolved URL, the source's DRM scheme and key, and any headers. The Ref.ObjectRef parameters
 * are mutable holders read through element.
 */
package com.dortedor.app

import androidx.recyclerview.widget.LinearLayoutManager

import com.dortedor.app.adapter.StreamOptionAdapter
import com.dortedor.app.model.LiveMatchSource

import android.view.View

import kotlin.jvm.internal.Ref

internal fun resolveVideoUrlAndPlayContinuation(
    activity: TvVideoPlayerActivity,
    customSourcesToSet: Ref.ObjectRef<List<LiveMatchSource>?>,
    source: LiveMatchSource,
    resolvedUrl: Ref.ObjectRef<String>,
    startPos: Long,
    resolvedHeaders: HashMap<String, String>
) {
    // Avoids touching views or starting playback for an activity that is going away.
    if (activity.isFinishing || activity.isDestroyed) return
    val csToSet = customSourcesToSet.element
    // Only a list of two or more sources replaces availableSources. A null or single-entry list
    // leaves it and currentSourceUrl unchanged.
    if (csToSet != null && csToSet.size > 1) {
        activity.availableSources = csToSet
        // Sources whose URL contains this marker string keep the option row hidden.
        if (!source.url.contains("resolver.example")) {
            activity.rvStreamOptions.visibility = View.VISIBLE
            // Picking an option restarts from the beginning rather than saving the position.
            val adapter = StreamOptionAdapter(activity.availableSources) { selected ->
                activity.switchSource(selected, saveCurrentPosition = false)
            }
            activity.rvStreamOptions.adapter = adapter
            activity.rvStreamOptions.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            // Highlights the option whose URL equals the resolved one, or the first if none does.
            adapter.currentlyPlayingIndex = activity.availableSources.indexOfFirst { it.url == resolvedUrl.element }.coerceAtLeast(0)
        } else {
            activity.rvStreamOptions.visibility = View.GONE
        }
        activity.currentSourceUrl = resolvedUrl.element
    }

    val scheme = source.effectiveDrmScheme()
    val key = source.effectiveDrmKey()
    // A case-insensitive substring test, so ".../live.MPD?token=x" is treated as MPD.
    val isResolvedMpd = resolvedUrl.element.contains(".mpd", ignoreCase = true)
    // An empty header map is passed as null.
    activity.startPlayback(
        startPos, resolvedUrl.element,
        activity.isLiveTv, isResolvedMpd,
        scheme, key,
        if (resolvedHeaders.isNotEmpty()) resolvedHeaders else null
    )
}
