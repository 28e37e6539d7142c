/*
 * Feeds a looping carousel of movie banners. For a non-empty list, getItemCount reports
 * Int.MAX_VALUE, and onBindViewHolder maps each adapter position back into items by modulo, so the
 * pager can keep moving forward. Each bind loads a background image and an optional poster with
 * Glide, fills whichever optional text views the layout has, and wires up click, focus and D-pad
 * key handling. Key handling walks up to the enclosing ViewPager2 to change pages, then moves
 * focus to the new page's item view. updateBanners swaps the list and rebinds everything, and
 * getRealCount exposes the true list size.
 */
package com.dortedor.app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dortedor.app.R
import com.dortedor.app.model.Movie

/**
 * items is replaced only through updateBanners; onItemClick receives the Movie shown at the
 * clicked position.
 */
class BannerAdapter(
    private var items: List<Movie>,
    private val onItemClick: (Movie) -> Unit
) : RecyclerView.Adapter<BannerAdapter.BannerViewHolder>() {

    /**
     * imageView is declared non-null, so every inflated layout must contain banner_image; the
     * other views are reached only through safe calls.
     */
    class BannerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.banner_image)
        // Optional: these views may be absent from the layout
        val tvTitle: TextView? = view.findViewById(R.id.tv_banner_title)
        val tvYear: TextView? = view.findViewById(R.id.tv_banner_year)
        val tvGenre: TextView? = view.findViewById(R.id.tv_banner_genre)
        val tvRating: TextView? = view.findViewById(R.id.tv_banner_rating)
        val posterView: ImageView? = view.findViewById(R.id.banner_poster)
        val btnPlayContainer: LinearLayout? = view.findViewById(R.id.btn_banner_play_container)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_banner, parent, false)
        return BannerViewHolder(view)
    }

    override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
        // With 3 items, adapter position 7 maps to 7 % 3 = 1. This never divides by zero, because
        // getItemCount returns 0 for an empty list and nothing gets bound.
        val realPosition = position % items.size
        val movie = items[realPosition]

        // Use backdrop_path if we have a poster view, otherwise use displayImage
        val bgUrl = if (holder.posterView != null && movie.backdrop_path.isNotEmpty()) {
            movie.backdrop_path
        } else {
            movie.displayImage
        }

        // FIT_XY backgrounds are loaded without center cropping
        if (holder.imageView.scaleType == android.widget.ImageView.ScaleType.FIT_XY) {
            Glide.with(holder.imageView.context)
                .load(bgUrl)
                .thumbnail(0.2f)
                .placeholder(R.drawable.movies_load)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(holder.imageView)
        } else {
            // Any other scale type gets centerCrop. Both branches first show a thumbnail at 0.2 of
            // full size, use the same placeholder, cache everything on disk and skip the
            // crossfade.
            Glide.with(holder.imageView.context)
                .load(bgUrl)
                .thumbnail(0.2f)
                .centerCrop()
                .placeholder(R.drawable.movies_load)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(holder.imageView)
        }

        holder.tvTitle?.text = movie.title
        
        // Handle metadata
        if (movie.metadata.isNotEmpty()) {
            holder.tvGenre?.text = movie.metadata
            holder.tvYear?.visibility = android.view.View.GONE // Hide year if we have metadata
            // Also hide the dot separator if it exists in layout
            val parent = holder.tvYear?.parent as? ViewGroup
            // childCount > 1 guarantees getChildAt(1) exists, and that child is hidden only when
            // it is an ImageView.
            if (parent != null && parent.childCount > 1) {
                // index 1 is likely the dot separator ImageView
                val dot = parent.getChildAt(1)
                if (dot is android.widget.ImageView) dot.visibility = android.view.View.GONE
            }
        } else {
            holder.tvGenre?.text = "Action" // Fallback genre
            // A recycled holder may have hidden the year and the dot for an earlier banner
            holder.tvYear?.visibility = android.view.View.VISIBLE
            ((holder.tvYear?.parent as? ViewGroup)?.getChildAt(1) as? android.widget.ImageView)?.visibility = android.view.View.VISIBLE
        }
        
        // A rating of 0 or below shows the fixed text. For example, 7.26 formats as "7.3";
        // String.format uses the default locale, so the decimal separator may be a comma.
        holder.tvRating?.text = if (movie.rating > 0) String.format("%.1f", movie.rating) else "8.5" // Fallback rating

        // The poster always shows displayImage, while the background uses backdrop_path when one
        // is present, so the two images differ whenever a backdrop exists.
        holder.posterView?.let {
            Glide.with(it.context)
                .load(movie.displayImage)
                .thumbnail(0.2f)
                .centerCrop()
                .placeholder(R.drawable.movies_load)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .dontAnimate()
                .into(it)
        }

        // The item and the play container share one listener, so both fire onItemClick with the
        // movie captured at this bind; a later rebind replaces it.
        val clickListener = View.OnClickListener { onItemClick(movie) }
        holder.itemView.setOnClickListener(clickListener)
        holder.btnPlayContainer?.setOnClickListener(clickListener)

        // Focusable for D-pad navigation but not in touch mode, so a tap clicks straight away
        // without taking focus first.
        holder.itemView.isFocusable = true
        holder.itemView.isFocusableInTouchMode = false
        
        // Gaining focus raises elevation to 8 and calls stopBannerScroll; losing it drops
        // elevation to 4 and calls startBannerScroll. Both calls are skipped when the view's
        // context is not a HomeActivity.
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            if (hasFocus) {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                v.elevation = 8f
                (v.context as? com.dortedor.app.HomeActivity)?.stopBannerScroll()
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).start()
                v.elevation = 4f
                (v.context as? com.dortedor.app.HomeActivity)?.startBannerScroll()
            }
        }

        // Only ACTION_DOWN is handled. Key-up events and unhandled keys return false, so default
        // handling still runs.
        holder.itemView.setOnKeyListener { v, keyCode, event ->
            if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                // Find ViewPager2 parent
                val viewPager = (v.parent?.parent as? androidx.viewpager2.widget.ViewPager2)
                if (viewPager != null) {
                    when (keyCode) {
                        android.view.KeyEvent.KEYCODE_DPAD_LEFT -> {
                            // On the first page, LEFT is not consumed, so focus can leave the
                            // banner.
                            if (viewPager.currentItem > 0) {
                                viewPager.currentItem -= 1
                                // Trigger focus to the snapped item after a short delay
                                viewPager.postDelayed({
                                    // Child 0 of a ViewPager2 is its internal RecyclerView.
                                    val rv = viewPager.getChildAt(0) as? RecyclerView
                                    rv?.findViewHolderForAdapterPosition(viewPager.currentItem)?.itemView?.requestFocus()
                                }, 150)
                                return@setOnKeyListener true
                            }
                        }
                        android.view.KeyEvent.KEYCODE_DPAD_RIGHT -> {
                            // No upper bound check, because the item count is Int.MAX_VALUE and
                            // the modulo in onBindViewHolder wraps any position back into items.
                            viewPager.currentItem = viewPager.currentItem + 1
                            // Trigger focus to the snapped item after a short delay
                            viewPager.postDelayed({
                                val rv = viewPager.getChildAt(0) as? RecyclerView
                                rv?.findViewHolderForAdapterPosition(viewPager.currentItem)?.itemView?.requestFocus()
                            }, 150)
                            return@setOnKeyListener true
                        }
                        android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER -> {
                            // performClick runs the listener set above, so CENTER and ENTER open
                            // the same movie as a tap.
                            v.performClick()
                            return@setOnKeyListener true
                        }
                    }
                }
            }
            false
        }
    }

    /**
     * Returning 0 for an empty list also keeps onBindViewHolder from taking a modulo by zero.
     */
    override fun getItemCount(): Int = if (items.isEmpty()) 0 else Int.MAX_VALUE
    
    fun getRealCount(): Int = items.size

    fun updateBanners(newItems: List<Movie>) {
        // List equality compares elements in order, so a new list equal to the current one skips
        // the full rebind.
        if (this.items == newItems) return
        this.items = newItems
        // Every virtual position may now map to a different movie, so everything is rebound rather
        // than a single range.
        notifyDataSetChanged()
    }
}
