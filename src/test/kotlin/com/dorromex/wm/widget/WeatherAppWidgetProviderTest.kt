/*
 * Places a WeatherAppWidgetProvider widget on Robolectric's AppWidgetManager shadow and checks its
 * text before any fetch and after a forced London fetch through WeatherRepository, then checks
 * that clicking the widget starts MainActivity. The test builds its own WeatherPreferences and a
 * Room database named "weather_monitor.db", and sets the unit to "C" before fetching so that the
 * expected "°C" text holds.
 */
package com.dorromex.wm.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.view.View
import android.widget.TextView
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dorromex.wm.MainActivity
import com.dorromex.wm.R
import com.dorromex.wm.TestEnv
import com.dorromex.wm.idleUntil
import com.dorromex.wm.data.local.WeatherDatabase
import com.dorromex.wm.data.preferences.WeatherPreferences
import com.dorromex.wm.data.repository.WeatherRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home-screen widget, placed on Robolectric's widget host, before and after a fetch. */
@RunWith(RobolectricTestRunner::class)
class WeatherAppWidgetProviderTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun widgetShowsTheLastFetchedCityAndTemperature() {
        TestEnv.pointAppAtStubs(app)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(WeatherAppWidgetProvider::class.java, R.layout.widget_weather_layout)
        // The view is fetched again on each read, so idleUntil sees later widget updates; a
        // missing view or text reads as the string "null".
        fun text(viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId)?.text.toString()
        idleUntil { text(R.id.widget_location) == "No weather yet" }

        val preferences = WeatherPreferences(app)
        val database = Room.databaseBuilder(app, WeatherDatabase::class.java, "weather_monitor.db").build()
        val data = runBlocking {
            preferences.updateTempUnit("C")
            WeatherRepository(app, database.weatherDao(), preferences)
                .getWeatherData(51.5074, -0.1278, "London", "United Kingdom", forceRefresh = true).getOrThrow()
        }
        idleUntil { text(R.id.widget_location) == "London" }
        // The expected temperature is truncated, not rounded: 12.8 must show as "12°C".
        assertEquals("${data.currentTemp.toInt()}°C", text(R.id.widget_temperature))
        assertEquals("Rain chance: ${data.precipitationProb}%", text(R.id.widget_precipitation))
        // The expected alert is the one with the lowest severity value; minBy throws on an empty
        // list, so the fetched data must contain at least one alert.
        assertEquals(data.activeAlerts.minBy { it.severity }.title, text(R.id.widget_alert_status))

        widgets.getViewFor(id).findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        database.close()
    }
}
