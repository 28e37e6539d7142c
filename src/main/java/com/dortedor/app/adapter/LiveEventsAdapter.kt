/*
 * Binds LiveMatch items into cards with a title, a status badge, a reformatted start time, an
 * optional pair of team names with flags, and a banner image. The isGrid flag is fixed at
 * construction: grid cards fill their cell, while row cards have a fixed width for horizontal
 * scrolling. Each created card also gets a focus handler that outlines it while focused.
 * updateMatches replaces the data and rebinds the whole list.
 */
package com.dortedor.app.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.card.MaterialCardView
import com.dortedor.app.R
import com.dortedor.app.model.LiveMatch
import com.dortedor.app.utils.TvFocusHelper
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class LiveEventsAdapter(
    private var matches: List<LiveMatch>,
    private val isGrid: Boolean = false,
    private val onMatchClick: (LiveMatch) -> Unit
) : RecyclerView.Adapter<LiveEventsAdapter.MatchViewHolder>() {

    fun updateMatches(newMatches: List<LiveMatch>) {
        // List equality compares elements in order, so a list with the same matches does nothing;
        // any other list triggers a full rebind with no per-item animation.
        if (matches == newMatches) return
        matches = newMatches
        notifyDataSetChanged()
    }

    inner class MatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvLiveStatus: TextView = itemView.findViewById(R.id.tv_live_status)
        private val tvTeam1Name: TextView = itemView.findViewById(R.id.tv_team1_name)
        private val tvTeam2Name: TextView = itemView.findViewById(R.id.tv_team2_name)
        private val imgTeam1Flag: ImageView = itemView.findViewById(R.id.img_team1_flag)
        private val imgTeam2Flag: ImageView = itemView.findViewById(R.id.img_team2_flag)
        private val imgBackground: ImageView = itemView.findViewById(R.id.img_match_background)
        private val tvMatchTime: TextView = itemView.findViewById(R.id.tv_match_time)
        private val tvMatchTitle: TextView = itemView.findViewById(R.id.tv_match_title)
        private val tvProviderName: TextView = itemView.findViewById(R.id.tv_provider_name)

        fun bind(match: LiveMatch) {
            // Match Title & Language
            val baseTitle = match.matchName ?: match.title ?: match.eventName ?: ""
            val langSuffix = if (!match.language.isNullOrEmpty()) " - ${match.language}" else ""
            tvMatchTitle.text = "$baseTitle$langSuffix"
            tvMatchTitle.isSelected = true // Marquee support

            // Live Status Display
            if (match.status.equals("Live", ignoreCase = true)) {
                tvLiveStatus.text = "● LIVE"
                tvLiveStatus.setBackgroundResource(R.drawable.bg_badge_live)
                tvLiveStatus.visibility = View.VISIBLE
            } else if (match.status.equals("Upcoming", ignoreCase = true)) {
                tvLiveStatus.text = "● UPCOMING"
                tvLiveStatus.setBackgroundResource(R.drawable.bg_badge_upcoming)
                tvLiveStatus.visibility = View.VISIBLE
            } else {
                // Any other non-empty status is still shown, uppercased on the live background, so
                // "ended" appears as "● ENDED"; only an empty status hides the badge.
                if (match.status.isNotEmpty()) {
                    tvLiveStatus.text = "● ${match.status.uppercase()}"
                    tvLiveStatus.setBackgroundResource(R.drawable.bg_badge_live)
                    tvLiveStatus.visibility = View.VISIBLE
                } else {
                    tvLiveStatus.visibility = View.GONE
                }
            }

            // Match Time formatting: "Fri, Aug 21, 2026, 06:50 PM"
            val startTime = match.startTime
            // Starts as the raw text, so a value that no pattern can read is shown unchanged.
            var formattedTime = startTime
            if (!startTime.isNullOrEmpty()) {
                try {
                    val inputFormats = listOf(
                        SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH),
                        SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ENGLISH),
                        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH),
                        SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
                    )
                    // Input is read as Asia/Kolkata time, but the output format uses the device's
                    // default zone. For example, an input of 18:50 shows as 01:20 PM on a device
                    // set to UTC.
                    val istTimeZone = TimeZone.getTimeZone("Asia/Kolkata")
                    inputFormats.forEach { it.timeZone = istTimeZone }

                    val outputFormat = SimpleDateFormat("EEE, MMM dd, yyyy, hh:mm a", Locale.ENGLISH)
                    // Patterns are tried in list order and the first successful parse wins. A
                    // pattern that throws gives null, so the search moves on instead of stopping.
                    val date = inputFormats.firstNotNullOfOrNull { format ->
                        try { format.parse(startTime) } catch (e: Exception) { null }
                    }
                    if (date != null) {
                        formattedTime = outputFormat.format(date)
                    }
                } catch (e: Exception) {
                    // Ignore parsing error
                }
            }
            tvMatchTime.text = formattedTime

            // Team 1 vs Team 2
            var hasValidTeams = false
            val layoutTeams = itemView.findViewById<View>(R.id.layout_teams)
            
            // Only the first two entries are used, and only when both have non-empty names;
            // otherwise control falls through to the fallback below.
            if (match.teams.isNotEmpty() && match.teams.size >= 2) {
                val team1 = match.teams[0]
                val team2 = match.teams[1]
                // Only show teams when both team names are non-empty
                if (!team1.name.isNullOrEmpty() && !team2.name.isNullOrEmpty()) {
                    hasValidTeams = true
                    
                    tvTeam1Name.text = team1.name
                    tvTeam2Name.text = team2.name
                    
                    // Flags are decoded at 100 by 100 pixels, and DiskCacheStrategy.ALL caches
                    // both the source data and the resized image.
                    Glide.with(itemView.context)
                        .load(team1.flag?.src)
                        .placeholder(R.drawable.ic_check)
                        .override(100, 100)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imgTeam1Flag)
                        
                    Glide.with(itemView.context)
                        .load(team2.flag?.src)
                        .placeholder(R.drawable.ic_check)
                        .override(100, 100)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(imgTeam2Flag)
                }
            }
            
            if (!hasValidTeams) {
                // Uses the plain team1 and team2 strings, except when they equal the literal texts
                // "Team 1" and "Team 2". Both flags are set to the check icon, since there are no
                // image sources here, which also clears any flag left from a recycled card.
                if (!match.team1.isNullOrEmpty() && !match.team2.isNullOrEmpty() && match.team1 != "Team 1" && match.team2 != "Team 2") {
                    hasValidTeams = true
                    tvTeam1Name.text = match.team1
                    tvTeam2Name.text = match.team2
                    imgTeam1Flag.setImageResource(R.drawable.ic_check)
                    imgTeam2Flag.setImageResource(R.drawable.ic_check)
                }
            }
            
            if (hasValidTeams) {
                layoutTeams.visibility = View.VISIBLE
            } else {
                layoutTeams.visibility = View.GONE
            }

            // Load banner thumbnail
            Glide.with(itemView.context)
                .load(match.image)
                .placeholder(R.drawable.live_banner)
                .override(480, 270)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(imgBackground)

            // The provider label is hidden in every card this adapter binds.
            tvProviderName.visibility = View.GONE

            // Item Click Listener
            itemView.setOnClickListener {
                onMatchClick(match)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
        // Inflating with the parent but not attaching gives the view RecyclerView's layout params,
        // which extend MarginLayoutParams, so the cast below holds.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_live_match, parent, false)
        
        // Dynamically set layout params width for Grid vs Horizontal
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams
        // Sizes are given in dp and scaled by screen density. At density 2.0, a row card is 360 px
        // wide with 12 px side margins and a 16 px bottom margin, while a grid card gets 16 px on
        // every side.
        if (isGrid) {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            val margin = (8 * view.context.resources.displayMetrics.density).toInt()
            layoutParams.setMargins(margin, margin, margin, margin)
        } else {
            layoutParams.width = (180 * view.context.resources.displayMetrics.density).toInt()
            val margin = (6 * view.context.resources.displayMetrics.density).toInt()
            val marginBottom = (8 * view.context.resources.displayMetrics.density).toInt()
            layoutParams.setMargins(margin, 0, margin, marginBottom)
        }
        view.layoutParams = layoutParams
        
        // Runs once per created view, not per bind. The callback acts only on a MaterialCardView,
        // giving it a 2 dp gold stroke on focus and setting the stroke width to 0 when focus
        // leaves.
        TvFocusHelper.setupItemFocus(
            itemView = view,
            scaleOnFocus = 1.0f,
            onFocus = { focusView, hasFocus ->
                if (focusView is MaterialCardView) {
                    if (hasFocus) {
                        focusView.strokeColor = Color.parseColor("#D4AF37")
                        focusView.strokeWidth = (2 * focusView.context.resources.displayMetrics.density).toInt()
                    } else {
                        focusView.strokeWidth = 0
                    }
                }
            }
        )
        return MatchViewHolder(view)
    }

    override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
        holder.bind(matches[position])
    }

    override fun getItemCount(): Int = matches.size
}
