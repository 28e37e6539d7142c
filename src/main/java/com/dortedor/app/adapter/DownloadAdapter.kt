/*
 * Shows system download entries as rows and keeps a set of selected download ids for a
 * multi-select mode. updateData swaps in each refreshed list and drops selected ids that vanished.
 * onBindViewHolder draws each row from the current list and selection. Its click and long-press
 * listeners either call onClick or flip a row's selection through toggle. Every change to the mode
 * or the selected set is reported through onSelectionChanged and redraws all rows with
 * notifyDataSetChanged.
 */
package com.dortedor.app.adapter

import android.app.DownloadManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dortedor.app.R
import com.dortedor.app.utils.TvFocusHelper
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow

/**
 * The downloads list. A tap opens the download through onClick; a long press enters selection
 * mode, where taps tick rows instead. onSelectionChanged gets the mode and the selected count on
 * every change. Rows keep their ids, so the refresh every second does not lose focus.
 */
class DownloadAdapter(
    private var downloads: List<SystemDownload>,
    private val onClick: (SystemDownload) -> Unit,
    private val onSelectionChanged: (Boolean, Int) -> Unit
) : RecyclerView.Adapter<DownloadAdapter.ViewHolder>() {

    /**
     * True while rows show checkboxes and taps toggle selection. A long press or
     * enableSelectionMode(true) turns it on; only enableSelectionMode(false) turns it off.
     */
    private var selectionMode = false
    /**
     * Holds ids rather than positions, so a selection survives reordering and refreshes.
     * LinkedHashSet keeps ids in the order they were ticked.
     */
    private val selectedIds = LinkedHashSet<Long>()

    init {
        // Makes RecyclerView use getItemId, so rows are matched by download id across
        // notifyDataSetChanged instead of by position.
        setHasStableIds(true)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivThumb: ImageView = view.findViewById(R.id.img_file_icon)
        val tvTitle: TextView = view.findViewById(R.id.tv_file_name)
        val tvStatus: TextView = view.findViewById(R.id.tv_status)
        val progressBar: ProgressBar = view.findViewById(R.id.progress_bar)
        val tvSize: TextView = view.findViewById(R.id.tv_progress_size)
        val tvSpeed: TextView = view.findViewById(R.id.tv_speed)
        val checkBox: CheckBox = view.findViewById(R.id.checkbox_select)
    }

    fun isSelectionMode(): Boolean = selectionMode

    /**
     * Returns a copy, so callers can iterate it while the selection keeps changing.
     */
    fun getSelectedIds(): Set<Long> = selectedIds.toSet()

    /**
     * Turning the mode on keeps any existing selection. Turning it off empties the set, so the
     * callback then reports (false, 0).
     */
    fun enableSelectionMode(enable: Boolean) {
        selectionMode = enable
        if (!enable) selectedIds.clear()
        notifyDataSetChanged()
        onSelectionChanged(selectionMode, selectedIds.size)
    }

    fun clearSelection() = enableSelectionMode(false)

    fun updateData(newDownloads: List<SystemDownload>) {
        downloads = newDownloads
        // Downloads that are gone can no longer be selected.
        if (selectedIds.retainAll(newDownloads.map { it.id }.toSet()) && selectionMode) {
            onSelectionChanged(true, selectedIds.size)
        }
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long = downloads[position].id

    override fun getItemCount(): Int = downloads.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_download_gold, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = downloads[position]
        val context = holder.itemView.context
        holder.tvTitle.text = item.title

        // The detail screen stores each title's poster in these prefs when it opens.
        val imageUrl = context.getSharedPreferences("OmnixDownloads", Context.MODE_PRIVATE).getString(item.title, null)
        // A missing or empty entry falls back to the placeholder. Setting it explicitly also
        // replaces any poster a recycled holder still shows.
        if (!imageUrl.isNullOrEmpty()) {
            Glide.with(context).load(imageUrl).placeholder(R.drawable.movies_load).error(R.drawable.movies_load).into(holder.ivThumb)
        } else {
            holder.ivThumb.setImageResource(R.drawable.movies_load)
        }

        holder.tvStatus.text = when (item.status) {
            DownloadManager.STATUS_PENDING -> "Pending"
            DownloadManager.STATUS_RUNNING -> "Downloading ${item.progress}%"
            DownloadManager.STATUS_PAUSED -> "Paused"
            DownloadManager.STATUS_SUCCESSFUL -> "Completed · Tap to play"
            DownloadManager.STATUS_FAILED -> "Failed · Tap to retry"
            else -> "Unknown"
        }
        // A finished download shows a full bar whatever progress value it carries.
        val done = item.status == DownloadManager.STATUS_SUCCESSFUL
        holder.progressBar.progress = if (done) 100 else item.progress
        // While the total is known and the download is unfinished, this reads downloaded / total;
        // for example, 1536 and 5,000,000 bytes give "1.5 KB / 4.8 MB". Otherwise it shows one
        // size: the total if known, else the bytes so far.
        holder.tvSize.text = if (item.totalSize > 0 && !done) "${formatSize(item.downloadedBytes)} / ${formatSize(item.totalSize)}"
            else formatSize(if (item.totalSize > 0) item.totalSize else item.downloadedBytes)
        holder.tvSpeed.text = item.networkSpeed
        // GONE rather than blank when the speed string is empty, so the row collapses that space.
        holder.tvSpeed.visibility = if (item.networkSpeed.isNotEmpty()) View.VISIBLE else View.GONE

        holder.checkBox.visibility = if (selectionMode) View.VISIBLE else View.GONE
        // The checked state is recomputed from selectedIds on every bind, because a recycled
        // holder keeps the previous row's check.
        holder.checkBox.isChecked = item.id in selectedIds

        // Listeners are set on every bind so they capture this row's item. In selection mode a tap
        // only toggles the row and never opens it.
        holder.itemView.setOnClickListener {
            if (selectionMode) toggle(item.id) else onClick(item)
        }
        // Turns selection mode on, redrawing every row so checkboxes appear, and ticks the pressed
        // row. Returning true consumes the press, so the click listener does not also fire.
        holder.itemView.setOnLongClickListener {
            if (!selectionMode) {
                selectionMode = true
                notifyDataSetChanged()
            }
            toggle(item.id)
            true
        }
        TvFocusHelper.setupItemFocus(holder.itemView, 1.02f)
    }

    /**
     * Adds the id if absent and removes it if present, then redraws and reports the new count. The
     * mode itself is not changed here.
     */
    private fun toggle(id: Long) {
        if (!selectedIds.remove(id)) selectedIds.add(id)
        notifyDataSetChanged()
        onSelectionChanged(true, selectedIds.size)
    }

    /**
     * Picks the unit from the base-1024 logarithm and prints at most one decimal. 1536 gives 1.06,
     * so group 1 and "1.5 KB"; 5,000,000 gives 2.22, so "4.8 MB". Zero or negative sizes print "0
     * B".
     */
    private fun formatSize(size: Long): String {
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        return DecimalFormat("#,##0.#").format(size / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]
    }
}
