/*
 * Binds Movie items to poster cards loaded by Glide. A tap goes to the caller's onClick or, when
 * none was given, to openMovie. openMovie sends non-premium users to the purchase screen and
 * others to the detail screen, with the movie's fields as extras. Each tap looks the movie up by
 * adapterPosition, so it always reads the list held at that moment. isGrid takes effect only for
 * holders created after it is set.
 */
package com.dortedor.app.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dortedor.app.MovieDetailActivity
import com.dortedor.app.PrimeBuyActivity
import com.dortedor.app.R
import com.dortedor.app.SubscriptionHelper
import com.dortedor.app.model.Movie
import com.dortedor.app.utils.TvFocusHelper

/**
 * Poster cards for a movie row or grid. The list passed in is read as is, so a caller may refill
 * it and call notifyDataSetChanged. Without onClick, a tap opens the movie like Home does.
 */
class MovieAdapter(
    private var movies: List<Movie>,
    private val onClick: ((Movie) -> Unit)? = null
) : RecyclerView.Adapter<MovieAdapter.MovieViewHolder>() {

    // Read only when holders are created: a grid card fills its column.
    var isGrid = false

    /**
     * Inner so the click handler can read the adapter's current movies and onClick. The listener
     * is attached once per holder, not on every bind.
     */
    inner class MovieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val poster: ImageView = itemView.findViewById(R.id.movie_poster)
        val title: TextView = itemView.findViewById(R.id.movie_title)

        init {
            itemView.setOnClickListener {
                val position = adapterPosition
                // NO_POSITION occurs while a holder is being removed or before changed data is
                // laid out; such taps are ignored.
                if (position != RecyclerView.NO_POSITION) {
                    val movie = movies[position]
                    if (onClick != null) onClick.invoke(movie) else openMovie(itemView.context, movie)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MovieViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.category_item, parent, false)
        // Only the width is forced to fill the grid column; the layout's height is kept. Holders
        // created before isGrid changes keep their old width.
        if (isGrid) {
            view.layoutParams?.let {
                it.width = ViewGroup.LayoutParams.MATCH_PARENT
                view.layoutParams = it
            }
        }
        TvFocusHelper.setupItemFocus(view)
        return MovieViewHolder(view)
    }

    override fun onBindViewHolder(holder: MovieViewHolder, position: Int) {
        val movie = movies[position]
        holder.title.text = movie.title
        // DiskCacheStrategy.ALL caches both the original and the resized image, so scrolling back
        // to a poster needs no second download. centerCrop fills the poster view.
        Glide.with(holder.itemView.context)
            .load(movie.displayImage)
            .placeholder(R.drawable.movies_load)
            .error(R.drawable.movies_load)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .centerCrop()
            .into(holder.poster)
    }

    override fun getItemCount(): Int = movies.size

    /**
     * Replaces the reference without copying the list, then redraws every card.
     */
    fun updateMovies(list: List<Movie>) {
        movies = list
        notifyDataSetChanged()
    }

    /**
     * Premium users get MovieDetailActivity with the MOVIE_* extras; everyone else PrimeBuyActivity.
     */
    private fun openMovie(context: Context, movie: Movie) {
        // Checked on every tap, so a change in premium status applies without rebuilding the
        // adapter.
        if (!SubscriptionHelper.isPremiumUser()) {
            context.startActivity(Intent(context, PrimeBuyActivity::class.java))
            return
        }
        val intent = Intent(context, MovieDetailActivity::class.java).apply {
            putExtra("MOVIE_ID", movie.id)
            putExtra("MOVIE_TITLE", movie.title)
            putExtra("MOVIE_METADATA", movie.metadata)
            putExtra("MOVIE_RATING", movie.rating)
            putExtra("MOVIE_IMAGE_URL", movie.displayImage)
            // The maps and the genre list are copied into HashMap and ArrayList, which are
            // Serializable, so putExtra accepts them.
            putExtra("MOVIE_WATCH_URLS", HashMap(movie.watchNowUrls))
            putExtra("MOVIE_WEB_URLS", HashMap(movie.webUrls))
            putExtra("MOVIE_GENRE", ArrayList(movie.genre))
            putExtra("MOVIE_LANGUAGE", movie.language)
            putExtra("MOVIE_DESCRIPTION", movie.description)
            putExtra("MOVIE_RELEASE_OTT_LOGO", movie.releaseottlogo)
            putExtra("MOVIE_RELEASE_OTT", movie.releaseott)
            putExtra("MOVIE_RELEASE_DATE", movie.releasedate)
            putExtra("MOVIE_YEAR", movie.year)
            putExtra("MOVIE_TYPE", movie.type)
            putExtra("MOVIE_TITLE_LOGO", movie.title_logo)
            putExtra("MOVIE_BACKDROP_PATH", movie.backdrop_path)
        }
        context.startActivity(intent)
    }
}
