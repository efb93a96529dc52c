/*
 * Stores the app's unit, alert, refresh and location settings in one Preferences DataStore and
 * reads them back as flows. settingsFlow turns each stored snapshot into an AppSettings, filling
 * any missing key with a fixed default. lastActiveLocationFlow rebuilds a SavedLocation only when
 * enough of its keys are present. Every write is a suspend function that runs one edit, and both
 * flows emit again once that edit is stored.
 */
package com.dorromex.wm.data.preferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.dorromex.wm.data.local.SavedLocation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * The one settings store of the app, kept in the file "weather_settings" of the application.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "weather_settings")

/**
 * Each instance reaches the store through the top-level Context extension, so all instances read
 * and write the same file.
 */
class WeatherPreferences(private val context: Context) {

    // Keys
    private val KEY_TEMP_UNIT = stringPreferencesKey("temp_unit")
    private val KEY_WIND_UNIT = stringPreferencesKey("wind_unit")
    private val KEY_PRECIP_UNIT = stringPreferencesKey("precip_unit")
    private val KEY_PRESSURE_UNIT = stringPreferencesKey("pressure_unit")
    private val KEY_BATTERY_SAVER = booleanPreferencesKey("battery_saver")
    // The interval is kept as text and parsed back in settingsFlow, where text that is not an
    // integer falls back to 30.
    private val KEY_REFRESH_INTERVAL = stringPreferencesKey("refresh_interval")
    private val KEY_PUSH_ALERTS = booleanPreferencesKey("push_alerts")
    private val KEY_COMMUTE_BRIEFING = booleanPreferencesKey("commute_briefing")
    // Two functions write this key: setSelectedLocationId and saveLastActiveLocation.
    private val KEY_SELECTED_LOCATION = stringPreferencesKey("selected_location")

    private val KEY_ACTIVE_LOC_ID = stringPreferencesKey("active_loc_id")

    private val KEY_ACTIVE_LOC_NAME = stringPreferencesKey("active_loc_name")

    private val KEY_ACTIVE_LOC_COUNTRY = stringPreferencesKey("active_loc_country")

    private val KEY_ACTIVE_LOC_ADMIN1 = stringPreferencesKey("active_loc_admin1")

    private val KEY_ACTIVE_LOC_LAT = stringPreferencesKey("active_loc_lat")

    private val KEY_ACTIVE_LOC_LON = stringPreferencesKey("active_loc_lon")

    private val KEY_ACTIVE_LOC_IS_GPS = booleanPreferencesKey("active_loc_is_gps")

    // Missing keys give C, km/h, mm, hPa, battery saver off, a 30 minute interval, and push alerts
    // and commute briefing on.
    val settingsFlow: Flow<AppSettings> = context.dataStore.data.map { preferences ->
        AppSettings(
            tempUnit = preferences[KEY_TEMP_UNIT] ?: "C",
            windUnit = preferences[KEY_WIND_UNIT] ?: "km/h",
            precipUnit = preferences[KEY_PRECIP_UNIT] ?: "mm",
            pressureUnit = preferences[KEY_PRESSURE_UNIT] ?: "hPa",
            isBatterySaverEnabled = preferences[KEY_BATTERY_SAVER] ?: false,
            refreshIntervalMinutes = preferences[KEY_REFRESH_INTERVAL]?.toIntOrNull() ?: 30,
            isSevereAlertsPushEnabled = preferences[KEY_PUSH_ALERTS] ?: true,
            isCommuteBriefingEnabled = preferences[KEY_COMMUTE_BRIEFING] ?: true,
            selectedLocationId = preferences[KEY_SELECTED_LOCATION] ?: "40.7128_-74.0060" // Defaulting to NYC
        )
    }

    val lastActiveLocationFlow: Flow<SavedLocation?> = context.dataStore.data.map { preferences ->
        val id = preferences[KEY_ACTIVE_LOC_ID]
        val lat = preferences[KEY_ACTIVE_LOC_LAT]
        val lon = preferences[KEY_ACTIVE_LOC_LON]
        val name = preferences[KEY_ACTIVE_LOC_NAME]
        // id, lat, lon and name must all be present, or the flow emits null. For example, a stored
        // latitude with no stored name still gives null. A missing country or admin1 becomes an
        // empty string instead.
        if (id != null && lat != null && lon != null && name != null) {
            // If lat or lon is present but cannot be parsed, fixed fallback coordinates are used
            // rather than null.
            SavedLocation(
                id = id,
                name = name,
                country = preferences[KEY_ACTIVE_LOC_COUNTRY] ?: "",
                admin1 = preferences[KEY_ACTIVE_LOC_ADMIN1] ?: "",
                latitude = lat.toDoubleOrNull() ?: 40.7128,
                longitude = lon.toDoubleOrNull() ?: -74.0060,
                isCurrentLocation = preferences[KEY_ACTIVE_LOC_IS_GPS] ?: false
            )
        } else {
            null
        }
    }

    suspend fun saveLastActiveLocation(location: SavedLocation) {
        // All eight keys are written inside one edit, so lastActiveLocationFlow and settingsFlow
        // both see the new location in the same update, never only part of it.
        context.dataStore.edit { preferences ->
            preferences[KEY_ACTIVE_LOC_ID] = location.id
            preferences[KEY_ACTIVE_LOC_NAME] = location.name
            preferences[KEY_ACTIVE_LOC_COUNTRY] = location.country
            preferences[KEY_ACTIVE_LOC_ADMIN1] = location.admin1
            preferences[KEY_ACTIVE_LOC_LAT] = location.latitude.toString()
            preferences[KEY_ACTIVE_LOC_LON] = location.longitude.toString()
            preferences[KEY_ACTIVE_LOC_IS_GPS] = location.isCurrentLocation
            // This keeps selectedLocationId in settingsFlow equal to the id of the location saved
            // here.
            preferences[KEY_SELECTED_LOCATION] = location.id
        }
    }

    // The unit text is stored exactly as given, with no check, and settingsFlow returns it
    // unchanged.
    suspend fun updateTempUnit(unit: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_TEMP_UNIT] = unit
        }
    }

    suspend fun updateWindUnit(unit: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_WIND_UNIT] = unit
        }
    }

    suspend fun updatePrecipUnit(unit: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_PRECIP_UNIT] = unit
        }
    }

    suspend fun updatePressureUnit(unit: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_PRESSURE_UNIT] = unit
        }
    }

    suspend fun setBatterySaver(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_BATTERY_SAVER] = enabled
        }
    }

    // The value is written as decimal text, so 15 is stored as "15" and read back as 15. Zero and
    // negative values are not rejected here.
    suspend fun setRefreshInterval(minutes: Int) {
        context.dataStore.edit { preferences ->
            preferences[KEY_REFRESH_INTERVAL] = minutes.toString()
        }
    }

    suspend fun setPushAlerts(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_PUSH_ALERTS] = enabled
        }
    }

    suspend fun setCommuteBriefing(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[KEY_COMMUTE_BRIEFING] = enabled
        }
    }

    // Only the selected id changes. The active-location keys stay as they were, so
    // lastActiveLocationFlow can keep emitting a location whose id is different.
    suspend fun setSelectedLocationId(locationId: String) {
        context.dataStore.edit { preferences ->
            preferences[KEY_SELECTED_LOCATION] = locationId
        }
    }
}
