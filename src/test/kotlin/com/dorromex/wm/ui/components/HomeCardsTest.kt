/*
 * Composes two home cards on their own and checks the text they show. The emergency card keeps its
 * hazard list hidden until its header is tapped. The trend explorer receives hourly items stored
 * in °C, km/h and hPa, a record high, and the display units. It shows one series at a time,
 * switched by its tabs and converted to the chosen units.
 */
package com.dorromex.wm.ui.components

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorromex.wm.data.model.HourlyForecastItem
import com.dorromex.wm.data.model.WeatherRecords
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeCardsTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun emergencyCardShowsTheSafetyActionsOnlyAfterATap() {
        // The card starts collapsed, so the hazard titles are not composed.
        compose.setContent { EmergencyPreparednessCard() }
        compose.onNodeWithText("Flash Floods & Water Inundation").assertDoesNotExist()

        compose.onNodeWithText("EMERGENCY PREPAREDNESS").performClick()

        compose.onNodeWithText("Severe Lightning & Thunderstorms").assertExists()
        compose.onNodeWithText("Flash Floods & Water Inundation").assertExists()
        compose.onNodeWithText("High Winds & Tornado Warning").assertExists()
    }

    @Test
    fun trendSeriesAndRecordsAreShownInTheChosenUnits() {
        // Stored values are °C, km/h and hPa; the current hour is neither the lowest nor the peak.
        val hours = listOf(
            hour("Now", temp = 20.0, wind = 36.0, pressure = 1013.25),
            hour("1 PM", temp = 10.0, wind = 18.0, pressure = 1000.0),
            hour("2 PM", temp = 30.0, wind = 72.0, pressure = 1030.0)
        )
        compose.setContent {
            // Units are passed as display strings; the card converts the stored values itself.
            InteractiveTrendExplorerCard(
                hourlyData = hours,
                forecastRecords = WeatherRecords(recordHigh = 38.5),
                currentTempUnit = "°F",
                windUnit = "mph",
                pressureUnit = "inHg"
            )
        }

        // Temperature is the first tab: 20 °C now is 68 °F, 30 °C at the peak 86 °F, and the
        // record high of 38.5 °C reads 101 °F.
        compose.onNodeWithText("68°F").assertExists()
        compose.onNodeWithText("86°F").assertExists()
        compose.onNodeWithText("101°F").assertExists()

        compose.onNodeWithText("Wind Speed").performClick()
        // 36 km/h ÷ 1.609344 ≈ 22.37, shown as 22.4 mph for the current hour; the peak of 72 km/h
        // ≈ 44.74 shows as 44.7 mph.
        compose.onNodeWithText("22.4 mph").assertExists()
        compose.onNodeWithText("44.7 mph").assertExists()
        // Only the selected series is composed, so the temperature labels are gone.
        compose.onNodeWithText("68°F").assertDoesNotExist()

        compose.onNodeWithText("Pressure").performClick()
        // 1013.25 hPa × 0.02953 ≈ 29.92 inHg for the current hour.
        compose.onNodeWithText("29.92 inHg").assertExists()
        compose.onNodeWithText("22.4 mph").assertDoesNotExist()
    }

    /**
     * Builds an hourly item with only the label, temperature, wind and pressure set; the other
     * fields are zero or empty and play no part in these checks.
     */
    private fun hour(label: String, temp: Double, wind: Double, pressure: Double) = HourlyForecastItem(
        time = "",
        hourDisplay = label,
        temp = temp,
        weatherCode = 0,
        precipitationProb = 0,
        precipitationAmount = 0.0,
        windSpeed = wind,
        uvIndex = 0.0,
        pressure = pressure
    )
}
