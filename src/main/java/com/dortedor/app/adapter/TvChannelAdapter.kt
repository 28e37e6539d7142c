/*
 * Shows TV channels as focusable rows with a logo and a name. A tap goes to the caller, and a long
 * press toggles the channel as a favorite. For the favorite, an IO coroutine looks up the
 * channel's url in the favorites table, then inserts or deletes the row and shows a toast on the
 * main thread. Binding and counting both read the list passed to the constructor, and updateList
 * refills that same list in place.
 */
package com.dortedor.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.dortedor.app.R
import com.dortedor.app.db.AppDatabase
import com.dortedor.app.db.FavoriteEntity
import com.dortedor.app.model.TvChannel
import com.dortedor.app.utils.TvFocusHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * itemLayoutId lets callers swap the row layout, but any layout given must contain
 * img_channel_logo and tv_channel_name, because the holder looks both up by id.
 */
class TvChannelAdapter(
    private val channels: List<TvChannel>,
    private val itemLayoutId: Int = R.layout.item_tv_pro_channel,
    private val onChannelClick: (TvChannel) -> Unit
) : RecyclerView.Adapter<TvChannelAdapter.ChannelViewHolder>() {

    inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val channelLogo: ImageView = itemView.findViewById(R.id.img_channel_logo)
        val channelName: TextView = itemView.findViewById(R.id.tv_channel_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(itemLayoutId, parent, false)
        // TV focus handling
        TvFocusHelper.setupItemFocus(view, scaleOnFocus = 1.0f, focusElevation = 6f, normalElevation = 6f)
        return ChannelViewHolder(view)
    }

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = channels[position]

        holder.channelName.text = channel.name ?: "Unknown Channel"
        // Selecting the name view lets a TextView set to marquee scroll a long name; it has no
        // visible effect if the layout does not use marquee.
        holder.channelName.isSelected = true 

        // Logos are resized to 150 by 150 pixels, and both the source and the resized result are
        // cached on disk; the same drawable shows while loading and after a failed load.
        Glide.with(holder.itemView.context)
            .load(channel.logo)
            .override(150, 150)
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .placeholder(R.drawable.dortedor_notbg)
            .error(R.drawable.dortedor_notbg)
            .into(holder.channelLogo)

        // The listener captures this position's channel and is replaced on every bind, so a
        // recycled row never reports the channel it showed before.
        holder.itemView.setOnClickListener {
            onChannelClick(channel)
        }

        // ❤️ Long press ko Favorite add/remove karne ke liye set kiya
        holder.itemView.setOnLongClickListener {
            val context = holder.itemView.context
            
            // The channel url is the favorite's key: it is used for the lookup, as the stored id
            // and for the delete.
            CoroutineScope(Dispatchers.IO).launch {
                val db = AppDatabase.getDatabase(context)
                val isAlreadyFav = db.favoriteDao().isFavorite(channel.url)

                if (!isAlreadyFav) {
                    // The whole channel is stored as JSON in details so it can be rebuilt from the
                    // favorites table, and the type value marks the row as a TV channel.
                    val gson = Gson()
                    val json = gson.toJson(channel)
                    val favEntity = FavoriteEntity(
                        id = channel.url,
                        name = channel.name,
                        logo = channel.logo,
                        type = "TV_CHANNEL",
                        details = json
                    )
                    db.favoriteDao().insertFavorite(favEntity)
                    
                    // Toasts must be shown on the main thread, so the work switches back from IO
                    // first.
                    withContext(Dispatchers.Main) { 
                        Toast.makeText(context, "Added to Favorites", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    db.favoriteDao().deleteFavoriteById(channel.url)
                    
                    withContext(Dispatchers.Main) { 
                        Toast.makeText(context, "Removed from Favorites", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // Returning true consumes the long press, so releasing it does not also fire the click
            // listener.
            true
        }
    }

    override fun getItemCount(): Int {
        return channels.size
    }

    /**
     * Given a different list, the held list is cleared and refilled with the new items. Given the
     * same instance, only a full redraw happens, so a caller can change the list it passed in and
     * then call this. The held list must be mutable for the clear to work.
     */
    fun updateList(newChannels: List<TvChannel>) {
        if (this.channels !== newChannels) {
            (this.channels as MutableList).clear()
            this.channels.addAll(newChannels)
        }
        notifyDataSetChanged()
    }
}
