/*
 * Shows a fixed list of strings as selectable cards, drawing the one equal to selectedChunk in
 * gold with black text and the rest in the card surface color with white text. The selection lives
 * only in the adapter: a click on a different chunk updates selectedChunk, rebinds the old and new
 * positions, then passes the chunk and its position to onChunkClick.
 */
package com.dortedor.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.R

/**
 * selectedChunk need not appear in chunks; in that case no card is highlighted.
 */
class ChunkAdapter(
    private val chunks: List<String>,
    private var selectedChunk: String,
    private val onChunkClick: (String, Int) -> Unit
) : RecyclerView.Adapter<ChunkAdapter.ChunkViewHolder>() {

    /**
     * inner so the click handler can read chunks and selectedChunk and call the notify methods.
     */
    inner class ChunkViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardSeason: CardView = itemView.findViewById(R.id.card_season)
        val tvSeasonName: TextView = itemView.findViewById(R.id.tv_season_name)

        init {
            itemView.setOnClickListener {
                // adapterPosition is NO_POSITION while the holder has no valid position, and a
                // click then is ignored.
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    val chunk = chunks[pos]
                    // Clicking the chunk that is already selected does nothing, and onChunkClick
                    // is not called.
                    if (chunk != selectedChunk) {
                        // The old position is found before selectedChunk is overwritten; indexOf
                        // returns the first match.
                        val oldSelectedPos = chunks.indexOf(selectedChunk)
                        // Set before the notify calls, so both rebinds see the new selection.
                        selectedChunk = chunk
                        
                        notifyItemChanged(oldSelectedPos)
                        notifyItemChanged(pos)
                        
                        onChunkClick(chunk, pos)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChunkViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_season, parent, false)
        return ChunkViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChunkViewHolder, position: Int) {
        val chunk = chunks[position]
        holder.tvSeasonName.text = chunk

        // Matching is by string value, so every duplicate of the selected string is highlighted.
        if (chunk == selectedChunk) {
            holder.cardSeason.setCardBackgroundColor(
                ContextCompat.getColor(holder.itemView.context, R.color.gold)
            )
            holder.tvSeasonName.setTextColor(
                ContextCompat.getColor(holder.itemView.context, R.color.black)
            )
        } else {
            holder.cardSeason.setCardBackgroundColor(
                ContextCompat.getColor(holder.itemView.context, R.color.surface_card)
            )
            holder.tvSeasonName.setTextColor(
                ContextCompat.getColor(holder.itemView.context, R.color.white)
            )
        }
    }

    override fun getItemCount() = chunks.size
}
