/*
 * Room queries for three tables: cached weather by location key, alerts newest first, and saved
 * locations with a current-location marker.
 */
package com.dorromex.wm.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface WeatherDao {
    /**
     * The same query backs this one-shot read and the Flow below, which emits again when the row
     * changes.
     */
    @Query("SELECT * FROM cached_weather WHERE locationKey = :key")
    suspend fun getCachedWeather(key: String): CachedWeather?

    @Query("SELECT * FROM cached_weather WHERE locationKey = :key")
    fun observeCachedWeather(key: String): Flow<CachedWeather?>

    /**
     * REPLACE overwrites a row with the same key, so saving again refreshes that cache entry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCachedWeather(cachedWeather: CachedWeather)

    @Query("SELECT * FROM weather_alerts ORDER BY timestamp DESC")
    fun getAllAlerts(): Flow<List<WeatherAlert>>

    /**
     * Plain insert, and an alert with id 0 gets a newly generated key.
     */
    @Insert
    suspend fun insertAlert(alert: WeatherAlert)

    @Query("DELETE FROM weather_alerts")
    suspend fun clearAlerts()

    @Query("SELECT * FROM saved_locations ORDER BY addedAt DESC")
    fun getAllSavedLocations(): Flow<List<SavedLocation>>

    @Query("SELECT * FROM saved_locations WHERE isCurrentLocation = 1 LIMIT 1")
    suspend fun getCurrentSavedLocation(): SavedLocation?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLocation(location: SavedLocation)

    @Query("DELETE FROM saved_locations WHERE id = :id")
    suspend fun deleteLocation(id: String)

    /**
     * Clears the flag on every row, so getCurrentSavedLocation returns null until a row is marked
     * again.
     */
    @Query("UPDATE saved_locations SET isCurrentLocation = 0")
    suspend fun clearCurrentLocationFlag()
}
