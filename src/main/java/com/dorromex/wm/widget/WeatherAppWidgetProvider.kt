/*
 * Redraws the home-screen widget from the cached weather record and the user's temperature unit.
 * onUpdate moves the database and settings reads off the main thread. It opens a separate Room
 * instance for a single query, closes it, and then pushes one RemoteViews to every widget id it
 * was given. buildViews fills in either a placeholder, when nothing is cached, or the full
 * readout, including the top alert computed again from the cached readings. The app can trigger
 * the same path through sendUpdateBroadcast.
 */
package com.dorromex.wm.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import androidx.room.Room
import com.dorromex.wm.MainActivity
import com.dorromex.wm.R
import com.dorromex.wm.data.local.CachedWeather
import com.dorromex.wm.data.local.WeatherDatabase
import com.dorromex.wm.data.preferences.WeatherPreferences
import com.dorromex.wm.util.WeatherCodeHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Home-screen widget showing the weather cached under "selected", which every successful fetch
 * overwrites. Tapping it opens the app.
 */
class WeatherAppWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // goAsync keeps the broadcast alive for the database read; it is null when onUpdate is
        // called outside a broadcast.
        val pending: PendingResult? = goAsync()
        // The scope is not tied to any lifecycle; only the PendingResult keeps the broadcast, and
        // with it the process, active until finish is called.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The database name must match the app's own database. With destructive fallback,
                // a schema mismatch wipes the tables, so the cache reads back empty and the
                // placeholder appears.
                val db = Room.databaseBuilder(context, WeatherDatabase::class.java, "weather_monitor.db")
                    .fallbackToDestructiveMigration().build()
                // The inner finally closes this instance even if the query throws. The outer
                // finally then still releases the broadcast, and the widget keeps its previous
                // content.
                val cached = try { db.weatherDao().getCachedWeather("selected") } finally { db.close() }
                // first() takes the current settings once; the widget does not follow later
                // changes until the next update.
                val tempUnit = WeatherPreferences(context).settingsFlow.first().tempUnit
                appWidgetManager.updateAppWidget(appWidgetIds, buildViews(context, cached, tempUnit))
            } finally {
                pending?.finish()
            }
        }
    }

    /**
     * Builds a fresh RemoteViews on every call, so fields the placeholder branch leaves unset keep
     * whatever the layout defines.
     */
    private fun buildViews(context: Context, cached: CachedWeather?, tempUnit: String): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.widget_weather_layout)
        val open = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 and an identical intent mean every widget instance shares one
        // PendingIntent.
        views.setOnClickPendingIntent(
            R.id.widget_root,
            PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        )
        if (cached == null) {
            views.setTextViewText(R.id.widget_location, "No weather yet")
            views.setTextViewText(R.id.widget_condition, "Open the app to load your city's weather")
            return views
        }
        // Temperatures are cached in Celsius and shown in the unit chosen in the settings.
        fun temp(celsius: Double) = if (tempUnit == "F") "${(celsius * 9.0 / 5.0 + 32.0).toInt()}°F" else "${celsius.toInt()}°C"
        // The most severe of the alerts the app shows for this weather; with none it is "Conditions Optimal".
        val alert = WeatherCodeHelper.calculateAlerts(
            cached.currentTemp, cached.windSpeed, cached.weatherCode, cached.precipitationProb,
            cached.precipitationAmount, cached.pressure, cached.uvIndex, cached.aqi
        ).minBy { it.severity }
        views.setTextViewText(R.id.widget_location, cached.cityName)
        // For example, 21.7 shows as "21°C", or with unit "F" as "71°F", because 21.7 * 9 / 5 + 32
        // = 71.06 and toInt truncates it.
        views.setTextViewText(R.id.widget_temperature, temp(cached.currentTemp))
        views.setTextViewText(R.id.widget_condition, cached.conditionText)
        views.setTextViewText(R.id.widget_high_low, "H: ${temp(cached.highTemp)}  L: ${temp(cached.lowTemp)}")
        views.setTextViewText(R.id.widget_precipitation, "Rain chance: ${cached.precipitationProb}%")
        views.setTextViewText(R.id.widget_alert_status, alert.title)
        // The pattern is formatted in the device's default locale and time zone from the record's
        // epoch-millisecond lastUpdated.
        views.setTextViewText(
            R.id.widget_updated_time,
            "Updated ${SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(Date(cached.lastUpdated))}"
        )
        return views
    }

    companion object {
        /** Asks every placed instance of this widget to redraw from the cache. */
        fun sendUpdateBroadcast(context: Context) {
            // With no widget placed, the array is empty; the broadcast is still sent and onUpdate
            // then updates no ids.
            val ids = AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, WeatherAppWidgetProvider::class.java))
            // The intent is explicit, so only this provider receives the update action.
            context.sendBroadcast(
                Intent(context, WeatherAppWidgetProvider::class.java)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            )
        }
    }
}
