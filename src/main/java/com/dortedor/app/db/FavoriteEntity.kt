package com.dortedor.app.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A favourite is keyed by its URL. type tells how details is to be read: "TV_CHANNEL" rows hold a
 * TvChannel as JSON.
 */
@Entity(tableName = "favorites")
data class FavoriteEntity(
    @PrimaryKey val id: String,
    val name: String,
    val logo: String,
    val type: String,
    val details: String
)
