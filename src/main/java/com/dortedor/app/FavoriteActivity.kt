package com.dortedor.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.dortedor.app.adapter.FavoriteAdapter
import com.dortedor.app.db.AppDatabase
import com.dortedor.app.db.FavoriteEntity
import com.dortedor.app.model.TvChannel
import com.dortedor.app.utils.PlayerPlaylistManager
import com.dortedor.app.utils.TvFocusHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lists the Room favourites. A click plays the channel with all favourite channels as the
 * playlist; a long press removes it.
 */
class FavoriteActivity : AppCompatActivity() {

    private lateinit var adapter: FavoriteAdapter
    private var favorites: List<FavoriteEntity> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_favorite)

        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        val tvEmpty = findViewById<TextView>(R.id.tv_empty_favorites)
        val rvFavorites = findViewById<RecyclerView>(R.id.rv_favorites)

        // At least 3 columns, roughly 115dp each, as on the Free TV grid
        val dpWidth = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        rvFavorites.layoutManager = GridLayoutManager(this, Math.max(3, (dpWidth / 115).toInt()))
        TvFocusHelper.setupRecyclerView(rvFavorites)
        adapter = FavoriteAdapter(emptyList(), { playFavorite(it) }, { removeFavorite(it) })
        rvFavorites.adapter = adapter

        // Room re-emits after every insert or delete, so the list stays current.
        AppDatabase.getDatabase(this).favoriteDao().getAllFavorites().observe(this) { list ->
            favorites = list
            adapter.updateFavorites(list)
            tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun toChannel(favorite: FavoriteEntity): TvChannel? =
        try { Gson().fromJson(favorite.details, TvChannel::class.java) } catch (e: Exception) { null }

    private fun playFavorite(favorite: FavoriteEntity) {
        val channel = toChannel(favorite) ?: return
        val playlist = favorites.filter { it.type == "TV_CHANNEL" }.mapNotNull { toChannel(it) }

        val intent = Intent(this, TvVideoPlayerActivity::class.java).apply {
            putExtra("video_url", channel.url)
            putExtra("video_title", channel.name)
            putExtra("is_live_tv", true)
            putExtra("current_playlist_index", playlist.indexOfFirst { it.url == channel.url })
            // Channels saved from a playlist carry their HTTP headers as a JSON map in cookie.
            val headers = try {
                Gson().fromJson<Map<String, String>>(channel.cookie, CookieTypeToken().type)
            } catch (e: Exception) { null }
            if (!headers.isNullOrEmpty()) putExtra("http_headers", HashMap(headers))
            if (channel.drmScheme.isNotEmpty()) {
                putExtra("drm_scheme", channel.drmScheme)
                putExtra("drm_license_key", channel.drmLicenseUrl)
            }
        }
        PlayerPlaylistManager.setPlaylist(playlist)
        startActivity(intent)
    }

    private fun removeFavorite(favorite: FavoriteEntity) {
        lifecycleScope.launch(Dispatchers.IO) {
            AppDatabase.getDatabase(this@FavoriteActivity).favoriteDao().deleteFavoriteById(favorite.id)
            withContext(Dispatchers.Main) {
                Toast.makeText(this@FavoriteActivity, "Removed from Favorites", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
