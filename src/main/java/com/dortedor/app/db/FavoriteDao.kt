/*
 * Room generates the favourites table access from these declarations; rows are found, replaced and
 * removed by id.
 */
package com.dortedor.app.db

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

/**
 * Blocking calls: callers run them off the main thread. The LiveData re-emits whenever the table
 * changes.
 */
@Dao
interface FavoriteDao {
    /**
     * REPLACE makes inserting an existing id overwrite that row rather than fail.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFavorite(favorite: FavoriteEntity)

    @Query("DELETE FROM favorites WHERE id = :id")
    fun deleteFavoriteById(id: String)

    /**
     * EXISTS yields 1 or 0, which Room reads as true or false.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM favorites WHERE id = :id)")
    fun isFavorite(id: String): Boolean

    @Query("SELECT * FROM favorites")
    fun getAllFavorites(): LiveData<List<FavoriteEntity>>
}
