/*
 * Builds and posts two kinds of notifications, each on its own channel: high-importance
 * severe-weather alerts in the alarm category, and default-importance commute briefings.
 * createNotificationChannels registers both channels. From Android 8.0 on, a notification sent to
 * a channel that was never created is not shown, so the channels must be created before either
 * show method runs. Both show methods only configure a NotificationCompat.Builder and hand it to
 * post. post checks the permission, attaches a tap intent that opens MainActivity and marks the
 * notification auto-cancel, then posts it under the caller's id.
 */
package com.dorromex.wm.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.dorromex.wm.MainActivity

/**
 * Posts the severe-weather and commute notifications on their own channels. Tapping either one
 * opens MainActivity.
 */
object WeatherNotificationHelper {
    private const val SEVERE_CHANNEL_ID = "severe_weather_alerts"
    private const val COMMUTE_CHANNEL_ID = "commute_briefings"

    /**
     * Registering a channel id that already exists does not reset the importance the user chose
     * for it, so calling this again is harmless.
     */
    fun createNotificationChannels(context: Context) {
        val severe = NotificationChannel(SEVERE_CHANNEL_ID, "Severe Weather Alerts", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "Warnings for storms, floods, high winds, extreme temperatures and poor air quality"
        }
        val commute = NotificationChannel(COMMUTE_CHANNEL_ID, "Commute Briefings", NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = "Morning and evening commute weather outlook"
        }
        // getSystemService can return null here, and then no channel is created and nothing
        // reports it.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannels(listOf(severe, commute))
    }

    /**
     * Every call that keeps the default id 1001 replaces the alert already showing instead of
     * adding a second one.
     */
    fun showSevereWeatherNotification(
        context: Context,
        alertTitle: String,
        alertDescription: String,
        locationName: String,
        notificationId: Int = 1001
    ) {
        post(
            context, notificationId,
            NotificationCompat.Builder(context, SEVERE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(alertTitle)
                .setContentText(alertDescription)
                .setSubText(locationName)
                .setStyle(NotificationCompat.BigTextStyle().bigText(alertDescription))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
        )
    }

    /**
     * There is no default id: the caller decides whether a new briefing replaces an earlier one by
     * reusing its id.
     */
    fun showCommuteNotification(context: Context, title: String, content: String, notificationId: Int) {
        post(
            context, notificationId,
            NotificationCompat.Builder(context, COMMUTE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(content)
                .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        )
    }

    /** From API 33 on nothing is posted until the user has granted POST_NOTIFICATIONS. */
    private fun post(context: Context, notificationId: Int, builder: NotificationCompat.Builder) {
        // Without the permission the notification is dropped, not queued, so a later grant does
        // not bring it back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Using notificationId as the request code gives each notification id its own
        // PendingIntent. FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        val tap = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        NotificationManagerCompat.from(context).notify(notificationId, builder.setContentIntent(tap).setAutoCancel(true).build())
    }
}
