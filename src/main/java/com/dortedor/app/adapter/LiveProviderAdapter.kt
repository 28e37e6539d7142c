/*
 * Shows one row per provider group, each with a header name, a horizontal list of that group's
 * matches and a more button that opens LiveMatchCategoryActivity for the whole group. Taps in
 * every inner list go to the single onMatchClick passed in here.
 */
package com.dortedor.app.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.LiveActivity
import com.dortedor.app.LiveMatchCategoryActivity
import com.dortedor.app.R
import com.dortedor.app.model.LiveMatch
import com.dortedor.app.utils.TvFocusHelper

class LiveProviderAdapter(
    private var providerGroups: List<ProviderGroup>,
    private val onMatchClick: (LiveMatch) -> Unit
) : RecyclerView.Adapter<LiveProviderAdapter.ProviderViewHolder>() {

    fun updateData(newGroups: List<ProviderGroup>) {
        // There is no equality check, so every call rebinds all rows and rebuilds each row's inner
        // adapter.
        providerGroups = newGroups
        notifyDataSetChanged()
    }

    inner class ProviderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvProviderName: TextView = itemView.findViewById(R.id.tv_provider_header_name)
        private val rvMatches: RecyclerView = itemView.findViewById(R.id.rv_provider_matches)
        private val ivMore: ImageView = itemView.findViewById(R.id.iv_more)

        /**
         * The horizontal layout manager and focus setup belong to the holder, so they run once per
         * inflated row and stay in place when the row is rebound to another group.
         */
        init {
            rvMatches.layoutManager = LinearLayoutManager(itemView.context, LinearLayoutManager.HORIZONTAL, false)

            // Focus optimization
            TvFocusHelper.setupRecyclerView(rvMatches)
        }

        fun bind(group: ProviderGroup) {
            tvProviderName.text = group.providerName

            ivMore.setOnClickListener {
                // Store matches and launch category view
                LiveActivity.currentMatchesForCategory = group.matches
                val intent = Intent(itemView.context, LiveMatchCategoryActivity::class.java).apply {
                    putExtra("category_title", group.providerName)
                }
                itemView.context.startActivity(intent)
            }

            // Initialize inner matches RecyclerView
            val innerAdapter = LiveEventsAdapter(group.matches, isGrid = false) { match ->
                onMatchClick(match)
            }
            // A new LiveEventsAdapter replaces the previous one on every bind, so a recycled row
            // shows this group's matches rather than those of the group it last displayed.
            rvMatches.adapter = innerAdapter
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProviderViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_live_provider_row, parent, false)
        return ProviderViewHolder(view)
    }

    override fun onBindViewHolder(holder: ProviderViewHolder, position: Int) {
        holder.bind(providerGroups[position])
    }

    override fun getItemCount(): Int = providerGroups.size
}
