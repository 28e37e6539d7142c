/*
 * Shows a grid of movies for one category, drawing them from one of three sources chosen by the
 * intent extras. onCreate resolves an id and a display title, then either fetches a JSON list over
 * HTTP for titles found in a fixed map, filters the repository's full movie list by platform name,
 * or looks up a matching category in the repository's categories LiveData. Every path ends in
 * updateMovies, which sorts the list and hands it to the grid adapter. Tapping a card opens the
 * detail screen for premium users only, and HTTP results build up in currentFmftpMovies across
 * loads.
 */
package com.dortedor.app

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.dortedor.app.adapter.MovieAdapter
import com.dortedor.app.model.Movie
import com.dortedor.app.repository.MovieRepository
import com.dortedor.app.utils.NetworkClient
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

class CategoryActivity : AppCompatActivity() {

    /**
     * Built lazily on first access, which happens in setupUI. Card taps are routed to
     * openMovieDetail.
     */
    private val categoryMovieAdapter: MovieAdapter by lazy {
        MovieAdapter(emptyList()) { movie -> openMovieDetail(movie) }.apply {
            this.isGrid = true
        }
    }

    private lateinit var categoryTitleTextView: TextView
    private lateinit var categoryMoviesRecyclerView: RecyclerView
    private lateinit var backButton: ImageView

    /**
     * Replaced in onCreate by the resolved id, so later code sees the value derived from either
     * extra.
     */
    private var categoryId: String? = null
    /**
     * Set only on the HTTP path, and it decides which sort order updateMovies uses.
     */
    private var isFmftpCategory = false

    private var fmftpEndpoint = ""
    private var currentPage = 1
    /**
     * Each HTTP response is appended here, and the whole accumulated list is redisplayed.
     */
    private val currentFmftpMovies = mutableListOf<Movie>()

    companion object {
        private const val TAG = "CategoryActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)

        val legacyTitle = intent.getStringExtra("category_name")
        // Both lowercase and uppercase extra keys are accepted.
        categoryId = intent.getStringExtra("category_id") ?: intent.getStringExtra("CATEGORY_ID")
        val id = categoryId
        val intentTitle = intent.getStringExtra("category_title") ?: intent.getStringExtra("CATEGORY_TITLE")
        val platformName = intent.getStringExtra("platform_name")

        // With no id, a legacy name containing a slash keeps only its last segment, so
        // "genre/horror" becomes "horror". A name without a slash is used as it is.
        val realCategoryId = if (!id.isNullOrEmpty()) id else {
            if (!legacyTitle.isNullOrEmpty() && legacyTitle.contains("/")) legacyTitle.substringAfterLast("/") else legacyTitle
        }
        categoryId = realCategoryId

        // At least an id or a platform name is needed, otherwise the screen closes at once.
        if (categoryId.isNullOrEmpty() && platformName.isNullOrEmpty()) { finish(); return }

        // The title is picked in order: explicit title, then platform name, then id. The fixed map
        // below is looked up by this title.
        val displayTitle = intentTitle ?: platformName ?: categoryId ?: "Category"
        setupUI(displayTitle)

        // Keys must match the display title exactly, including case and spacing ("Bollywood +" has
        // a space, "Hollywood+" does not). Each value pairs an endpoint type with a library
        // number.
        val fmftpApiMap = mapOf(
            "Bollywood +" to Pair("movies", 1),
            "Hollywood+" to Pair("movies", 2),
            "Hindi Dubbed" to Pair("movies", 5),
            "More Anime" to Pair("movies", 3),
            "South" to Pair("movies", 8),
            "Horror" to Pair("movies", 6),
            "Korean" to Pair("movies", 4),
            "Bangla" to Pair("movies", 7),
            "World Cinema" to Pair("movies", 14),
            "Hindi Series" to Pair("tv-shows", 10),
            "English Series" to Pair("tv-shows", 9),
            "More K-Dramas" to Pair("tv-shows", 11),
            "Bangla Series" to Pair("tv-shows", 12)
        )

        if (fmftpApiMap.containsKey(displayTitle)) {
            isFmftpCategory = true
            val apiData = fmftpApiMap[displayTitle]!!
            val type = apiData.first
            val library = apiData.second
            fmftpEndpoint = "https://fmftp.net/api/${type}?library=${library}"
            loadFmftpData()
        } else if (!platformName.isNullOrEmpty()) {
            // The observer is tied to this activity's lifecycle and matches releaseott to the
            // platform name, ignoring case.
            MovieRepository.allMovies.observe(this) { list ->
                if (list != null) {
                    val filtered = list.filter { it.releaseott.equals(platformName, ignoreCase = true) }
                    updateMovies(filtered)
                }
            }
            // This starts the repository load whose results reach the observer above.
            MovieRepository.loadAllData()
        } else {
            MovieRepository.categories.observe(this) { categories ->
                val targetCategory = categories.find { it.id == categoryId || it.title == categoryId }
                if (targetCategory != null) {
                    updateMovies(targetCategory.movies)
                } else if (categories.isEmpty()) { MovieRepository.loadAllData() } else { Log.w(TAG, "Category ID $categoryId not found in repository.") }
            }
            MovieRepository.loadAllData()
        }
    }

    private fun loadFmftpData() {
        val loadMoreButton = findViewById<Button>(R.id.load_more_button)
        // The button stays disabled while the request runs, and only the failure path enables it
        // again.
        loadMoreButton?.isEnabled = false

        // For page 1 this appends "&limit=100&page=1" to the endpoint.
        val requestUrl = "$fmftpEndpoint&limit=100&page=$currentPage"
        val request = Request.Builder().url(requestUrl).build()

        // OkHttp runs these callbacks off the main thread, so every view or list change goes
        // through runOnUiThread.
        NetworkClient.get().newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                runOnUiThread {
                    Toast.makeText(this@CategoryActivity, "Failed to load data", Toast.LENGTH_SHORT).show()
                    loadMoreButton.isEnabled = true
                }
            }

            override fun onResponse(call: Call, response: Response) {
                val responseData = response.body?.string()
                if (responseData != null) {
                    try {
                        val jsonElement = JsonParser.parseString(responseData)
                        // The response may be an object holding a "data" array or a bare array.
                        // Any other shape yields null and nothing is displayed.
                        val dataArray = if (jsonElement.isJsonObject && jsonElement.asJsonObject.has("data")) {
                            jsonElement.asJsonObject.getAsJsonArray("data")
                        } else if (jsonElement.isJsonArray) {
                            jsonElement.asJsonArray
                        } else null

                        val newMovies = ArrayList<Movie>()
                        if (dataArray != null) {
                            dataArray.forEach { element ->
                                val obj = element.asJsonObject
                                val id = obj.get("id")?.asString ?: ""
                                val title = obj.get("title")?.asString ?: ""
                                // Missing or JSON-null fields fall back to empty strings or zero.
                                // Image paths get the TMDB w500 base prepended only when they are
                                // non-empty.
                                val posterPath = obj.get("poster_path")?.takeIf { !it.isJsonNull }?.asString ?: ""
                                val backdropPath = obj.get("backdrop_path")?.takeIf { !it.isJsonNull }?.asString ?: ""
                                val poster = if (posterPath.isNotEmpty()) "https://image.tmdb.org/t/p/w500$posterPath" else ""
                                val backdrop = if (backdropPath.isNotEmpty()) "https://image.tmdb.org/t/p/w500$backdropPath" else ""
                                val year = obj.get("year")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                                val releaseDate = obj.get("release_date")?.takeIf { !it.isJsonNull }?.asString ?: ""
                                val genre = obj.get("genre")?.takeIf { !it.isJsonNull }?.asString ?: ""
                                val description = obj.get("overview")?.takeIf { !it.isJsonNull }?.asString ?: ""
                                val rating = obj.get("online_rating")?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
                                // The type comes from the nested "Library" object rather than from
                                // the top level.
                                val libraryType = obj.getAsJsonObject("Library")?.get("type")?.asString ?: ""

                                // The genre string is split on comma plus space, so "Action,
                                // Drama" becomes two entries.
                                newMovies.add(Movie(id = id, title = title, backdrop_path = backdrop, rating = rating, poster = poster, releasedate = releaseDate, year = year, genre = genre.split(", "), description = description, type = libraryType))
                            }

                            // The append and the redisplay both run on the main thread, so
                            // currentFmftpMovies is only changed from one thread.
                            runOnUiThread {
                                currentFmftpMovies.addAll(newMovies)
                                updateMovies(currentFmftpMovies)
                                findViewById<Button>(R.id.load_more_button)?.visibility = View.GONE
                            }
                        }
                    } catch (e: Exception) { Log.e(TAG, "Error parsing FMFTP data", e) }
                }
            }
        })
    }

    private fun setupUI(displayTitle: String) {
        categoryTitleTextView = findViewById(R.id.category_title_textview)
        categoryMoviesRecyclerView = findViewById(R.id.category_movies_recyclerview)
        backButton = findViewById(R.id.back_button)

        categoryTitleTextView.text = displayTitle
        backButton.setOnClickListener { finish() }

        // Column count follows the screen width in dp, kept between 2 and 12
        val displayMetrics = resources.displayMetrics
        // This guards the division below against a zero density.
        val density = if (displayMetrics.density > 0f) displayMetrics.density else 1f
        val dpWidth = displayMetrics.widthPixels / density
        val targetCardDp = 110
        // At 1080 px width and density 2.75 the width is about 392.7 dp, which divided by 110
        // gives 3.57, truncated to 3 columns.
        val spanCount = (dpWidth / targetCardDp).toInt().coerceIn(2, 12)

        categoryMoviesRecyclerView.layoutManager = GridLayoutManager(this, spanCount)
        categoryMoviesRecyclerView.adapter = categoryMovieAdapter

        // Hide the load more button
        findViewById<Button>(R.id.load_more_button)?.visibility = View.GONE
    }

    private fun updateMovies(list: List<Movie>) {
        // An empty list is ignored, so the adapter keeps its previous contents.
        if (list.isEmpty()) return
        val sortedList = try {
            val defaultDate = Date(0)
            // The formats are tried in this order with strict parsing. "2024-03-05" fails as
            // dd-MM-yyyy and parses as yyyy-MM-dd, while "05-03-2024" parses as 5 March because
            // dd-MM-yyyy is tried first.
            val dateFormats = listOf(SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).apply { isLenient = false }, SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).apply { isLenient = false }, SimpleDateFormat("MM-dd-yyyy", Locale.getDefault()).apply { isLenient = false })
            fun parseDate(dateStr: String?): Date {
                // Empty or unparseable dates become the epoch, so those movies sort after all
                // dated ones.
                if (dateStr.isNullOrEmpty()) return defaultDate
                for (format in dateFormats) { try { val d = format.parse(dateStr); if (d != null) return d } catch (_: Exception) {} }
                return defaultDate
            }
            // HTTP results are sorted by numeric id, largest first. Non-numeric ids count as 0.
            if (isFmftpCategory) { list.sortedByDescending { it.id.toIntOrNull() ?: 0 } }
            else { list.mapIndexed { index, movie -> Pair(index, movie) }.sortedWith(Comparator { (idxA, a), (idxB, b) ->
                val dateA = parseDate(a.releasedate); val dateB = parseDate(b.releasedate); val d = dateB.compareTo(dateA); if (d != 0) d else idxA.compareTo(idxB)
            }).map { it.second } }
        } catch (e: Exception) { Log.e(TAG, "Sorting error", e); list }
        categoryMovieAdapter.updateMovies(sortedList)
    }

    private fun openMovieDetail(movie: Movie) {
        // Non-premium users see the premium dialog and no navigation happens.
        if (!SubscriptionHelper.isPremiumUser()) {
            SubscriptionHelper.showPremiumDialog(this)
        } else {
            val intent = Intent(this, MovieDetailActivity::class.java)
            intent.putExtra("MOVIE_ID", movie.id)
            intent.putExtra("MOVIE_TITLE", movie.title)
            intent.putExtra("MOVIE_METADATA", movie.metadata)
            intent.putExtra("MOVIE_RATING", movie.rating)
            intent.putExtra("MOVIE_IMAGE_URL", movie.displayImage)
            val watchNowUrls = movie.watchNowUrls ?: emptyMap()
            val webUrls = movie.webUrls ?: emptyMap()
            // A Map extra needs a Serializable type, so an existing HashMap is passed as it is and
            // any other map is copied into one.
            intent.putExtra("MOVIE_WATCH_URLS", watchNowUrls as? HashMap ?: HashMap(watchNowUrls))
            intent.putExtra("MOVIE_WEB_URLS", webUrls as? HashMap ?: HashMap(webUrls))
            // The genre list is copied into an ArrayList so it can be passed as a Serializable
            // extra.
            intent.putExtra("MOVIE_GENRE", ArrayList(movie.genre))
            intent.putExtra("MOVIE_LANGUAGE", movie.language)
            intent.putExtra("MOVIE_DESCRIPTION", movie.description)
            intent.putExtra("MOVIE_RELEASE_OTT_LOGO", movie.releaseottlogo)
            intent.putExtra("MOVIE_RELEASE_OTT", movie.releaseott)
            intent.putExtra("MOVIE_RELEASE_DATE", movie.releasedate)
            intent.putExtra("MOVIE_YEAR", movie.year)
            intent.putExtra("MOVIE_TYPE", movie.type)
            intent.putExtra("MOVIE_TITLE_LOGO", movie.title_logo)
            intent.putExtra("MOVIE_BACKDROP_PATH", movie.backdrop_path)
            startActivity(intent)
        }
    }
}
