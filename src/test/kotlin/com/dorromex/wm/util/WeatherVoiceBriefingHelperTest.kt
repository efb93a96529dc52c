/*
 * Checks, under Robolectric, that WeatherViewModel's voice briefing speaks the loaded city and
 * temperature, that toggling it again stops the TextToSpeech engine, and that
 * WeatherVoiceBriefingHelper converts the stored values to Fahrenheit and metres per second. After
 * TestEnv.pointAppAtStubs, the view model is polled until it leaves Loading, and the cast to
 * Success makes a failed load fail the test. Each check reads what was spoken from the shadow of
 * the last TextToSpeech instance created.
 */
package com.dorromex.wm.util

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dorromex.wm.TestEnv
import com.dorromex.wm.idleUntil
import com.dorromex.wm.ui.WeatherUiState
import com.dorromex.wm.ui.WeatherViewModel
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The voice briefing of the loaded weather, heard through Robolectric's TextToSpeech. */
@RunWith(RobolectricTestRunner::class)
class WeatherVoiceBriefingHelperTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun briefingNamesTheCityAndTemperatureAndStopEndsIt() {
        TestEnv.pointAppAtStubs(app)
        val viewModel = WeatherViewModel(app)
        idleUntil { viewModel.uiState.value !is WeatherUiState.Loading }
        val data = (viewModel.uiState.value as WeatherUiState.Success).data

        viewModel.toggleVoiceBriefing()
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val spoken = engine.lastSpokenText
        assertTrue(spoken, spoken.contains(data.locationName))
        // The expected text is formatTemp's result with the unit spelled out: if formatTemp gave
        // "12°C", the briefing must contain "12 degrees Celsius".
        assertTrue(spoken, spoken.contains(viewModel.formatTemp(data.currentTemp, "C").replace("°C", " degrees Celsius")))
        // The engine reports the start of the utterance on the main looper.
        repeat(50) { if (!viewModel.isSpeaking.value) shadowOf(Looper.getMainLooper()).runOneTask() }
        assertTrue(viewModel.isSpeaking.value)
        viewModel.toggleVoiceBriefing()
        // The second toggle must stop the engine and clear isSpeaking at once, with no looper task
        // run in between.
        assertTrue(engine.isStopped)
        assertFalse(viewModel.isSpeaking.value)

        // Temperatures and wind are converted from the stored Celsius and km/h.
        WeatherVoiceBriefingHelper(app).speakWeatherBriefing(data, "°F", "m/s")
        val converted = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
        assertTrue(converted, converted.contains(viewModel.formatTemp(data.currentTemp, "F").replace("°F", " degrees Fahrenheit")))
        // Wind is km/h divided by 3.6 and truncated: 20 km/h gives 5.55, so the text must contain
        // "5 metres per second".
        assertTrue(converted, converted.contains("${(data.windSpeed / 3.6).toInt()} metres per second"))
    }
}
