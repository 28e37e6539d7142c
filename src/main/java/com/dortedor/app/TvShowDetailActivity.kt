package com.dortedor.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dortedor.app.model.Episode
import com.dortedor.app.model.TvShow
import com.dortedor.app.utils.TvFocusHelper

/**
 * One TV show (banner, name, details) and its episodes, started with the Serializable TvShow in
 * "TV_SHOW_DATA". A tapped episode plays in TvVideoPlayerActivity.
 */
class TvShowDetailActivity : AppCompatActivity() {

    private lateinit var tvShow: TvShow

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_show_detail)

        // Without a show there is nothing to display, so the screen closes.
        tvShow = intent.getSerializableExtra("TV_SHOW_DATA") as? TvShow ?: run { finish(); return }

        findViewById<ImageView>(R.id.btn_back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.tv_detail_name).text = tvShow.name
        findViewById<TextView>(R.id.tv_detail_metadata).text =
            listOf(tvShow.year, tvShow.rating.takeIf { it.isNotBlank() }?.let { "★ $it" } ?: "", tvShow.ageRating, tvShow.language, tvShow.genre)
                .filter { it.isNotBlank() }.joinToString("  •  ")
        findViewById<TextView>(R.id.tv_streaming_name).apply {
            text = tvShow.streaming
            visibility = if (tvShow.streaming.isNotBlank()) View.VISIBLE else View.GONE
        }
        findViewById<TextView>(R.id.tv_detail_description).text = tvShow.description
        Glide.with(this)
            .load(tvShow.banner)
            .placeholder(R.drawable.movies_load)
            .error(R.drawable.movies_load)
            .centerCrop()
            .into(findViewById(R.id.iv_detail_banner))

        val rvEpisodes = findViewById<RecyclerView>(R.id.rv_episodes)
        rvEpisodes.layoutManager = LinearLayoutManager(this)
        TvFocusHelper.setupRecyclerView(rvEpisodes)
        rvEpisodes.adapter = EpisodeAdapter(tvShow.episodes) { episode -> playEpisode(episode) }
    }

    private fun playEpisode(episode: Episode) {
        if (episode.episodeUrl.isBlank()) {
            Toast.makeText(this, "Episode not available", Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, TvVideoPlayerActivity::class.java).apply {
            putExtra("videoUrl", episode.episodeUrl)
            putExtra("videoTitle", "${tvShow.name} - ${episode.episodeName.ifBlank { episode.episodeCode }}")
        }
        startActivity(intent)
    }

    private class EpisodeAdapter(
        private val episodes: List<Episode>,
        private val onClick: (Episode) -> Unit
    ) : RecyclerView.Adapter<EpisodeAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val banner: ImageView = view.findViewById(R.id.iv_episode_banner)
            val name: TextView = view.findViewById(R.id.tv_episode_name)
            val metadata: TextView = view.findViewById(R.id.tv_episode_metadata)

            init {
                view.setOnClickListener {
                    val position = adapterPosition
                    if (position != RecyclerView.NO_POSITION) onClick(episodes[position])
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false)
            TvFocusHelper.setupItemFocus(view, scaleOnFocus = 1.02f)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val episode = episodes[position]
            holder.name.text = episode.episodeName.ifBlank { episode.episodeCode }
            holder.metadata.text = listOf(episode.episodeCode, episode.duration, episode.updateDate)
                .filter { it.isNotBlank() }.joinToString("  •  ")
            Glide.with(holder.itemView.context)
                .load(episode.episodeBanner)
                .placeholder(R.drawable.movies_load)
                .error(R.drawable.movies_load)
                .centerCrop()
                .into(holder.banner)
        }

        override fun getItemCount(): Int = episodes.size
    }
}
