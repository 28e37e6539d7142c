/*
 * Keeps the selected season number as adapter state and redraws only the two affected pills on a
 * change. The click handler updates selectedSeason, then notifies the old and new positions so
 * onBindViewHolder recolours them. onSeasonClick fires last, after the visuals are updated.
 * Selection is matched by value, so every entry equal to selectedSeason is drawn as selected.
 */
package com.dortedor.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.R
import com.dortedor.app.databinding.ItemSeasonBinding

/**
 * The season picker: one "Season N" pill per season number, the selected one in gold. Picking
 * another season fires onSeasonClick with its number; picking the current one does nothing.
 */
class SeasonAdapter(
    private val seasons: List<Int>,
    private var selectedSeason: Int,
    private val onSeasonClick: (Int) -> Unit
) : RecyclerView.Adapter<SeasonAdapter.SeasonViewHolder>() {

    inner class SeasonViewHolder(val binding: ItemSeasonBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION && seasons[pos] != selectedSeason) {
                    // Looked up by value before selectedSeason changes, because afterwards the old
                    // position can no longer be found.
                    val oldSelectedPos = seasons.indexOf(selectedSeason)
                    // Updated before the notify calls so both rebinds read the new selection. For
                    // example, going from season 1 to 3 in [1, 2, 3] refreshes positions 0 and 2.
                    selectedSeason = seasons[pos]
                    notifyItemChanged(oldSelectedPos)
                    notifyItemChanged(pos)
                    onSeasonClick(selectedSeason)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SeasonViewHolder =
        SeasonViewHolder(ItemSeasonBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: SeasonViewHolder, position: Int) {
        val season = seasons[position]
        val context = holder.itemView.context
        holder.binding.tvSeasonName.text = "Season $season"
        // Both branches set colours because recycled holders keep the previous state.
        val selected = season == selectedSeason
        holder.binding.cardSeason.setCardBackgroundColor(
            ContextCompat.getColor(context, if (selected) R.color.gold else R.color.surface_card)
        )
        holder.binding.tvSeasonName.setTextColor(
            ContextCompat.getColor(context, if (selected) R.color.black else R.color.white)
        )
    }

    override fun getItemCount() = seasons.size
}
