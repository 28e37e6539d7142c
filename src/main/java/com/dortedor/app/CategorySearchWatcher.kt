/*
 * Filters the category list shown in a dialog as the user types. After each edit it rebuilds the
 * shared filtered list from the full list and tells the dialog adapter to redraw.
 */
package com.dortedor.app

import android.text.Editable
import android.text.TextWatcher
import java.util.Locale

class CategorySearchWatcher(
    private val filteredDialogCategories: MutableList<String>,
    private val categoriesWithCounts: List<String>,
    private val dialogAdapter: TvProChannelListActivity.DialogCategoryAdapter
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        val query = s.toString().lowercase(Locale.getDefault())
        // The filtered list is cleared and refilled in place rather than replaced, so anything
        // holding the same list reference sees the new contents.
        filteredDialogCategories.clear()
        if (query.isEmpty()) {
            filteredDialogCategories.addAll(categoriesWithCounts)
        } else {
            // The match is a case-insensitive substring test in the default locale, so the query
            // "sp" keeps "Sports". An empty query restores every category.
            filteredDialogCategories.addAll(categoriesWithCounts.filter { it.lowercase(Locale.getDefault()).contains(query) })
        }
        dialogAdapter.notifyDataSetChanged()
    }
}
