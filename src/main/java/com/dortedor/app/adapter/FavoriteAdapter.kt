/*
 * Shows saved favorites in a RecyclerView, drawing entries whose type is "TV_CHANNEL" as channel
 * cells and everything else as content cards. getItemViewType picks the kind, onCreateViewHolder
 * inflates the matching layout and applies focus styling, and onBindViewHolder fills the title,
 * loads the logo through Glide and forwards click and long-click to the caller's lambdas. The list
 * is replaced only through updateFavorites, which diffs the old list against the new one before
 * swapping it, so RecyclerView gets per-item change events.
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
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.dortedor.app.R
import com.dortedor.app.db.FavoriteEntity
import com.dortedor.app.utils.TvFocusHelper

class FavoriteAdapter(
    private var favorites: List<FavoriteEntity>,
    private val onItemClick: (FavoriteEntity) -> Unit,
    private val onItemLongClick: (FavoriteEntity) -> Unit
) : RecyclerView.Adapter<FavoriteAdapter.FavoriteViewHolder>() {

    /**
     * View type 1 means a channel cell and 0 means anything else, and onCreateViewHolder branches
     * on these same two values.
     */
    override fun getItemViewType(position: Int): Int {
        return if (favorites[position].type == "TV_CHANNEL") 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FavoriteViewHolder {
        val layoutId = if (viewType == 1) R.layout.item_tv_pro_channel else R.layout.content_item
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        
        // Channel cells keep the same elevation (6f) whether focused or not, while content cells
        // get a border background when focused.
        if (viewType == 1) {
            TvFocusHelper.setupItemFocus(view, 1.0f, focusElevation = 6f, normalElevation = 6f)
        } else {
            TvFocusHelper.setupItemFocus(view, 1.0f, focusBackgroundRes = R.drawable.gold_border_background)
        }
        
        return FavoriteViewHolder(view)
    }

    override fun onBindViewHolder(holder: FavoriteViewHolder, position: Int) {
        val item = favorites[position]
        holder.titleView.text = item.name

        Glide.with(holder.itemView.context)
            .load(item.logo)
            .transform(RoundedCorners(16))
            .placeholder(R.drawable.movies_load)
            .error(R.drawable.movies_load)
            .into(holder.imageView)

        // Listeners are set again on every bind, so a recycled holder reports the item it now
        // shows and not the one it held before.
        holder.itemView.setOnClickListener { onItemClick(item) }
        holder.itemView.setOnLongClickListener {
            onItemLongClick(item)
            // Returning true marks the long press as consumed.
            true
        }
    }

    override fun getItemCount() = favorites.size

    fun updateFavorites(newFavorites: List<FavoriteEntity>) {
        val diffCallback = object : DiffUtil.Callback() {
            override fun getOldListSize() = favorites.size
            override fun getNewListSize() = newFavorites.size
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return favorites[oldItemPosition].id == newFavorites[newItemPosition].id
            }
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return favorites[oldItemPosition] == newFavorites[newItemPosition]
            }
        }
        // The diff runs while favorites still holds the old list, because the callback reads it as
        // the old side; swapping first would compare the new list with itself. Rows are matched by
        // id and counted as unchanged when equals holds. For example, old [id 1, id 2] and new [id
        // 2] dispatch one removal at position 0.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        favorites = newFavorites
        diffResult.dispatchUpdatesTo(this)
    }

    class FavoriteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each lookup falls back to the channel layout's id when the content layout's id is not
         * found, so one holder class serves both layouts.
         */
        val imageView: ImageView = itemView.findViewById(R.id.content_image) ?: itemView.findViewById(R.id.img_channel_logo)
        val titleView: TextView = itemView.findViewById(R.id.content_title) ?: itemView.findViewById(R.id.tv_channel_name)
    }
}
