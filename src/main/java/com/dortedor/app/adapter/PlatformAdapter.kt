/*
 * Binds OttApp name and logo through view binding for the platforms row and hands the tapped entry
 * to onClick. Taps resolve through adapterPosition against the list held at that moment.
 * updatePlatforms copies and swaps the list and redraws every card.
 */
package com.dortedor.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dortedor.app.R
import com.dortedor.app.databinding.ItemPlatformBinding
import com.dortedor.app.model.OttApp
import com.dortedor.app.utils.TvFocusHelper

/**
 * Home's "Platforms" row: the streaming platforms the movies were released on (name and logo).
 */
class PlatformAdapter(
    private var platforms: List<OttApp>,
    private val onClick: (OttApp) -> Unit
) : RecyclerView.Adapter<PlatformAdapter.PlatformViewHolder>() {

    inner class PlatformViewHolder(val binding: ItemPlatformBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                val position = adapterPosition
                // Taps on a holder with no position, such as one being removed, are ignored.
                if (position != RecyclerView.NO_POSITION) onClick(platforms[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlatformViewHolder {
        val binding = ItemPlatformBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Uses the default focus scale, unlike the plan cards.
        TvFocusHelper.setupItemFocus(binding.root)
        return PlatformViewHolder(binding)
    }

    override fun onBindViewHolder(holder: PlatformViewHolder, position: Int) {
        val platform = platforms[position]
        holder.binding.tvPlatformName.text = platform.name
        // No disk cache strategy or crop is set, so Glide's defaults apply. The round app icon
        // shows while loading and on error.
        Glide.with(holder.itemView.context)
            .load(platform.logo)
            .placeholder(R.drawable.omnix_icon_circle)
            .error(R.drawable.omnix_icon_circle)
            .into(holder.binding.imgPlatformLogo)
    }

    override fun getItemCount(): Int = platforms.size

    fun updatePlatforms(list: List<OttApp>) {
        // The list is copied so the caller may reuse its own. All items are redrawn because no
        // diff is computed.
        platforms = list.toList()
        notifyDataSetChanged()
    }
}
