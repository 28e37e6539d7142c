/*
 * Fills the player's EPG container with up to five upcoming programmes for one channel, one
 * focusable card each. It fetches programmes through EpgParser, clears the container, then builds
 * the cards; a programme airing now gets a gold border, gold time text and a progress bar. Any
 * exception, whether from the fetch or from building views, replaces everything with one fallback
 * message. Because it is a suspend function that touches views, its coroutine must resume on the
 * main thread.
 */
package com.dortedor.app

import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun loadEpgForChannel(activity: TvVideoPlayerActivity, tvgId: String, epgUrl: String) {
    try {
        val programs = com.dortedor.app.utils.EpgParser.getUpcomingProgramsForChannel(tvgId, epgUrl, limit = 5)
        // Cleared only after the fetch returns, so earlier cards stay visible while loading and a
        // repeated call does not stack cards.
        activity.epgContainer.removeAllViews()
        
        // Gives 24-hour times such as 21:05.
        val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        // One instant is captured for all cards, so every card's current-state check and progress
        // use the same time.
        val now = Date()
        
        // An empty result shows a message and returns before any card is built.
        if (programs.isEmpty()) {
            val tvError = TextView(activity).apply {
                text = "Now & Next information unavailable"
                setTextColor(0xFFCCCCCC.toInt())
                textSize = 12f
            }
            activity.epgContainer.addView(tvError)
            return
        }
        
        for (program in programs) {
            // The comparisons are strict, so at exactly the start or end instant a programme is
            // not current. Overlapping programmes could all be marked current.
            val isCurrent = now.after(program.start) && now.before(program.end)
            
            // Create EPG Card
            val epgCard = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                val screenWidth = resources.displayMetrics.widthPixels
                // Cards are sized from the screen, not the container; a 1920 px wide screen gives
                // 672 px cards. This margin and the paddings below are raw pixels, not dp.
                val cardWidth = (screenWidth * 0.35).toInt()
                layoutParams = LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginEnd = 16
                }
                
                // Each card gets its own drawable, so the stroke changes on focus affect only that
                // card.
                val bg = android.graphics.drawable.GradientDrawable().apply {
                    setColor(Color.parseColor("#1Affffff"))
                    cornerRadius = 16f
                    if (isCurrent) {
                        setStroke(2, Color.parseColor("#D4AF37"))
                    } else {
                        setStroke(1, Color.parseColor("#4Dffffff"))
                    }
                }
                background = bg
                
                setPadding(20, 16, 20, 16)
                
                // Focus support for TV remotes
                isFocusable = true
                isClickable = true
                
                // On focus the card grows 5% and gets a 3 px gold stroke. On blur it restores the
                // stroke chosen at build time from the captured isCurrent. The cast is safe
                // because the background is the GradientDrawable set above.
                setOnFocusChangeListener { v, hasFocus ->
                    if (hasFocus) {
                        v.scaleX = 1.05f
                        v.scaleY = 1.05f
                        (v.background as android.graphics.drawable.GradientDrawable).setStroke(3, Color.parseColor("#D4AF37"))
                    } else {
                        v.scaleX = 1.0f
                        v.scaleY = 1.0f
                        val d = v.background as android.graphics.drawable.GradientDrawable
                        if (isCurrent) {
                            d.setStroke(2, Color.parseColor("#D4AF37"))
                        } else {
                            d.setStroke(1, Color.parseColor("#4Dffffff"))
                        }
                    }
                }
            }
            
            // Time
            val timeView = TextView(activity).apply {
                text = "${dateFormat.format(program.start)} - ${dateFormat.format(program.end)}"
                setTextColor(if (isCurrent) 0xFFD4AF37.toInt() else 0xFFCCCCCC.toInt())
                textSize = 10f
                typeface = android.graphics.Typeface.DEFAULT_BOLD
            }
            epgCard.addView(timeView)
            
            // Title
            val titleView = TextView(activity).apply {
                text = program.title
                setTextColor(0xFFFFFFFF.toInt())
                textSize = 13f
                // Long titles are cut to one line ending in an ellipsis.
                isSingleLine = true
                ellipsize = android.text.TextUtils.TruncateAt.END
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = 4 }
            }
            epgCard.addView(titleView)
            
            // Progress bar (if current)
            if (isCurrent) {
                val progress = android.widget.ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
                // Values are in milliseconds. isCurrent guarantees that end is after start, so the
                // divisor is positive. For example, start 20:00, end 21:00 and now 20:15 give
                // 15/60, which is 25%.
                val totalDuration = program.end.time - program.start.time
                val elapsed = now.time - program.start.time
                var percent = ((elapsed.toFloat() / totalDuration) * 100).toInt()
                // Keeps the value within the bar's 0–100 range.
                if (percent < 0) percent = 0
                if (percent > 100) percent = 100
                
                progress.max = 100
                progress.progress = percent
                
                // Style progress bar
                val progressBg = android.graphics.drawable.ColorDrawable(Color.parseColor("#33ffffff"))
                val progressGold = android.graphics.drawable.ColorDrawable(Color.parseColor("#D4AF37"))
                // Layer 0 is the grey track, and layer 1 clips the gold fill to the left fraction
                // matching the progress. The ids tell ProgressBar which layer is which.
                val layerDrawable = android.graphics.drawable.LayerDrawable(
                    arrayOf(progressBg, android.graphics.drawable.ClipDrawable(progressGold, Gravity.LEFT, android.graphics.drawable.ClipDrawable.HORIZONTAL))
                )
                layerDrawable.setId(0, android.R.id.background)
                layerDrawable.setId(1, android.R.id.progress)
                progress.progressDrawable = layerDrawable
                
                // Full-width bar, 8 px tall.
                progress.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    8
                ).apply { topMargin = 12 }
                epgCard.addView(progress)
            }
            
            activity.epgContainer.addView(epgCard)
        }
    } catch (e: Exception) {
        // Logs the error, discards any partly built cards and shows a single fallback line.
        android.util.Log.e("TvVideoPlayer", "EPG load failed", e)
        activity.epgContainer.removeAllViews()
        val error = TextView(activity).apply {
            text = "No information available"
            setTextColor(0xFFCCCCCC.toInt())
            textSize = 12f
        }
        activity.epgContainer.addView(error)
    }
}
