/*
 * Bundles a section's id, title, inner adapter and optional see-all callback.
 */
package com.dortedor.app.adapter

import androidx.recyclerview.widget.RecyclerView

data class SectionData(
    val id: String,
    val title: String,
    val innerAdapter: RecyclerView.Adapter<*>,
    val onSeeAllClick: (() -> Unit)? = null
)
