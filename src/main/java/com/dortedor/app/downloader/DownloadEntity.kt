/*
 * Room row for one download, holding its source URL, target file, progress counters and the etag
 * and lastModified values. Status is a plain string defaulting to QUEUED, which the DAO queries
 * match literally.
 */
package com.dortedor.app.downloader

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "downloads")
data class DownloadEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val url: String,
    val title: String,
    val fileName: String,
    val filePath: String,
    val imageUrl: String = "",
    var status: String = "QUEUED",
    var downloadedBytes: Long = 0,
    var totalSize: Long = 0,
    var speed: String = "",
    var eta: String = "",
    var progressPercent: Int = 0,
    var etag: String? = null,
    var lastModified: String? = null,
    val timestamp: Long = System.currentTimeMillis()
)
