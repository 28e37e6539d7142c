/*
 * Keeps the channel list the player steps through, held as one in-memory reference that callers
 * replace or clear.
 */
package com.dortedor.app.utils

import com.dortedor.app.model.TvChannel

object PlayerPlaylistManager {
    private var currentPlaylist: List<TvChannel> = emptyList()

    val playlist: List<TvChannel>
        get() = currentPlaylist

    fun setPlaylist(playlist: List<TvChannel>) {
        currentPlaylist = playlist
    }

    fun getChannelAtIndex(index: Int): TvChannel? {
        // Out-of-range indexes, including negatives and any index into an empty list, return null
        // instead of throwing.
        return if (index in currentPlaylist.indices) currentPlaylist[index] else null
    }

    fun clearPlaylist() {
        currentPlaylist = emptyList()
    }
}
