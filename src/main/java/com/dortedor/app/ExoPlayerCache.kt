/*
 * Lazily creates one process-wide media cache of up to 200 MB under the app's cache directory,
 * evicting the least recently used content past that size. Every caller gets the same instance
 * until releaseCache drops it.
 */
package com.dortedor.app

import android.content.Context
import androidx.media3.database.ExoDatabaseProvider
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

object ExoPlayerCache {
    private var simpleCache: SimpleCache? = null
    private const val CACHE_SIZE_BYTES: Long = 200L * 1024 * 1024 // 200 MB persistent cache

    /**
     * Synchronized with releaseCache, so creation and release never interleave.
     */
    @Synchronized
    fun getCache(context: Context): Cache {
        if (simpleCache == null) {
            val cacheDir = File(context.cacheDir, "exo_media_cache")
            if (!cacheDir.exists()) {
                cacheDir.mkdirs()
            }
            val evictor = LeastRecentlyUsedCacheEvictor(CACHE_SIZE_BYTES)
            val databaseProvider = ExoDatabaseProvider(context)
            simpleCache = SimpleCache(cacheDir, evictor, databaseProvider)
        }
        return simpleCache!!
    }

    @Synchronized
    fun releaseCache() {
        try {
            simpleCache?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Cleared even when release throws, so the next getCache builds a fresh cache instead
            // of returning the released one.
            simpleCache = null
        }
    }
}
