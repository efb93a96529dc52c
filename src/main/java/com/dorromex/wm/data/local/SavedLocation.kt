/*
 * Room entity for one stored place, with coordinates plus favourite and current-location flags.
 */
package com.dorromex.wm.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * addedAt defaults to creation time in milliseconds, and the DAO lists locations newest first by
 * it.
 */
@Entity(tableName = "saved_locations")
data class SavedLocation(
    @PrimaryKey val id: String,
    val name: String,
    val country: String,
    val admin1: String = "",
    val latitude: Double,
    val longitude: Double,
    val isCurrentLocation: Boolean = false,
    val isFavorite: Boolean = true,
    val addedAt: Long = System.currentTimeMillis()
)
