/*
 * A movie search screen that keeps a de-duplicated copy of the repository's movie list and filters
 * it locally as the user types or submits, then queries a remote search endpoint and merges those
 * hits in. onCreate wires the views, grid, listeners and repository observer in that order,
 * because each later step uses views bound by initViews. Every filter request cancels the previous
 * coroutine in searchJob before starting a new one. Results are written into the searchResults
 * list in place, followed by a full adapter refresh. Tapping a movie opens the detail screen for
 * premium users and shows a dialog for everyone else.
 */
package com.dortedor.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonParser
import com.dortedor.app.adapter.MovieAdapter
import com.dortedor.app.model.Movie
import com.dortedor.app.repository.MovieRepository
import com.dortedor.app.utils.NetworkClient
import com.dortedor.app.utils.TvFocusHelper

import java.net.URLEncoder

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Request

class SearchActivity : AppCompatActivity() {

    private lateinit var searchBar: LinearLayout
    private lateinit var backButton: ImageView
    private lateinit var searchEditText: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var loadingContainer: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var emptyStateText: TextView

    private lateinit var adapter: MovieAdapter
    /**
     * De-duplicated copy of the repository list. The observer replaces its contents on each
     * emission, and filterMovies reads a snapshot of it.
     */
    private val allMovies = mutableListOf<Movie>()
    /**
     * Passed to MovieAdapter at setup and refilled in place by updateSearchResults, so it is never
     * reassigned.
     */
    private val searchResults = mutableListOf<Movie>()
    /**
     * The most recent filter coroutine, kept so the next query can cancel it.
     */
    private var searchJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any exception during setup, such as a view id whose type does not match its field, is
        // printed and the activity closes instead of crashing.
        try {
            setContentView(R.layout.activity_search)
            window.statusBarColor = Color.TRANSPARENT
            // Lets content draw behind the now transparent status bar.
            WindowCompat.setDecorFitsSystemWindows(window, false)

            initViews()
            setupRecyclerView()
            setupSearchListener()
            observeMovies()
        } catch (e: Exception) {
            e.printStackTrace()
            finish()
        }
    }

    private fun initViews() {
        searchBar = findViewById(R.id.search_bar_container)
        backButton = findViewById(R.id.btn_back)
        searchEditText = findViewById(R.id.search_edit_text)
        recyclerView = findViewById(R.id.rv_search_results)
        loadingContainer = findViewById(R.id.loading_container)
        progressBar = findViewById(R.id.loading_progress)
        emptyStateText = findViewById(R.id.empty_state_text)

        backButton.setOnClickListener {
            finish()
        }
    }

    private fun setupRecyclerView() {
        adapter = MovieAdapter(searchResults) { movie ->
            openMovieDetail(movie)
        }
        // Use a dynamic grid
        val displayMetrics = resources.displayMetrics
        // Columns are about one per 120dp with a minimum of three. For example, 1080px at density
        // 2.625 is about 411dp, giving 3.4 and so 3 columns, while 1920px at density 1 gives 16.
        val screenWidthDp = displayMetrics.widthPixels / displayMetrics.density
        val spanCount = maxOf(3, (screenWidthDp / 120).toInt())
        recyclerView.layoutManager = GridLayoutManager(this, spanCount)
        
        TvFocusHelper.setupRecyclerView(recyclerView)
        recyclerView.setAdapter(adapter)
    }

    private fun setupSearchListener() {
        // Search or Done runs the filter at once with no debounce. Focus moves to the grid only
        // when it is visible and non-empty, and returning true consumes the action. The filter
        // runs in a coroutine, so itemCount here still reflects the results shown before this
        // submit.
        searchEditText.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_DONE -> {
                    hideKeyboard()
                    filterMovies(searchEditText.text.toString())
                    if (recyclerView.visibility == View.VISIBLE) {
                        if (adapter.itemCount > 0) {
                            recyclerView.requestFocus()
                        }
                    }
                    true
                }
                else -> false
            }
        }

        // On key down, D-pad down, center and the enter keys hide the keyboard and hand focus to a
        // visible, non-empty grid, consuming the key. On key up, Back hides the keyboard and moves
        // focus to the back button. It returns false so the normal back handling still runs.
        searchEditText.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (keyCode) {
                    KeyEvent.KEYCODE_DPAD_DOWN,
                    KeyEvent.KEYCODE_DPAD_CENTER,
                    KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                        hideKeyboard()
                        if (recyclerView.visibility == View.VISIBLE) {
                            if (adapter.itemCount > 0) {
                                recyclerView.requestFocus()
                            }
                        }
                        true
                    }
                    else -> false
                }
            } else if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                hideKeyboard()
                searchEditText.clearFocus()
                backButton.requestFocus()
                false
            } else {
                false
            }
        }

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit restarts the filter with a 300ms delay, and the previous job is
                // cancelled. A query therefore runs only once typing pauses for that long.
                filterMovies(s?.toString() ?: "", debounce = 300L)
            }
        })

        searchEditText.requestFocus()
    }

    private fun observeMovies() {
        // The spinner stays up until the repository's first emission reaches the observer below.
        showLoading(true)
        MovieRepository.allMovies.observe(this) { newMovies ->
            allMovies.clear()
            // distinctBy keeps the first movie seen for each id.
            allMovies.addAll(newMovies.distinctBy { it.id })
            showLoading(false)
            // Re-runs whatever is currently typed so the results reflect the new data.
            filterMovies(searchEditText.text.toString())
        }

        // A load is requested only when the repository holds nothing yet. Otherwise the observer
        // receives the existing value.
        if (MovieRepository.allMovies.value.isNullOrEmpty()) {
            MovieRepository.loadAllData()
        }
    }

    /**
     * Runs the blocking HTTP call on the IO dispatcher. A null body returns an empty list. Any
     * exception thrown while requesting or parsing is logged, and the movies parsed before it are
     * returned, so callers never see a failure from here.
     */
    private suspend fun searchFmftp(query: String): List<Movie> = withContext(Dispatchers.IO) {
        val fmftpMovies = mutableListOf<Movie>()
        try {
            val encodedQuery = URLEncoder.encode(query, "UTF-8")
            val url = "https://fmftp.net/api/search?search=$encodedQuery"
            val request = Request.Builder().url(url).build()
            val response = NetworkClient.get().newCall(request).execute()
            val bodyString = response.body?.string() ?: return@withContext emptyList()
            
            // The response is a direct array of movie objects
            val resultsArray = JsonParser.parseString(bodyString).asJsonArray
            
            for (element in resultsArray) {
                val obj = element.asJsonObject
                val id = obj.get("id")?.asString ?: ""
                val title = obj.get("title")?.asString ?: ""
                // The takeIf checks turn JSON null into an empty string rather than calling
                // asString on a null element.
                val posterPath = obj.get("poster_path")?.takeIf { !it.isJsonNull }?.asString ?: ""
                val backdropPath = obj.get("backdrop_path")?.takeIf { !it.isJsonNull }?.asString ?: ""
                // Relative image paths are joined to the TMDB w500 base. An empty path stays empty
                // rather than becoming a bare base URL.
                val posterUrl = if (posterPath.isNotEmpty()) "https://image.tmdb.org/t/p/w500$posterPath" else ""
                val backdropUrl = if (backdropPath.isNotEmpty()) "https://image.tmdb.org/t/p/w500$backdropPath" else ""
                val year = obj.get("year")?.takeIf { !it.isJsonNull }?.asInt ?: 0
                val releaseDate = obj.get("release_date")?.takeIf { !it.isJsonNull }?.asString ?: ""
                val genreStr = obj.get("genre")?.takeIf { !it.isJsonNull }?.asString ?: ""
                val description = obj.get("overview")?.takeIf { !it.isJsonNull }?.asString ?: ""
                val rating = obj.get("online_rating")?.takeIf { !it.isJsonNull }?.asDouble ?: 0.0
                // The type is read from a nested Library object. It is empty when Library is
                // absent, not an object, or has a null type.
                val type = obj.get("Library")?.takeIf { it.isJsonObject }?.asJsonObject?.get("type")?.takeIf { !it.isJsonNull }?.asString ?: ""
                
                fmftpMovies.add(
                    Movie(
                        id,
                        title,
                        "",
                        rating,
                        posterUrl,
                        releasedate = releaseDate,
                        year = year,
                        genre = genreStr.split(", "),
                        description = description,
                        type = type,
                        backdrop_path = backdropUrl
                    )
                )
            }
        } catch (e: Exception) {
            Log.e("SearchActivity", "FMFTP search error", e)
        }
        fmftpMovies
    }

    /**
     * Lower scores rank higher: 1 for an exact match, 2 for a prefix match, 3 for a substring
     * match, and -1 for no match or a blank query. For the query " bat", "Bat" scores 1, "Batman"
     * 2, "The Batman" 3 and "Cars" -1.
     */
    private fun getMatchScore(movieTitle: String, query: String): Int {
        val q = query.trim().lowercase()
        val t = movieTitle.trim().lowercase()

        if (q.isEmpty()) return -1

        return when {
            t == q -> 1
            t.startsWith(q) -> 2
            t.contains(q) -> 3
            else -> -1
        }
    }

    private fun filterAndSortMovies(movies: List<Movie>, query: String): List<Movie> {
        // A blank query skips scoring and returns the first 24 movies in their existing order.
        if (query.isBlank()) {
            return if (movies.isNotEmpty()) movies.take(24) else emptyList()
        }

        // sortedBy is stable, so movies with equal scores keep their input order.
        return movies
            .map { movie -> movie to getMatchScore(movie.title, query) }
            .filter { it.second != -1 }
            .sortedBy { it.second }
            .map { it.first }
    }

    private fun filterMovies(query: String, debounce: Long = 0L) {
        searchJob?.cancel()
        searchJob = lifecycleScope.launch(Dispatchers.Main) {
            // A newer call cancels this job while it waits here, so abandoned keystrokes never
            // reach the filtering below.
            if (debounce > 0) delay(debounce)
            
            val trimmedQuery = query.trim()
            // Filtering works on a copy, so the observer clearing allMovies on the main thread
            // cannot change the list mid-filter.
            val localMovies = allMovies.toList() // Snapshot of current movies
            
            if (trimmedQuery.isBlank()) {
                // Blank queries show the default list and make no remote request.
                val filtered = withContext(Dispatchers.Default) { filterAndSortMovies(localMovies, trimmedQuery) }
                updateSearchResults(filtered, trimmedQuery)
                return@launch
            }

            // 1. IMMEDIATE LOCAL RESULTS
            val localFiltered = withContext(Dispatchers.Default) { 
                filterAndSortMovies(localMovies, trimmedQuery) 
            }
            // Local matches are shown before the network call so the screen responds immediately.
            updateSearchResults(localFiltered, trimmedQuery)

            // 2. SILENT BACKGROUND FMFTP SEARCH
            val fmftpFiltered = try {
                val remote = searchFmftp(trimmedQuery)
                filterAndSortMovies(remote, trimmedQuery)
            } catch (e: Exception) {
                // A cancelled search stops here, so it cannot overwrite the newer query's results.
                if (e is CancellationException) throw e
                emptyList<Movie>()
            }

            // 3. MERGE & REFINE
            val combined = (localFiltered + fmftpFiltered).distinctBy { it.id }
            // Re-scoring the merged list interleaves both sources. For example, an exact remote
            // match (score 1) moves ahead of local prefix matches (score 2).
            val finalSorted = filterAndSortMovies(combined, trimmedQuery)
            
            // Update UI with combined results
            updateSearchResults(finalSorted, trimmedQuery)
        }
    }

    /**
     * Clears the old results first, so an empty result leaves the grid empty and shows a message.
     * The message differs for a blank query and for a query with no matches.
     */
    private fun updateSearchResults(results: List<Movie>, query: String) {
        searchResults.clear()
        if (results.isEmpty()) {
            emptyStateText.visibility = View.VISIBLE
            emptyStateText.text = if (query.isBlank()) "No movies available." else "No results found for \"$query\""
        } else {
            emptyStateText.visibility = View.GONE
            searchResults.addAll(results)
        }
        // A full refresh, because the whole list may have changed.
        adapter.notifyDataSetChanged()
    }

    private fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            loadingContainer.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            emptyStateText.visibility = View.GONE
        } else {
            loadingContainer.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    private fun hideKeyboard() {
        // With nothing focused there is no window token, so the keyboard is left as is.
        val view = this.currentFocus
        if (view != null) {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    private fun openMovieDetail(movie: Movie) {
        // Non-premium users get the dialog and no navigation.
        if (!SubscriptionHelper.isPremiumUser()) {
            SubscriptionHelper.showPremiumDialog(this)
            return
        }
        
        val intent = Intent(this, MovieDetailActivity::class.java)
        intent.putExtra("MOVIE_ID", movie.id)
        intent.putExtra("MOVIE_TITLE", movie.title)
        intent.putExtra("MOVIE_METADATA", movie.metadata)
        intent.putExtra("MOVIE_RATING", movie.rating)
        intent.putExtra("MOVIE_IMAGE_URL", movie.displayImage)
        // Intent extras need a Serializable map. A map that is already a HashMap is passed as is,
        // and any other map is copied into one.
        val watchNowUrls = movie.watchNowUrls as? HashMap<*, *> ?: HashMap(movie.watchNowUrls)
        val webUrls = movie.webUrls as? HashMap<*, *> ?: HashMap(movie.webUrls)
        intent.putExtra("MOVIE_WATCH_URLS", watchNowUrls)
        intent.putExtra("MOVIE_WEB_URLS", webUrls)
        
        // Copied into an ArrayList so the list can be stored as an intent extra.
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
