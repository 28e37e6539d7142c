/*
 * Room data-access interface for the downloads table. It inserts, updates and deletes whole
 * DownloadEntity rows and exposes the full list as LiveData, newest timestamp first. It also
 * offers targeted column updates for status and progress, keyed by row id.
 */
package com.dortedor.app.downloader

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface DownloadDao {
    /**
     * An entity with id 0 gets a newly generated id, which is returned, while a row whose id
     * already exists is replaced.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(download: DownloadEntity): Long

    @Update
    fun update(download: DownloadEntity)

    @Delete
    fun delete(download: DownloadEntity)

    @Query("SELECT * FROM downloads ORDER BY timestamp DESC")
    fun getAllDownloads(): LiveData<List<DownloadEntity>>
    
    /**
     * These status literals must match the strings stored in DownloadEntity.status.
     */
    @Query("SELECT * FROM downloads WHERE status = 'DOWNLOADING' OR status = 'QUEUED' OR status = 'PAUSED'")
    fun getActiveDownloads(): List<DownloadEntity>
    
    @Query("UPDATE downloads SET status = :status WHERE id = :id")
    fun updateStatus(id: Long, status: String)
    
    @Query("UPDATE downloads SET status = :status, downloadedBytes = :downloadedBytes, totalSize = :totalSize, progressPercent = :percent, speed = :speed WHERE id = :id")
    fun updateProgress(id: Long, status: String, downloadedBytes: Long, totalSize: Long, percent: Int, speed: String)
    
    @Query("SELECT * FROM downloads WHERE id = :id")
    fun getDownloadById(id: Long): DownloadEntity?

    @Query("SELECT * FROM downloads WHERE url = :url LIMIT 1")
    fun getDownloadByUrl(url: String): DownloadEntity?

    @Query("DELETE FROM downloads WHERE id = :id")
    fun deleteById(id: Long)
}
