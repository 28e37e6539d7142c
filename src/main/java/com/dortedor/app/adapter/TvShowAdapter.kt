/*
 * Shows TV shows as focusable banner rows or grid cells and reports the tapped show. updateData
 * diffs the new list against a private copy of the current one, matching rows by name and
 * comparing them by equality. It then swaps in a copy and dispatches the changes.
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
import com.dortedor.app.R
import com.dortedor.app.model.TvShow
import com.dortedor.app.utils.TvFocusHelper

class TvShowAdapter(
    tvShows: List<TvShow>,
    private val onItemClick: (TvShow) -> Unit
) : RecyclerView.Adapter<TvShowAdapter.TvShowViewHolder>() {

    // A copy, so a caller that refills the list it passed in still gets a diff against the old rows.
    private var tvShows: List<TvShow> = tvShows.toList()

    /**
     * Read only when a holder is created, so it should be set before the list is first shown;
     * holders that already exist keep their width.
     */
    var isGrid = false

    inner class TvShowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val bannerImage: ImageView = itemView.findViewById(R.id.iv_tv_show_banner)
        val nameText: TextView = itemView.findViewById(R.id.tv_tv_show_name)

        init {
            itemView.setOnClickListener {
                // The click reads the held list at the holder's current position, so it stays
                // correct after diffed inserts or moves; NO_POSITION means the row is being
                // removed, so the tap is ignored.
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(tvShows[position])
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TvShowViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_tv_show, parent, false)
        if (isGrid) {
            view.layoutParams?.let {
                it.width = ViewGroup.LayoutParams.MATCH_PARENT
                view.layoutParams = it
            }
        }
        // TV focus handling
        TvFocusHelper.setupItemFocus(view, scaleOnFocus = 1.0f)
        return TvShowViewHolder(view)
    }

    override fun onBindViewHolder(holder: TvShowViewHolder, position: Int) {
        val tvShow = tvShows[position]
        holder.nameText.text = tvShow.name

        Glide.with(holder.itemView.context)
            .load(tvShow.banner)
            .placeholder(R.drawable.movies_load)
            .error(R.drawable.movies_load)
            .centerCrop()
            .into(holder.bannerImage)
    }

    override fun getItemCount(): Int = tvShows.size

    fun updateData(newTvShows: List<TvShow>) {
        // Lists that are equal element by element produce no updates.
        if (tvShows == newTvShows) return
        val diffResult = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = tvShows.size
            override fun getNewListSize() = newTvShows.size
            // Rows match by name. For example, old [A, B] and new [A, C, B] give one insert at
            // position 1, while a renamed show counts as a removal plus an insertion.
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return tvShows[oldItemPosition].name == newTvShows[newItemPosition].name
            }
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return tvShows[oldItemPosition] == newTvShows[newItemPosition]
            }
        })
        // The list is swapped before dispatching so that rebinds triggered by the updates read the
        // new rows.
        tvShows = newTvShows.toList()
        diffResult.dispatchUpdatesTo(this)
    }
}
