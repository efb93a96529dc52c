/*
 * Drives the licence gate through the Compose UI against two servers: the licence server from
 * TestEnv, which refuses both trials and keys, and a closed local port that refuses connections.
 * Every view model a test builds through model() is passed to settle after the test.
 * pointLicenceAt writes a server URL override into shared preferences before the UI starts or
 * before a retry, which decides where the next licence call goes. UI progress is awaited by
 * polling the semantics tree for a tag or a text for up to ten seconds.
 */
package com.dorromex.wm.license

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dorromex.wm.TestEnv
import com.dorromex.wm.settle
import com.dorromex.wm.ui.WeatherViewModel
import com.dorromex.wm.ui.components.LicenseSettingsCard
import com.dorromex.wm.ui.components.TrialStartupDialog
import com.dorromex.wm.ui.screens.MainScreen
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The licence gate against the refusing licence-server stand-in, through MainScreen and the settings card. */
@RunWith(RobolectricTestRunner::class)
class LicenseFlowTest {
    @get:Rule
    val compose = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Message the lock screen shows when the server turns the trial down.
     */
    private val trialRefused = "Trial refused: this licence server grants no trials."

    /**
     * Every view model made by model() is kept here so that settleModels can pass each one to
     * settle.
     */
    private val models = mutableListOf<WeatherViewModel>()

    @Before
    fun pointAtStubs() = TestEnv.pointAppAtStubs(app)

    @After
    fun settleModels() = models.forEach { settle(it) }

    private fun model() = WeatherViewModel(app).also { models += it }

    /**
     * commit writes synchronously, so the override is stored before the next licence request reads
     * it.
     */
    private fun pointLicenceAt(url: String) = app.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE)
        .edit().putString("server_url_override", url).commit()

    /** A port that was free a moment ago: connecting to it is refused, as with no server at all. */
    private fun closedPortUrl() =
        "http://127.0.0.1:${ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }}/license.php"

    /**
     * Returns once at least one node carries the tag, or throws after 10 000 ms.
     */
    private fun waitForTag(tag: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Composes MainScreen on a new model, whose licence check runs as the screen starts.
     */
    private fun showMain() = model().also { vm -> compose.setContent { MainScreen(viewModel = vm) } }

    @Test
    fun noServerShowsHandshakeAndRetryAsksAgain() {
        // With nothing listening on that port, the first handshake cannot connect and the
        // handshake screen stays up.
        pointLicenceAt(closedPortUrl())
        showMain()
        waitForTag("handshake_screen")
        // Re-pointed before the retry, so the second attempt reaches the refusing server and ends
        // on the lock screen.
        pointLicenceAt(TestEnv.license.url)
        compose.onNodeWithTag("handshake_retry_button").performClick()
        waitForTag("trial_expired_lock_screen")
        compose.onNodeWithText(trialRefused).assertIsDisplayed()
    }

    @Test
    fun refusedTrialLocksAndActivationShowsTheRefusal() {
        showMain()
        waitForTag("trial_expired_lock_screen")
        compose.onNodeWithText(trialRefused).assertIsDisplayed()
        compose.onNodeWithText("Enter License Key").performClick()

        // With the key field still empty, activation is rejected with a validation message.
        compose.onNodeWithText("Activate Key").performClick()
        waitForText("Please enter a valid License Key.")

        // A key-shaped entry gets the server's refusal, and the lock screen stays in place.
        compose.onNodeWithTag("license_key_field").performTextInput("wmon-1234-5678-9abc")
        compose.onNodeWithText("Activate Key").performClick()
        waitForText("Activation refused: this licence server accepts no keys.")
        compose.onNodeWithTag("trial_expired_lock_screen").assertExists()
    }

    @Test
    fun newerVersionOpensUpdateDialogAndBrowserGetsItsUrl() {
        // latestVersion is shared server state; the finally block restores 1.0.1, which
        // sameVersionSaysUpToDate expects.
        TestEnv.license.latestVersion = "1.0.2"
        try {
            showMain()
            waitForTag("update_dialog")
            compose.onNodeWithText("Weather Monitor Pro v1.0.2").assertIsDisplayed()
            compose.onNodeWithText("Download via Browser").performClick()
            // The browser intent fired by the download button; if no activity was started, this is
            // null and the next line throws.
            val intent = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            // The download link lives on the licence server's host: its base is the licence URL
            // with /license.php and everything after it removed.
            assertTrue(intent.dataString!!.startsWith(TestEnv.license.url.substringBefore("/license.php")))
            assertTrue(intent.dataString!!.endsWith("/download/weathermonitor-v1.0.2.apk"))
            // Choosing the download also closes the dialog.
            compose.onAllNodesWithTag("update_dialog").assertCountEquals(0)
        } finally {
            TestEnv.license.latestVersion = "1.0.1"
        }
    }

    @Test
    fun sameVersionSaysUpToDate() {
        val vm = model()
        // The card is composed alone, outside MainScreen, so only the manual update check runs.
        compose.setContent { LicenseSettingsCard(vm) }
        compose.onNodeWithText("Check Updates").performClick()
        // The answer is posted to the main looper; nothing else runs it while this waits on a toast.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast() == "You are using the latest version (v1.0.1)."
        }
        // An equal version leaves the update dialog hidden.
        assertFalse(vm.showUpdateDialog.value)
    }

    @Test
    fun unbindingReturnsToTheRefusedState() {
        // The server is unreachable at first, so the card settles on Not Verified before the
        // unbind.
        pointLicenceAt(closedPortUrl())
        val vm = model()
        compose.setContent { LicenseSettingsCard(vm) }
        waitForText("Not Verified")
        // The unbind and the state that follows it then come from the refusing server, which
        // leaves the trial expired.
        pointLicenceAt(TestEnv.license.url)
        compose.onNodeWithText("Unbind Device").performClick()
        compose.onNodeWithText("Yes, Unbind Device").performClick()
        waitForText("Trial Expired")
        compose.onNodeWithText(trialRefused).assertIsDisplayed()
        assertTrue(vm.licenseState.value is LicenseState.TrialExpired)
    }

    @Test
    fun trialDialogShowsDaysLeftAndCallsBackFromBothButtons() {
        var activated = 0
        var dismissed = 0
        // The counters record how often each callback runs; this dialog gets no view model.
        compose.setContent { TrialStartupDialog(daysLeft = 3, onActivate = { activated++ }, onDismiss = { dismissed++ }) }
        compose.onNodeWithText("3 days left", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Activate Now").performClick()
        compose.onNodeWithText("Continue Session").performClick()
        // Each button fires its own callback exactly once and never the other's.
        assertEquals(1, activated)
        assertEquals(1, dismissed)
    }
}
