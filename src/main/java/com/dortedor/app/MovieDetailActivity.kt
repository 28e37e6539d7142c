/*
 * Shows the detail screen for one title from the values in its launch Intent, then builds a list
 * of playable rows under the header. onCreate fills the header and caches the premium flag for a
 * minute across instances. It then picks a path: numeric TV_SHOW ids load episodes from the remote
 * episode API into setupSeries, while other ids go through setupLegacyStreams. Non-numeric ids
 * also watch the shared movie list, which refreshes the header and, once only, swaps in episodes,
 * server rows or an API lookup. setupSeries groups episodes into seasons and ten-episode chunks
 * for renderSeriesEpisodes, and setupLegacyStreams groups stream keys by a season pattern for
 * renderStreams. Playing or downloading from those rows first checks isPremiumUser and may show an
 * interstitial ad, and each redraw clears the options container and ties the first row to the back
 * button for D-pad focus.
 */
package com.dortedor.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.text.SpannableString
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.firebase.auth.FirebaseAuth
import com.dortedor.app.adapter.ChunkAdapter
import com.dortedor.app.adapter.MovieAdapter
import com.dortedor.app.adapter.SeasonAdapter
import com.dortedor.app.model.Movie
import com.dortedor.app.utils.AdManager
import com.dortedor.app.utils.LinkManager
import com.dortedor.app.utils.NetworkClient
import com.dortedor.app.utils.SecureConfigManager
import java.io.IOException
import java.text.DecimalFormat
import java.util.LinkedHashSet
import java.util.concurrent.TimeUnit
import kotlin.math.log10
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class MovieDetailActivity : AppCompatActivity() {

    /**
     * Companion state is shared by every instance in the process, so a second detail screen opened
     * within the cache window reuses the premium answer an earlier screen fetched.
     */
    companion object {
        // Cache subscription status for performance
        private var cachedIsPremium: Boolean? = null
        private var lastCheckedTime: Long = 0
        private const val CACHE_DURATION_MS = 60_000L // 1 minute cache

        // Shared OkHttpClient that follows redirects
        val httpClient: OkHttpClient by lazy {
            // Built on first access and reused after that; connect and read each give up after 15
            // seconds, and redirects are followed, including moves between http and https.
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }
    }

    /**
     * Obtained in onCreate before any observer is added; the More Like This section and the
     * non-numeric-id branch both observe its allMovies.
     */
    private lateinit var viewModel: com.dortedor.app.viewmodel.MovieViewModel
    private lateinit var rvMoreLikeThis: RecyclerView
    /**
     * Starts false and is set from the cache or from onStatusChecked; every premium check made at
     * click time reads this field, so a click before the status arrives is treated as non-premium.
     */
    private var isPremiumUser = false
    /**
     * Holds the portrait image URL from the Intent, or empty; the banner, the poster and the row
     * thumbnails fall back to it.
     */
    private var movieImageUrl: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Edge-to-edge for header
        window.statusBarColor = Color.TRANSPARENT
        // Lets the layout draw under the transparent status bar so the banner reaches the top edge
        // of the screen.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.movie_detail)


        movieImageUrl = intent.getStringExtra("MOVIE_IMAGE_URL") ?: ""
        val movieTitle = intent.getStringExtra("MOVIE_TITLE") ?: ""
        if (movieImageUrl.isNotEmpty() && movieTitle.isNotEmpty()) {
            // Stores the poster URL under the title in private preferences; a later title with the
            // same name overwrites the entry, and nothing is stored when either value is empty.
            getSharedPreferences("OmnixDownloads", Context.MODE_PRIVATE)
                .edit()
                .putString(movieTitle, movieImageUrl)
                .apply()
        }


        // Scoped to this activity, so the same MovieViewModel survives a configuration change such
        // as rotation.
        viewModel = ViewModelProvider(this)[com.dortedor.app.viewmodel.MovieViewModel::class.java]
        val ivBanner = findViewById<ImageView>(R.id.movie_banner)
        val tvTitle = findViewById<TextView>(R.id.movie_title)
        val tvRating = findViewById<TextView>(R.id.movie_rating)
        val layoutOptions = findViewById<LinearLayout>(R.id.options_container)
        rvMoreLikeThis = findViewById(R.id.rv_more_like_this)

        // Check subscription with caching for better performance
        val currentTime = System.currentTimeMillis()
        // Example: a check that finished at t = 10,000 ms is reused by any onCreate up to t =
        // 69,999 ms; at 70,000 ms or later, or when nothing has been cached yet,
        // SubscriptionHelper is asked again.
        if (cachedIsPremium != null && currentTime - lastCheckedTime < CACHE_DURATION_MS) {
            isPremiumUser = cachedIsPremium!!
        } else {
            SubscriptionHelper.checkSubscriptionStatus(
                object : SubscriptionHelper.SubscriptionStatusCallback {
                    override fun onStatusChecked(
                        isPremium: Boolean,
                        userDetails: Map<String, Any?>
                    ) {
                        // Sets this instance's flag and refreshes the shared cache and its
                        // timestamp together, so the next screen can skip the check.
                        isPremiumUser = isPremium
                        cachedIsPremium = isPremium
                        lastCheckedTime = System.currentTimeMillis()
                    }
                })
        }

        val displayTitle = if (movieTitle.isNotEmpty()) movieTitle else "Unknown"
        // The fmftp_ prefix is dropped so the id can be tested as a number below; a missing id
        // becomes empty.
        val movieId = (intent.getStringExtra("MOVIE_ID") ?: "").removePrefix("fmftp_")
        val metadata = intent.getStringExtra("MOVIE_METADATA") ?: ""
        val rating = intent.getDoubleExtra("MOVIE_RATING", 0.0)

        // The as? cast checks only that the extra is a HashMap, since generic types are erased; a
        // missing or differently typed extra gives a new empty map, which later code may add to.
        val watchUrls: HashMap<String, String> =
            if (Build.VERSION.SDK_INT >= 33) intent.getSerializableExtra(
                "MOVIE_WATCH_URLS", HashMap::class.java
            ) as? HashMap<String, String> ?: HashMap()
            else @Suppress("DEPRECATION") intent.getSerializableExtra("MOVIE_WATCH_URLS") as? HashMap<String, String>
                ?: HashMap()

        val webUrls: HashMap<String, String> =
            if (Build.VERSION.SDK_INT >= 33) intent.getSerializableExtra(
                "MOVIE_WEB_URLS", HashMap::class.java
            ) as? HashMap<String, String> ?: HashMap()
            else @Suppress("DEPRECATION") intent.getSerializableExtra("MOVIE_WEB_URLS") as? HashMap<String, String>
                ?: HashMap()

        val movieType = intent.getStringExtra("MOVIE_TYPE") ?: ""
        val movieBackdropPath = intent.getStringExtra("MOVIE_BACKDROP_PATH") ?: ""
        // Any id that parses as a Long selects the numeric path, e.g. fmftp_12345 becomes 12345
        // and counts, while an id containing letters, or an empty id, does not.
        val isFmftp = movieId.toLongOrNull() != null
        
        // For FMFTP movies, add a direct stream entry
        if (movieType.equals("MOVIE", ignoreCase = true) && isFmftp) {
            // Added after the Intent maps are read, so it is merged and sorted with the other
            // keys; having no digits, its resolution counts as 0 and it sorts after every key that
            // carries a number.
            watchUrls["Play Movie"] = "https://fmftp.net/api/stream/video/stream?type=movies&id=$movieId"
        }

        tvTitle.text = displayTitle
        if (rating > 0) {
            // Rounded to one decimal using the device locale, e.g. 7.25 shows as 7.3; a rating of
            // 0 or below hides the whole rating box.
            tvRating.text = String.format("%.1f", rating)
            findViewById<View>(R.id.movie_rating_container).visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.movie_rating_container).visibility = View.GONE
        }

        // Description, Genre, Language, Streaming Logo
        val language = intent.getStringExtra("MOVIE_LANGUAGE") ?: ""
        val description = intent.getStringExtra("MOVIE_DESCRIPTION") ?: ""
        val genres = intent.getStringArrayListExtra("MOVIE_GENRE") ?: arrayListOf()
        val releaseOttLogo = intent.getStringExtra("MOVIE_RELEASE_OTT_LOGO") ?: ""
        val titleLogo = intent.getStringExtra("MOVIE_TITLE_LOGO") ?: ""
        val releaseOtt = intent.getStringExtra("MOVIE_RELEASE_OTT") ?: ""
        val releaseDate = intent.getStringExtra("MOVIE_RELEASE_DATE") ?: ""

        val tvDescription = findViewById<TextView>(R.id.movie_description)
        val genreContainer = findViewById<LinearLayout?>(R.id.movie_genre_container)
        val genreScroll = findViewById<HorizontalScrollView?>(R.id.movie_genre_scroll)
        val tvLanguage = findViewById<TextView?>(R.id.movie_language)
        val tvReadMore = findViewById<TextView>(R.id.tv_read_more)
        val layoutStreamingNow = findViewById<View?>(R.id.layout_streaming_now)
        val ivStreamingLogo = findViewById<ImageView>(R.id.iv_streaming_logo)

        val contentContainer = findViewById<View?>(R.id.movie_content_container)
        tvTitle.visibility = View.VISIBLE
        tvTitle.textSize = 32f
        tvTitle.setTextColor(Color.WHITE)

        // Zeroes the top margin only when the container exists and has margin params; assigning
        // layoutParams back makes the view lay out again.
        val layoutParams = contentContainer?.layoutParams as? ViewGroup.MarginLayoutParams
        layoutParams?.apply {
            topMargin = 0
            contentContainer?.layoutParams = this
        }

        // 1. Description
        if (description.isNotEmpty()) {
            tvDescription.text = description
            tvDescription.visibility = View.VISIBLE
            // lineCount is only known after layout, so the check is posted; a description of two
            // lines or fewer keeps the read-more link hidden and leaves the line limit untouched.
            tvDescription.post {
                if (tvDescription.lineCount > 2) {
                    tvReadMore.visibility = View.VISIBLE
                    tvDescription.maxLines = 2
                }
            }
            // Shared by the text and the link; it flips between two lines and no limit by
            // comparing maxLines with 2.
            val toggle = View.OnClickListener {
                if (tvDescription.maxLines == 2) {
                    tvDescription.maxLines = Int.MAX_VALUE
                    tvReadMore.text = "Show Less"
                } else {
                    tvDescription.maxLines = 2
                    tvReadMore.text = "...(more)"
                }
            }
            tvDescription.setOnClickListener(toggle)
            tvReadMore.setOnClickListener(toggle)
            tvDescription.isFocusable = false
            tvReadMore.isFocusable = false
        } else {
            tvDescription.visibility = View.GONE
            tvReadMore.visibility = View.GONE
        }

        // 2. Language
        if (language.isNotEmpty()) {
            // Views looked up with nullable types are reached through ?., so a layout without this
            // view skips the step instead of failing.
            tvLanguage?.text = "Audio :- $language"
            tvLanguage?.visibility = View.VISIBLE
        } else {
            tvLanguage?.visibility = View.GONE
        }

        // 3. Genres
        if (genres.isNotEmpty()) {
            // Cleared first so the pills are not added twice; updateDynamicUI rebuilds the same
            // row with the same pill style.
            genreContainer?.removeAllViews()
            genres.forEach { g ->
                val tv = TextView(this).apply {
                    text = g.trim()
                    setTextColor(Color.WHITE)
                    textSize = 13f
                    try {
                        // A font that fails to load is ignored and the pill keeps the default
                        // typeface.
                        typeface = androidx.core.content.res.ResourcesCompat.getFont(
                            this@MovieDetailActivity, R.font.ebgaramond_variablefont_wght
                        )
                    } catch (e: Exception) {
                    }
                    // Padding and margin values here are raw pixels, not dp.
                    setPadding(42, 14, 42, 14)
                    background =
                        androidx.core.content.ContextCompat.getDrawable(
                            this@MovieDetailActivity,
                            R.drawable.bg_genre_pill
                        )
                    this.layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginEnd = 16
                    }
                }
                genreContainer?.addView(tv)
            }
            genreScroll?.visibility = View.VISIBLE
        } else {
            genreScroll?.visibility = View.GONE
        }

        // 4. Streaming Logo
        // Logos hosted on tmdb.org or fmftp.net are not shown as streaming logos
        val isTitleLogo =
            releaseOttLogo.isNotEmpty() && (releaseOttLogo.contains("tmdb.org") || releaseOttLogo.contains(
                "fmftp.net"
            ))

        // The logo is shown only when it is non-empty and not flagged by isTitleLogo; otherwise
        // the whole streaming section is hidden.
        if (releaseOttLogo.isNotEmpty() && !isTitleLogo) {
            layoutStreamingNow?.visibility = View.VISIBLE
            Glide.with(this).load(releaseOttLogo).diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(ivStreamingLogo)
        } else {
            layoutStreamingNow?.visibility = View.GONE
        }

        val isLandscape =
            resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
        // In landscape the metadata extra becomes the banner when it starts with http; in every
        // other case the portrait image is used.
        val bannerToLoad =
            if (isLandscape) (if (metadata.startsWith("http")) metadata else movieImageUrl) else movieImageUrl

        if (bannerToLoad.isNotEmpty()) {
            // The 0.2 thumbnail shows a fifth-size image first; the placeholder covers loading and
            // failure, and an empty URL sets the placeholder directly.
            Glide.with(this).load(bannerToLoad)
                .thumbnail(0.2f)
                .placeholder(R.drawable.movies_load)
                .error(R.drawable.movies_load)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(ivBanner)
        } else {
            ivBanner.setImageResource(R.drawable.movies_load)
        }

        // Poster (Always use the Portrait Movie Image URL if available)
        val ivPoster = findViewById<ImageView?>(R.id.movie_poster)
        // The poster view is optional in the layout; with no image URL it keeps whatever the
        // layout gives it.
        if (ivPoster != null && movieImageUrl.isNotEmpty()) {
            Glide.with(this)
                .load(movieImageUrl)
                .thumbnail(0.2f)
                .placeholder(R.drawable.movies_load)
                .error(R.drawable.movies_load)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(ivPoster)
        }

        val backBtn = findViewById<ImageView>(R.id.btn_back)
        backBtn.setOnClickListener {
            // Closes the screen with a fade rather than the default transition.
            finish(); overridePendingTransition(
            android.R.anim.fade_in, android.R.anim.fade_out
        )
        }

        // Registers its own observer on allMovies, separate from the one added further down for
        // non-numeric ids.
        setupMoreLikeThisSection(movieTitle, metadata)

        // Preload interstitial ad for playback
        AdManager.preloadInterstitialAd(this)

        // Merge all available qualities
        val allKeys = LinkedHashSet<String>().apply {
            addAll(watchUrls.keys)
            addAll(webUrls.keys)
        }

        // Sort keys by resolution (high to low), then by name
        val sortedKeys = allKeys.toList().sortedWith(Comparator { k1, k2 ->
            val v1 = extractResolution(k1)
            val v2 = extractResolution(k2)

            // Example: 480p, Play Movie, 1080p and 720p become 1080p, 720p, 480p, Play Movie; keys
            // with equal numbers fall back to plain string order, which is case-sensitive.
            if (v1 != v2) {
                v2.compareTo(v1) // High Res > Low Res
            } else {
                k1.compareTo(k2)
            }
        })



        // A failed load gives null, and the row builders then keep the default typeface, or use
        // bold for quality buttons.
        val fontPremium: Typeface? = try {
            androidx.core.content.res.ResourcesCompat.getFont(

                this,
                R.font.ebgaramond_variablefont_wght
            )
        } catch (e: Exception) {
            null

        }
        val activity = this

        // Only TV_SHOW, in any letter case, counts as a series; with a numeric id any other type
        // goes to the stream-key path.
        val isSeries = movieType.equals("TV_SHOW", ignoreCase = true)
        val dpToPx = { dp: Float ->
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics
            ).toInt()
        }

        val rvMovieSeasons = findViewById<RecyclerView>(R.id.rv_movie_seasons)
        val rvEpisodeChunks = findViewById<RecyclerView>(R.id.rv_episode_chunks)

        // Numeric ids never reach the allMovies observer below, so for them updateDynamicUI never
        // runs and the header keeps only the Intent values.
        if (isFmftp) {
            if (isSeries) {
                // FMFTP TV Series: Use FMFTP Episode API
                fetchFmftpEpisodes(layoutOptions, activity, rvMovieSeasons, rvEpisodeChunks, fontPremium, movieBackdropPath, metadata, backBtn, movieTitle, movieId)
            } else {
                // FMFTP Movie: It's already handled by manual injection above
                setupLegacyStreams(sortedKeys, rvMovieSeasons, layoutOptions, activity, watchUrls, webUrls, fontPremium, movieBackdropPath, metadata, backBtn, movieTitle)
            }
        } else {
            // Non-FMFTP: legacy streams plus live movie data
            setupLegacyStreams(sortedKeys, rvMovieSeasons, layoutOptions, activity, watchUrls, webUrls, fontPremium, movieBackdropPath, metadata, backBtn, movieTitle)
            
            // Dynamic UI update for non-FMFTP
            var seriesLoaded = false
            // seriesLoaded is captured by this observer, so only the first emission that qualifies
            // replaces the rows, while later emissions still refresh the header. The order of
            // preference is the movie's episodes, then its server list, then an API lookup when no
            // watch links exist anywhere.
            viewModel.allMovies.observe(this) { movies ->
                val currentMovie = movies.find { it.id == movieId } ?: movies.find { it.title == displayTitle }
                // Looks the movie up by id and falls back to the display title when no id matches.
                if (currentMovie != null) {
                    updateDynamicUI(currentMovie)
                    if (!seriesLoaded && currentMovie.episodes.isNotEmpty()) {
                        seriesLoaded = true
                        setupSeries(rvMovieSeasons, rvEpisodeChunks, layoutOptions, activity, fontPremium, movieBackdropPath, metadata, backBtn, movieTitle, currentMovie.episodes)
                    } else if (!seriesLoaded && currentMovie.watchNow?.servers?.isNotEmpty() == true) {
                        seriesLoaded = true
                        val servers = currentMovie.watchNow.servers
                        // Builds one pseudo-episode per server entry, named after the server, with
                        // its URL from watchNowUrls (empty if absent) and its quality map; these
                        // go straight to renderSeriesEpisodes with no season or chunk grouping.
                        val dummyEpisodes = servers.map { (serverName, serverQualities) ->
                            val url = currentMovie.watchNowUrls[serverName] ?: ""
                            Movie.MovieEpisode(serverName, streamingurl = url, qualities = serverQualities)
                        }
                        renderSeriesEpisodes(layoutOptions, activity, fontPremium, movieBackdropPath, metadata, backBtn, movieTitle, dummyEpisodes)
                    } else if (!seriesLoaded && currentMovie.watchNowUrls.isEmpty() && watchUrls.isEmpty() && currentMovie.episodes.isEmpty()) {
                        seriesLoaded = true
                        // Reached only when neither the found movie nor the Intent gave a watch
                        // link or an episode.
                        fetchApiDetails(layoutOptions, activity, sortedKeys, rvMovieSeasons, watchUrls, webUrls, fontPremium, movieBackdropPath, metadata, backBtn, movieTitle, allKeys, rvEpisodeChunks, movieId)
                    }
                } else if (!seriesLoaded && watchUrls.isEmpty()) {
                    seriesLoaded = true
                    // No matching movie yet: the lookup runs only when the Intent gave no watch
                    // links, and an emission that later finds the movie will not re-render,
                    // because the flag is already set.
                    fetchApiDetails(layoutOptions, activity, sortedKeys, rvMovieSeasons, watchUrls, webUrls, fontPremium, movieBackdropPath, metadata, backBtn, movieTitle, allKeys, rvEpisodeChunks, movieId)
                }
            }
        }
    }

    /**
     * Replaces the options container with one row per episode, in the order given; a row's click
     * either toggles a hidden list of quality buttons or plays the single stream URL. Each call
     * with another chunk or season clears and redraws, so only one group is on screen at a time.
     */
    fun renderSeriesEpisodes(
        container: LinearLayout?,
        activity: MovieDetailActivity,
        fontPremium: Typeface?,
        movieBackdropPath: String,
        metadata: String,
        backBtn: ImageView,
        titleFallback: String,
        episodesToRender: List<Movie.MovieEpisode>
    ) {
        container?.removeAllViews()
        // An empty list shows one grey notice and returns before any focus wiring is done.
        if (episodesToRender.isEmpty()) {
            val empty = TextView(activity).apply {
                text = "No Episodes Available"
                setTextColor(Color.GRAY)
                gravity = Gravity.CENTER
                setPadding(0, 32, 0, 32)
            }
            container?.addView(empty)
            return
        }

        var isFirstEpisode = true
        episodesToRender.forEach { episode ->
            val epUrl = episode.streamingurl
            val selectedView = LayoutInflater.from(activity).inflate(R.layout.item_movie_stream_row, container, false)
            val ivPosterSmall = selectedView.findViewById<ImageView>(R.id.movie_poster_small)
            val tvNameSmall = selectedView.findViewById<TextView>(R.id.movie_name_small)
            val tvSizeSmall = selectedView.findViewById<TextView>(R.id.movie_size_small)
            val ivPlayIconSmall = selectedView.findViewById<ImageView?>(R.id.play_icon_small)

            val epNumStr = episode.episode_number.trim()
            // An episode number that is blank or exactly 0 counts as missing.
            val hasNum = epNumStr.isNotEmpty() && epNumStr != "0"

            // Use real title if exists, otherwise "Episode X"
            val titleDisplay = if (episode.title.isNotEmpty() && !episode.title.equals("Episode ${episode.episode_number}", ignoreCase = true)) {
                var t = episode.title
                if (hasNum) t = "EP $epNumStr - $t"
                t
            } else {
                if (hasNum) "EPISODE $epNumStr" else "PLAY"
            }

            // Example: title Pilot with number 3 shows EP 3 - PILOT; a title equal to Episode 3,
            // in any case, counts as generic and shows EPISODE 3; no title and no number shows
            // PLAY.
            tvNameSmall.text = titleDisplay.uppercase()
            if (fontPremium != null) {
                tvNameSmall.typeface = fontPremium
                tvSizeSmall.typeface = fontPremium
            }

            // Load correct episode image or fallback to movie poster
            val imgToLoad = if (episode.banner.isNotEmpty()) {
                episode.banner
            } else if (movieBackdropPath.isNotEmpty()) {
                movieBackdropPath
            } else {
                if (metadata.startsWith("http")) metadata else activity.movieImageUrl
            }

            // imgToLoad falls back from the episode banner to the backdrop, then to the metadata
            // extra when it starts with http, then to the portrait image.
            if (imgToLoad.isNotEmpty()) {

                Glide.with(activity).load(imgToLoad)
                    .thumbnail(0.1f)
                    .placeholder(R.drawable.movies_load)
                    .error(R.drawable.movies_load)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(ivPosterSmall)
            } else {
                ivPosterSmall.setImageResource(R.drawable.movies_load)
            }

            // Show qualities count, otherwise the file size
            if (episode.qualities.isNotEmpty()) {
                // With qualities the label is a count, e.g. 3 Qualities, and no size request is
                // made; otherwise the stream URL is sized, and the Unknown sentinel hides the
                // label.
                tvSizeSmall.text = "${episode.qualities.size} Qualities"
                tvSizeSmall.visibility = View.VISIBLE
            } else if (epUrl.isNotEmpty()) {
                activity.getFileSize(epUrl) { realVal ->
                    if (realVal != "Unknown") {
                        tvSizeSmall.text = realVal
                        tvSizeSmall.visibility = View.VISIBLE
                    } else {
                        tvSizeSmall.visibility = View.GONE
                    }
                }
            } else {
                tvSizeSmall.visibility = View.GONE
            }

            // Focus management
            if (selectedView.id == View.NO_ID) {
                // Inflated rows may have no id, and focus links need one, so a fresh id is
                // generated.
                selectedView.id = View.generateViewId()
            }
            // Only the first row is joined to the back button for right and down moves and for
            // moving back up, so D-pad focus enters at the top; every row sends left back to the
            // button.
            if (isFirstEpisode) {
                backBtn.nextFocusRightId = selectedView.id
                backBtn.nextFocusDownId = selectedView.id
                selectedView.nextFocusUpId = R.id.btn_back
                isFirstEpisode = false
            }
            selectedView.nextFocusLeftId = R.id.btn_back

            // The row is added before its quality container, so the container sits directly under
            // its own episode.
            container?.addView(selectedView)

            if (episode.qualities.isNotEmpty()) {
                // Support multiple qualities: Create container for collapsed/expanded state
                val qualityContainer = LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    visibility = View.GONE // Hidden by default until episode is clicked
                    // Margins are converted from dp: 32 on the left and 16 on the right and
                    // bottom, so the buttons read as children of the row.
                    val qParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                    val m16 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, activity.resources.displayMetrics).toInt()
                    val m32 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32f, activity.resources.displayMetrics).toInt()
                    qParams.setMargins(m32, 0, m16, m16) // Indented to show hierarchy
                    layoutParams = qParams
                }

                // Uses the same order as the main key sort, highest leading number first and ties
                // by string, e.g. 1080p before 720p.
                val sortedEpQualities = episode.qualities.entries.sortedWith(Comparator { e1, e2 ->
                    val res1 = activity.extractResolution(e1.key)
                    val res2 = activity.extractResolution(e2.key)
                    if (res1 != res2) res2.compareTo(res1)
                    else e1.key.compareTo(e2.key)
                })

                sortedEpQualities.forEach { qEntry ->
                    val qLabelKey = qEntry.key
                    val qUrl = qEntry.value
                    // Empty URLs get no button; if every quality URL is empty, the container stays
                    // empty but the row still toggles it.
                    if (qUrl.isNotEmpty()) {
                        val qLabel = qLabelKey.replace("_", " ")
                        val qBtn = TextView(activity).apply {
                            text = qLabel
                            gravity = Gravity.START or Gravity.CENTER_VERTICAL
                            textAlignment = View.TEXT_ALIGNMENT_TEXT_START // Start alignment
                            setTextColor(Color.WHITE)
                            isFocusable = true
                            isClickable = true
                            textSize = 14f
                            if (fontPremium != null) typeface = fontPremium else setTypeface(null, Typeface.BOLD)
                            setBackgroundResource(R.drawable.bg_quality_btn_selector)
                            val qParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                            val m8 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, activity.resources.displayMetrics).toInt()
                            qParams.setMargins(0, m8, 0, 0)
                            layoutParams = qParams
                            val p = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, activity.resources.displayMetrics).toInt()
                            setPadding(p, p, p, p)

                            val playIcon = androidx.core.content.ContextCompat.getDrawable(activity, R.drawable.ic_play_circle)
                                ?: androidx.core.content.ContextCompat.getDrawable(activity, android.R.drawable.ic_media_play)
                            
                            setCompoundDrawablesWithIntrinsicBounds(null, null, playIcon, null)
                            compoundDrawablePadding = 16
                            compoundDrawableTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#FFD700"))

                            // When the size arrives, the text becomes the label, padding spaces
                            // and the size, and that includes the Unknown text when no size was
                            // found.
                            activity.getFileSize(qUrl) { fsq ->
                                text = SpannableString("$qLabel       $fsq") 
                            }

                            setOnClickListener {
                                // Non-premium users are sent to PrimeBuyActivity instead of the
                                // player; the check runs at click time, so a status that arrives
                                // late still applies.
                                if (!activity.isPremiumUser) {
                                    activity.startActivity(Intent(activity, PrimeBuyActivity::class.java))
                                    return@setOnClickListener
                                }
                                val currentQualityLabel = qLabelKey.replace("_", " ").uppercase()
                                val epNumDisp = episode.episode_number.trim()
                                val hasEpNum = epNumDisp.isNotEmpty() && epNumDisp != "0"
                                val epDisplayName = if (episode.title.isNotEmpty()) episode.title else if (hasEpNum) "Episode $epNumDisp" else "Watch Now"
                                // Example: title Show, an episode with no title and number 4, and
                                // quality key 1080_HEVC give Show > Episode 4 > 1080 HEVC.
                                val fTitle = "$titleFallback > $epDisplayName > $currentQualityLabel"
                                
                                // When showInterstitialAd returns false, proceed runs straight
                                // away; otherwise opening the player is left to the callback
                                // passed to it. The quality URL is also sent as the download URL.
                                val proceed = { activity.openVideoPlayer(qUrl, fTitle, qUrl) }
                                val shown = AdManager.showInterstitialAd(activity) { proceed() }
                                if (!shown) proceed()
                            }
                        }
                        qualityContainer.addView(qBtn)
                    }
                }
                container?.addView(qualityContainer)

                // Clicking episode expands/collapses quality list
                selectedView.setOnClickListener {
                    // Toggles the quality list and turns the row's optional play icon by 90
                    // degrees while the list is open.
                    if (qualityContainer.visibility == View.VISIBLE) {
                        qualityContainer.visibility = View.GONE
                        ivPlayIconSmall?.rotation = 0f
                    } else {
                        qualityContainer.visibility = View.VISIBLE
                        ivPlayIconSmall?.rotation = 90f
                    }
                }
            } else {
                selectedView.setOnClickListener {
                    // A row with no URL and no qualities ignores clicks.
                    if (epUrl.isNotEmpty()) {
                        if (!activity.isPremiumUser) {
                            activity.startActivity(Intent(activity, PrimeBuyActivity::class.java))
                            return@setOnClickListener
                        }
                        val epNumDisp = episode.episode_number.trim()
                        val hasEpNum = epNumDisp.isNotEmpty() && epNumDisp != "0"
                        val epDisplayName = if (episode.title.isNotEmpty()) episode.title else if (hasEpNum) "Episode $epNumDisp" else "Watch Now"
                        val fTitle = "$titleFallback > $epDisplayName"
                        val proceed = { activity.openVideoPlayer(epUrl, fTitle, epUrl) }
                        val shown = AdManager.showInterstitialAd(activity) { proceed() }
                        if (!shown) proceed()
                    }
                }
            }
        }
    }

    /**
     * Sorts the episodes by numeric episode number; above ten it splits them into groups of ten
     * with a selector, and ten or fewer are drawn directly with the selector hidden. Numbers that
     * do not parse count as 0 and, because the sort is stable, keep their incoming order ahead of
     * positive numbers.
     */
    private fun renderChunksAndEpisodes(
        rvEpisodeChunks: RecyclerView?,
        container: LinearLayout?,
        activity: MovieDetailActivity,
        fontPremium: Typeface?,
        movieBackdropPath: String,
        metadata: String,
        backBtn: ImageView,
        titleFallback: String,
        sortedEps: List<Movie.MovieEpisode>
    ) {
        val CHUNK_SIZE = 10
        val episodeComparator = Comparator<Movie.MovieEpisode> { e1, e2 ->
            val n1 = e1.episode_number.toIntOrNull() ?: 0
            val n2 = e2.episode_number.toIntOrNull() ?: 0
            n1.compareTo(n2)
        }

        if (sortedEps.size > CHUNK_SIZE) {
            // 1. Show Chunks
            rvEpisodeChunks?.visibility = View.VISIBLE
            // Example: 23 episodes numbered 1 to 23 become chunks of 10, 10 and 3, labelled 1 -
            // 10, 11 - 20 and 21 - 23.
            val chunks = sortedEps.sortedWith(episodeComparator).chunked(CHUNK_SIZE)
            val chunkLabels = chunks.mapIndexed { index, chunk ->
                val first = chunk.first().episode_number.trim()
                val last = chunk.last().episode_number.trim()
                val isFirstValid = first.isNotEmpty() && first != "0"
                val isLastValid = last.isNotEmpty() && last != "0"
                
                // A missing first number shows as 1 and a missing last one as the chunk size; when
                // both are missing the label comes from the chunk index, e.g. index 2 holding 3
                // episodes gives 21 - 23.
                if (isFirstValid || isLastValid) {
                    "${if (isFirstValid) first else "1"} - ${if (isLastValid) last else chunk.size}"
                } else {
                    val range = (index * CHUNK_SIZE + 1)..(index * CHUNK_SIZE + chunk.size)
                    "${range.first} - ${range.last}"
                }
            }

            // Picking a chunk only redraws the episode rows from the chunks built here, without
            // sorting again.
            val adapter = ChunkAdapter(chunkLabels, chunkLabels.first()) { _, index ->
                val chunk = chunks[index]
                renderSeriesEpisodes(container, activity, fontPremium, movieBackdropPath, metadata, backBtn, titleFallback, chunk)
            }
            rvEpisodeChunks?.adapter = adapter

            // Initial display (Chunk 1: Episodes 1 - 10)
            renderSeriesEpisodes(container, activity, fontPremium, movieBackdropPath, metadata, backBtn, titleFallback, chunks.first())
        } else {
            // Hide Chunks if total episodes <= 10
            rvEpisodeChunks?.visibility = View.GONE
            renderSeriesEpisodes(container, activity, fontPremium, movieBackdropPath, metadata, backBtn, titleFallback, sortedEps.sortedWith(episodeComparator))
        }
    }

    /**
     * Groups episodes by the digits in their season number and picks one of three layouts: a flat
     * list when every season holds one episode, a flat list when no episode names a season, or a
     * season selector that starts at the highest season. Each layout ends in
     * renderChunksAndEpisodes, which also handles an empty list by showing the no-episodes notice.
     */
    fun setupSeries(
        rvMovieSeasons: RecyclerView?,
        rvEpisodeChunks: RecyclerView?,
        container: LinearLayout?,
        activity: MovieDetailActivity,
        fontPremium: Typeface?,
        movieBackdropPath: String,
        metadata: String,
        backBtn: ImageView,
        titleFallback: String,
        sortedEps: List<Movie.MovieEpisode>
    ) {
        val seasonsMap = mutableMapOf<Int, MutableList<Movie.MovieEpisode>>()
        sortedEps.forEach { ep ->
            val snStr = ep.season_number.replace(Regex("[^0-9]"), "")
            // Example: Season 02 becomes 2, while a blank value, 0 or a value with no digits goes
            // to season 1.
            val season = if (snStr.isNotEmpty() && snStr != "0") snStr.toInt() else 1
            seasonsMap.getOrPut(season) { mutableListOf() }.add(ep)
        }

        // 1. Check if we are dealing with "Movie-style" content in the Series tags
        // (every season holds exactly one episode)
        val hasExplicitSeason = sortedEps.any {
            val snStr = it.season_number.replace(Regex("[^0-9]"), "")
            snStr.isNotEmpty() && snStr != "0"
        }

        val allSeasonsHaveOneEpisode = seasonsMap.values.all { eps ->
            eps.size == 1
        }

        // With one episode per season the list starts highest season first, but
        // renderChunksAndEpisodes sorts again by episode number, so season order decides only
        // among equal episode numbers. This sort parses the raw season text, so a value containing
        // letters counts as 0.
        if (allSeasonsHaveOneEpisode && seasonsMap.size > 0) {
            rvMovieSeasons?.visibility = View.GONE
            // Sort descending by season number
            val descendingSorted = sortedEps.sortedWith(Comparator { e1, e2 ->
                val d1 = e1.season_number.toIntOrNull() ?: 0
                val d2 = e2.season_number.toIntOrNull() ?: 0
                d2.compareTo(d1)
            })
            renderChunksAndEpisodes(rvEpisodeChunks, container, activity, fontPremium, movieBackdropPath, metadata, backBtn, titleFallback, descendingSorted)
        } else if (seasonsMap.size <= 1 && !hasExplicitSeason) {
            // Show chunks directly.
            rvMovieSeasons?.visibility = View.GONE
            // Reached when no episode names a season, so everything sits in season 1; with no
            // episodes at all this shows the empty notice.
            renderChunksAndEpisodes(rvEpisodeChunks, container, activity, fontPremium, movieBackdropPath, metadata, backBtn, titleFallback, sortedEps)
        } else {
            // Show season selection first
            rvMovieSeasons?.visibility = View.VISIBLE
            // A season is named in this branch, so the map is non-empty and first() has an
            // element; the highest season is drawn first, and picking another redraws from its own
            // episodes.
            val seasons = seasonsMap.keys.sortedDescending()
            val seasonAdapter = SeasonAdapter(seasons, seasons.first()) { season ->
                val eps = seasonsMap[season] ?: emptyList()
                renderChunksAndEpisodes(rvEpisodeChunks, container, activity, fontPremium, movieBackdropPath, metadata, backBtn, titleFallback, eps)
            }
            rvMovieSeasons?.adapter = seasonAdapter

            val firstSeason = seasons.first()
            renderChunksAndEpisodes(rvEpisodeChunks, container, activity, fontPremium, movieBackdropPath, metadata, backBtn, titleFallback, seasonsMap[firstSeason] ?: emptyList())
        }
    }

    /**
     * Replaces the container with one row per key, in the order given, with underscores turned
     * into spaces and the name upper-cased. A key with a watch URL plays it, a key with only a web
     * URL starts a download, and a key with neither does nothing when clicked.
     */
    private fun renderStreams(
        container: LinearLayout?,
        activity: MovieDetailActivity,
        watchUrls: HashMap<String, String>,
        webUrls: HashMap<String, String>,
        fontPremium: Typeface?,
        movieBackdropPath: String,
        metadata: String,
        backBtn: ImageView,
        titleFallback: String,
        keysToRender: List<String>
    ) {
        container?.removeAllViews()

        if (keysToRender.isEmpty()) {
            val emptyView = TextView(activity).apply {
                text = "No Streams Available"
                setTextColor(Color.GRAY)
                gravity = Gravity.CENTER
                setPadding(0, 32, 0, 32)
            }
            container?.addView(emptyView)
            return
        }

        // Every stream key is listed as a separate row.
        var isFirstItem = true
        keysToRender.forEach { keyName ->
            val wUrl = watchUrls[keyName]
            val dUrl = webUrls[keyName]
            val selectedView =
                LayoutInflater.from(activity).inflate(R.layout.item_movie_stream_row, container, false)

            val ivPosterSmall = selectedView.findViewById<ImageView>(R.id.movie_poster_small)
            val tvNameSmall = selectedView.findViewById<TextView>(R.id.movie_name_small)
            val tvSizeSmall = selectedView.findViewById<TextView>(R.id.movie_size_small)

            tvNameSmall.text = keyName.replace("_", " ").uppercase()
            if (fontPremium != null) {
                tvNameSmall.typeface = fontPremium
                tvSizeSmall.typeface = fontPremium
            }

            // Load mini poster
            val imgToLoad = if (movieBackdropPath.isNotEmpty()) {
                movieBackdropPath
            } else {
                if (metadata.startsWith("http")) metadata else activity.movieImageUrl
            }

            if (imgToLoad.isNotEmpty()) {

                Glide.with(activity).load(imgToLoad)
                    .thumbnail(0.1f)
                    .placeholder(R.drawable.movies_load)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .dontAnimate()
                    .into(ivPosterSmall)
            }

            // Get File Size (Actual MB/GB)
            val sizeUrl = wUrl ?: dUrl
            // The watch URL is preferred for sizing; a key with neither URL hides the size label.
            if (sizeUrl != null) {
                activity.getFileSize(sizeUrl) { realVal ->
                    if (realVal != "Unknown") {
                        tvSizeSmall.text = realVal
                        tvSizeSmall.visibility = View.VISIBLE
                    } else {
                        tvSizeSmall.visibility = View.GONE
                    }
                }
            } else {
                tvSizeSmall.visibility = View.GONE
            }

            selectedView.setOnClickListener {
                // The web URL, when present, goes along as the download URL; otherwise the watch
                // URL does.
                if (wUrl != null) {
                    if (!isPremiumUser) {

                        activity.startActivity(Intent(activity, PrimeBuyActivity::class.java))
                        return@setOnClickListener
                    }
                    val fTitle = "$titleFallback > ${keyName.replace("_", " ").uppercase()}"
                    val proceed = { activity.openVideoPlayer(wUrl, fTitle, dUrl ?: wUrl) }
                    val shown = AdManager.showInterstitialAd(activity) { proceed() }
                    if (!shown) proceed()
                } else if (dUrl != null) {
                    // Web-only keys are downloaded: non-premium users go to the purchase screen,
                    // and any exception from downloadFile is dropped here.
                    if (!isPremiumUser) {
                        activity.showPremiumPopup()
                    } else {
                        try {
                            activity.downloadFile(dUrl, titleFallback)
                        } catch (e: Exception) {
                        }
                    }
                }
            }

            // Focus management
            if (selectedView.id == View.NO_ID) {
                selectedView.id = View.generateViewId()
            }

            if (isFirstItem) {
                // Link Back Button to this list
                backBtn.nextFocusRightId = selectedView.id
                backBtn.nextFocusDownId = selectedView.id
                selectedView.nextFocusUpId = R.id.btn_back
                isFirstItem = false
            }

            // Link this item back to the Back Button
            selectedView.nextFocusLeftId = R.id.btn_back

            container?.addView(selectedView)
        }
    }

    /**
     * Groups stream keys by a season marker in the key, e.g. S2_1080p, Season 3 720p or movie-S1,
     * and shows a season selector when any key has one; otherwise all keys are drawn in one list.
     * Inside each season the keys keep the order of sortedKeys.
     */
    fun setupLegacyStreams(
        sortedKeys: List<String>,
        rvMovieSeasons: RecyclerView?,
        container: LinearLayout?,
        activity: MovieDetailActivity,
        watchUrls: HashMap<String, String>,
        webUrls: HashMap<String, String>,
        fontPremium: Typeface?,
        movieBackdropPath: String,
        metadata: String,
        backBtn: ImageView,
        titleFallback: String
    ) {
        val seasonRegex = Regex("(?i)(?:^|\\b|_|-)(?:S|Season)[_ -]*(\\d+)")
        val seasonMap = mutableMapOf<Int, MutableList<String>>()
        val nonSeasonKeys = mutableListOf<String>()

        sortedKeys.forEach { key ->
            val matchResult = seasonRegex.find(key)
            if (matchResult != null) {
                // A run of digits too long for an Int falls back to season 1.
                val sNum = matchResult.groupValues[1].toIntOrNull() ?: 1
                seasonMap.getOrPut(sNum) { mutableListOf() }.add(key)
            } else {
                nonSeasonKeys.add(key)
            }
        }

        if (seasonMap.isNotEmpty()) {
            rvMovieSeasons?.visibility = View.VISIBLE
            val seasons = seasonMap.keys.sortedDescending()
            
            // Put general keys (like Play Movie) into the first available season to show them
            if (nonSeasonKeys.isNotEmpty() && seasons.isNotEmpty()) {
                // Example: keys S2_1080p, S1_720p and Play Movie give seasons 2 and 1, and Play
                // Movie is appended to season 2, the highest, so it appears after that season's
                // own keys.
                seasonMap[seasons.first()]?.addAll(nonSeasonKeys)
            }

            // Picking a season redraws from seasonMap; the first render below shows the highest
            // season.
            val seasonAdapter = SeasonAdapter(seasons, seasons.first()) { season ->
                val eps = seasonMap[season] ?: emptyList()
                renderStreams(container, activity, watchUrls, webUrls, fontPremium, movieBackdropPath, metadata, backBtn, titleFallback, eps)
            }
            rvMovieSeasons?.adapter = seasonAdapter

            val firstSeason = seasons.first()
            renderStreams(container, activity, watchUrls, webUrls, fontPremium, movieBackdropPath, metadata, backBtn, titleFallback, seasonMap[firstSeason] ?: emptyList())
        } else {
            rvMovieSeasons?.visibility = View.GONE
            renderStreams(container, activity, watchUrls, webUrls, fontPremium, movieBackdropPath, metadata, backBtn, titleFallback, sortedKeys)
        }
    }

    /**
     * Shows a loading line and fetches the show's episode list. Each JSON episode becomes a
     * MovieEpisode with a stream URL and a map from resolution to URL, and the list is handed to
     * setupSeries. OkHttp runs both callbacks off the main thread, so every view change is posted
     * with runOnUiThread.
     */
    private fun fetchFmftpEpisodes(
        container: LinearLayout?,
        activity: MovieDetailActivity,
        rvMovieSeasons: RecyclerView?,
        rvEpisodeChunks: RecyclerView?,
        fontPremium: Typeface?,
        movieBackdropPath: String,
        metadata: String,
        backBtn: ImageView,
        titleFallback: String,
        showId: String
    ) {
        container?.removeAllViews()
        val loading = TextView(activity).apply {
            text = "Loading Episodes..."
            setTextColor(Color.parseColor("#FFD700"))
            textSize = 16f
            gravity = Gravity.CENTER
            setPadding(0, 48, 0, 48)
        }
        container?.addView(loading)

        val detailUrl = "https://fmftp.net/api/tv-shows/$showId?fields=episodes"
        val request = Request.Builder().url(detailUrl).build()
        NetworkClient.get().newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) {
                activity.runOnUiThread {
                    container?.removeAllViews()
                    Toast.makeText(activity, "Failed to load episodes", Toast.LENGTH_SHORT).show()
                }
            }
            override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                // A response with no body returns early and leaves the loading line showing. The
                // status code is not checked, so an error body is parsed like any other, and a
                // body that is not a JSON object ends in the catch below.
                val resStr = response.body?.string() ?: return
                try {
                    val json = JSONObject(resStr)
                    val episodesJson = json.optJSONArray("episodes") ?: JSONArray()
                    val episodeList = mutableListOf<Movie.MovieEpisode>()
                    
                    for (j in 0 until episodesJson.length()) {
                        val epObj = episodesJson.getJSONObject(j)
                        val epId = epObj.optString("id", "")
                        // Missing fields get defaults based on position: entry j, counted from 0,
                        // becomes Episode j+1 with number j+1, in season 1.
                        val epName = epObj.optString("name", "Episode ${j+1}")
                        val epNum = epObj.optInt("episode_number", j+1).toString()
                        val seasonNum = epObj.optInt("season_number", 1).toString()
                        
                        // Without an id the stream URL is empty, so the episode can only play
                        // through its qualities.
                        val watchUrl = if (epId.isNotEmpty()) "https://fmftp.net/api/stream/video/stream?type=episodes&id=$epId" else ""
                        
                        val qualities = mutableMapOf<String, String>()
                        val watchArray = epObj.optJSONArray("watch")
                        if (watchArray != null) {
                            for (k in 0 until watchArray.length()) {
                                val qObj = watchArray.getJSONObject(k)
                                val res = qObj.optString("resolution", "")
                                val path = qObj.optString("path", "")
                                // Entries missing a resolution or a path are skipped; a path that
                                // does not start with http is joined to the site's video base, and
                                // a repeated resolution keeps the later path.
                                if (res.isNotEmpty() && path.isNotEmpty()) {
                                    qualities[res] = if (path.startsWith("http")) path else "https://fmftp.net/v/$path"
                                }
                            }
                        }

                        // Avoid duplicate entries if API returns same data twice
                        val isDuplicate = episodeList.any { it.title == epName && it.season_number == seasonNum && it.episode_number == epNum }
                        // The first copy wins, e.g. a second Pilot in season 1 with number 1 is
                        // dropped.
                        if (!isDuplicate) {
                            episodeList.add(Movie.MovieEpisode(
                                season_number = seasonNum,
                                episode_number = epNum,
                                title = epName,
                                banner = "",
                                streamingurl = watchUrl,
                                qualities = qualities
                            ))
                        }
                    }

                    activity.runOnUiThread {
                        container?.removeAllViews()
                        if (episodeList.isEmpty()) {
                            container?.addView(TextView(activity).apply {
                                text = "No Episodes Available"
                                setTextColor(Color.GRAY)
                                gravity = Gravity.CENTER
                            })
                        } else {
                            setupSeries(rvMovieSeasons, rvEpisodeChunks, container, activity, fontPremium, movieBackdropPath, metadata, backBtn, titleFallback, episodeList)
                        }
                    }
                } catch (e: Exception) {
                    // A parse error clears the loading line and shows nothing in its place.
                    activity.runOnUiThread { container?.removeAllViews() }
                }
            }
        })
    }

    /**
     * Runs only when a home API URL is configured; otherwise it does nothing and the rows already
     * drawn stay. It asks the movie-detail endpoint about this id, maps the reply into watch and
     * web links, merges their keys into the keys already known and redraws through
     * setupLegacyStreams.
     */
    private fun fetchApiDetails(
        container: LinearLayout?,
        activity: MovieDetailActivity,
        sortedKeys: List<String>,
        rvMovieSeasons: RecyclerView?,
        watchUrls: HashMap<String, String>,
        webUrls: HashMap<String, String>,
        fontPremium: Typeface?,
        movieBackdropPath: String,
        metadata: String,
        backBtn: ImageView,
        titleFallback: String,
        allKeys: MutableSet<String>,
        rvEpisodeChunks: RecyclerView?,
        movieId: String
    ) {
        val rawHomeUrl = SecureConfigManager.getHomeApiUrl()
        if (!rawHomeUrl.isNullOrEmpty()) {
            val u = Uri.parse(rawHomeUrl)
            val encodedId = java.net.URLEncoder.encode(movieId, "UTF-8")
            // Keeps only the scheme, host and port of the configured home URL, dropping any path
            // or query. URLEncoder uses form encoding, so a space in the id becomes "+".
            val detailUrl = u.scheme + "://" + u.host + (if (u.port != -1) ":" + u.port else "") + "/api/movie-detail?id=" + encodedId

            container?.removeAllViews()
            val loading = TextView(activity).apply {
                text = "Loading Details..."
                setTextColor(Color.parseColor("#FFD700"))
                textSize = 16f
                gravity = Gravity.CENTER
                setPadding(0, 32, 0, 32)
            }
            container?.addView(loading)

            val req = okhttp3.Request.Builder().url(detailUrl).build()
            com.dortedor.app.utils.NetworkClient.get().newCall(req)
                .enqueue(object : okhttp3.Callback {
                    override fun onFailure(call: okhttp3.Call, e: IOException) {
                        activity.runOnUiThread {
                            container?.removeAllViews()
                            activity.showToast("Failed to load links")
                        }
                    }

                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        // A response with no body returns early and leaves the loading line in
                        // place.
                        val resStr = response.body?.string() ?: return
                        try {
                            val dObj = JSONObject(resStr)
                            val mWatch = HashMap<String, String>()
                            val mWebLocal = HashMap<String, String>()
                            val mapped = ApiUrlMapper.parseTelecastFormat(resStr, dObj)
                            mWatch.putAll(mapped.watchUrls)
                            mWebLocal.putAll(mapped.webUrls)

                            activity.runOnUiThread {
                                container?.removeAllViews()
                                // With no watch links the list says No Streams Available, even
                                // when web links were parsed.
                                if (mWatch.isEmpty()) {
                                    val empty = TextView(activity).apply {
                                        text = "No Streams Available"
                                        setTextColor(Color.GRAY)
                                        gravity = Gravity.CENTER
                                        setPadding(0, 32, 0, 32)
                                    }
                                    container?.addView(empty)
                                } else {
                                    // allKeys is the set built in onCreate, so it grows in place;
                                    // the union with sortedKeys keeps each key only once.
                                    allKeys.addAll(mWatch.keys)
                                    allKeys.addAll(mWebLocal.keys)
                                    val combined =
                                        LinkedHashSet<String>().apply { addAll(sortedKeys); addAll(allKeys) }
                                    
                                    val availableKeys = combined.sortedWith(Comparator { k1, k2 ->
                                        val v1 = activity.extractResolution(k1)
                                        val v2 = activity.extractResolution(k2)
                                        if (v1 != v2) v2.compareTo(v1)
                                        else k1.compareTo(k2)
                                    })
                                    // Keys ending in _Unknown go to the bottom of the list
                                    val functionalKeys = availableKeys.filter { !it.endsWith("_Unknown") }
                                    val fallbackKeys = availableKeys.filter { it.endsWith("_Unknown") }
                                    // Filtering keeps the sorted order inside each part, e.g.
                                    // 1080p, 720p_Unknown, 480p becomes 1080p, 480p, 720p_Unknown.
                                    val finalOrderedKeys = functionalKeys + fallbackKeys
                                    // Replace the watch links with the fresh ones; the web links the
                                    // movie came with stay, as their keys stay listed
                                    watchUrls.clear(); watchUrls.putAll(mWatch)
                                    webUrls.putAll(mWebLocal)

                                    // The maps passed in are the ones onCreate built, so the rows
                                    // see the updated links, and the season grouping of
                                    // setupLegacyStreams applies to the new keys as well.
                                    setupLegacyStreams(finalOrderedKeys, rvMovieSeasons, container, activity, watchUrls, webUrls, fontPremium, movieBackdropPath, metadata, backBtn, titleFallback)
                                }
                            }
                        } catch (e: Exception) {
                            activity.runOnUiThread { container?.removeAllViews() }
                        }
                    }
                })
        }
    }

    /**
     * Shows a dialog listing each non-empty quality URL, highest resolution first, and passes the
     * chosen URL to onQualitySelected before dismissing; the cancel button only dismisses.
     */
    private fun showQualityChooserDialog(
        title: String,
        urls: Map<String, String>,
        onQualitySelected: (String) -> Unit
    ) {
        val dialog = android.app.Dialog(this)
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_quality_selection)
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(Color.TRANSPARENT))
        // Dialog width ~90% of screen for better text visibility
        val displayMetrics = resources.displayMetrics
        // Example: a screen 1080 pixels wide gives a dialog 972 pixels wide; the height wraps the
        // content.
        val width = (displayMetrics.widthPixels * 0.90).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.attributes?.windowAnimations = R.style.DialogAnimation

        val tvTitle = dialog.findViewById<TextView>(R.id.tv_dialog_title)

        val container = dialog.findViewById<LinearLayout>(R.id.quality_list_container)
        val btnCancel = dialog.findViewById<TextView>(R.id.btn_cancel)

        // Sort by resolution, high to low
        val sortedQualities = urls.entries.sortedWith(Comparator { e1, e2 ->
            val v1 = extractResolution(e1.key)
            val v2 = extractResolution(e2.key)
            if (v1 != v2) v2.compareTo(v1)
            else e1.key.compareTo(e2.key)
        })

        val fontPremium = try {
            androidx.core.content.res.ResourcesCompat.getFont(
                this, R.font.ebgaramond_variablefont_wght
            )
        } catch (e: Exception) {
            null
        }

        sortedQualities.forEach { entry ->
            val qualityName = entry.key
            val url = entry.value
            if (url.isNotEmpty()) {
                val tv = TextView(this).apply {
                    text = qualityName.replace("_", " ")
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    textAlignment = View.TEXT_ALIGNMENT_TEXT_START
                    setTextColor(Color.WHITE)
                    isFocusable = true
                    isClickable = true
                    textSize = 15f
                    if (fontPremium != null) typeface = fontPremium
                    else setTypeface(null, Typeface.BOLD)
                    setBackgroundResource(R.drawable.bg_quality_btn_selector)
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply { setMargins(0, 8, 0, 8) }
                    setPadding(32, 24, 32, 24)

                    // Set PlayCircle Icon at Right Side
                    val playIcon =
                        androidx.core.content.ContextCompat.getDrawable(
                            this@MovieDetailActivity,
                            R.drawable.ic_play_circle
                        ) ?: androidx.core.content.ContextCompat.getDrawable(
                            this@MovieDetailActivity,
                            android.R.drawable.ic_media_play
                        )

                    setCompoundDrawablesWithIntrinsicBounds(null, null, playIcon, null)
                    compoundDrawablePadding = 16
                    compoundDrawableTintList =
                        android.content.res.ColorStateList.valueOf(Color.parseColor("#FFD700"))

                    // Get File Size
                    getFileSize(url) { fs ->
                        text = SpannableString(
                            "${
                                qualityName.replace(
                                    "_", " "
                                )
                            }       $fs"
                        ) // Gap for right side alignment
                    }

                    setOnClickListener {
                        onQualitySelected(url)
                        dialog.dismiss()
                    }
                }
                container.addView(tv)
            }
        }

        btnCancel.setOnClickListener { dialog.dismiss() }
        dialog.show()
    }

    /**
     * The first run of three or four digits wins, e.g. WEB 1080 (x265) gives 1080p, and a
     * five-digit run gives its first four digits plus p. Otherwise a name containing buff, in any
     * case, becomes Auto, and any other name loses bracketed parts and a lowercase season- prefix,
     * e.g. season-2 (dual) gives S2.
     */
    private fun cleanQualityLabel(name: String): String {
        val lname = name.lowercase()

        // A 3-4 digit resolution becomes a 'p' label
        val resRegex = Regex("(\\d{3,4})")
        val match = resRegex.find(lname)
        if (match != null) {
            return match.value + "p"
        }

        return when {
            lname.contains("buff") -> "Auto"
            else -> {
                // If it's something we don't map, just clean it up normally
                name.replace(Regex("\\(.*?\\)"), "")
                    .replace("season-", "S")
                    .trim()
            }
        }
    }

    /**
     * Returns the first key whose value equals the URL, in the map's iteration order, or Unknown
     * when no value matches.
     */
    private fun getKeyForUrl(map: Map<String, String>, url: String): String {
        return map.entries.find { it.value == url }?.key ?: "Unknown"
    }

    /**
     * Reads the first run of digits anywhere in the name, e.g. 1080p gives 1080 but S2_720p gives
     * 2; no digits, or a run too long for an Int, gives 0. Every resolution sort in this class
     * depends on it.
     */
    fun extractResolution(name: String): Int {
        val regex = Regex("(\\d+)")
        val match = regex.find(name)
        return match?.value?.toIntOrNull() ?: 0
    }


    private fun getFileSize(urlString: String, callback: (String) -> Unit) {
        // Runs in lifecycleScope on the IO dispatcher. Once the activity's scope is cancelled, the
        // switch back to Main does not run the callback. fetchFileSize tries the hubcloud page,
        // then HEAD, then a small Range request, and reports "Unknown", the sentinel every caller
        // compares against, when none gives a size.
        lifecycleScope.launch(Dispatchers.IO) {
            fetchFileSize(urlString, this@MovieDetailActivity, callback)
        }
    }

    fun formatFileSize(size: Long): String {
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // Example: 1,572,864 has a base-1024 logarithm just over 2, so it is divided by 1024
        // squared and prints 1.5 MB; 1,023 stays in bytes and prints 1,023 B.
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(
            size / 1024.0.pow(digitGroups.toDouble())
        ) + " " + units[digitGroups]
    }

    /**
     * Starts TvVideoPlayerActivity with the URL, the title, the optional download URL and the
     * premium flag as it stands at call time; if the start fails, a toast shows the exception
     * message.
     */
    private fun openVideoPlayer(videoUrl: String, videoTitle: String, downloadUrl: String? = null) {
        try {
            val intent = Intent(this, TvVideoPlayerActivity::class.java).apply {
                putExtra("videoUrl", videoUrl)
                putExtra("videoTitle", videoTitle)
                putExtra("downloadUrl", downloadUrl)
                putExtra("is_premium", isPremiumUser) // Pass premium status
            }
            startActivity(intent)
        } catch (e: Exception) {
            showToast("Error opening video player: " + e.message)
        }
    }

    private fun openWebUrl(url: String) {
        try {
            val finalUrl = url.trim().let {
                if (!it.startsWith("http://") && !it.startsWith("https://")) "https://$it" else it
            }
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivity(intent)
            showToast("Opening Link...")
        } catch (e: Exception) {

            showToast("Unable to open web link")
        }
    }

    private fun showPremiumPopup() {
        startActivity(Intent(this, PrimeBuyActivity::class.java))
    }

    /**
     * Builds a prefilled upgrade message from the signed-in user, using Unknown or User in place
     * of missing values, encodes it and appends it as a text parameter, with & when the base link
     * already has a query. Any failure, including having no app for the link, opens AboutActivity
     * instead.
     */
    private fun openTelegramUpgrade() {
        try {
            val user = FirebaseAuth.getInstance().currentUser
            val email = user?.email ?: "Unknown"
            val uid = user?.uid ?: "Unknown"
            val name = user?.displayName ?: "User"

            val message = "Hi Omnix Team,\n" + "I want to upgrade my membership to enable Downloads.\n" + "\n" + "Name: $name\n" + "Email: $email\n" + "UID: $uid"
            var telegramUrl = LinkManager.telegramadmin

            val encodedMsg =
                java.net.URLEncoder.encode(message, "UTF-8")
            telegramUrl = if (telegramUrl.contains(
                    "?"
                )
            ) "$telegramUrl&text=$encodedMsg" else "$telegramUrl?text=$encodedMsg"

            val intent = Intent(
                Intent.ACTION_VIEW, Uri.parse(telegramUrl)
            )
            startActivity(intent)
        } catch (e: Exception) {
            startActivity(
                Intent(
                    this, AboutActivity::class.java
                )
            )
        }
    }

    private fun showToast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each allMovies emission builds a new adapter, so the shuffled picks change whenever the list
     * is emitted again.
     */
    private fun setupMoreLikeThisSection(currentTitle: String, currentMetadata: String) {
        rvMoreLikeThis.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        // Observe movie list changes & Genres
        val currentGenres = intent.getStringArrayListExtra("MOVIE_GENRE") ?: arrayListOf()
        val currentType = intent.getStringExtra("MOVIE_TYPE") ?: ""
        viewModel.allMovies.observe(this) { allMovies ->
            val recommended = getRecommendedMovies(allMovies, currentTitle, currentGenres, currentType)
            rvMoreLikeThis.adapter = MovieAdapter(recommended)
        }
    }

    /**
     * Only fills in and shows the fields the movie has, and never hides anything onCreate showed,
     * so Intent values stay where the movie lacks them. The rating is shown raw over 10 here, e.g.
     * 7.25/10, unlike the rounded value onCreate sets.
     */
    fun updateDynamicUI(currentMovie: com.dortedor.app.model.Movie) {
        val tvDescription = findViewById<TextView?>(R.id.movie_description)
        val genreContainer = findViewById<LinearLayout?>(R.id.movie_genre_container)
        val genreScroll = findViewById<HorizontalScrollView?>(R.id.movie_genre_scroll)
        val tvLanguage = findViewById<TextView?>(R.id.movie_language)
        val tvReadMore = findViewById<TextView?>(R.id.tv_read_more)
        val layoutStreamingNow = findViewById<View?>(R.id.layout_streaming_now)
        val ivStreamingLogo = findViewById<ImageView?>(R.id.iv_streaming_logo)
        val tvRating = findViewById<TextView?>(R.id.movie_rating)
        val ratingContainer = findViewById<View?>(R.id.movie_rating_container)

        // Rating
        if (currentMovie.rating > 0) {
            tvRating?.text = "${currentMovie.rating}/10"
            ratingContainer?.visibility = View.VISIBLE
        }

        // Description
        if (currentMovie.description.isNotEmpty()) {
            tvDescription?.text = currentMovie.description
            tvDescription?.visibility = View.VISIBLE
            tvDescription?.post {
                if (tvDescription.lineCount > 2) {
                    tvReadMore?.visibility = View.VISIBLE
                    tvDescription.maxLines = 2
                }
            }
        }

        // Language
        if (currentMovie.language.isNotEmpty()) {
            tvLanguage?.text = "Audio :- ${currentMovie.language}"
            tvLanguage?.visibility = View.VISIBLE
        }

        // Genres
        if (currentMovie.genre.isNotEmpty()) {
            genreContainer?.removeAllViews()
            currentMovie.genre.forEach { g ->
                val tv = TextView(this).apply {
                    text = g.trim()
                    setTextColor(Color.WHITE)
                    textSize = 13f
                    try {
                        typeface = androidx.core.content.res.ResourcesCompat.getFont(
                            this@MovieDetailActivity, R.font.ebgaramond_variablefont_wght
                        )
                    } catch (e: Exception) {
                    }
                    setPadding(42, 14, 42, 14)
                    background =
                        androidx.core.content.ContextCompat.getDrawable(
                            this@MovieDetailActivity,
                            R.drawable.bg_genre_pill
                        )
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginEnd = 16
                    }
                }
                genreContainer?.addView(tv)
            }
            genreScroll?.visibility = View.VISIBLE
        }


        // Uses the same logo test as onCreate; here a flagged or empty logo leaves the streaming
        // section as it was.
        val isTitleLogo = currentMovie.releaseottlogo.isNotEmpty() && (currentMovie.releaseottlogo.contains(
            "tmdb.org"
        ) || currentMovie.releaseottlogo.contains("fmftp.net"))
        if (currentMovie.releaseottlogo.isNotEmpty() && !isTitleLogo) {
            layoutStreamingNow?.visibility = View.VISIBLE

            Glide.with(this).load(currentMovie.releaseottlogo)
                .diskCacheStrategy(DiskCacheStrategy.ALL).into(ivStreamingLogo!!)
        }

    }

    /**
     * Drops movies with the current title and ranks the rest by how many of their genres match the
     * Intent's genres, ignoring case; ties keep list order. It then returns 10 picked at random
     * from the top 20, e.g. 30 candidates give a random 10 of the best 20, and 7 candidates all
     * come back in random order.
     */
    private fun getRecommendedMovies(
        allMovies: List<Movie>, currentTitle: String, currentGenres: List<String>, currentType: String
    ): List<Movie> {
        val others = allMovies.filter { it.title != currentTitle }
        // Movies sharing more genres come first
        val sorted = others.sortedByDescending { movie ->
            movie.genre.count { g -> currentGenres.any { it.equals(g, ignoreCase = true) } }
        }
        return sorted.take(20).shuffled().take(10)
    }

    /**
     * Queues the URL with the system DownloadManager, with a notification that stays after
     * completion, and saves the file as the title plus .mp4 in a folder under public Downloads; it
     * then opens DownloadActivity. Mobile data and roaming are allowed, and a failure, such as a
     * URI the manager refuses, ends in a toast with the message.
     */
    private fun downloadFile(url: String, title: String) {
        if (url.isEmpty()) {
            showToast("No download link available for this movie.")
            return
        }

        try {
            // System download manager
            val downloadManager =
                getSystemService(DOWNLOAD_SERVICE) as DownloadManager
            val uri = Uri.parse(url)

            val request = DownloadManager.Request(uri).apply {
                setTitle(title)
                setDescription("Downloading $title")
                setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )

                // Save directly to Downloads/Omnix/
                setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS, "Omnix/$title.mp4"
                )

                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            downloadManager.enqueue(request)

            showToast("Download Started...")
            startActivity(Intent(this, DownloadActivity::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
            showToast("Failed to start download: ${e.message}")
        }
    }
}
