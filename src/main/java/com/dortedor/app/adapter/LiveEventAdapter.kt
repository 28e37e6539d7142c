/*
 * Shows LiveEvent items as cards with a banner, a title and an optional status badge, and reports
 * taps through the callback given at construction. The list changes only through updateData, which
 * diffs the old list against the new one so RecyclerView updates single rows instead of redrawing
 * everything. isGrid is read only when a holder is created, so changing it affects only cards
 * inflated afterwards.
 */
package com.dortedor.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dortedor.app.R
import com.dortedor.app.model.LiveEvent

class LiveEventAdapter(
    private var events: List<LiveEvent>,
    private val onItemClick: (LiveEvent) -> Unit
) : RecyclerView.Adapter<LiveEventAdapter.ViewHolder>() {

    var isGrid: Boolean = false

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val banner: ImageView = view.findViewById(R.id.img_match_background)
        val title: TextView = view.findViewById(R.id.tv_match_title)
        val badge: TextView = view.findViewById(R.id.tv_live_status)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_live_match, parent, false)
        // In grid mode the card stretches to the cell width, and the edited params are written
        // back so the view picks up the change.
        if (isGrid) {
            view.layoutParams?.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }?.let { view.layoutParams = it }
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val event = events[position]
        
        holder.title.text = event.title
        
        Glide.with(holder.itemView.context)
            .load(event.sportByImage)
            .placeholder(R.drawable.movies_load)
            .error(R.drawable.movies_load)
            .centerCrop()
            .into(holder.banner)

        // Live wins over upcoming when both flags are set; with neither flag, the badge is removed
        // from layout rather than only hidden.
        if (event.isLive) {
            holder.badge.text = "LIVE"
            holder.badge.setBackgroundResource(R.drawable.bg_badge_live)
            holder.badge.visibility = View.VISIBLE
        } else if (event.isUpcoming) {
            holder.badge.text = "UPCOMING"
            holder.badge.setBackgroundResource(R.drawable.bg_badge_upcoming)
            holder.badge.visibility = View.VISIBLE
        } else {
            holder.badge.visibility = View.GONE
        }

        // Holders are recycled, so the listener is reset on every bind to capture the event now
        // shown at this position.
        holder.itemView.setOnClickListener { onItemClick(event) }
    }

    override fun getItemCount(): Int = events.size

    fun updateData(newEvents: List<LiveEvent>) {
        // An equal list returns here and skips the diff pass.
        if (events == newEvents) return
        
        val diffCallback = LiveEventDiffCallback(events, newEvents)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        // The diff is computed while the field still holds the old list. The field is swapped
        // before dispatching because RecyclerView reads getItemCount and onBindViewHolder while it
        // applies the updates.
        events = newEvents
        diffResult.dispatchUpdatesTo(this)
    }

    private class LiveEventDiffCallback(
        private val oldList: List<LiveEvent>,
        private val newList: List<LiveEvent>
    ) : DiffUtil.Callback() {

        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        /**
         * Items are matched by title alone, so two events with the same title count as one item
         * that may have moved or changed.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].title == newList[newItemPosition].title
        }

        /**
         * Uses LiveEvent's equals; a false result makes RecyclerView rebind that row.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }
}
