package com.dortedor.app

import android.widget.Toast

/**
 * @param activity Host activity for UI
 */
internal fun removedFavoriteToast(activity: TvProChannelListActivity) {
    // Toast must be shown on the main thread; toggleFavorite switches to Dispatchers.Main before
    // calling this.
    Toast.makeText(activity, "Removed from Favorites", Toast.LENGTH_SHORT).show()
}
