package com.dortedor.app

import android.widget.Toast

/**
 * @param activity Host activity for UI
 */
internal fun addedFavoriteToast(activity: TvProChannelListActivity) {
    // Toast must be shown on the main thread; toggleFavorite switches to Dispatchers.Main before
    // calling this.
    Toast.makeText(activity, "Added to Favorites", Toast.LENGTH_SHORT).show()
}
