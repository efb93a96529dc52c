/*
 * Robolectric round-trip test for WeatherPreferences. It writes every AppSettings field through
 * its setter, then reads the whole object back from settingsFlow and compares. The store outlives
 * each test, so the After method writes the defaults back.
 */
package com.dorromex.wm.data

import androidx.test.core.app.ApplicationProvider
import com.dorromex.wm.data.preferences.AppSettings
import com.dorromex.wm.data.preferences.WeatherPreferences
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WeatherPreferencesTest {
    private val preferences = WeatherPreferences(ApplicationProvider.getApplicationContext())

    /**
     * The setters run one after another. A new AppSettings field needs its setter called here, or
     * the equality check fails whenever its value differs from the stored one.
     */
    private suspend fun write(settings: AppSettings) {
        preferences.updateTempUnit(settings.tempUnit)
        preferences.updateWindUnit(settings.windUnit)
        preferences.updatePrecipUnit(settings.precipUnit)
        preferences.updatePressureUnit(settings.pressureUnit)
        preferences.setBatterySaver(settings.isBatterySaverEnabled)
        preferences.setRefreshInterval(settings.refreshIntervalMinutes)
        preferences.setPushAlerts(settings.isSevereAlertsPushEnabled)
        preferences.setCommuteBriefing(settings.isCommuteBriefingEnabled)
        preferences.setSelectedLocationId(settings.selectedLocationId)
    }

    // The settings store lives as long as the test process, so the other tests get the defaults back.
    @After
    fun restoreDefaults() = runBlocking { write(AppSettings(selectedLocationId = "40.7128_-74.0060")) }

    @Test
    fun settingsWrittenThroughThePreferencesReadBack() = runBlocking {
        // The constructor is positional, so the values must follow AppSettings' parameter order.
        val changed = AppSettings("F", "mph", "in", "inHg", true, 60, false, false, "51.5074_-0.1278")
        write(changed)
        // first() reads the settings after all nine writes have finished.
        assertEquals(changed, preferences.settingsFlow.first())
    }
}
