package com.dortedor.app.model

import com.google.gson.annotations.SerializedName

/**
 * Gson accepts either the primary or the alternate JSON key for each aliased field.
 */
data class LiveMatchSource(
    // "title"; alternate: "name"
    @SerializedName(value = "title", alternate = ["name"])
    val title: String,
    // "url"; alternate: "link"
    @SerializedName(value = "url", alternate = ["link"])
    val url: String,
    // "drmKey"; alternate: "api"
    @SerializedName(value = "drmKey", alternate = ["api"])
    val drmKey: String? = null,
    @SerializedName("drmScheme")
    val drmScheme: String? = null,
    // Integer scheme — 0=clearkey, 1=Widevine, 2=PlayReady
    // When drmScheme is absent and schemeInt is set, we derive the scheme key from it.
    @SerializedName("scheme")
    private val schemeInt: Int? = null,
    // "userAgent"; alternate: "user_agent"
    @SerializedName(value = "userAgent", alternate = ["user_agent"])
    val userAgent: String? = null,
    @SerializedName("cookie")
    val cookie: String? = null,
    // "token"; alternate: "tokenApi"
    @SerializedName(value = "token", alternate = ["tokenApi"])
    val token: String? = null,
    @SerializedName("referer")
    val referer: String? = null,
    @SerializedName("origin")
    val origin: String? = null,
    // "x-forwarded-for"; alternate: "x_forwarded_for"
    @SerializedName(value = "x-forwarded-for", alternate = ["x_forwarded_for"])
    val xForwardedFor: String? = null,
    // Header names mapped to values
    val customHeaders: Map<String, String>? = null
) {
    /**
     * Returns the raw DRM key, or null when it is absent or empty.
     * Accepts "drmKey" or "api" fields.
     */
    fun effectiveDrmKey(): String? = drmKey?.takeIf { it.isNotEmpty() }

    /**
     * Resolves the DRM scheme name for the source; null when there is no DRM key.
     *
     * Resolution priority:
     *  1. Explicit `drmScheme` field value
     *  2. Derive from `scheme` integer (0=ClearKey, 1=Widevine, 2=PlayReady)
     *  3. Otherwise, with a key present, default to ClearKey
     */
    fun effectiveDrmScheme(): String? {
        // An empty or missing key means no DRM, even when drmScheme or scheme is set.
        if (effectiveDrmKey().isNullOrEmpty()) return null
        return when {
            // An explicit scheme string wins over the integer and is returned unchanged, without
            // case normalising.
            !drmScheme.isNullOrEmpty() -> drmScheme
            schemeInt == 0 -> "clearkey"
            schemeInt == 1 -> "widevine"
            schemeInt == 2 -> "playready"
            // The key is non-empty here, so this always matches: a scheme of 3 or none yields
            // clearkey.
            !effectiveDrmKey().isNullOrEmpty() -> "clearkey"
            else -> null
        }
    }
}
