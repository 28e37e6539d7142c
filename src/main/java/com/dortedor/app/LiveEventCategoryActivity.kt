/*
 * Shows live events from MovieViewModel in a grid. For premium users, a tapped event opens a
 * bottom sheet with its details and one play button per streaming source. initializeViews runs
 * before setupViewModel, so the adapter already exists when LiveData first delivers. A play button
 * starts TvVideoPlayerActivity with the chosen stream and a JSON list of every source of that
 * event.
 */
package com.dortedor.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.dortedor.app.adapter.LiveEventAdapter
import com.dortedor.app.model.LiveEvent
import com.dortedor.app.model.LiveMatchSource
import com.dortedor.app.viewmodel.MovieViewModel
import java.text.SimpleDateFormat
import java.util.Locale

class LiveEventCategoryActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: LiveEventAdapter
    private lateinit var viewModel: MovieViewModel
    private lateinit var backButton: ImageView
    private var titleTextView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_event_category)

        initializeViews()
        setupViewModel()
    }

    private fun initializeViews() {
        titleTextView = findViewById(R.id.live_event_category_title_textview)
        recyclerView = findViewById(R.id.rv_live_event_category)
        backButton = findViewById(R.id.back_button)

        backButton.setOnClickListener { finish() }

        // Premium status is checked on each tap, not once at startup. Non-premium users get the
        // premium dialog instead of the details sheet.
        adapter = LiveEventAdapter(emptyList()) { event ->
            if (SubscriptionHelper.isPremiumUser()) {
                showEventDetails(event)
            } else {
                SubscriptionHelper.showPremiumDialog(this)
            }
        }
        adapter.isGrid = true

        // Column count from the screen width in dp, about 110dp per column
        val dm = resources.displayMetrics
        // This guards against a zero or negative density, which would otherwise make the width
        // division meaningless.
        val density = if (dm.density > 0) dm.density else 1f
        val dpWidth = dm.widthPixels / density
        // Example: 1080 px at density 2.625 is about 411 dp, and 411 / 110 = 3.7, which truncates
        // to 3 columns. Very narrow or very wide screens are clamped to 2 and 12 columns.
        val columns = (dpWidth / 110f).toInt().coerceIn(2, 12)

        recyclerView.layoutManager = GridLayoutManager(this, columns)
        recyclerView.adapter = adapter
    }

    private fun setupViewModel() {
        viewModel = ViewModelProvider(this)[MovieViewModel::class.java]
        // A null emission is ignored, so the grid keeps showing the last list it received.
        viewModel.getLiveEvents().observe(this) { liveEvents ->
            if (liveEvents != null) {
                adapter.updateData(liveEvents)
            }
        }
    }

    private fun showEventDetails(event: LiveEvent) {
        val dialog = BottomSheetDialog(this)
        val dialogView = layoutInflater.inflate(R.layout.dialog_live_event_details, null)

        val btnClose = dialogView.findViewById<ImageView>(R.id.btn_dialog_close)
        val tvTitle = dialogView.findViewById<TextView>(R.id.tv_dialog_title)
        val tvTournament = dialogView.findViewById<TextView>(R.id.tv_dialog_tournament)
        val tvLanguage = dialogView.findViewById<TextView>(R.id.tv_dialog_language)
        val tvCategory = dialogView.findViewById<TextView>(R.id.tv_dialog_category)
        val tvStartTime = dialogView.findViewById<TextView>(R.id.tv_dialog_start_time)
        val layoutCategory = dialogView.findViewById<View>(R.id.layout_dialog_category)
        val layoutStartTime = dialogView.findViewById<View>(R.id.layout_dialog_start_time)
        val ivSportImage = dialogView.findViewById<ImageView>(R.id.iv_dialog_sport_image)
        val cardSportImage = dialogView.findViewById<View>(R.id.card_dialog_sport_image)
        val ivManagerLogo = dialogView.findViewById<ImageView>(R.id.iv_dialog_manager_logo)
        val layoutPlayButtons = dialogView.findViewById<LinearLayout>(R.id.layout_play_buttons)

        btnClose.setOnClickListener { dialog.dismiss() }

        // A blank title falls back to the tournament name. The tournament line is then cleared and
        // hidden so the name does not appear twice.
        tvTitle.text = event.title.takeIf { it.isNotBlank() } ?: event.tournament
        tvTournament.text = if (event.title.isNotBlank()) event.tournament else ""
        tvTournament.visibility = if (tvTournament.text.isNotBlank()) View.VISIBLE else View.GONE
        tvLanguage.text = event.language

        // Category
        if (event.category.isNotBlank()) {
            tvCategory.text = event.category
            layoutCategory.visibility = View.VISIBLE
        } else {
            layoutCategory.visibility = View.GONE
        }

        if (event.startTime.isNotBlank()) {
            val rawStart = event.startTime
            // The input must match dd/MM/yyyy HH:mm:ss in 24-hour time, and the output is in
            // 12-hour form, so 19:30:00 becomes 07:30 PM. If parsing fails or returns null, the
            // raw string is shown unchanged. Locale.ENGLISH keeps day and month names in English
            // whatever the device locale is.
            val formattedTime = try {
                val inputFormat = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH)
                val outputFormat = SimpleDateFormat("EEE, MMM dd, yyyy, hh:mm a", Locale.ENGLISH)
                val date = inputFormat.parse(rawStart)
                if (date != null) outputFormat.format(date) else rawStart
            } catch (e: Exception) {
                rawStart
            }
            tvStartTime.text = formattedTime
            layoutStartTime.visibility = View.VISIBLE
        } else {
            layoutStartTime.visibility = View.GONE
        }

        // Glide rejects a destroyed activity, so both image loads are skipped in that state. The
        // image views then keep their inflated defaults.
        if (!this.isFinishing && !this.isDestroyed) {
            if (event.landscapeThumb.isNotBlank()) {
                cardSportImage.visibility = View.VISIBLE
                Glide.with(this).load(event.landscapeThumb).placeholder(R.drawable.movies_load).into(ivSportImage)
            } else {
                cardSportImage.visibility = View.GONE
            }

            if (event.logo.isNotBlank()) {
                ivManagerLogo.visibility = View.VISIBLE
                Glide.with(this).load(event.logo).into(ivManagerLogo)
            } else {
                ivManagerLogo.visibility = View.GONE
            }
        }

        // Map sources
        val allLinksList = event.streamingUrls.map {
            LiveMatchSource(it.key, it.value)
        }
        val allLinksJson = Gson().toJson(allLinksList)

        // Add buttons for each streaming link
        for ((sourceName, streamUrl) in event.streamingUrls) {
            // Passing the container with attachToRoot false gives the button that container's
            // layout params without adding it yet. It is added explicitly at the end of the loop.
            val button = layoutInflater.inflate(R.layout.item_stream_button, layoutPlayButtons, false) as Button
            button.text = "PLAY $sourceName"
            button.isFocusable = true
            
            button.setOnClickListener {
                // The sheet is dismissed before the player starts, so it is not left open when the
                // user returns.
                dialog.dismiss()
                val intent = Intent(this, TvVideoPlayerActivity::class.java).apply {
                    putExtra("video_url", streamUrl)
                    putExtra("video_title", "${event.title} - LIVE - $sourceName")
                    putExtra("is_live_tv", true)
                    putExtra("extra_links", allLinksJson)
                }
                startActivity(intent)
            }
            layoutPlayButtons.addView(button)
        }



        dialog.setContentView(dialogView)
        // The dialog places dialogView inside its own bottom-sheet container, so this parent
        // exists only after setContentView.
        val bottomSheet = dialogView.parent as View
        val bottomSheetBehavior = BottomSheetBehavior.from(bottomSheet)
        bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The sheet opens fully expanded. Because the collapsed state is skipped, dragging it down
        // hides it instead of stopping at the peek height.
        bottomSheetBehavior.skipCollapsed = true

        dialog.show()
    }
}
