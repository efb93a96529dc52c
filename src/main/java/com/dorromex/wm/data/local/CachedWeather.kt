package com.dorromex.wm.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One cached snapshot per locationKey (the rounded coordinates, or "selected"); the forecast lists
 * are kept as JSON text and lastUpdated drives the 15-minute freshness check.
 */
@Entity(tableName = "weather_cache")
data class CachedWeather(
    @PrimaryKey val locationKey: String,
    val cityName: String,
    val country: String,
    val latitude: Double,
    val longitude: Double,
    val currentTemp: Double,
    val feelsLike: Double,
    val weatherCode: Int,
    val conditionText: String,
    val highTemp: Double,
    val lowTemp: Double,
    val humidity: Int,
    val windSpeed: Double,
    val windDirection: Int,
    val precipitationProb: Int,
    val precipitationAmount: Double,
    val uvIndex: Double,
    val pressure: Double,
    val visibility: Double,
    val dewPoint: Double,
    val sunrise: String,
    val sunset: String,
    val aqi: Int,
    val hourlyJson: String,
    val dailyJson: String,
    val lastUpdated: Long
)
