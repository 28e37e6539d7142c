/*
 * Shows TV shows in a grid. Views and the adapter are set up first, then the MovieViewModel's
 * tvShows LiveData pushes each new list into the adapter. Tapping a show runs a subscription
 * check: premium users open the detail screen with the show as an extra, and others go to the
 * purchase screen.
 */
package com.dortedor.app

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider
import com.dortedor.app.adapter.TvShowAdapter
import com.dortedor.app.viewmodel.MovieViewModel

class TvShowCategoryActivity : AppCompatActivity() {
    private lateinit var adapter: TvShowAdapter
    private lateinit var titleTextView: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var backButton: ImageView
    private lateinit var viewModel: MovieViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_show_category)
        initializeViews()
        // This must run after initializeViews, because the observer writes into adapter, which is
        // assigned there.
        setupViewModel()
    }

    private fun initializeViews() {
        titleTextView = findViewById(R.id.tv_show_category_title_textview)
        recyclerView = findViewById(R.id.rv_tv_show_category)
        backButton = findViewById(R.id.back_button)
        backButton.setOnClickListener { finish() }

        // The adapter starts empty and gets its data only through the ViewModel observer.
        adapter = TvShowAdapter(emptyList()) { tvShow ->
            // Check subscription before opening the show details
            SubscriptionHelper.checkSubscriptionStatus(object : SubscriptionHelper.SubscriptionStatusCallback {
                override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
                    if (isPremium) {
                        val intent = Intent(this@TvShowCategoryActivity, TvShowDetailActivity::class.java)
                        intent.putExtra("TV_SHOW_DATA", tvShow)
                        startActivity(intent)
                    } else {
                        startActivity(Intent(this@TvShowCategoryActivity, PrimeBuyActivity::class.java))
                    }
                }
            }, false)
        }
        adapter.isGrid = true
        val metrics = resources.displayMetrics
        // A zero or negative density falls back to 1 to avoid dividing by zero.
        val density = if (metrics.density > 0) metrics.density else 1f
        val widthDp = metrics.widthPixels / density
        val targetCardDp = 110 
        // Columns aim for about 110dp per card, clamped to 2..12. A 1080px screen at density 2.625
        // is about 411dp, which gives 3 columns. A 1920px screen at density 1 gives 17, which is
        // clamped to 12.
        val spanCount = (widthDp / targetCardDp).toInt().coerceIn(2, 12)
        recyclerView.layoutManager = GridLayoutManager(this, spanCount)
        recyclerView.adapter = adapter
    }

    /**
     * Null lists from tvShows are skipped, leaving the current grid data in place. The observer
     * follows this activity's lifecycle.
     */
    private fun setupViewModel() {
        // Use ViewModelProvider to fetch the ViewModel
        viewModel = ViewModelProvider(this).get(MovieViewModel::class.java)

        // Observe the LiveData from the ViewModel
        viewModel.tvShows.observe(this, { tvShows ->
            tvShows?.let { adapter.updateData(it) }
        })
    }
}
