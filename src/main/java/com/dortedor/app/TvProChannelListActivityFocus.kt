package com.dortedor.app

// Returns true if the channel list, the category list or the search field currently has focus.
internal fun TvProChannelListActivity.anyListHasFocus(): Boolean {
    return rvChannels.hasFocus() || rvCategories.hasFocus() || searchEditText.hasFocus()
}
