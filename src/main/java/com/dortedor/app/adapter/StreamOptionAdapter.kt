/*
 * Lists stream sources and marks the one at currentlyPlayingIndex with a play icon and gold text,
 * leaving the others white with no icon. A tap moves that mark to the tapped row, rebinds the old
 * and new rows, then hands the tapped source to the callback. Assigning currentlyPlayingIndex
 * directly does not rebind any row.
 */
package com.dortedor.app.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dortedor.app.R
import com.dortedor.app.model.LiveMatchSource
import com.dortedor.app.utils.TvFocusHelper

class StreamOptionAdapter(
    private val sources: List<LiveMatchSource>,
    private val onStreamClicked: (LiveMatchSource) -> Unit
) : RecyclerView.Adapter<StreamOptionAdapter.ViewHolder>() {

    /**
     * Starts at 0, so the first source shows as playing until a row is tapped.
     */
    var currentlyPlayingIndex = 0

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tv_stream_name)
        val imgPlay: ImageView = view.findViewById(R.id.img_play_icon)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_stream_option, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val source = sources[position]
        holder.tvName.text = source.title

        if (position == currentlyPlayingIndex) {
            holder.imgPlay.visibility = View.VISIBLE
            holder.tvName.setTextColor(Color.parseColor("#D4AF37")) // Gold highlight for active
        } else {
            holder.imgPlay.visibility = View.GONE
            holder.tvName.setTextColor(Color.parseColor("#FFFFFF"))
        }

        holder.itemView.setOnClickListener {
            val prev = currentlyPlayingIndex
            currentlyPlayingIndex = holder.adapterPosition
            // Rebinding both rows clears the old highlight and draws the new one.
            notifyItemChanged(prev)
            notifyItemChanged(currentlyPlayingIndex)
            onStreamClicked(source)
        }

        TvFocusHelper.setupItemFocus(holder.itemView, 1.0f)
    }

    override fun getItemCount(): Int = sources.size
}
