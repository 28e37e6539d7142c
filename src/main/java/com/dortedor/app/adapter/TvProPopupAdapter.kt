/*
 * Lists channels for a popup picker and marks the row at currentIndex as playing, with gold bold
 * text, a selected state and a visible indicator. A click reports both the channel and its
 * position to the caller. currentIndex is fixed at construction, so moving the highlight needs a
 * new adapter.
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
import com.dortedor.app.R
import com.dortedor.app.model.TvChannel

class TvProPopupAdapter(
    private val channels: List<TvChannel>,
    private val currentIndex: Int,
    private val onChannelClick: (TvChannel, Int) -> Unit
) : RecyclerView.Adapter<TvProPopupAdapter.ChannelViewHolder>() {

    class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivLogo: ImageView = itemView.findViewById(R.id.iv_channel_logo)
        val ivPlaying: ImageView = itemView.findViewById(R.id.iv_playing_indicator)
        val tvName: TextView = itemView.findViewById(R.id.tv_channel_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_pro_popup_channel, parent, false)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]
        
        holder.tvName.text = channel.name
        
        // An empty logo string skips Glide and shows the TV icon directly; a failed load falls
        // back to the same icon.
        if (channel.logo.isNotEmpty()) {
            Glide.with(holder.itemView.context)
                .load(channel.logo)
                .error(R.drawable.ic_tv)
                .into(holder.ivLogo)
        } else {
            holder.ivLogo.setImageResource(R.drawable.ic_tv)
        }
        
        // Highlight selected / currently playing channel
        holder.itemView.isSelected = position == currentIndex
        // Both branches set colour, typeface and indicator because holders are recycled; without
        // the else branch, a reused row would still look like the playing one.
        if (position == currentIndex) {
            holder.tvName.setTextColor(Color.parseColor("#D4AF37")) // Gold color for selected
            holder.tvName.setTypeface(null, android.graphics.Typeface.BOLD)
            holder.ivPlaying.visibility = View.VISIBLE // Show playing indicator
        } else {
            holder.tvName.setTextColor(Color.WHITE)
            holder.tvName.setTypeface(null, android.graphics.Typeface.NORMAL)
            holder.ivPlaying.visibility = View.GONE
        }
        
        // position is the index at bind time, the same numbering that currentIndex uses.
        holder.itemView.setOnClickListener {
            onChannelClick(channel, position)
        }
    }

    override fun getItemCount(): Int {
        return channels.size
    }
}
