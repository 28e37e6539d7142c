package com.dortedor.app

import com.google.gson.Gson
import com.dortedor.app.db.AppDatabase
import com.dortedor.app.db.FavoriteEntity
import com.dortedor.app.model.M3uChannel
import com.dortedor.app.model.TvChannel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * @param activity Host activity for UI
 * @param item Selected item
 */
internal suspend fun toggleFavorite(activity: TvProChannelListActivity, item: M3uChannel) {
    val db = AppDatabase.getDatabase(activity)
    val dao = db.favoriteDao()
    // The channel URL is the favorite's id, so channels sharing a URL share one favorite entry.
    val isFav = dao.isFavorite(item.url)

    if (!isFav) {
        // Prepare TvChannel object for serialization
        val tvChannel = TvChannel(
            name = item.name,
            logo = item.logo,
            url = item.url,
            cookie = Gson().toJson(item.headers),
            drmLicenseUrl = item.drmLicenseKey ?: "",
            drmScheme = item.drmScheme ?: "",
            userAgent = item.headers["User-Agent"] ?: ""
        )

        // The "TV_CHANNEL" type tells readers of details to decode it as a TvChannel.
        val favorite = FavoriteEntity(
            id = item.url,
            name = item.name,
            logo = item.logo,
            type = "TV_CHANNEL",
            details = Gson().toJson(tvChannel)
        )
        dao.insertFavorite(favorite)
        // The toast cannot be shown from a background dispatcher, so switch to Main only after the
        // database write.
        withContext(Dispatchers.Main) { addedFavoriteToast(activity) }
    } else {
        dao.deleteFavoriteById(item.url)
        withContext(Dispatchers.Main) { removedFavoriteToast(activity) }
    }
}
