package com.dorromex.wm

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.dorromex.wm.ui.WeatherViewModel
import com.dorromex.wm.ui.screens.ScreenTab
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    // A licence server that accepts the connection and never answers keeps the licence state at
    // Checking while the test looks, so the tabs (not a lock screen) are what shows.
    private val silentLicenseServer = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * RuleChain fixes the order: without it, JUnit could start the activity before the preference
     * is written.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : TestRule {
        override fun apply(base: Statement, description: Description) = object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<Context>()
                TestEnv.pointAppAtStubs(context)
                // This must come after pointAppAtStubs, because it overwrites the stub licence URL
                // that call just stored.
                context.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE).edit()
                    .putString("server_url_override", "http://127.0.0.1:${silentLicenseServer.localPort}/license.php")
                    .commit()
                base.evaluate()
            }
        }
    }).around(compose)

    @After
    fun settleAndCloseServer() {
        // Settling first leaves no settings write pending for later tests; closing the socket
        // afterwards ends the open licence request.
        settle(ViewModelProvider(compose.activity)[WeatherViewModel::class.java])
        silentLicenseServer.close()
    }

    @Test
    fun startsShowsTheTabBarAndTheTabsSwitch() {
        compose.onNodeWithTag("bottom_navigation_bar").assertExists()
        compose.onNodeWithTag("home_screen").assertExists()
        val screens = listOf("home_screen", "radar_screen", "alerts_commute_screen", "cities_settings_screen")
        // zip pairs tabs with screens in ScreenTab's declaration order. Reversing it makes the
        // first click leave the initial home screen and the last one return to it.
        for ((tab, screen) in ScreenTab.entries.zip(screens).reversed()) {
            compose.onNodeWithTag(tab.testTag).performClick()
            compose.onNodeWithTag(screen).assertExists()
        }
    }
}
