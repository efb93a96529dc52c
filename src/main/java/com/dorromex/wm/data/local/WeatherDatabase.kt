/*
 * Room database holding cached weather, alerts and saved locations, reached through its single
 * DAO.
 */
package com.dorromex.wm.data.local

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [CachedWeather::class, WeatherAlert::class, SavedLocation::class], version = 2, exportSchema = false)
abstract class WeatherDatabase : RoomDatabase() {
    abstract fun weatherDao(): WeatherDao
}
