/*
 * Describes one channel by stream address, request headers, optional DRM values, extra sources and
 * guide fields.
 */
package com.dortedor.app.model

import java.io.Serializable

/**
 * Implements Serializable, so every field's value type must also serialize.
 */
data class M3uChannel(
    val name: String = "",
    val logo: String = "",
    val url: String = "",
    val group: String = "",
    val headers: Map<String, String> = emptyMap(),
    val drmScheme: String? = null,
    val drmLicenseKey: String? = null,
    val extraLinks: List<LiveMatchSource>? = null,
    val tvgId: String? = null,
    val epgUrl: String? = null,
    val status: String? = null
) : Serializable
