/*
 * Plain JUnit tests of WeatherCodeHelper's pure functions, needing no Android runtime. They cover
 * alerts, rain descriptions, commute statuses, outdoor activity scores, AQI bands and pollutant
 * figures. Most cases hold every input at a calm baseline and move one value to just below and
 * exactly at a boundary. Each boundary is therefore checked from both sides, and single() confirms
 * how many alerts fire.
 */
package com.dorromex.wm.data

import com.dorromex.wm.data.model.AlertSeverity
import com.dorromex.wm.util.WeatherCodeHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The thresholds behind the alerts, commute, outdoor and air-quality sections. */
class WeatherCodeHelperTest {

    /**
     * The defaults are a calm baseline that produces only "Conditions Optimal"; pressure stays
     * fixed at 1013.0 in every case.
     */
    private fun alerts(temp: Double = 20.0, wind: Double = 10.0, code: Int = 0, prob: Int = 0, amount: Double = 0.0, uv: Double = 3.0, aqi: Int = 40) =
        WeatherCodeHelper.calculateAlerts(temp, wind, code, prob, amount, 1013.0, uv, aqi)

    @Test
    fun alertThresholds() {
        // single() throws unless exactly one alert is returned, so each of these lines also checks
        // the alert count.
        val calm = alerts().single()
        assertEquals("Conditions Optimal", calm.title)
        assertEquals(AlertSeverity.INFO, calm.severity)
        assertTrue(calm.advice.isNotEmpty())

        assertEquals(AlertSeverity.WARNING, alerts(code = 95).single().severity)
        assertEquals(AlertSeverity.CRITICAL, alerts(code = 99).single().severity)
        // The wind limit is inclusive: 49.9 gives no alert, 50.0 gives WARNING and 70.0 gives
        // CRITICAL.
        assertEquals("Conditions Optimal", alerts(wind = 49.9).single().title)
        assertEquals(AlertSeverity.WARNING, alerts(wind = 50.0).single().severity)
        assertEquals(AlertSeverity.CRITICAL, alerts(wind = 70.0).single().severity)
        // The flood watch fires on an amount of 10.0 alone, or on probability 85 with an amount of
        // 5.0. Probability 84 with 9.9 stays below both.
        assertEquals("Heavy Precipitation & Flood Watch", alerts(amount = 10.0).single().title)
        assertEquals("Heavy Precipitation & Flood Watch", alerts(prob = 85, amount = 5.0).single().title)
        assertEquals("Conditions Optimal", alerts(prob = 84, amount = 9.9).single().title)
        assertEquals(AlertSeverity.WARNING, alerts(temp = 38.0).single().severity)
        assertEquals(AlertSeverity.WARNING, alerts(temp = -10.0).single().severity)
        assertEquals(AlertSeverity.ADVISORY, alerts(uv = 8.0).single().severity)
        // The AQI alert starts at 150, and its title carries the AQI value.
        assertEquals("Conditions Optimal", alerts(aqi = 149).single().title)
        assertEquals("Air Quality Alert: Unhealthy for Sensitive Groups (AQI 150)", alerts(aqi = 150).single().title)
        assertEquals(AlertSeverity.CRITICAL, alerts(aqi = 250).single().severity)
        // Three separate triggers give three alerts, so the alerts add up rather than one
        // replacing another.
        assertEquals(3, alerts(code = 99, wind = 80.0, uv = 9.0).size)
    }

    @Test
    fun rainCodesReadAtTheirOwnIntensity() {
        assertEquals("Slight rain", WeatherCodeHelper.getWeatherDescription(61))
        assertEquals("Moderate rain", WeatherCodeHelper.getWeatherDescription(63))
        assertEquals("Heavy rain", WeatherCodeHelper.getWeatherDescription(65))
    }

    @Test
    fun commuteSplitsMorningAndEveningAndRatesRisk() {
        // With every input null, both commute periods read clear and the road risk is LOW.
        val none = WeatherCodeHelper.calculateCommute(null, null, null, null)
        assertEquals("Clear & Smooth Commute", none.morningStatus)
        assertEquals("Clear Evening Travel", none.eveningStatus)
        assertEquals("LOW", none.roadRiskLevel)

        // Hour 12 is the first evening hour: heavy rain there leaves the morning clear.
        val eveningRain = WeatherCodeHelper.calculateCommute(null, List(24) { 0 }, List(24) { if (it == 12) 6.0 else 0.0 }, null)
        assertEquals("Clear & Smooth Commute", eveningRain.morningStatus)
        assertEquals("Heavy Showers / Congestion Risk", eveningRain.eveningStatus)
        assertEquals("HAZARDOUS", eveningRain.roadRiskLevel)

        // The 61 in the first twelve entries of the second list appears in the morning status as
        // "61% Rain". Here 1.0 in every hour gives MODERATE, while a single 6.0 gave HAZARDOUS.
        val wetMorning = WeatherCodeHelper.calculateCommute(null, List(24) { if (it < 12) 61 else 0 }, List(24) { 1.0 }, null)
        assertEquals("Wet Roads Expected (61% Rain)", wetMorning.morningStatus)
        assertEquals("MODERATE", wetMorning.roadRiskLevel)
    }

    @Test
    fun outdoorScoresDeductClampAndStormOverride() {
        // 95 is the running score with nothing deducted; the awful case below starts from it.
        val ideal = WeatherCodeHelper.calculateOutdoorScores(18.0, 5.0, 0, 3.0, 30, 0)
        assertEquals(95, ideal.runningScore)
        assertEquals("Prime running conditions with crisp airflow", ideal.runningReason)
        assertEquals(98, ideal.stargazingScore)

        // 95 - 25 - 35 - 20 - 30 would be -15; the floor keeps it at 5.
        val awful = WeatherCodeHelper.calculateOutdoorScores(35.0, 40.0, 90, 9.0, 160, 3)
        assertEquals(5, awful.runningScore)
        assertEquals("Rain anticipated, indoor treadmill recommended", awful.runningReason)
        assertEquals("Strong headwind gusts (40 km/h)", awful.cyclingReason)
        // Hiking and stargazing have their own deductions: 25 and 5 for the same awful inputs.
        assertEquals(25, awful.hikingScore)
        assertEquals(5, awful.stargazingScore)

        // Only the last argument differs from the ideal case, yet running drops from 95 to 10 and
        // cycling to 5.
        val storm = WeatherCodeHelper.calculateOutdoorScores(18.0, 5.0, 0, 3.0, 30, 95)
        assertEquals(10, storm.runningScore)
        assertEquals(5, storm.cyclingScore)
        assertEquals("Avoid high ridges due to thunderstorm risk", storm.hikingReason)
    }

    @Test
    fun airQualityBandsAndEstimates() {
        val bands = listOf(50 to "Good", 51 to "Moderate", 100 to "Moderate", 101 to "Unhealthy for Sensitive Groups",
            150 to "Unhealthy for Sensitive Groups", 151 to "Unhealthy", 200 to "Unhealthy", 201 to "Very Unhealthy",
            300 to "Very Unhealthy", 301 to "Hazardous")
        // Each band is checked at both of its edges, and the message names the failing AQI.
        bands.forEach { (aqi, name) -> assertEquals("AQI $aqi", name, WeatherCodeHelper.getAqiCategory(aqi).first) }

        // With both particle values null, they are estimated from AQI 100, giving 28.0 and 55.0.
        val estimated = WeatherCodeHelper.calculateAirQualityDetails(100, null, null, 5.9)
        assertEquals(100, estimated.aqi)
        assertEquals("Moderate", estimated.aqiCategory)
        assertEquals(28.0, estimated.pm2_5, 0.0)
        assertEquals(55.0, estimated.pm10, 0.0)
        assertEquals("Moderate risk. Wear sunglasses, hat, and SPF 30+.", estimated.uvAdvice)

        // A measured 12.34 comes back rounded to one decimal as 12.3.
        val measured = WeatherCodeHelper.calculateAirQualityDetails(300, 12.34, 20.0, 8.0)
        assertEquals(12.3, measured.pm2_5, 0.0)
        assertEquals(120.0, measured.o3, 0.0)
        assertEquals("Extreme risk. Avoid direct sun exposure between 11 AM - 3 PM.", measured.uvAdvice)
    }
}
