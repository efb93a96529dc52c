/*
 * Fetches forecast and air-quality data over the network, turns it into a WeatherDetailData for
 * display, and caches it through WeatherDao under a key built from the coordinates rounded to four
 * decimals. getWeatherData returns a cached record under 15 minutes old. Otherwise it queries the
 * network, writes the result under both the coordinate key and "selected", broadcasts a widget
 * update and may post one severe-alert notification. If the network path fails, it falls back to
 * any cached record regardless of age. Only raw values and serialized forecast lists are stored,
 * so parseCachedWeather recomputes every derived section on read. Saved locations, alerts and
 * settings are passed straight through from the DAO and preferences as flows, and every suspend
 * function runs its work on the IO dispatcher. A notified severe alert is also stored in
 * weather_alerts.
 */
package com.dorromex.wm.data.repository

import android.content.Context
import com.squareup.moshi.Types
import com.dorromex.wm.data.local.CachedWeather
import com.dorromex.wm.data.local.SavedLocation
import com.dorromex.wm.data.local.WeatherAlert
import com.dorromex.wm.data.local.WeatherDao
import com.dorromex.wm.data.model.AlertSeverity
import com.dorromex.wm.data.model.DailyForecastItem
import com.dorromex.wm.data.model.HourlyForecastItem
import com.dorromex.wm.data.model.WeatherDetailData
import com.dorromex.wm.data.preferences.AppSettings
import com.dorromex.wm.data.preferences.WeatherPreferences
import com.dorromex.wm.data.remote.ApiClient
import com.dorromex.wm.data.remote.GeocodingResult
import com.dorromex.wm.util.LocationHelper
import com.dorromex.wm.util.WeatherCodeHelper
import com.dorromex.wm.util.WeatherNotificationHelper
import com.dorromex.wm.widget.WeatherAppWidgetProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the Context only for widget broadcasts, notifications and reverse geocoding. All
 * persistence goes through weatherDao, and settings come from preferences.
 */
class WeatherRepository(
    private val context: Context,
    private val weatherDao: WeatherDao,
    private val preferences: WeatherPreferences
) {
    /**
     * The clients and the Moshi instance come from the shared ApiClient object. The same moshi
     * writes the forecast JSON in getWeatherData and reads it back in parseCachedWeather, so
     * adapters on both sides must stay compatible.
     */
    private val weatherApi = ApiClient.weatherApi
    private val airQualityApi = ApiClient.airQualityApi
    private val geocodingApi = ApiClient.geocodingApi
    private val moshi = ApiClient.moshi

    // Persistent Flows
    val savedLocations: Flow<List<SavedLocation>> = weatherDao.getAllSavedLocations()
    val savedAlerts: Flow<List<WeatherAlert>> = weatherDao.getAllAlerts()
    val settingsFlow: Flow<AppSettings> = preferences.settingsFlow

    /**
     * Populates default saved locations if the list is empty.
     */
    suspend fun initializeDefaultLocationsIfEmpty() = withContext(Dispatchers.IO) {
        // first() takes a single snapshot of the flow rather than collecting it, so the emptiness
        // check runs once per call.
        val locs = weatherDao.getAllSavedLocations().first()
        if (locs.isEmpty()) {
            // The ids use the same "lat_lon" four-decimal format that addSavedLocation builds, so
            // picking one of these cities from search yields the same id. Only New York passes
            // true as the seventh argument.
            val defaults = listOf(
                SavedLocation("40.7128_-74.0060", "New York", "United States", "New York", 40.7128, -74.0060, true),
                SavedLocation("51.5074_-0.1278", "London", "United Kingdom", "England", 51.5074, -0.1278),
                SavedLocation("35.6762_139.6503", "Tokyo", "Japan", "Tokyo", 35.6762, 139.6503),
                SavedLocation("37.7749_-122.4194", "San Francisco", "United States", "California", 37.7749, -122.4194),
                SavedLocation("-33.8688_151.2093", "Sydney", "Australia", "New South Wales", -33.8688, 151.2093)
            )
            defaults.forEach { weatherDao.insertLocation(it) }
        }
    }

    /**
     * Fetches weather data for a location (with cache representation).
     */
    suspend fun getWeatherData(
        latitude: Double,
        longitude: Double,
        locationName: String,
        countryName: String,
        forceRefresh: Boolean = false
    ): Result<WeatherDetailData> = withContext(Dispatchers.IO) {
        // Locale.US forces a dot decimal separator whatever the device locale, so keys match the
        // ids from addSavedLocation. For example, 40.71284 and -74.006 give "40.7128_-74.0060".
        val cacheKey = String.format(Locale.US, "%.4f", latitude) + "_" + String.format(Locale.US, "%.4f", longitude)
        val cachedRecord = weatherDao.getCachedWeather(cacheKey)
        // 99999 makes a missing record look stale, so the 15-minute check below fails. A record
        // written 20 minutes ago gives 1,200,000 ms / 60,000 = 20, which is not under 15, so the
        // network is queried.
        val cacheAgeMinutes = if (cachedRecord != null) (System.currentTimeMillis() - cachedRecord.lastUpdated) / (60 * 1000L) else 99999L

        // Cache valid for 15 minutes
        if (!forceRefresh && cachedRecord != null && cacheAgeMinutes < 15) {
            // A record that fails to parse is ignored here. Control falls through to the network
            // fetch.
            try {
                return@withContext Result.success(parseCachedWeather(cachedRecord))
            } catch (e: Exception) {
                // Fallback to network if parsing fails
            }
        }

        // Execute Network Queries
        try {
            val forecast = weatherApi.getForecast(latitude, longitude)
            // An air-quality failure is tolerated and becomes null. This leads to the AQI default
            // of 35 and null PM values below. A forecast failure instead goes to the outer catch.
            val airQuality = try {
                airQualityApi.getAirQuality(latitude, longitude)
            } catch (e: Exception) {
                null
            }

            val current = forecast.currentWeather
            val hourly = forecast.hourly
            val daily = forecast.daily

            // Fallbacks in case API is missing a value
            val temp = current?.temperature ?: 20.0
            val code = current?.weatherCode ?: 0
            val wind = current?.windSpeed ?: 10.0
            // toInt truncates, so a direction of 225.7 becomes 225.
            val windDir = current?.windDirection?.toInt() ?: 180
            val isDayInt = current?.isDay ?: 1
            // Any isDay value other than exactly 1 counts as night.
            val isDay = isDayInt == 1

            // The hourly series starts at 00:00 local time, so the current hour is the entry whose
            // "yyyy-MM-ddTHH" prefix matches current_weather.time, or index 0 when none does.
            val nowIndex = hourly?.time?.indexOfFirst { it.take(13) == current?.time?.take(13) }?.coerceAtLeast(0) ?: 0

            // Map hourly data
            val hourlyForecastItems = mutableListOf<HourlyForecastItem>()
            if (hourly != null && hourly.time.isNotEmpty()) {
                // At most 24 hours are kept, starting at the current hour, which is labelled "Now".
                // A value missing at an index falls back to the current temperature, code or wind,
                // or to zero.
                val count = minOf(nowIndex + 24, hourly.time.size)
                for (i in nowIndex until count) {
                    val timeStr = hourly.time.getOrNull(i) ?: ""
                    val isNow = i == nowIndex
                    val formattedHour = WeatherCodeHelper.formatHour(timeStr)
                    val displayHour = if (isNow) "Now" else formattedHour
                    val h = HourlyForecastItem(
                        time = timeStr,
                        hourDisplay = displayHour,
                        temp = hourly.temperature2m.getOrNull(i) ?: temp,
                        weatherCode = hourly.weatherCode?.getOrNull(i) ?: code,
                        precipitationProb = hourly.precipitationProbability?.getOrNull(i) ?: 0,
                        precipitationAmount = hourly.precipitation?.getOrNull(i) ?: 0.0,
                        windSpeed = hourly.windSpeed10m?.getOrNull(i) ?: wind,
                        uvIndex = hourly.uvIndex?.getOrNull(i) ?: 0.0,
                        isCurrentHour = isNow,
                        humidity = hourly.relativeHumidity2m.getOrNull(i) ?: 50,
                        pressure = hourly.surfacePressure?.getOrNull(i) ?: 1013.25
                    )
                    hourlyForecastItems.add(h)
                }
            }

            // Map daily data
            val dailyForecastItems = mutableListOf<DailyForecastItem>()
            if (daily != null && daily.time.isNotEmpty()) {
                // At most 7 days are kept. A missing minimum falls back to temp - 5.0, and a
                // missing UV maximum falls back to 5.0.
                val count = minOf(7, daily.time.size)
                for (i in 0 until count) {
                    val timeStr = daily.time.getOrNull(i) ?: ""
                    val dayStr = WeatherCodeHelper.getShortDay(timeStr)
                    // takeLast(5) keeps only the trailing clock part of the sunrise and sunset
                    // strings, so one ending in "T06:42" becomes "06:42".
                    val d = DailyForecastItem(
                        date = timeStr,
                        dayName = dayStr,
                        weatherCode = daily.weatherCode.getOrNull(i) ?: code,
                        maxTemp = daily.temperature2mMax.getOrNull(i) ?: temp,
                        minTemp = daily.temperature2mMin.getOrNull(i) ?: (temp - 5.0),
                        precipitationProb = daily.precipitationProbabilityMax?.getOrNull(i) ?: 0,
                        precipitationSum = daily.precipitationSum?.getOrNull(i) ?: 0.0,
                        maxWindSpeed = daily.windSpeed10mMax?.getOrNull(i) ?: wind,
                        maxUvIndex = daily.uvIndexMax?.getOrNull(i) ?: 5.0,
                        sunrise = daily.sunrise?.getOrNull(i)?.takeLast(5) ?: "06:00",
                        sunset = daily.sunset?.getOrNull(i)?.takeLast(5) ?: "19:30"
                    )
                    dailyForecastItems.add(d)
                }
            }

            // Today's high and low come from the first daily item. With no daily data they fall
            // back to temp ± 4, so a temp of 20.0 gives 24.0 and 16.0.
            val highTemp = dailyForecastItems.firstOrNull()?.maxTemp ?: (temp + 4.0)
            val lowTemp = dailyForecastItems.firstOrNull()?.minTemp ?: (temp - 4.0)
            val condition = WeatherCodeHelper.getWeatherDescription(code)
            // The remaining current conditions are read from the current hour, each with its own
            // fallback. For visibility, a default of 10000.0 becomes 10.0 and 24140.0 becomes
            // 24.14.
            val feelsLike = hourly?.apparentTemperature?.getOrNull(nowIndex) ?: temp
            val humidity = hourly?.relativeHumidity2m?.getOrNull(nowIndex) ?: 60
            val pProb = hourly?.precipitationProbability?.getOrNull(nowIndex) ?: 0
            val pAmount = hourly?.precipitation?.getOrNull(nowIndex) ?: 0.0
            val pressure = hourly?.surfacePressure?.getOrNull(nowIndex) ?: 1013.0
            val visibility = (hourly?.visibility?.getOrNull(nowIndex) ?: 10000.0) / 1000.0 // in km
            val dewPoint = hourly?.dewPoint2m?.getOrNull(nowIndex) ?: (temp - 5.0)
            val uvIndex = hourly?.uvIndex?.getOrNull(nowIndex) ?: 3.0
            val sunrise = dailyForecastItems.firstOrNull()?.sunrise ?: "06:00"
            val sunset = dailyForecastItems.firstOrNull()?.sunset ?: "19:30"
            // 35 is used when the air-quality call failed or returned no usAqi. getAqiCategory
            // returns a pair, and only its first element is kept.
            val aqiValue = airQuality?.current?.usAqi ?: 35
            val aqiCategory = WeatherCodeHelper.getAqiCategory(aqiValue).first

            // Generate customized calculation sub-structures
            val alerts = WeatherCodeHelper.calculateAlerts(temp, wind, code, pProb, pAmount, pressure, uvIndex, aqiValue)
            // This receives the full, untruncated hourly arrays, which may be null.
            // parseCachedWeather passes lists rebuilt from at most 24 stored items instead, so
            // commute results can differ between fresh and cached data.
            val commute = WeatherCodeHelper.calculateCommute(
                hourly?.weatherCode,
                hourly?.precipitationProbability,
                hourly?.precipitation,
                hourly?.windSpeed10m
            )
            val outdoorScores = WeatherCodeHelper.calculateOutdoorScores(temp, wind, pProb, uvIndex, aqiValue, code)
            val celestial = WeatherCodeHelper.calculateCelestial(sunrise, sunset, isDay)
            val airQualityDetails = WeatherCodeHelper.calculateAirQualityDetails(
                aqiValue,
                airQuality?.current?.pm25,
                airQuality?.current?.pm10,
                uvIndex
            )
            val records = WeatherCodeHelper.calculateWeatherRecords(temp, pressure)

            // Timestamp now
            val sdf = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault())
            // The time shown is the moment of this fetch, formatted in the device locale. It is
            // not a time taken from the API response.
            val formattedTime = sdf.format(Date())

            val detail = WeatherDetailData(
                locationName = locationName,
                country = countryName,
                latitude = latitude,
                longitude = longitude,
                currentTemp = temp,
                feelsLike = feelsLike,
                weatherCode = code,
                conditionText = condition,
                highTemp = highTemp,
                lowTemp = lowTemp,
                humidity = humidity,
                windSpeed = wind,
                windDirection = windDir,
                precipitationProb = pProb,
                precipitationAmount = pAmount,
                uvIndex = uvIndex,
                pressure = pressure,
                visibility = visibility,
                dewPoint = dewPoint,
                sunrise = sunrise,
                sunset = sunset,
                aqi = aqiValue,
                aqiCategory = aqiCategory,
                isDay = isDay,
                hourlyForecast = hourlyForecastItems,
                dailyForecast = dailyForecastItems,
                activeAlerts = alerts,
                commuteCondition = commute,
                outdoorScores = outdoorScores,
                lastUpdatedFormatted = formattedTime,
                celestialInfo = celestial,
                airQualityDetails = airQualityDetails,
                records = records
            )

            // Compile cache record to write back
            val hourlyAdapter = moshi.adapter<List<HourlyForecastItem>>(Types.newParameterizedType(List::class.java, HourlyForecastItem::class.java))
            // The forecast lists are stored as JSON text in the cache record. Alerts, commute,
            // scores, celestial, air-quality details and records are not stored at all, so
            // parseCachedWeather must rebuild them.
            val dailyAdapter = moshi.adapter<List<DailyForecastItem>>(Types.newParameterizedType(List::class.java, DailyForecastItem::class.java))

            // lastUpdated is the value the 15-minute age check reads on the next call.
            val cacheRec = CachedWeather(
                locationKey = cacheKey,
                cityName = locationName,
                country = countryName,
                latitude = latitude,
                longitude = longitude,
                currentTemp = temp,
                feelsLike = feelsLike,
                weatherCode = code,
                conditionText = condition,
                highTemp = highTemp,
                lowTemp = lowTemp,
                humidity = humidity,
                windSpeed = wind,
                windDirection = windDir,
                precipitationProb = pProb,
                precipitationAmount = pAmount,
                uvIndex = uvIndex,
                pressure = pressure,
                visibility = visibility,
                dewPoint = dewPoint,
                sunrise = sunrise,
                sunset = sunset,
                aqi = aqiValue,
                hourlyJson = hourlyAdapter.toJson(hourlyForecastItems),
                dailyJson = dailyAdapter.toJson(dailyForecastItems),
                lastUpdated = System.currentTimeMillis()
            )
            // The second save copies the record with only its key changed. The fixed key
            // "selected" is therefore overwritten by every successful fetch, for whichever
            // location it was.
            weatherDao.saveCachedWeather(cacheRec)
            // Also cache it under the "selected" key
            weatherDao.saveCachedWeather(cacheRec.copy(locationKey = "selected"))

            // Trigger widget update broadcast
            WeatherAppWidgetProvider.sendUpdateBroadcast(context)

            // Trigger severe alert push notification if configured
            val settings = preferences.settingsFlow.first()
            // Settings are read once per fetch. Only the first CRITICAL or WARNING alert in list
            // order is notified. Cache hits return earlier, so they never notify.
            if (settings.isSevereAlertsPushEnabled) {
                val severeAlert = alerts.firstOrNull { it.severity == AlertSeverity.CRITICAL || it.severity == AlertSeverity.WARNING }
                if (severeAlert != null) {
                    WeatherNotificationHelper.showSevereWeatherNotification(
                        context,
                        severeAlert.title,
                        "${severeAlert.description} ${severeAlert.advice}",
                        locationName
                    )
                    // The notified alert is also kept in weather_alerts for the Alerts tab's history.
                    weatherDao.insertAlert(
                        WeatherAlert(
                            title = severeAlert.title,
                            description = severeAlert.description,
                            severity = severeAlert.severity.name,
                            sender = "Weather Monitor",
                            locationName = locationName
                        )
                    )
                }
            }

            Result.success(detail)
        } catch (e: Exception) {
            // This catch covers every step above, including DAO writes and the notification, and
            // not only the HTTP calls. Any cached record is used here whatever its age. If parsing
            // it also fails, the original network-path exception e is returned, not e2.
            if (cachedRecord != null) {
                try {
                    Result.success(parseCachedWeather(cachedRecord))
                } catch (e2: Exception) {
                    Result.failure(e)
                }
            } else {
                Result.failure(e)
            }
        }
    }

    /**
     * isDay is not stored, so it is always true here and the celestial data is computed as
     * daytime. PM values are passed as null. Corrupt forecast JSON yields empty lists rather than
     * an exception, and the timestamp gets a "(Cached)" suffix.
     */
    private fun parseCachedWeather(cached: CachedWeather): WeatherDetailData {
        val hourlyAdapter = moshi.adapter<List<HourlyForecastItem>>(Types.newParameterizedType(List::class.java, HourlyForecastItem::class.java))
        val dailyAdapter = moshi.adapter<List<DailyForecastItem>>(Types.newParameterizedType(List::class.java, DailyForecastItem::class.java))
        val hForecast = try {
            hourlyAdapter.fromJson(cached.hourlyJson) ?: emptyList()
        } catch (e: Exception) { emptyList() }
        val dForecast = try {
            dailyAdapter.fromJson(cached.dailyJson) ?: emptyList()
        } catch (e: Exception) { emptyList() }

        val alerts = WeatherCodeHelper.calculateAlerts(
            cached.currentTemp,
            cached.windSpeed,
            cached.weatherCode,
            cached.precipitationProb,
            cached.precipitationAmount,
            cached.pressure,
            cached.uvIndex,
            cached.aqi
        )
        // The commute lists are rebuilt from the stored hourly items, which hold at most 24
        // entries and start at the hour of the fetch.
        val commute = WeatherCodeHelper.calculateCommute(
            hForecast.map { it.weatherCode },
            hForecast.map { it.precipitationProb },
            hForecast.map { it.precipitationAmount },
            hForecast.map { it.windSpeed }
        )
        val outdoor = WeatherCodeHelper.calculateOutdoorScores(
            cached.currentTemp,
            cached.windSpeed,
            cached.precipitationProb,
            cached.uvIndex,
            cached.aqi,
            cached.weatherCode
        )
        val sdf = SimpleDateFormat("MMM d, h:mm a", Locale.getDefault())
        // This formats the stored lastUpdated rather than the current time, so the display shows
        // when the data was actually fetched.
        val formattedTime = sdf.format(Date(cached.lastUpdated))

        val celestial = WeatherCodeHelper.calculateCelestial(cached.sunrise, cached.sunset, true)
        val airQualityDetails = WeatherCodeHelper.calculateAirQualityDetails(cached.aqi, null, null, cached.uvIndex)
        val records = WeatherCodeHelper.calculateWeatherRecords(cached.currentTemp, cached.pressure)

        return WeatherDetailData(
            locationName = cached.cityName,
            country = cached.country,
            latitude = cached.latitude,
            longitude = cached.longitude,
            currentTemp = cached.currentTemp,
            feelsLike = cached.feelsLike,
            weatherCode = cached.weatherCode,
            conditionText = cached.conditionText,
            highTemp = cached.highTemp,
            lowTemp = cached.lowTemp,
            humidity = cached.humidity,
            windSpeed = cached.windSpeed,
            windDirection = cached.windDirection,
            precipitationProb = cached.precipitationProb,
            precipitationAmount = cached.precipitationAmount,
            uvIndex = cached.uvIndex,
            pressure = cached.pressure,
            visibility = cached.visibility,
            dewPoint = cached.dewPoint,
            sunrise = cached.sunrise,
            sunset = cached.sunset,
            aqi = cached.aqi,
            aqiCategory = WeatherCodeHelper.getAqiCategory(cached.aqi).first,
            isDay = true,
            hourlyForecast = hForecast,
            dailyForecast = dForecast,
            activeAlerts = alerts,
            commuteCondition = commute,
            outdoorScores = outdoor,
            lastUpdatedFormatted = "$formattedTime (Cached)",
            celestialInfo = celestial,
            airQualityDetails = airQualityDetails,
            records = records
        )
    }

    // Search Cities using Geocoding API
    suspend fun searchCities(query: String): List<GeocodingResult> = withContext(Dispatchers.IO) {
        // Blank input, including whitespace-only input like "  ", and single-character queries
        // return empty without a network call. Network errors also return an empty list, so
        // callers cannot tell a failure from no matches.
        if (query.isBlank() || query.length < 2) return@withContext emptyList()
        try {
            val res = geocodingApi.searchCity(query)
            res.results ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Saved Locations Crud operations
    suspend fun addSavedLocation(result: GeocodingResult): Unit = withContext(Dispatchers.IO) {
        // The id uses the same format as the weather cache key, so a saved location's id equals
        // the key its weather is cached under. A missing country or admin1 becomes an empty
        // string.
        val id = "${String.format(Locale.US, "%.4f", result.latitude)}_${String.format(Locale.US, "%.4f", result.longitude)}"
        val location = SavedLocation(
            id = id,
            name = result.name,
            country = result.country ?: "",
            admin1 = result.admin1 ?: "",
            latitude = result.latitude,
            longitude = result.longitude,
            isCurrentLocation = false
        )
        weatherDao.insertLocation(location)
    }

    suspend fun saveLocation(location: SavedLocation): Unit = withContext(Dispatchers.IO) {
        weatherDao.insertLocation(location)
    }

    /**
     * Clears the current flag on every saved location first, so this one is the only row marked
     * current.
     */
    suspend fun saveCurrentLocation(location: SavedLocation): Unit = withContext(Dispatchers.IO) {
        weatherDao.clearCurrentLocationFlag()
        weatherDao.insertLocation(location)
    }

    /**
     * Names the place at these coordinates through the device geocoder lookup of LocationHelper;
     * a lookup that finds no address gives a failed Result.
     */
    suspend fun reverseGeocode(latitude: Double, longitude: Double): Result<GeocodingResult> = withContext(Dispatchers.IO) {
        runCatching {
            val place = LocationHelper.getDetectedLocation(context, latitude, longitude)
            GeocodingResult(place.name, latitude, longitude, place.country, place.admin1)
        }
    }

    /**
     * Removes the saved location by id. Its cached weather record under the same key is not
     * touched.
     */
    suspend fun deleteSavedLocation(id: String): Unit = withContext(Dispatchers.IO) {
        weatherDao.deleteLocation(id)
    }
}
