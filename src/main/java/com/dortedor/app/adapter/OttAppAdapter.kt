/*
 * Binds OttApp entries to a view-binding item showing the name and a Glide-loaded logo, and passes
 * the tapped app to onClick. The holder's listener is attached once and reads apps at the current
 * adapterPosition. After updateApps, a tap therefore resolves against the new list.
 */
package com.dortedor.app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dortedor.app.R
import com.dortedor.app.databinding.ItemOttAppBinding
import com.dortedor.app.model.OttApp
import com.dortedor.app.utils.TvFocusHelper

/**
 * Home's "Your apps" row: one round logo and name per app.
 */
class OttAppAdapter(
    private var apps: List<OttApp>,
    private val onClick: (OttApp) -> Unit
) : RecyclerView.Adapter<OttAppAdapter.OttAppViewHolder>() {

    inner class OttAppViewHolder(val binding: ItemOttAppBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            binding.root.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) onClick(apps[position])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OttAppViewHolder {
        val binding = ItemOttAppBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Focus styling is applied once when the view is created, not on each bind.
        TvFocusHelper.setupItemFocus(binding.root)
        return OttAppViewHolder(binding)
    }

    override fun onBindViewHolder(holder: OttAppViewHolder, position: Int) {
        val app = apps[position]
        holder.binding.tvAppName.text = app.name
        // The round app icon stands in both while the logo loads and when it fails to load.
        Glide.with(holder.itemView.context)
            .load(app.logo)
            .placeholder(R.drawable.omnix_icon_circle)
            .error(R.drawable.omnix_icon_circle)
            .into(holder.binding.imgAppLogo)
    }

    override fun getItemCount(): Int = apps.size

    fun updateApps(list: List<OttApp>) {
        // toList copies the list, so later edits to the caller's list do not reach the adapter
        // until the next update.
        apps = list.toList()
        notifyDataSetChanged()
    }
}
