// Stand-in for Firebase Remote Config: defaults from setDefaultsAsync; fetchAndActivate activates
// the values of the JSON object file named by the system property "dortedor.remoteconfig.json"
// (absent or unreadable: none), which override the defaults. Values are kept as strings.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonParser
import java.io.File

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private val active = HashMap<String, String>()

    /**
     * The settings are ignored, so the minimum fetch interval never throttles fetchAndActivate as
     * it does in the real service.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /** Replaces the defaults; each value is kept as its toString(). */
    @Synchronized
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        this.defaults.clear()
        defaults.forEach { (k, v) -> this.defaults[k] = v.toString() }
        return Tasks.forResult(null)
    }

    /** Activates the file's values at once; completes with true. */
    @Synchronized
    fun fetchAndActivate(): Task<Boolean> {
        active.clear()
        try {
            val file = System.getProperty(PROPERTY)
            if (file != null) {
                JsonParser.parseString(File(file).readText()).asJsonObject.entrySet().forEach { (k, v) ->
                    if (!v.isJsonNull) active[k] = if (v.isJsonPrimitive) v.asString else v.toString()
                }
            }
        } catch (e: Exception) {
            active.clear()
        }
        // Always true here; the real task gives false when no newer values were activated.
        return Tasks.forResult(true)
    }

    /** The active value, else the default, that parses as a long (e.g. "5" gives 5); else 0. */
    @Synchronized
    fun getLong(key: String): Long =
        active[key]?.trim()?.toLongOrNull() ?: defaults[key]?.trim()?.toLongOrNull() ?: 0L

    companion object {
        const val PROPERTY = "dortedor.remoteconfig.json"
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}

class FirebaseRemoteConfigSettings private constructor(private val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 12 * 60 * 60

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}
