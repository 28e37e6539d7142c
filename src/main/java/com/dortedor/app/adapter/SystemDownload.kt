/*
 * A snapshot of one download's status, progress, byte counts and URIs, with optional speed and
 * reason.
 */
package com.dortedor.app.adapter

data class SystemDownload(
    val id: Long,
    val title: String,
    val status: Int,
    val progress: Int,
    val totalSize: Long,
    val downloadedBytes: Long,
    val uri: String,
    val localUri: String?,
    val networkSpeed: String = "",
    val reason: Int = 0
)
