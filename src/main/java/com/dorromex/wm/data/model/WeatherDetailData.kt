package com.dorromex.wm.data.model

/**
 * Weather detail domain model, combining all metrics for a location.
 */
data class WeatherDetailData(
    val locationName: String,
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
    val aqiCategory: String,
    val isDay: Boolean,
    val hourlyForecast: List<HourlyForecastItem>,
    val dailyForecast: List<DailyForecastItem>,
    val activeAlerts: List<AlertItem>,
    val commuteCondition: CommuteInfo,
    val outdoorScores: OutdoorActivityScores,
    val lastUpdatedFormatted: String,
    val celestialInfo: SunMoonDetails = SunMoonDetails(),
    val airQualityDetails: AirQualityDetailedBreakdown = AirQualityDetailedBreakdown(),
    val records: WeatherRecords = WeatherRecords()
)
