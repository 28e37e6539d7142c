/*
 * Loads a fixed set of named URLs from a Firebase Realtime Database once per process and serves
 * them by display name. init starts one single-value read per node. Each listener resolves a URL
 * string, appends it to the shared configList and bumps a shared counter. When all nine reads have
 * answered, by data or by cancellation, isInitialized is set and every queued completion callback
 * runs once. Callers that arrive mid-fetch only queue their callback, while later callers are
 * called back at once.
 */
package com.dortedor.app.utils

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

object SecureConfigManager {

    private const val TAG = "SecureConfigManager"

    /**
     * Pairs the display name used for lookups with the resolved URL string.
     */
    data class ConfigItem(val name: String, val url: String)

    private var configList = mutableListOf<ConfigItem>()
    /**
     * Set only after all nine reads have answered, and it stays true even when some nodes failed
     * or held no URL.
     */
    var isInitialized = false
        private set
    /**
     * Blocks a second round of reads while one is running; it is cleared in the same step that
     * sets isInitialized.
     */
    private var isFetching = false
    /**
     * Completion callbacks queued under the object lock; they are run and cleared when the last
     * read answers.
     */
    private val callbacks = mutableListOf<() -> Unit>()

    fun init(onComplete: () -> Unit = {}) {
        synchronized(this) {
            if (isInitialized) {
                onComplete()
                return
            }
            // The callback is queued before the isFetching check, so a caller arriving mid-fetch
            // is still notified when the running fetch completes.
            callbacks.add(onComplete)
            if (isFetching) return
            isFetching = true
        }

        val rootRef = FirebaseDatabase.getInstance().reference
        // Maps each database node key to the display name that getUrlByName looks up; its size,
        // nine, is the number of answers init waits for.
        val targetKeys = mapOf(
            "appupdatelins" to "App Update",
            "liveevents" to "Live Events",
            "m3upro" to "M3U Pro",
            "ottapps" to "OTT Apps",
            "sportapi" to "Sportsapi",
            "tvChannels" to "Free TV",
            "tvShows" to "TV Shows",
            "homeapi" to "Homeapi",
            "Live-matches-ott" to "Live Matches OTT"
        )

        var count = 0
        configList.clear()

        targetKeys.forEach { (nodeKey, friendlyName) ->
            rootRef.child(nodeKey).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Lookup order: homeapi reads child newapi and every other node reads child
                    // url. If that is null or empty, tvShows tries child show1 and the rest read
                    // the node itself as a string, so a homeapi node holding only a plain string
                    // still resolves.
                    var url: String? = null
                    
                    // Specific logic for different node types
                    if (nodeKey == "homeapi") {
                        url = snapshot.child("newapi").getValue(String::class.java)
                    } else {
                        // Try common keys first
                        url = snapshot.child("url").getValue(String::class.java)
                    }

                    if (url.isNullOrEmpty()) {
                        // Handle nodes that store a direct string instead of a child
                        if (nodeKey == "tvShows") {
                            url = snapshot.child("show1").getValue(String::class.java)
                        } else {
                            try {
                                // If the node cannot be read as a String, the exception is logged,
                                // url stays null and no item is added for this node.
                                url = snapshot.getValue(String::class.java)
                            } catch (e: Exception) {
                                Log.e(TAG, "Failed to get string value for $nodeKey: ${e.message}")
                            }
                        }
                    }

                    if (!url.isNullOrEmpty()) {
                        synchronized(configList) {
                            configList.add(ConfigItem(friendlyName, url))
                        }
                        Log.d(TAG, "Loaded config for $friendlyName: $url")
                    }

                    synchronized(this@SecureConfigManager) {
                        // Each answer increments count once, and only the ninth answer completes
                        // initialization.
                        count++
                        if (count == targetKeys.size) {
                            isInitialized = true
                            isFetching = false
                            Log.d(TAG, "All secure configs loaded: ${configList.size} items")
                            callbacks.forEach { it() }
                            callbacks.clear()
                        }
                    }
                }

                override fun onCancelled(error: DatabaseError) {
                    Log.e(TAG, "Error loading $nodeKey: ${error.message}")
                    synchronized(this@SecureConfigManager) {
                        // Cancelled reads also count toward completion, so a failed node leaves
                        // its name unresolved instead of holding back the callbacks.
                        count++
                        if (count == targetKeys.size) {
                            isInitialized = true
                            isFetching = false
                            callbacks.forEach { it() }
                            callbacks.clear()
                        }
                    }
                }
            })
        }
    }

    fun getUrlByName(name: String): String? {
        // Returns the first case-insensitive match on display name, so getUrlByName("homeapi")
        // finds the "Homeapi" item. It returns null until that node has loaded.
        return configList.firstOrNull { it.name.equals(name, ignoreCase = true) }?.url
    }

    // Helper methods for common use cases
    fun getHomeApiUrl(): String? = getUrlByName("Homeapi")
    fun getSportApiUrl(): String? = getUrlByName("Sportsapi")
    fun getTvShowsUrl(): String? = getUrlByName("TV Shows")
    fun getFreeTvUrl(): String? = getUrlByName("Free TV")
    fun getLiveEventsUrl(): String? = getUrlByName("Live Events")
    fun getAppUpdateUrl(): String? = getUrlByName("App Update")
    fun getM3uProUrl(): String? = getUrlByName("M3U Pro")
    fun getOttAppsUrl(): String? = getUrlByName("OTT Apps")
    fun getLiveMatchesOttUrl(): String? = getUrlByName("Live Matches OTT")
}
