/*
 * Describes one playable TV channel and its stream, DRM and request settings as a serializable
 * value.
 */
package com.dortedor.app.model

import java.io.Serializable

/**
 * Unset text fields default to empty strings, except tvgId and epgUrl, which default to null.
 */
data class TvChannel(
    val name: String = "",
    val logo: String = "",
    val url: String = "",
    val cookie: String = "",
    val drmLicenseUrl: String = "",
    val drmScheme: String = "",
    val userAgent: String = "",
    val tvgId: String? = null,
    val epgUrl: String? = null
) : Serializable
