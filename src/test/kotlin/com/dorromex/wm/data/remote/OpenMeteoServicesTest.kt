/*
 * Checks WeatherRepository end to end against the servers TestEnv.pointAppAtStubs points the app
 * at: city search by name prefix, a full forecast fetch, and a refused fetch. Each test gets a
 * fresh in-memory Room database and a repository built on it. Expected values are not written into
 * the test. Instead, sent fetches the same forecast and air-quality URLs the repository asks for
 * and reads the raw JSON, so the assertions compare the built WeatherData with what the server
 * actually answered.
 */
package com.dorromex.wm.data.remote

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dorromex.wm.TestEnv
import com.dorromex.wm.data.local.WeatherDatabase
import com.dorromex.wm.data.preferences.WeatherPreferences
import com.dorromex.wm.data.repository.WeatherRepository
import com.squareup.moshi.Types
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import java.net.URL

/**
 * The repository's search and forecast through ApiClient against the forecast / air-quality /
 * geocoding stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class OpenMeteoServicesTest {
    private lateinit var db: WeatherDatabase
    private lateinit var repository: WeatherRepository

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        TestEnv.pointAppAtStubs(context)
        // In-memory, so each test starts with an empty database, which is discarded when tearDown
        // closes it.
        db = Room.inMemoryDatabaseBuilder(context, WeatherDatabase::class.java).build()
        // The repository reads and writes only this test's in-memory DAO.
        repository = WeatherRepository(context, db.weatherDao(), WeatherPreferences(context))
    }

    @After
    fun tearDown() = db.close()

    /** The sections of what the stand-in answers, read as plain maps, not through the app's adapters. */
    @Suppress("UNCHECKED_CAST")
    private fun sent(path: String): Map<String, Map<String, Any>> = ApiClient.moshi
        .adapter<Map<String, Any>>(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
        .fromJson(URL(TestEnv.weather.baseUrl + path).readText())!!
        .filterValues { it is Map<*, *> } as Map<String, Map<String, Any>>

    /**
     * Moshi reads untyped JSON numbers as Double, so each list element is cast to Double and
     * truncated to Int, e.g. [0.0, 45.0] becomes [0, 45]; a non-list value or a non-number element
     * throws ClassCastException.
     */
    private fun ints(values: Any?) = (values as List<*>).map { (it as Double).toInt() }

    @Test
    fun searchFindsCitiesByPrefixAndTheForecastReachesWeatherDetail(): Unit = runBlocking {
        val found = repository.searchCities("san")
        assertTrue(found.map { it.name }.containsAll(listOf("San Francisco", "San Diego", "Santiago")))
        // The lowercase query still matches names that begin with a capital "San", and nothing
        // outside that prefix is returned.
        assertTrue(found.all { it.name.startsWith("San") })
        val city = found.first { it.name == "San Francisco" }
        assertEquals(GeocodingResult("San Francisco", 37.7749, -122.4194, "United States", "California"), city)
        // A name with no match gives an empty list rather than a failure.
        assertTrue(repository.searchCities("Atlantis").isEmpty())

        // getOrThrow rethrows a failed fetch, so the test fails with its cause; country is
        // non-null for this result.
        val data = repository.getWeatherData(city.latitude, city.longitude, city.name, city.country!!).getOrThrow()
        // Built from Double.toString, e.g. latitude=37.7749&longitude=-122.4194, so it must match
        // the query string the repository sends for the same coordinates.
        val at = "latitude=${city.latitude}&longitude=${city.longitude}"
        val forecast = sent(
            "v1/forecast?$at&timezone=auto&current_weather=true&hourly=relative_humidity_2m,precipitation_probability,surface_pressure" +
                "&daily=sunrise,precipitation_probability_max,uv_index_max"
        )
        val hourly = forecast.getValue("hourly")
        val daily = forecast.getValue("daily")

        assertEquals("San Francisco", data.locationName)
        assertEquals(forecast.getValue("current_weather")["temperature"] as Double, data.currentTemp, 0.0)
        // Each shown hour carries the values the service sent for its time.
        val hour = data.hourlyForecast.map { (hourly["time"] as List<*>).indexOf(it.time) }
        assertEquals(hour.map { ints(hourly["precipitation_probability"])[it] }, data.hourlyForecast.map { it.precipitationProb })
        assertEquals(hour.map { ints(hourly["relative_humidity_2m"])[it] }, data.hourlyForecast.map { it.humidity })
        assertEquals(hour.map { (hourly["surface_pressure"] as List<*>)[it] }, data.hourlyForecast.map { it.pressure })
        // Only the last five characters of the first sunrise are kept: the HH:mm part of an ISO
        // local date-time ending in, say, T06:12.
        assertEquals((daily["sunrise"] as List<*>)[0].toString().takeLast(5), data.sunrise)
        // The daily lists are compared whole, so the built forecast must keep every sent day in
        // order.
        assertEquals(ints(daily["precipitation_probability_max"]), data.dailyForecast.map { it.precipitationProb })
        assertEquals(daily["uv_index_max"], data.dailyForecast.map { it.maxUvIndex })
        // The single us_aqi value is wrapped in a list so that ints can convert it from Moshi's
        // Double.
        assertEquals(ints(listOf(sent("v1/air-quality?$at&current=us_aqi").getValue("current")["us_aqi"]))[0], data.aqi)
    }

    @Test
    fun aRefusedForecastEndsInTheFailureResult(): Unit = runBlocking {
        // Latitude 95.0 is outside the valid range of -90 to 90, and the server refuses it.
        val result = repository.getWeatherData(95.0, 10.0, "Nowhere", "")
        // The refusal surfaces as a failed Result holding Retrofit's HttpException with the HTTP
        // status; any other exception type fails the cast.
        assertEquals(400, (result.exceptionOrNull() as HttpException).code())
    }
}
