/*
 * Room entity for one weather alert with severity, sender, location name and a read flag.
 */
package com.dorromex.wm.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert.
 */
@Entity(tableName = "weather_alerts")
data class WeatherAlert(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val description: String,
    val severity: String,
    val sender: String,
    val timestamp: Long = System.currentTimeMillis(),
    val locationName: String,
    val isRead: Boolean = false
)
