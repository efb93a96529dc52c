package com.dorromex.wm.data

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dorromex.wm.TestEnv
import com.dorromex.wm.data.local.CachedWeather
import com.dorromex.wm.data.local.SavedLocation
import com.dorromex.wm.data.local.WeatherDao
import com.dorromex.wm.data.local.WeatherDatabase
import com.dorromex.wm.data.model.AlertSeverity
import com.dorromex.wm.data.preferences.WeatherPreferences
import com.dorromex.wm.data.remote.ApiClient
import com.dorromex.wm.data.remote.GeocodingResult
import com.dorromex.wm.data.repository.WeatherRepository
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The weather load, its cache and the saved places, against the forecast stand-in and a real Room database. */
@RunWith(RobolectricTestRunner::class)
class WeatherRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var database: WeatherDatabase
    private lateinit var dao: WeatherDao
    private lateinit var preferences: WeatherPreferences
    private lateinit var repository: WeatherRepository

    @Before
    fun setUp() {
        TestEnv.pointAppAtStubs(context)
        // The in-memory database is discarded on close, so every test starts with empty tables.
        database = Room.inMemoryDatabaseBuilder(context, WeatherDatabase::class.java).build()
        dao = database.weatherDao()
        preferences = WeatherPreferences(context)
        repository = WeatherRepository(context, dao, preferences)
    }

    @After
    fun tearDown() = database.close()

    /**
     * getOrThrow turns a failed Result into an exception, which fails the test.
     */
    private suspend fun loadLondon() = repository.getWeatherData(51.5074, -0.1278, "London", "United Kingdom").getOrThrow()

    @Test
    fun fetchFillsTheDetailAndCachesItUnderTheCoordinateKeyAndSelected() = runBlocking {
        val data = loadLondon()
        assertEquals("London", data.locationName)
        assertEquals(24, data.hourlyForecast.size)
        assertEquals(7, data.dailyForecast.size)
        assertFalse(data.lastUpdatedFormatted.endsWith("(Cached)"))
        // The key is built from the coordinates: 51.5074 and -0.1278 become "51.5074_-0.1278".
        assertEquals("London", dao.getCachedWeather("51.5074_-0.1278")?.cityName)
        assertEquals(data.currentTemp, dao.getCachedWeather("selected")!!.currentTemp, 0.0)
    }

    @Test
    fun aRecordUnder15MinutesOldIsServedFromTheCacheAndAnOlderOneIsFetchedAgain() = runBlocking {
        val fresh = loadLondon()
        // The second call falls within the freshness window, so it returns the stored copy marked
        // "(Cached)".
        val cached = loadLondon()
        assertTrue(cached.lastUpdatedFormatted.endsWith("(Cached)"))
        assertEquals(fresh.hourlyForecast, cached.hourlyForecast)
        assertEquals(fresh.dailyForecast, cached.dailyForecast)

        val record = dao.getCachedWeather("51.5074_-0.1278")!!
        // Setting lastUpdated to now minus 900000 ms makes the record exactly 15 minutes old,
        // which is enough to trigger a new fetch.
        dao.saveCachedWeather(record.copy(lastUpdated = System.currentTimeMillis() - 15 * 60_000L))
        assertFalse(loadLondon().lastUpdatedFormatted.endsWith("(Cached)"))
    }

    @Test
    fun aFailedFetchFallsBackToTheCachedRecordWhateverItsAge() = runBlocking {
        // The service answers a latitude beyond 90 degrees with HTTP 400.
        dao.saveCachedWeather(CachedWeather("91.0000_0.0000", "Nowhere", "", 91.0, 0.0, 12.0, 11.0, 3, "Overcast", 14.0, 8.0,
            70, 12.0, 180, 20, 0.0, 2.0, 1010.0, 10.0, 6.0, "07:00", "17:00", 40, "[]", "[]", 0L))
        // lastUpdated 0L makes the record as old as possible, yet it is still returned because the
        // fetch fails.
        val data = repository.getWeatherData(91.0, 0.0, "Nowhere", "").getOrThrow()
        assertEquals("Nowhere", data.locationName)
        assertEquals(12.0, data.currentTemp, 0.0)
        assertTrue(data.lastUpdatedFormatted.endsWith("(Cached)"))
    }

    @Test
    fun theNotifiedSevereAlertIsKeptForTheAlertsTab() = runBlocking {
        // With push alerts off, the repository stores no alert, and single() below would fail.
        preferences.setPushAlerts(true)
        // The stand-in's air quality at these coordinates is US AQI 159, an "Unhealthy" WARNING.
        val data = repository.getWeatherData(28.5, 80.0, "Terai", "India").getOrThrow()
        val severe = data.activeAlerts.first { it.severity == AlertSeverity.CRITICAL || it.severity == AlertSeverity.WARNING }
        // single() also checks that exactly one alert was stored for this load.
        val saved = repository.savedAlerts.first().single()
        assertEquals(severe.title, saved.title)
        assertEquals(severe.severity.name, saved.severity)
        assertEquals("Terai", saved.locationName)
    }

    @Test
    fun hourlyItemsAndCurrentReadingsStartAtTheCurrentHour() = runBlocking {
        val raw = ApiClient.weatherApi.getForecast(51.5074, -0.1278)
        val hourly = raw.hourly!!
        // The first 13 characters of these ISO timestamps are the date and the hour, so this finds
        // the hourly entry for the current hour.
        val now = hourly.time.indexOfFirst { it.take(13) == raw.currentWeather!!.time.take(13) }
        val data = loadLondon()
        val first = data.hourlyForecast[0]
        assertEquals(hourly.time[now], first.time)
        assertEquals("Now", first.hourDisplay)
        assertTrue(first.isCurrentHour)
        assertEquals(hourly.relativeHumidity2m[now], data.humidity)
        assertEquals(hourly.surfacePressure!![now], data.pressure, 0.0)
        assertEquals(hourly.uvIndex!![now], data.uvIndex, 0.0)
    }

    @Test
    fun savedLocationsAreInsertedListedMarkedCurrentAndDeleted() = runBlocking {
        // The id is built from the coordinates, and the null admin1 is stored as an empty string.
        repository.addSavedLocation(GeocodingResult("Oslo", 59.9139, 10.7522, "Norway", null))
        val oslo = repository.savedLocations.first().single()
        assertEquals("59.9139_10.7522", oslo.id)
        assertEquals("", oslo.admin1)
        assertFalse(oslo.isCurrentLocation)

        val here = SavedLocation("1.0000_2.0000", "Here", "", "", 1.0, 2.0, isCurrentLocation = true)
        repository.saveCurrentLocation(here)
        // Saving a second current location clears the flag on the first one but keeps that place
        // in the list, as the final check shows.
        repository.saveCurrentLocation(here.copy(id = "3.0000_4.0000", name = "There"))
        assertEquals(listOf("There"), repository.savedLocations.first().filter { it.isCurrentLocation }.map { it.name })
        assertEquals("There", dao.getCurrentSavedLocation()?.name)

        repository.deleteSavedLocation(oslo.id)
        assertEquals(setOf("Here", "There"), repository.savedLocations.first().map { it.name }.toSet())
    }
}
