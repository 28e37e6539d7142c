/*
 * Shows a single-choice list of filter options in one of three styles fixed at construction, and
 * reports the id of the option the user picks. The style decides which layout is inflated, which
 * views the holder looks up and how onBindViewHolder draws name, count, icon and selection.
 * Selection lives in each FilterItem's mutable isSelected flag. A click on an unselected row
 * clears every flag, sets its own, redraws the whole list and then calls onFilterSelected.
 * updateItems swaps the backing list and also redraws everything.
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
import com.dortedor.app.utils.TvFocusHelper

class FilterAdapter(
    private var items: List<FilterItem>,
    private val type: Type = Type.CHIP,
    private val onFilterSelected: (String) -> Unit
) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {

    /**
     * One Type applies to the whole adapter, so every row shares one layout and getItemViewType is
     * not overridden.
     */
    enum class Type {
        CHIP,
        STATUS,
        CATEGORY
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        val layoutId = when (type) {
            Type.CHIP -> R.layout.item_filter_chip
            Type.STATUS -> R.layout.item_status_filter
            Type.CATEGORY -> R.layout.item_category_filter
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        TvFocusHelper.setupItemFocus(view, 1.0f)
        // The holder gets the type so it only looks up the ids that exist in this layout.
        return FilterViewHolder(view, type)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        val item = items[position]
        
        when (type) {
            Type.CHIP -> {
                // The icon text is appended before uppercasing, so name "News" with icon "+" and
                // count 12 shows "NEWS +" and "(12)".
                val displayName = if (!item.icon.isNullOrEmpty()) "${item.name} ${item.icon}" else item.name
                holder.nameChip?.text = displayName.uppercase()
                holder.countChip?.text = "(${item.count})"

                if (item.isSelected) {
                    holder.nameChip?.setTextColor(Color.parseColor("#D4AF37"))
                    holder.countChip?.setTextColor(Color.parseColor("#AA8822"))
                    holder.indicatorChip?.visibility = View.VISIBLE
                } else {
                    holder.nameChip?.setTextColor(Color.WHITE)
                    holder.countChip?.setTextColor(Color.parseColor("#888888"))
                    holder.indicatorChip?.visibility = View.GONE
                }
            }
            Type.STATUS -> {
                // The entry with id "ALL" is labeled "All" whatever its name; a count of 40 gives
                // "All (40)".
                holder.nameStatus?.text = "${if(item.id == "ALL") "All" else item.name} (${item.count})"
                holder.containerStatus?.isSelected = item.isSelected
                holder.checkStatus?.visibility = if (item.isSelected) View.VISIBLE else View.GONE
            }
            Type.CATEGORY -> {
                holder.nameCategory?.text = item.name
                holder.countCategory?.text = item.count.toString()
                // The count is hidden when it is zero or below.
                holder.countCategory?.visibility = if (item.count > 0) View.VISIBLE else View.GONE
                
                // Load icon if available, otherwise show default
                val iconView = holder.iconCategory
                if (iconView != null) {
                    // Here icon is passed to Glide as an image source, while chip rows print it as
                    // text. With no icon the default drawable is set explicitly, so a recycled row
                    // does not keep the previous item's image.
                    if (!item.icon.isNullOrEmpty()) {
                        Glide.with(holder.itemView.context)
                            .load(item.icon)
                            .placeholder(R.drawable.dortedor_notbg)
                            .error(R.drawable.dortedor_notbg)
                            .into(iconView)
                    } else {
                        iconView.setImageResource(R.drawable.dortedor_notbg)
                    }
                }
                
                // Both branches set the text color and circle background, so a recycled row never
                // keeps another item's highlight.
                if (item.isSelected) {
                    holder.nameCategory?.setTextColor(Color.parseColor("#D4AF37"))
                    holder.circleCategory?.setBackgroundResource(R.drawable.bg_category_circle_gold)
                } else {
                    holder.nameCategory?.setTextColor(Color.WHITE)
                    holder.circleCategory?.setBackgroundResource(R.drawable.bg_category_circle_glass)
                }
            }
        }

        holder.itemView.setOnClickListener {
            // A click on the row that is already selected does nothing, so onFilterSelected fires
            // only when the choice changes.
            if (!item.isSelected) {
                // Clearing every flag before setting this one leaves at most one item selected.
                // The flags are changed on the same FilterItem objects the list holds.
                items.forEach { it.isSelected = false }
                item.isSelected = true
                // The whole list is redrawn because the row that loses its highlight can be at any
                // position.
                notifyDataSetChanged()
                onFilterSelected(item.id)
            }
        }
    }

    override fun getItemCount() = items.size

    /**
     * The new items' own isSelected flags decide the highlight, since nothing is reset here.
     */
    fun updateItems(newItems: List<FilterItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    /**
     * Fields that belong to the other two types stay null, which is why onBindViewHolder reaches
     * them with ?.
     */
    class FilterViewHolder(view: View, type: Type) : RecyclerView.ViewHolder(view) {
        // Chip variant
        val nameChip: TextView? = if (type == Type.CHIP) view.findViewById(R.id.tv_filter_name) else null
        val countChip: TextView? = if (type == Type.CHIP) view.findViewById(R.id.tv_filter_count) else null
        val indicatorChip: View? = if (type == Type.CHIP) view.findViewById(R.id.view_selection_indicator) else null

        // Status variant
        val nameStatus: TextView? = if (type == Type.STATUS) view.findViewById(R.id.tv_status_name) else null
        val checkStatus: View? = if (type == Type.STATUS) view.findViewById(R.id.iv_check) else null
        val containerStatus: View? = if (type == Type.STATUS) view.findViewById(R.id.status_filter_container) else null
        
        // Category variant
        val nameCategory: TextView? = if (type == Type.CATEGORY) view.findViewById(R.id.tv_category_name) else null
        val countCategory: TextView? = if (type == Type.CATEGORY) view.findViewById(R.id.tv_category_count) else null
        val iconCategory: ImageView? = if (type == Type.CATEGORY) view.findViewById(R.id.iv_category_icon) else null
        val circleCategory: View? = if (type == Type.CATEGORY) view.findViewById(R.id.category_circle) else null
    }
}
