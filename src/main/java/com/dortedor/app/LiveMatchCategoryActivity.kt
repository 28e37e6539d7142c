/*
 * Lists the matches of one category in a grid and opens a tapped match in TvVideoPlayerActivity.
 * The match list is read from LiveActivity.currentMatchesForCategory at creation and is not
 * refreshed afterwards. Subscription status arrives through a callback after onCreate, and until
 * then every tap is treated as non-premium and opens PrimeBuyActivity.
 */
package com.dortedor.app

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.adapter.LiveEventsAdapter
import com.dortedor.app.model.LiveMatch

class LiveMatchCategoryActivity : AppCompatActivity() {

    /**
     * This stays false until the subscription callback sets it, so early taps go to the purchase
     * screen even for premium users.
     */
    private var isPremiumStatus = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_event_category)

        val titleTextView = findViewById<TextView>(R.id.live_event_category_title_textview)
        val recyclerView = findViewById<RecyclerView>(R.id.rv_live_event_category)
        val backButton = findViewById<ImageView>(R.id.back_button)

        backButton.setOnClickListener { finish() }

        val categoryTitle = intent.getStringExtra("category_title") ?: ""
        titleTextView.text = categoryTitle

        val matches = LiveActivity.currentMatchesForCategory

        val adapter = LiveEventsAdapter(matches, true) { match ->
            openMatch(match)
        }
        
        // Column count from the screen width in dp, about 220dp per column
        val dm = resources.displayMetrics
        val density = if (dm.density > 0) dm.density else 1f
        val dpWidth = dm.widthPixels / density
        // Example: 411 dp / 220 = 1.87, which truncates to 1 and is then raised to the minimum of
        // 2 columns. The upper limit is 6.
        val columns = (dpWidth / 220f).toInt().coerceIn(2, 6)

        recyclerView.layoutManager = GridLayoutManager(this, columns)
        recyclerView.adapter = adapter

        checkUserStatus()
    }

    private fun checkUserStatus() {
        SubscriptionHelper.checkSubscriptionStatus(object : SubscriptionHelper.SubscriptionStatusCallback {
            override fun onStatusChecked(isPremium: Boolean, userDetails: Map<String, Any?>) {
                isPremiumStatus = isPremium
            }
        })
    }

    private fun openMatch(match: LiveMatch) {
        if (!isPremiumStatus) {
            startActivity(Intent(this, PrimeBuyActivity::class.java))
            return
        }

        val intent = Intent(this, TvVideoPlayerActivity::class.java)
        var finalUrl = match.sourceUrl ?: ""
        var drmScheme: String? = null
        var drmKey: String? = null

        // A non-empty extraLinks list overrides sourceUrl with its first entry, together with that
        // entry's DRM data, user agent and referer. Otherwise a null sourceUrl is sent as an empty
        // string.
        match.extraLinks?.let { links ->
            if (links.isNotEmpty()) {
                val popularLink = links[0]
                finalUrl = popularLink.url
                drmScheme = popularLink.effectiveDrmScheme()
                drmKey = popularLink.effectiveDrmKey()
                popularLink.userAgent?.let { intent.putExtra("user_agent", it) }
                popularLink.referer?.let { intent.putExtra("referer", it) }
            }
        }

        intent.putExtra("video_url", finalUrl)
        // The title is the first non-null of matchName, title and eventName.
        intent.putExtra("video_title", match.matchName ?: match.title ?: match.eventName)
        intent.putExtra("is_live_tv", true)
        // DRM extras are sent only when both scheme and key are non-empty. A lone scheme or key is
        // dropped.
        if (!drmScheme.isNullOrEmpty() && !drmKey.isNullOrEmpty()) {
            intent.putExtra("drm_scheme", drmScheme)
            intent.putExtra("drm_license_key", drmKey)
        }
        startActivity(intent)
    }
}
