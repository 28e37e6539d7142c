/*
 * Firebase listener that turns a node of label/prefix strings into the "VPN (Proxy)" settings
 * submenu. Each child's key becomes a label and its string value a URL prefix. Picking an option
 * prepends that prefix to the activity's original source URL and switches to the result, keeping
 * the playback position. The UI work is posted to the main thread and skipped if the activity is
 * finishing or destroyed.
 */
package com.dortedor.app

internal class VpnListListener(
    private val vpnOptions: MutableList<Pair<String, String>>,
    private val activity: TvVideoPlayerActivity
) : com.google.firebase.database.ValueEventListener {
    override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
        if (snapshot.exists()) {
            for (child in snapshot.children) {
                // A child with a null key or null value is skipped.
                val key = child.key ?: continue
                val value = child.getValue(String::class.java) ?: continue
                // Entries are appended to the list passed in, which this class never clears.
                vpnOptions.add(Pair(key, value))
            }
        }
        
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            val options = vpnOptions.map { 
                val label = it.first
                val span = android.text.SpannableString(label)
                var i = 0
                // Consecutive surrogate chars are merged into one sans-serif span. For example, a
                // label starting with two emoji (four surrogate chars) gets one span over indices
                // 0–4, and the rest stays plain.
                while (i < label.length) {
                    if (label[i].isSurrogate()) {
                        var endIndex = i + 1
                        while (endIndex < label.length && label[endIndex].isSurrogate()) {
                            endIndex++
                        }
                        val emojiSpan = android.text.style.TypefaceSpan("sans-serif")
                        span.setSpan(emojiSpan, i, endIndex, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        i = endIndex
                    } else {
                        i++
                    }
                }
                span 
            }
            // Pre-selects the option whose prefix matches the current one, or the first option if
            // none does.
            val checked = vpnOptions.indexOfFirst { it.second == activity.currentVpnPrefix }.takeIf { it != -1 } ?: 0
            
            val adapter = activity.SimpleSettingsAdapter(options, checked) { idx ->
                val selectedPrefix = vpnOptions[idx].second
                activity.currentVpnPrefix = selectedPrefix
                activity.hideMasterSettings()
                
                // With no original URL, the final URL is the prefix alone.
                val baseUrl = activity.originalSourceUrl ?: ""
                // An empty prefix plays the original URL directly.
                val finalUrl = if (selectedPrefix.isNotEmpty()) selectedPrefix + baseUrl else baseUrl
                
                val currentSource = activity.availableSources.find { it.url == activity.currentSourceUrl }
                // copy keeps the current source's other fields. If no source matches, a new one is
                // built from the shown title.
                val newSource = currentSource?.copy(url = finalUrl) ?: com.dortedor.app.model.LiveMatchSource(activity.videoTitle.text.toString(), finalUrl)
                
                activity.switchSource(newSource, saveCurrentPosition = true)
            }
            activity.rvSettingsList.adapter = adapter
            activity.showSettingsSubMenu("VPN (Proxy)")
            // Moves remote focus into the submenu.
            activity.rvSettingsList.requestFocus()
        }
    }

    override fun onCancelled(error: com.google.firebase.database.DatabaseError) {
        activity.runOnUiThread {
            // On failure only a toast is shown; the submenu is not opened.
            android.widget.Toast.makeText(activity, "Failed to load VPN options", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
