/*
 * Composes the app's screens with one real WeatherViewModel pointed at the servers from TestEnv,
 * and drives flows that cross screens: search, saved-city chips, refresh, unit switching, city
 * deletion, radar playback and test notifications. Tabs is a small local switcher over ScreenTab
 * whose callbacks mimic the app's navigation. The view model resumes on Robolectric's main looper,
 * so waits go through waitFor, which polls a condition and lets Compose idle between checks. Some
 * tests also read the app's Room file or Robolectric shadows to confirm effects outside the UI.
 */
package com.dorromex.wm.ui.screens

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dorromex.wm.TestEnv
import com.dorromex.wm.data.local.WeatherDatabase
import com.dorromex.wm.ui.WeatherUiState
import com.dorromex.wm.ui.WeatherViewModel
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The four tabs composed with a real WeatherViewModel against the stand-in weather service. The
 * licence gate lives in MainScreen, so the screens are routed here by ScreenTab for the flows that
 * cross tabs; MainActivityTest switches the tabs through MainScreen itself.
 */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var model: WeatherViewModel

    @Before
    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        TestEnv.pointAppAtStubs(app)
        model = WeatherViewModel(app)
    }

    @Composable
    private fun Tabs() {
        // Remembered across recompositions and starting on HOME; the header texts and the screen
        // callbacks below are the only writers.
        var tab by remember { mutableStateOf(ScreenTab.HOME) }
        Column {
            Row {
                // One clickable header per ScreenTab entry, tagged with the entry's own testTag so
                // that tests can switch tabs by tag.
                ScreenTab.entries.forEach { Text(it.title, Modifier.testTag(it.testTag).clickable { tab = it }) }
            }
            when (tab) {
                ScreenTab.HOME -> HomeScreen(viewModel = model, onNavigateToSettings = { tab = ScreenTab.CITIES_AND_SETTINGS })
                ScreenTab.RADAR -> RadarScreen(model = model)
                ScreenTab.ALERTS_AND_COMMUTE -> AlertsAndCommuteScreen(model = model)
                // Choosing a city returns to HOME.
                ScreenTab.CITIES_AND_SETTINGS -> SavedCitiesAndSettingsScreen(model = model, onSelect = { tab = ScreenTab.HOME })
            }
        }
    }

    /** compose.waitUntil does not run Robolectric's main looper, where the view model's coroutines resume. */
    private fun waitFor(condition: () -> Boolean) {
        // Polls every 20 ms until the condition holds, and throws IllegalStateException after 15
        // seconds.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met within 15 s" }
            Thread.sleep(20)
            // Lets Compose reach idle between checks, so queued work can run before the condition
            // is read again.
            compose.waitForIdle()
        }
    }

    /**
     * With no city, any successful load is enough; with a city, the loaded location name must also
     * match it.
     */
    private fun waitForWeather(city: String? = null) = waitFor {
        val data = (model.uiState.value as? WeatherUiState.Success)?.data
        data != null && (city == null || data.locationName == city)
    }

    @Test
    fun aPickedSearchResultLoadsOnHome() {
        compose.setContent { Tabs() }
        // Home's search button leads to the cities tab; picking a result returns to Home with it.
        compose.onNodeWithTag("search_locations_button").performClick()
        // The prefix is typed into the search field; the results arrive asynchronously, hence the
        // wait.
        compose.onNodeWithTag("city_search_field").performTextInput("Berl")
        waitFor { model.searchResults.value.isNotEmpty() }
        // onNodeWithTag needs exactly one match, so this also requires the search to return a
        // single result item.
        compose.onNodeWithTag("search_result_item").performClick()

        compose.onNodeWithTag("home_screen").assertExists()
        waitForWeather("Berlin")
        assertEquals("Berlin", model.currentLocation.value.name)
        compose.onAllNodes(hasText("Berlin") and hasAnyAncestor(hasTestTag("home_screen"))).onFirst().assertExists()
        // Picking a result clears the search list.
        assertTrue(model.searchResults.value.isEmpty())
    }

    @Test
    fun aHomeChipLoadsItsCityAndTheNextStartOpensOnIt() {
        compose.setContent { HomeScreen(viewModel = model, onNavigateToSettings = {}) }
        waitForWeather()
        waitFor { model.savedLocations.value.any { it.id != model.currentLocation.value.id } }
        // A saved city that is neither the loaded one nor the device-location entry, so tapping it
        // changes the location.
        val city = model.savedLocations.value.first { it.id != model.currentLocation.value.id && !it.isCurrentLocation }

        compose.onNode(hasText(city.name) and hasAnyAncestor(hasTestTag("home_screen"))).performClick()

        waitForWeather(city.name)
        val temp = (model.uiState.value as WeatherUiState.Success).data.currentTemp.toInt()
        // The hero card shows the temperature truncated by toInt, e.g. 18.7 becomes 18°.
        compose.onNode(hasText("$temp°") and hasAnyAncestor(hasTestTag("hero_weather_card"))).assertExists()
        // A second view model acts as a fresh app start; it must open on the picked city, so the
        // choice was persisted.
        val restarted = WeatherViewModel(ApplicationProvider.getApplicationContext())
        waitFor { (restarted.uiState.value as? WeatherUiState.Success)?.data?.locationName == city.name }
        assertEquals(city.id, restarted.currentLocation.value.id)
    }

    @Test
    fun refreshFetchesAnewWhileTheCacheIsFresh() {
        compose.setContent { HomeScreen(viewModel = model, onNavigateToSettings = {}) }
        waitForWeather()
        val place = model.currentLocation.value
        // The cache key: the coordinates to four decimals with a dot, e.g. 52.52 and 13.405 give
        // 52.5200_13.4050.
        val key = String.format(Locale.US, "%.4f_%.4f", place.latitude, place.longitude)
        // Opens the app's own database file by name, to read the cache row written by the first
        // load.
        val dao = Room.databaseBuilder(compose.activity, WeatherDatabase::class.java, "weather_monitor.db").build().weatherDao()
        val fetched = runBlocking { dao.getCachedWeather(key)!!.lastUpdated }
        // A short pause, so the refresh's timestamp can be strictly later than the first one.
        Thread.sleep(5)

        compose.onNodeWithContentDescription("Refresh live weather").performClick()

        // Passes only once the cached row's lastUpdated moves past the first value, which shows
        // that the refresh fetched again despite a fresh cache.
        waitFor { model.uiState.value is WeatherUiState.Success && runBlocking { dao.getCachedWeather(key)!!.lastUpdated } > fetched }
    }

    @Test
    fun aTemperatureUnitChangeShowsOnHome() {
        compose.setContent { Tabs() }
        waitForWeather()
        // Read while the unit is Celsius, as the base for both checks below.
        val celsius = (model.uiState.value as WeatherUiState.Success).data.currentTemp
        val hero = hasAnyAncestor(hasTestTag("hero_weather_card"))

        compose.onNodeWithTag("tab_cities").performClick()
        // The setting may sit below the visible area, so it is scrolled into view before the
        // click.
        compose.onNodeWithTag("setting_°F").performScrollTo().performClick()
        waitFor { model.settings.value.tempUnit == "F" }
        compose.onNodeWithTag("tab_home").performClick()
        // Converted and then truncated, e.g. 21.5 °C gives 70.7 and shows as 70°.
        compose.onNode(hasText("${(celsius * 9 / 5 + 32).toInt()}°") and hero).assertExists()

        compose.onNodeWithTag("tab_cities").performClick()
        compose.onNodeWithTag("setting_°C").performScrollTo().performClick()
        waitFor { model.settings.value.tempUnit == "C" }
        compose.onNodeWithTag("tab_home").performClick()
        compose.onNode(hasText("${celsius.toInt()}°") and hero).assertExists()
    }

    @Test
    fun deletingACityRemovesItsChip() {
        compose.setContent { Tabs() }
        compose.onNodeWithTag("tab_cities").performClick()
        waitFor { model.savedLocations.value.any { it.id != model.currentLocation.value.id } }
        // The last saved city that is not the loaded one, so deleting it does not change the
        // current location.
        val city = model.savedLocations.value.last { it.id != model.currentLocation.value.id }
        compose.onNodeWithTag("saved_city_${city.id}").assertExists()

        compose.onNodeWithTag("delete_city_${city.id}").performScrollTo().performClick()

        waitFor { model.savedLocations.value.none { it.id == city.id } }
        compose.onNodeWithTag("saved_city_${city.id}").assertDoesNotExist()
        compose.onNodeWithTag("tab_home").performClick()
        // The deleted city's name is gone from Home too.
        compose.onNodeWithText(city.name).assertDoesNotExist()
    }

    @Test
    fun radarPlayAdvancesTheFrameAndTheBasemapReachesTheMap() {
        // Snapshot state held outside setContent, so setting it to false removes RadarScreen from
        // the composition.
        var shown by mutableStateOf(true)
        compose.setContent { if (shown) RadarScreen(model = model) }
        waitForWeather()
        val first = model.radarStepIndex.value

        compose.onNodeWithTag("radar_play_button").performClick()
        // Advances the main looper's clock by 1.3 s so that the playback loop's timed steps run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300))
        compose.waitForIdle()

        val step = model.radarStepIndex.value
        assertNotEquals(first, step)
        // The label counts frames from 1 out of 8, so step index 2 reads FRAME 3/8.
        compose.onNodeWithTag("radar_frame_label").assert(hasText("FRAME ${step + 1}/8", substring = true))

        // The radar map is a WebView inside the Compose hierarchy, found by walking the activity's
        // view tree.
        val webView = findWebView(compose.activity.window.decorView)!!
        // lastLoadDataWithBaseURL holds the last HTML page loaded, and the chosen basemap is
        // written into its script.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("var basemap = 'dark';"))
        compose.onNodeWithTag("radar_basemap_button").performClick()
        compose.onNodeWithTag("basemap_google_satellite").performClick()
        compose.waitForIdle()
        // Choosing a basemap loads the page again with the new value.
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("var basemap = 'google_satellite';"))
        compose.onNodeWithTag("radar_zoom_in").performClick()
        // Zoom runs as JavaScript evaluated in the loaded page.
        assertEquals("map.zoomIn();", shadowOf(webView).lastEvaluatedJavascript)

        // Leaving the radar stops the playback loop.
        shown = false
        compose.waitForIdle()
        assertFalse(model.radarPlaying.value)
    }

    @Test
    fun testAlertButtonsPostNotifications() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Granted first, so that the screen can post its notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        compose.setContent { AlertsAndCommuteScreen(model = model) }
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        compose.onNodeWithTag("test_severe_alert_button").performClick()
        compose.onNodeWithTag("test_commute_brief_button").performClick()

        // 2001 and 2002 are the ids the two test buttons post under; getNotification returns null
        // for an id with no notification, which would make this line throw.
        assertEquals("Severe Thunderstorm & Flash Flood Watch", notifications.getNotification(2001).extras.getString(Notification.EXTRA_TITLE))
        assertEquals(
            "Commuter Weather Briefing (${model.currentLocation.value.name})",
            notifications.getNotification(2002).extras.getString(Notification.EXTRA_TITLE)
        )
    }

    /**
     * Searches depth-first through the children in order and returns the first WebView found, or
     * null when the tree has none.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
