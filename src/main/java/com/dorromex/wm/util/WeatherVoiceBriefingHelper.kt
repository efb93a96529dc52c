package com.dorromex.wm.util

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.dorromex.wm.data.model.WeatherDetailData
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Reads the loaded weather aloud through the platform TextToSpeech engine. isSpeaking is true from
 * the start of the utterance until it finishes, fails or is stopped.
 */
class WeatherVoiceBriefingHelper(context: Context) : TextToSpeech.OnInitListener {
    private val _isSpeaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = _isSpeaking.asStateFlow()

    private val tts = TextToSpeech(context.applicationContext, this)

    init {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) { _isSpeaking.value = true }
            override fun onDone(utteranceId: String?) { _isSpeaking.value = false }
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) { _isSpeaking.value = false }
            override fun onStop(utteranceId: String?, interrupted: Boolean) { _isSpeaking.value = false }
        })
    }

    /** The briefing text is English, so the engine speaks US English once it is bound. */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) tts.language = Locale.US
    }

    /**
     * Data values are Celsius and km/h; tempUnit is "°C" or "°F" and windUnit "km/h", "mph" or
     * "m/s", as the settings show them. Numbers are truncated like the on-screen values.
     */
    fun speakWeatherBriefing(data: WeatherDetailData, tempUnit: String, windUnit: String) {
        val fahrenheit = tempUnit == "°F"
        val degrees = if (fahrenheit) "degrees Fahrenheit" else "degrees Celsius"
        fun temp(celsius: Double) = (if (fahrenheit) celsius * 9.0 / 5.0 + 32.0 else celsius).toInt()
        val wind = when (windUnit) {
            "mph" -> "${(data.windSpeed * 0.621371).toInt()} miles per hour"
            "m/s" -> "${(data.windSpeed / 3.6).toInt()} metres per second"
            else -> "${data.windSpeed.toInt()} kilometres per hour"
        }
        val alert = data.activeAlerts.firstOrNull()?.let { " ${it.title}. ${it.description}" } ?: ""
        val text = "Weather briefing for ${data.locationName}. " +
            "It is ${temp(data.currentTemp)} $degrees and ${data.conditionText.lowercase(Locale.US)}, with wind at $wind. " +
            "Today's high is ${temp(data.highTemp)} and the low is ${temp(data.lowTemp)} $degrees. " +
            "There is a ${data.precipitationProb} percent chance of rain.$alert"
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, UTTERANCE_ID)
    }

    fun stop() {
        tts.stop()
        _isSpeaking.value = false
    }

    fun shutdown() {
        tts.shutdown()
        _isSpeaking.value = false
    }

    private companion object {
        const val UTTERANCE_ID = "weather_briefing"
    }
}
