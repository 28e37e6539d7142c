/*
 * Lays out two item types: an optional header slot at position 0 holding a view the caller
 * supplies, then section rows offset by headerCount. Each section row hosts that section's own
 * inner adapter in a horizontal RecyclerView. The inner list's scroll state is saved in
 * scrollStates under the section id on two occasions: when a holder is recycled, and just before
 * it is rebound. It is restored whenever that section is bound again.
 */
package com.dortedor.app.adapter

import android.content.Context
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.R
import com.dortedor.app.utils.TvFocusHelper

/**
 * Home's vertical list: the header view (banners and fixed rows) first, if given, then one row
 * per section with its title, "See All" and a horizontal list. Each row's scroll position is kept
 * by section id while it is recycled or rebound.
 */
class UniversalCategoryAdapter(
    private val context: Context,
    private var sections: List<SectionData>,
    private val headerView: View?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private companion object {
        const val TYPE_HEADER = 0
        const val TYPE_SECTION = 1
    }

    /**
     * Keyed by section id, so scroll state follows the section rather than the holder. A null
     * value counts as no saved state.
     */
    private val scrollStates = HashMap<String, Parcelable?>()
    /**
     * Always 0 or 1; every conversion from position to section index subtracts it.
     */
    private val headerCount get() = if (headerView != null) 1 else 0

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class SectionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.section_title)
        val seeAll: TextView = view.findViewById(R.id.section_see_all_button)
        val rvMovies: RecyclerView = view.findViewById(R.id.rv_movies_horizontal)
        /**
         * Id of the section this holder last showed, so saveScroll stores under the right key. It
         * is null before the first bind.
         */
        var boundId: String? = null

        init {
            // The layout manager and focus setup run once per holder; only the inner adapter
            // changes on bind.
            rvMovies.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            TvFocusHelper.setupRecyclerView(rvMovies)
            TvFocusHelper.setupItemFocus(seeAll, 1.05f)
        }

        fun saveScroll() {
            boundId?.let { scrollStates[it] = rvMovies.layoutManager?.onSaveInstanceState() }
        }
    }

    /**
     * With a header, position 0 is the header and position 3 is sections[2]; without one, position
     * 3 is sections[3].
     */
    override fun getItemViewType(position: Int): Int =
        if (position < headerCount) TYPE_HEADER else TYPE_SECTION

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == TYPE_HEADER && headerView != null) {
            // The one header view can only have one parent.
            (headerView.parent as? ViewGroup)?.removeView(headerView)
            return HeaderViewHolder(headerView)
        }
        val view = LayoutInflater.from(context).inflate(R.layout.item_category, parent, false)
        return SectionViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header view arrives already filled, so header holders need no binding.
        if (holder !is SectionViewHolder) return
        val section = sections[position - headerCount]
        // Must run before boundId changes, because it stores the scroll of the section this holder
        // showed previously.
        holder.saveScroll()
        holder.boundId = section.id
        holder.title.text = section.title
        val onSeeAll = section.onSeeAllClick
        holder.seeAll.visibility = if (onSeeAll != null) View.VISIBLE else View.GONE
        // Title and See All share one action. Without an action the title stays clickable but does
        // nothing.
        holder.seeAll.setOnClickListener { onSeeAll?.invoke() }
        holder.title.setOnClickListener { onSeeAll?.invoke() }
        // Each section supplies its own inner adapter, which replaces whatever the holder showed
        // before.
        holder.rvMovies.adapter = section.innerAdapter
        val state = scrollStates[section.id]
        // A section seen for the first time starts at its beginning instead of inheriting the
        // recycled holder's scroll offset.
        if (state != null) holder.rvMovies.layoutManager?.onRestoreInstanceState(state)
        else holder.rvMovies.scrollToPosition(0)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Covers holders that are recycled without being rebound, so a row that leaves the screen
        // keeps its scroll.
        if (holder is SectionViewHolder) holder.saveScroll()
    }

    override fun getItemCount(): Int = headerCount + sections.size

    /**
     * Saved scroll states survive updates, so a section that keeps its id returns to where it was.
     */
    fun updateData(list: List<SectionData>) {
        sections = list
        notifyDataSetChanged()
    }
}
