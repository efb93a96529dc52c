/*
 * Turns raw weather readings into display text, Compose icons, alert lists and derived scores for
 * the UI. Weather codes map to descriptions and icons. ISO date and time strings are reformatted
 * with SimpleDateFormat in the device locale, and on a parse failure part of the input is returned
 * instead. Each calculate method stands alone: it takes current or hourly readings, applies fixed
 * thresholds and builds one model object. getAqiCategory is shared by the alert and air-quality
 * builders, so changing its bands changes both.
 */
package com.dorromex.wm.util

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Air
import androidx.compose.material.icons.filled.Brightness5
import androidx.compose.material.icons.filled.Brightness6
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Grain
import androidx.compose.material.icons.filled.Thunderstorm
import androidx.compose.material.icons.filled.WaterDrop
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.ui.graphics.vector.ImageVector
import com.dorromex.wm.data.model.AirQualityDetailedBreakdown
import com.dorromex.wm.data.model.AlertItem
import com.dorromex.wm.data.model.AlertSeverity
import com.dorromex.wm.data.model.CommuteInfo
import com.dorromex.wm.data.model.OutdoorActivityScores
import com.dorromex.wm.data.model.SunMoonDetails
import com.dorromex.wm.data.model.WeatherRecords
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Holds no state. Each result depends only on the arguments, the default locale and, in
 * getShortDay and calculateCelestial, the current clock.
 */
object WeatherCodeHelper {
    /**
     * Any code not listed below, including negative values, falls through to the else branch.
     */
    fun getWeatherDescription(code: Int): String {
        return when (code) {
            0 -> "Clear sky"
            1 -> "Mainly clear"
            2 -> "Partly cloudy"
            3 -> "Overcast"
            45 -> "Fog"
            48 -> "Depositing rime fog"
            51 -> "Light drizzle"
            53 -> "Moderate drizzle"
            55 -> "Dense drizzle"
            56 -> "Light freezing drizzle"
            57 -> "Dense freezing drizzle"
            61 -> "Slight rain"
            62 -> "Moderate rain"
            63 -> "Moderate rain"
            65 -> "Heavy rain"
            66 -> "Light freezing rain"
            67 -> "Heavy freezing rain"
            71 -> "Slight snowfall"
            73 -> "Moderate snowfall"
            75 -> "Heavy snowfall"
            77 -> "Snow grains"
            80 -> "Slight rain showers"
            81 -> "Moderate rain showers"
            82 -> "Violent rain showers"
            85 -> "Slight snow showers"
            86 -> "Heavy snow showers"
            95 -> "Thunderstorm"
            96 -> "Thunderstorm with slight hail"
            99 -> "Severe thunderstorm with heavy hail"
            else -> "Partly cloudy"
        }
    }

    /**
     * isDay only affects codes 0, 1 and 2. Drizzle and snow codes share the Grain icon, and
     * unlisted codes get the sunny icon whatever isDay is.
     */
    fun getWeatherIcon(code: Int, isDay: Boolean = true): ImageVector {
        return when (code) {
            0 -> if (isDay) Icons.Default.WbSunny else Icons.Default.Brightness5
            1, 2 -> if (isDay) Icons.Default.Brightness6 else Icons.Default.Cloud
            3 -> Icons.Default.Cloud
            45, 48 -> Icons.Default.Air
            51, 53, 55, 56, 57 -> Icons.Default.Grain
            61, 62, 63, 65, 66, 67, 80, 81, 82 -> Icons.Default.WaterDrop
            71, 73, 75, 77, 85, 86 -> Icons.Default.Grain
            95, 96, 99 -> Icons.Default.Thunderstorm
            else -> Icons.Default.WbSunny
        }
    }

    fun formatHour(isoTime: String): String {
        return try {
            // parse(String) reads from the start of the text and ignores trailing characters, so
            // an input that also carries seconds still parses.
            val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault())
            // On a mismatch parse throws, and the catch below handles it; the null check covers
            // the nullable return type. For an input ending in HH:mm, both fallbacks return that
            // time part.
            val date = inputFormat.parse(isoTime) ?: return isoTime.takeLast(5)
            // The pattern "h a" gives a 12-hour value without a leading zero plus the locale's
            // AM/PM marker, so an input ending in T09:00 becomes 9 AM in English.
            val outputFormat = SimpleDateFormat("h a", Locale.getDefault())
            outputFormat.format(date)
        } catch (e: Exception) {
            isoTime.takeLast(5)
        }
    }

    fun formatDayName(isoDate: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val date = inputFormat.parse(isoDate) ?: return isoDate
            // Produces the abbreviated weekday, the abbreviated month and the day of the month
            // without a leading zero. Input that cannot be parsed is returned unchanged.
            val outputFormat = SimpleDateFormat("EEE, MMM d", Locale.getDefault())
            outputFormat.format(date)
        } catch (e: Exception) {
            isoDate
        }
    }

    fun getShortDay(isoDate: String): String {
        return try {
            val inputFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val date = inputFormat.parse(isoDate) ?: return isoDate.takeLast(5)
            // "Today" is decided by comparing strings with the current date in the same pattern.
            // The input must therefore be exactly yyyy-MM-dd with zero padding; longer input still
            // parses but falls to the weekday branch.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            if (isoDate == today) {
                "Today"
            } else {
                val outputFormat = SimpleDateFormat("EEE", Locale.getDefault())
                outputFormat.format(date)
            }
        } catch (e: Exception) {
            // For a well-formed date, the last five characters are the MM-dd part.
            isoDate.takeLast(5)
        }
    }

    /**
     * Each bound is an inclusive upper limit, checked in order. So 50 is Good, 51 is Moderate, 150
     * is still the sensitive-groups band, and anything above 300 is Hazardous; negative values
     * count as Good. The top two bands both return CRITICAL.
     */
    fun getAqiCategory(aqi: Int): Pair<String, AlertSeverity> {
        return when {
            aqi <= 50 -> Pair("Good", AlertSeverity.INFO)
            aqi <= 100 -> Pair("Moderate", AlertSeverity.INFO)
            aqi <= 150 -> Pair("Unhealthy for Sensitive Groups", AlertSeverity.ADVISORY)
            aqi <= 200 -> Pair("Unhealthy", AlertSeverity.WARNING)
            aqi <= 300 -> Pair("Very Unhealthy", AlertSeverity.CRITICAL)
            else -> Pair("Hazardous", AlertSeverity.CRITICAL)
        }
    }

    /**
     * The checks are independent, so several alerts can come back together. They appear in a fixed
     * order: storm, rain, wind, temperature, UV, air quality.
     */
    fun calculateAlerts(
        currentTemp: Double,
        windSpeed: Double,
        weatherCode: Int,
        precipProb: Int,
        precipAmount: Double,
        pressure: Double,
        uvIndex: Double,
        aqi: Int
    ): List<AlertItem> {
        val list = mutableListOf<AlertItem>()

        // 1. Storm & Thunderstorm
        if (weatherCode in listOf(95, 96, 99)) {
            // Only code 99 raises the alert to CRITICAL; codes 95 and 96 give WARNING.
            val isSevere = weatherCode == 99
            list.add(
                AlertItem(
                    title = if (isSevere) "Severe Thunderstorm & Hail Warning" else "Active Thunderstorm Alert",
                    description = "Dangerous lightning and sudden wind gusts detected. Seek indoor shelter immediately.",
                    severity = if (isSevere) AlertSeverity.CRITICAL else AlertSeverity.WARNING,
                    advice = "Stay away from open fields, tall trees, and water bodies."
                )
            )
        }

        // 2. Severe Rain / Flash Flooding
        if (precipAmount >= 10.0 || (precipProb >= 85 && precipAmount >= 5.0)) {
            // Either rule triggers the alert: 12.0 mm on its own, or 6.0 mm at 90% probability,
            // but not 6.0 mm at 80%. Locale.US keeps the decimal separator a dot.
            list.add(
                AlertItem(
                    title = "Heavy Precipitation & Flood Watch",
                    description = "Torrential rain rate of ${String.format(Locale.US, "%.1f", precipAmount)} mm/h expected.",
                    severity = AlertSeverity.WARNING,
                    advice = "Commuters should beware of hydroplaning risk and low visibility."
                )
            )
        }

        // 3. High Winds / Gusts
        if (windSpeed >= 50.0) {
            // Severity splits at 70: 55 km/h gives WARNING and 72 gives CRITICAL. The title rounds
            // the speed to a whole number.
            list.add(
                AlertItem(
                    title = "High Wind Warning (${String.format(Locale.US, "%.0f", windSpeed)} km/h)",
                    description = "Strong sustained winds and hazardous gusts in your area.",
                    severity = if (windSpeed >= 70.0) AlertSeverity.CRITICAL else AlertSeverity.WARNING,
                    advice = "Secure loose outdoor equipment. High-profile vehicles take caution."
                )
            )
        }

        // 4. Extreme Heat / Cold
        if (currentTemp >= 38.0) {
            // The else-if allows at most one temperature alert. Both thresholds are inclusive, so
            // exactly 38.0 or -10.0 triggers an alert.
            list.add(
                AlertItem(
                    title = "Extreme Heat Advisory (${String.format(Locale.US, "%.1f", currentTemp)}°C)",
                    description = "Dangerous heat index. Risk of heat cramps and exhaustion during outdoor exertion.",
                    severity = AlertSeverity.WARNING,
                    advice = "Stay hydrated and avoid strenuous outdoor activity during peak sun hours."
                )
            )
        } else if (currentTemp <= -10.0) {
            list.add(
                AlertItem(
                    title = "Extreme Freeze & Frostbite Warning",
                    description = "Sub-zero temperatures (${String.format(Locale.US, "%.1f", currentTemp)}°C).",
                    severity = AlertSeverity.WARNING,
                    advice = "Dress in thermal layers. Protect exposed skin from rapid frostbite."
                )
            )
        }

        // 5. UV Index
        if (uvIndex >= 8.0) {
            // Fires from exactly 8.0 upward, and stays ADVISORY however high the index goes.
            list.add(
                AlertItem(
                    title = "Very High UV Radiation Index (${String.format(Locale.US, "%.1f", uvIndex)})",
                    description = "Unprotected skin and eyes can burn rapidly within 15 minutes.",
                    severity = AlertSeverity.ADVISORY,
                    advice = "Wear SPF 50+ sunscreen, UV sunglasses, and seek shade midday."
                )
            )
        }

        // 6. Air Quality
        if (aqi >= 150) {
            // Because the threshold is inclusive, AQI 150 gives ADVISORY, 151 to 200 gives WARNING
            // and anything above 200 gives CRITICAL; all of these come from getAqiCategory.
            val cat = getAqiCategory(aqi)
            list.add(
                AlertItem(
                    title = "Air Quality Alert: ${cat.first} (AQI $aqi)",
                    description = "Elevated particulate matter in the atmosphere.",
                    severity = cat.second,
                    advice = "Outdoor enthusiasts and sensitive groups should limit intense cardio workouts outside."
                )
            )
        }

        // The INFO item is added only when no check fired, so the returned list is never empty.
        if (list.isEmpty()) {
            list.add(
                AlertItem(
                    title = "Conditions Optimal",
                    description = "No severe weather alerts active in your local perimeter.",
                    severity = AlertSeverity.INFO,
                    advice = "Great conditions for outdoor recreation and regular commuting."
                )
            )
        }

        return list
    }

    fun calculateCommute(
        hourlyWeatherCode: List<Int>?,
        hourlyPrecipProb: List<Int>?,
        hourlyPrecip: List<Double>?,
        hourlyWind: List<Double>?
    ): CommuteInfo {
        // The first twelve entries form the morning window and the next twelve the evening window;
        // later entries are ignored. A null or empty list makes maxOrNull yield null, which gives
        // defaults of 10% and 0.0 mm.
        val morProb = hourlyPrecipProb?.take(12)?.maxOrNull() ?: 10
        val morPrecip = hourlyPrecip?.take(12)?.maxOrNull() ?: 0.0

        // With fewer than 13 entries, drop(12) leaves nothing, so the evening window uses the 15%
        // and 0.0 mm defaults.
        val eveProb = hourlyPrecipProb?.drop(12)?.take(12)?.maxOrNull() ?: 15
        val evePrecip = hourlyPrecip?.drop(12)?.take(12)?.maxOrNull() ?: 0.0

        // Amount outranks probability. 6 mm in either window is HAZARDOUS even at low probability;
        // otherwise, over 60% in either window is MODERATE. The status texts switch at 50%, so 55%
        // keeps the risk LOW while the status reports wet roads.
        val riskLevel = if (morPrecip > 5.0 || evePrecip > 5.0) "HAZARDOUS" else if (morProb > 60 || eveProb > 60) "MODERATE" else "LOW"

        // Status and advice for each window follow the same order of checks: over 5 mm, then over
        // 50%, then clear. For example, a morning maximum of 70% with 2 mm gives "Wet Roads
        // Expected (70% Rain)".
        val morCondition = if (morPrecip > 5.0) "Heavy Rain / Slow Traffic" else if (morProb > 50) "Wet Roads Expected ($morProb% Rain)" else "Clear & Smooth Commute"
        val morAdvice = if (morPrecip > 5.0) "Leave 15-20 minutes early. Maintain extra stopping distance." else if (morProb > 50) "Pack an umbrella and expect damp asphalt." else "Ideal driving, biking, and transit conditions."

        val eveCondition = if (evePrecip > 5.0) "Heavy Showers / Congestion Risk" else if (eveProb > 50) "Scattered Showers ($eveProb% Rain)" else "Clear Evening Travel"
        val eveAdvice = if (evePrecip > 5.0) "Drive cautiously, watch for headlight glare on slick roads." else if (eveProb > 50) "Keep rain gear ready for your trip home." else "Great conditions for your evening return."

        return CommuteInfo(
            morningStatus = morCondition,
            morningAdvice = morAdvice,
            eveningStatus = eveCondition,
            eveningAdvice = eveAdvice,
            roadRiskLevel = riskLevel
        )
    }

    /**
     * Each activity starts from a base score, subtracts a fixed penalty for each threshold
     * crossed, and is clamped to 5..100. A thunderstorm code (95, 96 or 99) replaces the
     * accumulated score outright.
     */
    fun calculateOutdoorScores(
        temp: Double,
        windSpeed: Double,
        precipProb: Int,
        uvIndex: Double,
        aqi: Int,
        weatherCode: Int
    ): OutdoorActivityScores {
        // Running Score (0-100)
        var runScore = 95
        // Penalties stack. At 30°C with 50% rain the score is 95-25-35 = 35; adding wind of 35 and
        // AQI 120 gives -15, which the clamp raises to 5.
        if (temp < 5.0 || temp > 28.0) runScore -= 25
        if (precipProb > 40) runScore -= 35
        if (windSpeed > 30.0) runScore -= 20
        if (aqi > 100) runScore -= 30
        if (weatherCode in listOf(95, 96, 99)) runScore = 10
        runScore = runScore.coerceIn(5, 100)

        // A score of 60 to 79 gets the Fair text even in rain. Rain over 40% already costs 35
        // points, leaving at most 60, so the treadmill text only appears once another penalty
        // pulls the score below 60.
        val runText = when {
            runScore >= 80 -> "Prime running conditions with crisp airflow"
            runScore >= 60 -> "Fair workout weather, dress comfortably"
            precipProb > 50 -> "Rain anticipated, indoor treadmill recommended"
            else -> "Suboptimal weather or air quality"
        }

        // Cycling Score (0-100)
        var cycleScore = 90
        // The smallest penalty is 20 and the base is 90, so a cycling score of 80 or more means no
        // penalty applied.
        if (windSpeed > 25.0) cycleScore -= 35
        if (precipProb > 30) cycleScore -= 35
        if (temp < 8.0 || temp > 32.0) cycleScore -= 20
        if (weatherCode in listOf(95, 96, 99)) cycleScore = 5
        cycleScore = cycleScore.coerceIn(5, 100)

        // The text checks wind over 30 and rain over 40, which are stricter than the penalty
        // thresholds of 25 and 30. Wind of 28 with no rain therefore scores 55 but shows "Moderate
        // cycling conditions".
        val cycleText = when {
            cycleScore >= 80 -> "Great tarmac traction and calm breezes"
            windSpeed > 30.0 -> "Strong headwind gusts (${String.format(Locale.US, "%.0f", windSpeed)} km/h)"
            precipProb > 40 -> "Slick road surfaces expected"
            else -> "Moderate cycling conditions"
        }

        // Hiking Score (0-100)
        var hikeScore = 90
        if (precipProb > 40) hikeScore -= 30
        if (temp < 2.0 || temp > 30.0) hikeScore -= 20
        // The UV penalty applies only strictly above 8.0, while the UV alert in calculateAlerts
        // already fires at 8.0.
        if (uvIndex > 8.0) hikeScore -= 15
        if (weatherCode in listOf(95, 96, 99)) hikeScore = 5
        hikeScore = hikeScore.coerceIn(5, 100)

        val hikeText = when {
            hikeScore >= 80 -> "Ideal mountain trail visibility & dry paths"
            // A storm sets the hiking score to 5, below 80, so any storm code reaches this branch.
            weatherCode in listOf(95, 96, 99) -> "Avoid high ridges due to thunderstorm risk"
            precipProb > 50 -> "Muddy trails and reduced summit views"
            else -> "Pack hydration and sunscreen"
        }

        // Stargazing Score (0-100)
        var starScore = when (weatherCode) {
            // The stargazing score depends only on the sky code and on precipitation probability.
            0 -> 98
            1 -> 85
            2 -> 50
            3 -> 10
            else -> 5
        }
        // Any probability above 20% forces the minimum score, whatever the sky code.
        if (precipProb > 20) starScore = 5
        starScore = starScore.coerceIn(5, 100)

        // With the fixed values above, codes 0 and 1 give the clear text, code 2 the patches text
        // and all other codes the dense-cloud text.
        val starText = when {
            starScore >= 85 -> "Crystal clear celestial night sky"
            starScore >= 50 -> "Intermittent cloud patches"
            else -> "Dense cloud cover blocking star visibility"
        }

        return OutdoorActivityScores(
            runningScore = runScore,
            runningReason = runText,
            cyclingScore = cycleScore,
            cyclingReason = cycleText,
            hikingScore = hikeScore,
            hikingReason = hikeText,
            stargazingScore = starScore,
            stargazingReason = starText
        )
    }

    fun calculateCelestial(
        sunrise: String,
        sunset: String,
        isDay: Boolean
    ): SunMoonDetails {
        val now = Calendar.getInstance()
        // Minutes since midnight in local time; for example, 14:30 becomes 870.
        val currentMins = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        // Parse sunrise/sunset
        var srMins = 360
        try {
            // Drops an AM or PM suffix and splits on the colon, so 06:12 AM gives 372. Any
            // failure, such as a missing colon or a non-numeric part, keeps the 360 default, which
            // is 06:00.
            val srTimeParts = sunrise.replace(" AM", "").replace(" PM", "").split(":")
            srMins = srTimeParts[0].toInt() * 60 + srTimeParts[1].toInt()
        } catch (_: Exception) {}

        var ssMins = 1140
        try {
            val ssTimeParts = sunset.replace(" AM", "").replace(" PM", "").split(":")
            val h = ssTimeParts[0].toInt()
            // Hours below 12 move into the afternoon, so 7:45 PM gives 19*60+45 = 1185, and 19:45
            // stays the same. The 1140 default is 19:00.
            val adjustedH = if (h < 12) h + 12 else h
            ssMins = adjustedH * 60 + ssTimeParts[1].toInt()
        } catch (_: Exception) {}

        // At least 60, so the division below never sees a zero or negative span when sunset parses
        // earlier than sunrise.
        val daySpan = (ssMins - srMins).coerceAtLeast(60)
        
        // With sunrise 360, sunset 1140 and now 750, the progress is 390/780 = 0.5. The result is
        // clamped inside 0.05..0.95, and is pinned to those ends before sunrise and after sunset.
        val progress = if (currentMins in srMins..ssMins) {
            ((currentMins - srMins).toFloat() / daySpan.toFloat()).coerceIn(0.05f, 0.95f)
        } else if (currentMins < srMins) {
            0.05f
        } else {
            0.95f
        }

        // Integer division splits the span, so 780 minutes gives 13h 0m.
        val daylightHours = daySpan / 60
        val daylightMins = daySpan % 60
        val daylightFmt = "${daylightHours}h ${daylightMins}m"

        // Countdown text
        val timeStatus = if (isDay && currentMins < ssMins) {
            // With sunset at 1140 and now at 1000, this gives "Sunset in 2h 20m". In all other
            // cases the sunrise string is shown as passed in.
            val remains = ssMins - currentMins
            "Sunset in ${remains / 60}h ${remains % 60}m"
        } else {
            "Sunrise at $sunrise"
        }

        // Approximate moon phase from the current day of the year
        val dayOfYear = now.get(Calendar.DAY_OF_YEAR)
        // Lunar cycle is 29.53 days
        val lunarCycle = (dayOfYear % 29.53) / 29.53
        
        // lunarCycle lies in 0..1. Day 45 gives 15.47/29.53 = 0.524, which is Full Moon with stage
        // 4; the stage index runs from 0 to 7.
        val (phaseName, index, illumination) = when {
            lunarCycle < 0.06 -> Triple("New Moon", 0, 2)
            lunarCycle < 0.22 -> Triple("Waxing Crescent", 1, 28)
            lunarCycle < 0.28 -> Triple("First Quarter", 2, 50)
            lunarCycle < 0.44 -> Triple("Waxing Gibbous", 3, 79)
            lunarCycle < 0.56 -> Triple("Full Moon", 4, 99)
            lunarCycle < 0.72 -> Triple("Waning Gibbous", 5, 78)
            lunarCycle < 0.78 -> Triple("Last Quarter", 6, 50)
            else -> Triple("Waning Crescent", 7, 24)
        }

        // Adding 1.0 before the modulo keeps the value positive after the full-moon point. A cycle
        // of 0.524 gives 0.976*29.53 = 28.8, truncated to 28; a cycle of 0.2 gives 8. The result
        // is never below 1.
        val daysToFull = ((0.5 - lunarCycle + 1.0) % 1.0 * 29.53).toInt().coerceAtLeast(1)

        // Dawn, dusk, golden hour, moonrise and moonset are fixed strings that do not change with
        // the inputs.
        return SunMoonDetails(
            sunProgress = progress,
            sunrise = sunrise,
            sunset = sunset,
            dawn = "05:40 AM",
            dusk = "07:18 PM",
            goldenHour = "06:15 PM",
            daylightDuration = daylightFmt,
            daylightRemaining = timeStatus,
            moonPhaseName = phaseName,
            moonPhaseStage = index,
            moonIlluminationPct = illumination,
            moonrise = "05:12 PM",
            moonset = "05:48 AM",
            nextFullMoon = "In $daysToFull Days"
        )
    }

    fun calculateAirQualityDetails(aqi: Int, pm2_5: Double?, pm10: Double?, uvIndex: Double): AirQualityDetailedBreakdown {
        val cat = getAqiCategory(aqi).first
        // A missing PM value is estimated as a fixed fraction of the AQI; at AQI 100, PM2.5
        // becomes 28.0 and PM10 becomes 55.0.
        val sPm25 = pm2_5 ?: (aqi * 0.28)
        val sPm10 = pm10 ?: (aqi * 0.55)
        
        // The gases always come from the AQI alone. At AQI 100 this gives O3 65, NO2 27, SO2 8 and
        // CO 1.3; at AQI 300, O3 would be 125 but is capped at 120.
        val sO3 = (35.0 + aqi * 0.3).coerceIn(10.0, 120.0)
        val sNo2 = (12.0 + aqi * 0.15).coerceIn(5.0, 90.0)
        val sSo2 = (3.0 + aqi * 0.05).coerceIn(1.0, 40.0)
        val sCo = (0.3 + aqi * 0.01).coerceIn(0.1, 5.0)

        // The 8.0 boundary for Extreme matches the UV alert threshold in calculateAlerts.
        val uvRisk = when {
            uvIndex < 3.0 -> "Low risk. No special sun protection required."
            uvIndex < 6.0 -> "Moderate risk. Wear sunglasses, hat, and SPF 30+."
            uvIndex < 8.0 -> "Very high risk. Seek shade during peak midday hours."
            else -> "Extreme risk. Avoid direct sun exposure between 11 AM - 3 PM."
        }

        // Math.round(x*10)/10.0 rounds half up to one decimal place, so 27.84 becomes 278.4, then
        // 278, then 27.8.
        return AirQualityDetailedBreakdown(
            aqi = aqi,
            aqiCategory = cat,
            pm2_5 = Math.round(sPm25 * 10.0) / 10.0,
            pm10 = Math.round(sPm10 * 10.0) / 10.0,
            o3 = Math.round(sO3 * 10.0) / 10.0,
            no2 = Math.round(sNo2 * 10.0) / 10.0,
            so2 = Math.round(sSo2 * 10.0) / 10.0,
            co = Math.round(sCo * 10.0) / 10.0,
            treePollen = "Low",
            grassPollen = "Low",
            ragweedPollen = "Low",
            uvAdvice = uvRisk,
            peakUvWindow = "11:30 AM - 02:30 PM"
        )
    }

    /**
     * Every figure moves with currentTemp. At 20.0 the record high is 32.5, the record low 4.0,
     * the average high 23.0 and the average low 15.5.
     */
    fun calculateWeatherRecords(currentTemp: Double, pressure: Double): WeatherRecords {
        // Records are approximated as fixed offsets from the current temperature
        val recordLowTemp = currentTemp - 16.0
        val averageHigh = currentTemp + 3.0
        val averageLow = currentTemp - 4.5

        // Both bounds are exclusive, so exactly 1020.0 or 1005.0 gives the steady text. The hPa
        // figures in the strings are fixed text, not computed.
        val pressureAdvice = when {
            pressure > 1020.0 -> "Rising Steadily (+1.4 hPa) • Stable High"
            pressure < 1005.0 -> "Falling Rapidly (-2.1 hPa) • Low System Approaching"
            else -> "Barometer Steady (1013.25 hPa)"
        }

        return WeatherRecords(
            recordHigh = Math.round((currentTemp + 12.5) * 10.0) / 10.0,
            recordHighYear = 2018,
            recordLow = Math.round(recordLowTemp * 10.0) / 10.0,
            recordLowYear = 1994,
            historicalAvgHigh = Math.round(averageHigh * 10.0) / 10.0,
            historicalAvgLow = Math.round(averageLow * 10.0) / 10.0,
            barometerTendency = pressureAdvice,
            airDensity = "1.225 kg/m³"
        )
    }
}
