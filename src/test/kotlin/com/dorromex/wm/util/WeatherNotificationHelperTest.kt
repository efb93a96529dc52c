/*
 * Checks the two notifications the app posts, reading them back from Robolectric's shadow of
 * NotificationManager. The severe-alert test fetches forecasts through a WeatherRepository built
 * on the app's database file, first with push alerts off and then on, and expects exactly one
 * notification in total. The commute test calls the view model's test briefing, then checks the
 * notification's title and that its channel is registered.
 */
package com.dorromex.wm.util

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.dorromex.wm.MainActivity
import com.dorromex.wm.TestEnv
import com.dorromex.wm.data.local.WeatherDatabase
import com.dorromex.wm.data.preferences.WeatherPreferences
import com.dorromex.wm.data.repository.WeatherRepository
import com.dorromex.wm.ui.WeatherViewModel
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The severe-alert and commute notifications, read back from Robolectric's notification manager. */
@RunWith(RobolectricTestRunner::class)
class WeatherNotificationHelperTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val manager = app.getSystemService(NotificationManager::class.java)!!
    /**
     * Shadow view of the same manager, which lists every notification posted in this test.
     */
    private val notifications = shadowOf(manager)

    @Before
    fun setUp() {
        TestEnv.pointAppAtStubs(app)
        // Granted before each test so that notifications can be posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Reads a text extra as a String, or null when the key is absent.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Test
    fun fetchPostsTheSevereAlertOnlyWithPushAlertsOn() = runBlocking {
        val preferences = WeatherPreferences(app)
        val database = Room.databaseBuilder(app, WeatherDatabase::class.java, "weather_monitor.db").build()
        val repository = WeatherRepository(app, database.weatherDao(), preferences)
        // A pole in its winter stays below -10 °C, which raises the freeze warning.
        val latitude = if (LocalDate.now().monthValue in 4..9) -89.0 else 89.0
        // forceRefresh makes each call fetch again instead of reusing the first call's cached
        // result.
        suspend fun fetch() = repository.getWeatherData(latitude, 0.0, "Polar Station", "", forceRefresh = true).getOrThrow()

        preferences.setPushAlerts(false)
        fetch()
        // With push alerts off, the freezing forecast posts nothing.
        assertEquals(0, notifications.size())

        preferences.setPushAlerts(true)
        fetch()
        // single throws unless exactly one notification exists, so the second fetch posted once
        // and the first posted nothing.
        val posted = notifications.allNotifications.single()
        assertEquals("Extreme Freeze & Frostbite Warning", posted.text(Notification.EXTRA_TITLE))
        assertEquals("Polar Station", posted.text(Notification.EXTRA_SUB_TEXT))
        // The saved Intent behind the tap targets MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
        database.close()
    }

    @Test
    fun commuteBriefingPostsItsNotification() {
        val viewModel = WeatherViewModel(app)
        // The notification is read straight after the call with no wait, so the briefing is posted
        // before the call returns.
        viewModel.sendTestCommuteBriefing()
        val posted = notifications.getNotification(2002)
        assertEquals("Commuter Weather Briefing (${viewModel.currentLocation.value.name})", posted.text(Notification.EXTRA_TITLE))
        // getNotificationChannel gives null for an unregistered id, so this holds only when the
        // notification's channel exists.
        assertEquals(posted.channelId, manager.getNotificationChannel(posted.channelId)?.id)
    }
}
