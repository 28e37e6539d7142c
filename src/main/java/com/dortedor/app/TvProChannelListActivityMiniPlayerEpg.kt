/*
 * Fills the mini player's EPG panel for one channel. It asks EpgParser for upcoming programs,
 * passing a count of 2, then writes the current and next show's time range, title and poster into
 * views looked up by id. Any exception is logged, and the panel stays as it was.
 */
package com.dortedor.app

import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dortedor.app.model.M3uChannel
import com.dortedor.app.utils.EpgParser
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun TvProChannelListActivity.loadMiniPlayerEpg(
    tvgId: String,
    epgUrl: String?,
    svEpg: View?,
    channel: M3uChannel
) {
    try {
        // A null epgUrl becomes an empty string, so the parser always receives a non-null URL.
        val upcomingPrograms = EpgParser.getUpcomingProgramsForChannel(
            tvgId,
            epgUrl ?: "",
            2
        )

        // On an empty result nothing is shown, hidden or rewritten, so the panel keeps its
        // previous visibility and text.
        if (upcomingPrograms.isNotEmpty()) {
            svEpg?.visibility = View.VISIBLE

            // "hh:mm a" is 12-hour time, so a program from 14:05 to 15:00 shows as "02:05 PM -
            // 03:00 PM". The AM/PM text follows the locale.
            val timeFormat = SimpleDateFormat("hh:mm a", Locale.getDefault())
            // now is compared with strict after/before, so a program starting exactly now is not
            // matched. When no entry brackets now, the first entry is shown as current.
            val now = Date()

            // Set Current Show (Now)
            val currentProgram = upcomingPrograms.firstOrNull { now.after(it.start) && now.before(it.end) }
                ?: upcomingPrograms.first()

            findViewById<TextView>(R.id.tv_current_show_time)?.text =
                "${timeFormat.format(currentProgram.start)} - ${timeFormat.format(currentProgram.end)}"
            findViewById<TextView>(R.id.tv_current_show_name)?.text = currentProgram.title

            findViewById<ImageView>(R.id.iv_now_poster)?.let { 
                // The poster falls back to the channel logo. If both are empty, the image is set
                // to transparent so an earlier poster does not stay visible.
                val poster = if (currentProgram.poster.isNotEmpty()) currentProgram.poster else channel.logo
                if (poster.isNotEmpty()) {
                    Glide.with(this).load(poster).into(it)
                } else {
                    it.setImageResource(android.R.color.transparent)
                }
            }

            // Set Next Show (Coming Up)
            if (upcomingPrograms.size > 1) {
                // Index 1 is used as next whichever entry was picked as current. If entry 1 is the
                // one airing now, it appears in both slots.
                val nextProgram = upcomingPrograms[1]
                findViewById<TextView>(R.id.tv_next_show_time)?.text =
                    "${timeFormat.format(nextProgram.start)} - ${timeFormat.format(nextProgram.end)}"
                findViewById<TextView>(R.id.tv_next_show_name)?.text = nextProgram.title
                
                findViewById<ImageView>(R.id.iv_next_poster)?.let {
                    val poster = if (nextProgram.poster.isNotEmpty()) nextProgram.poster else channel.logo
                    if (poster.isNotEmpty()) {
                        Glide.with(this).load(poster).into(it)
                    } else {
                        it.setImageResource(android.R.color.transparent)
                    }
                }
                
                findViewById<View>(R.id.tv_coming_up_title)?.visibility = View.VISIBLE
                // The next poster's parent container is shown or hidden as a whole, and the cast
                // requires that parent to be a View.
                findViewById<View>(R.id.iv_next_poster)?.parent?.let { (it as View).visibility = View.VISIBLE }
            } else {
                findViewById<View>(R.id.tv_coming_up_title)?.visibility = View.GONE
                findViewById<View>(R.id.iv_next_poster)?.parent?.let { (it as View).visibility = View.GONE }
            }
        }
    } catch (e: Exception) {
        Log.e("TvProActivity", "EPG Load Error", e)
    }
}
