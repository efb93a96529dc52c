/*
 * Renders the main weather dashboard from WeatherViewModel state and sends user actions back to
 * it. HomeScreen collects the view model's flows and builds a header with the location title and
 * action buttons, then a horizontally scrolling row of location chips. It then switches on the UI
 * state to show a spinner, an error card with a refresh button, or a stack of forecast cards.
 * Location detection first checks runtime permission: if fine or coarse location is already held
 * it calls the view model directly, and otherwise it launches the system prompt, whose result
 * callback makes the same call. HeroWeatherSection draws the top card and treats the model's
 * temperatures as Celsius, converting them when the temperature unit setting is "F".
 */
package com.dorromex.wm.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.dorromex.wm.data.model.WeatherDetailData
import com.dorromex.wm.ui.WeatherUiState
import com.dorromex.wm.ui.WeatherViewModel
import com.dorromex.wm.ui.components.*
import com.dorromex.wm.ui.theme.*
import com.dorromex.wm.util.WeatherCodeHelper

/**
 * Holds no weather state of its own, only scroll positions and the permission launcher. Everything
 * shown comes from the view model's flows. Every button here calls either a view model method or a
 * navigation callback.
 */
@Composable
fun HomeScreen(
    viewModel: WeatherViewModel,
    onNavigateToSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    // collectAsState recomposes on each new emission, and the by delegate reads the current value,
    // so each of these names always holds the latest value of its flow.
    val uiState by viewModel.uiState.collectAsState()
    val savedLocations by viewModel.savedLocations.collectAsState()
    val currentLocation by viewModel.currentLocation.collectAsState()
    val settings by viewModel.settings.collectAsState()
    // isLocating and isSpeaking only switch icons and colors in the header; they do not block any
    // click.
    val isLocating by viewModel.isLocating.collectAsState()
    val isSpeaking by viewModel.isSpeaking.collectAsState()
    // The composition's context is captured by the permission callback and the click handler, for
    // the permission check, the location call and the toasts.
    val context = LocalContext.current
    // Remembered so the vertical scroll offset survives recomposition; only the outer Column uses
    // it.
    val scrollState = rememberScrollState()

    // The launcher must be registered during composition, which is why it is created here and not
    // inside the click handler. launch() in the handler below shows the system dialog, and this
    // lambda then receives a map from each requested permission to whether it was granted.
    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val fineGranted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
        // Comparing with true turns a missing key, which reads as null, into false, so a
        // permission absent from the result map counts as denied.
        val coarseGranted = permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true

        // Either grant is enough, so a user who allows only approximate location still triggers
        // detection.
        if (fineGranted || coarseGranted) {
            // The callback reports a success flag and a message. On success the message is
            // appended to "Location updated: " in a short toast. On failure the message is shown
            // alone in a long toast, so it must read well by itself.
            viewModel.detectAndApplyCurrentLocation(context) { success, msg ->
                if (success) {
                    Toast.makeText(context, "Location updated: $msg", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            // Reached when neither permission is granted; detection is not attempted at all.
            Toast.makeText(context, "Location permission denied", Toast.LENGTH_SHORT).show()
        }
    }

    // Shared by the header button and the My Location chip so both take the same path: request
    // permission only when neither fine nor coarse is held, otherwise detect at once.
    val handleMyLocationClick = {
        val hasFine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        if (!hasFine && !hasCoarse) {
            // Both permissions are requested together so the system can offer precise or
            // approximate access. The outcome arrives later in the launcher callback above, not
            // here.
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        } else {
            // Same call and toasts as the permission callback, taken when a permission is already
            // held, so no dialog appears.
            viewModel.detectAndApplyCurrentLocation(context) { success, msg ->
                if (success) {
                    Toast.makeText(context, "Location updated: $msg", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // True when the shown location came from detection rather than a saved city. It drives the
    // header icon and subtitle, the highlight of the button and chip, and the filtering of saved
    // chips.
    val isMyLocationActive = currentLocation.isCurrentLocation

    // The testTags on this Box and on the buttons and chips give UI tests stable handles.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(geometricBackground)
            .testTag("home_screen")
    ) {
        // Padding is applied after verticalScroll, so the 44 dp top and 96 dp bottom space is part
        // of the scrolled content and moves with it rather than staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp).padding(top = 44.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // ---- Header Title Section ----
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) makes the Row measure the action group first and give the title block
                // the width that remains, so a long name is ellipsized instead of pushing the
                // buttons off screen.
                Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // The icon marks where the location came from: a crosshair for a detected
                        // position, a navigation arrow for a chosen city.
                        Icon(
                            imageVector = if (isMyLocationActive) Icons.Default.MyLocation else Icons.Default.Navigation,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = geometricBlue
                        )
                        // A single line with ellipsis keeps the header height fixed whatever the
                        // name length.
                        Text(
                            text = currentLocation.name,
                            style = MaterialTheme.typography.titleMedium,
                            color = geometricTextPrimary,
                            fontWeight = FontWeight.SemiBold,
                            fontSize = 19.sp,
                            letterSpacing = (-0.3).sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                    // A detected location gets a fixed label. Otherwise the country is uppercased,
                    // so country "France" gives "FRANCE • LIVE MONITOR".
                    Text(
                        text = if (isMyLocationActive) "GPS POSITION • LIVE MONITOR" else "${currentLocation.country.uppercase()} • LIVE MONITOR",
                        style = MaterialTheme.typography.labelSmall,
                        color = geometricTextSecondary.copy(alpha = 0.8f),
                        fontWeight = FontWeight.Bold,
                        fontSize = 10.sp,
                        letterSpacing = 1.5.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Battery Saver Indicator Chip
                    if (settings.isBatterySaverEnabled) {
                        // The ECO chip appears only while settings.isBatterySaverEnabled is true.
                        // It widens the action group, which leaves less room for the title.
                        Box(
                            modifier = Modifier
                                .background(geometricSurface, RoundedCornerShape(20.dp))
                                .border(1.dp, geometricBorderSubtle, RoundedCornerShape(20.dp))
                                .padding(horizontal = 10.dp, vertical = 5.dp)
                        ) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    imageVector = Icons.Default.BatterySaver,
                                    contentDescription = null,
                                    modifier = Modifier.size(14.dp),
                                    tint = geometricGreen
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                                Text(
                                    text = "ECO",
                                    color = geometricGreen,
                                    fontWeight = FontWeight.Bold,
                                    fontSize = 10.sp
                                )
                            }
                        }
                    }

                    // My Location button
                    IconButton(
                        onClick = handleMyLocationClick,
                        modifier = Modifier
                            .size(32.dp)
                            .background(
                                if (isMyLocationActive) geometricBlueDark else geometricSurface,
                                CircleShape
                            )
                            .border(
                                1.dp,
                                if (isMyLocationActive) geometricBlue.copy(alpha = 0.6f) else geometricBorderSubtle,
                                CircleShape
                            )
                            .testTag("my_location_button")
                    ) {
                        // While isLocating is true, a small spinner replaces the crosshair inside
                        // the same 32 dp button.
                        if (isLocating) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(14.dp),
                                color = geometricBlue,
                                strokeWidth = 2.dp
                            )
                        } else {
                            // The tint switches to blue while a detected location is shown,
                            // matching the button's dark blue background.
                            Icon(
                                imageVector = Icons.Default.MyLocation,
                                contentDescription = "Obtain GPS location",
                                modifier = Modifier.size(16.dp),
                                tint = if (isMyLocationActive) geometricBlue else geometricTextPrimary
                            )
                        }
                    }

                    // Voice briefing button
                    IconButton(
                        onClick = { viewModel.toggleVoiceBriefing() },
                        modifier = Modifier
                            .size(32.dp)
                            .background(
                                if (isSpeaking) geometricGreen.copy(alpha = 0.25f) else geometricSurface,
                                CircleShape
                            )
                            .border(
                                1.dp,
                                if (isSpeaking) geometricGreen else geometricBorderSubtle,
                                CircleShape
                            )
                    ) {
                        // The click only calls toggleVoiceBriefing. The icon and colors change
                        // when the view model's isSpeaking flow does, not when the user taps.
                        Icon(
                            imageVector = if (isSpeaking) Icons.Default.VolumeUp else Icons.Default.Headphones,
                            contentDescription = "Voice weather briefing",
                            modifier = Modifier.size(16.dp),
                            tint = if (isSpeaking) geometricGreen else geometricTextPrimary
                        )
                    }

                    // Search button
                    IconButton(
                        onClick = onNavigateToSettings,
                        modifier = Modifier
                            .size(32.dp)
                            .background(geometricSurface, CircleShape)
                            .border(1.dp, geometricBorderSubtle, CircleShape)
                            .testTag("search_locations_button")
                    ) {
                        // The search button opens the same destination as the Add City chip,
                        // through onNavigateToSettings.
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = "Search global cities",
                            modifier = Modifier.size(16.dp),
                            tint = geometricTextPrimary
                        )
                    }

                    // Refresh button
                    IconButton(
                        onClick = { viewModel.refreshCurrentWeather() },
                        modifier = Modifier
                            .size(32.dp)
                            .background(geometricSurface, CircleShape)
                            .border(1.dp, geometricBorderSubtle, CircleShape)
                            .testTag("refresh_weather_button")
                    ) {
                        // Calls refreshCurrentWeather, the same call behind the error card's
                        // Refresh Now button.
                        Icon(
                            imageVector = Icons.Default.Refresh,
                            contentDescription = "Refresh live weather",
                            modifier = Modifier.size(16.dp),
                            tint = geometricTextPrimary
                        )
                    }
                }
            }

            // ---- Quick Location Carousel Chips ----
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Dedicated My Location chip
                Box(
                    modifier = Modifier
                        .background(
                            if (isMyLocationActive) geometricBlueDark else geometricSurface,
                            RoundedCornerShape(20.dp)
                        )
                        .border(
                            1.dp,
                            if (isMyLocationActive) geometricBlue.copy(alpha = 0.6f) else geometricBorderSubtle,
                            RoundedCornerShape(20.dp)
                        )
                        .clickable(onClick = handleMyLocationClick)
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                        .testTag("my_location_chip")
                ) {
                    // The chip row scrolls horizontally with its own inline remembered state,
                    // separate from the page scroll. The My Location chip always comes first and
                    // the Add City chip last.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The chip uses the same blue highlight rule as the header button, keyed
                        // on isMyLocationActive.
                        Icon(
                            imageVector = Icons.Default.MyLocation,
                            contentDescription = "My Location",
                            modifier = Modifier.size(13.dp),
                            tint = if (isMyLocationActive) geometricBlue else geometricTextSecondary
                        )
                        Text(
                            text = "My Location",
                            style = MaterialTheme.typography.labelSmall,
                            color = if (isMyLocationActive) geometricBlue else geometricTextSecondary,
                            fontSize = 11.sp,
                            fontWeight = if (isMyLocationActive) FontWeight.Bold else FontWeight.Medium
                        )
                    }
                }

                // Saved entries flagged as the current location never get a chip. While a detected
                // location is active, a saved city with the same name, compared without case, is
                // hidden too. So a detected "Lyon" hides a saved "lyon", and only the My Location
                // chip stands for it.
                savedLocations.filter {
                    !it.isCurrentLocation && !(isMyLocationActive && it.name.equals(currentLocation.name, ignoreCase = true))
                }.forEach { location ->
                    val isSelected = location.id == currentLocation.id && !currentLocation.isCurrentLocation
                    // Tapping loads weather for that saved entry. The highlight then follows the
                    // currentLocation flow, not any local state.
                    Box(
                        modifier = Modifier
                            .background(
                                if (isSelected) geometricBlueDark else geometricSurface,
                                RoundedCornerShape(20.dp)
                            )
                            .border(
                                1.dp,
                                if (isSelected) geometricBlue.copy(alpha = 0.5f) else geometricBorderSubtle,
                                RoundedCornerShape(20.dp)
                            )
                            .clickable(onClick = { viewModel.loadWeatherForLocation(location) })
                            .padding(horizontal = 14.dp, vertical = 7.dp)
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            // The pin icon and spacer are added only for the selected chip, so
                            // selection slightly widens it.
                            if (isSelected) {
                                Icon(
                                    imageVector = Icons.Default.LocationOn,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = geometricBlue
                                )
                                Spacer(modifier = Modifier.width(4.dp))
                            }
                            Text(
                                text = location.name,
                                style = MaterialTheme.typography.labelSmall,
                                color = if (isSelected) geometricBlue else geometricTextSecondary,
                                fontSize = 11.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                            )
                        }
                    }
                }

                // Add city chip
                Box(
                    modifier = Modifier
                        .background(geometricSurface, RoundedCornerShape(20.dp))
                        .border(1.dp, geometricBorderSubtle, RoundedCornerShape(20.dp))
                        .clickable(onClick = onNavigateToSettings)
                        .padding(horizontal = 12.dp, vertical = 7.dp)
                ) {
                    // Leads to the same screen as the header search button.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = "Add city",
                            modifier = Modifier.size(14.dp),
                            tint = geometricBlue
                        )
                        Spacer(modifier = Modifier.width(4.dp))
                        Text(
                            text = "Add City",
                            style = MaterialTheme.typography.labelSmall,
                            color = geometricBlue,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }

            // ---- Main Weather Content ----
            when (val state = uiState) {
                is WeatherUiState.Loading -> {
                    // A fixed 280 dp height gives the spinner a stable area, so the page does not
                    // collapse while data loads.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(280.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            CircularProgressIndicator(color = geometricBlue, strokeWidth = 2.5.dp)
                            Text(
                                text = "Fetching Real-time Weather Data...",
                                style = MaterialTheme.typography.bodySmall,
                                color = geometricTextSecondary
                            )
                        }
                    }
                }

                is WeatherUiState.Error -> {
                    // The notice replaces all forecast cards, but the header and chips above stay
                    // usable, so the user can switch location or refresh from there as well.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(20.dp),
                        colors = CardDefaults.cardColors(containerColor = geometricAlertBg),
                        border = BorderStroke(1.dp, geometricAlertBorder)
                    ) {
                        Column(
                            modifier = Modifier.padding(20.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(12.dp)
                        ) {
                            Text(
                                text = "Weather Data Notice",
                                style = MaterialTheme.typography.titleMedium,
                                color = geometricAlertText,
                                fontWeight = FontWeight.Bold
                            )
                            // The state's message is shown word for word under the title.
                            Text(
                                text = state.message,
                                style = MaterialTheme.typography.bodySmall,
                                color = geometricAlertText.copy(alpha = 0.8f)
                            )
                            // Uses the same refreshCurrentWeather call as the header refresh
                            // button.
                            Button(
                                onClick = { viewModel.refreshCurrentWeather() },
                                colors = ButtonDefaults.buttonColors(containerColor = geometricBlueDark)
                            ) {
                                Icon(Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
                                Spacer(modifier = Modifier.width(6.dp))
                                Text("Refresh Now")
                            }
                        }
                    }
                }

                is WeatherUiState.Success -> {
                    // The when subject binds uiState to state because a property read through a
                    // delegate cannot be smart cast; the binding lets each branch use its
                    // subtype's fields. The cards below take data plus unit strings from settings.
                    // tempUnit is compared with "F" and any other value counts as Celsius. The
                    // trend card instead receives a ready symbol, "°F" or "°C".
                    val data = state.data

                    // 1. Hero Weather Card
                    HeroWeatherSection(
                        data = data,
                        tempUnit = settings.tempUnit
                    )

                    // 2. Severe Weather Alert Banners
                    SevereAlertBanner(
                        alerts = data.activeAlerts,
                        onAlertNotify = { viewModel.sendTestSevereAlert() }
                    )

                    // 3. Interactive Trend Explorer
                    InteractiveTrendExplorerCard(
                        hourlyData = data.hourlyForecast,
                        forecastRecords = data.records,
                        currentTempUnit = if (settings.tempUnit == "F") "°F" else "°C",
                        windUnit = settings.windUnit,
                        pressureUnit = settings.pressureUnit
                    )

                    // 4. Hourly Precipitation
                    HourlyPrecipitationCard(
                        hourlyItems = data.hourlyForecast,
                        tempUnit = settings.tempUnit,
                        precipUnit = settings.precipUnit
                    )

                    // 5. 7-Day Forecast
                    SevenDayForecastCard(
                        dailyForecast = data.dailyForecast,
                        tempUnit = settings.tempUnit,
                        precipUnit = settings.precipUnit
                    )

                    // 6. Sun & Moon Card
                    SunAndMoonCelestialCard(
                        celestial = data.celestialInfo,
                        isDay = data.isDay
                    )

                    // 7. Air Quality & Pollen card
                    AirQualityAndPollenCard(data.airQualityDetails)

                    // 8. Weather Metric Grid
                    WeatherMetricGrid(
                        data = data,
                        windUnit = settings.windUnit,
                        pressureUnit = settings.pressureUnit,
                        tempUnit = settings.tempUnit
                    )

                    // 9. Commute Planner Card
                    CommutePlannerCard(data.commuteCondition, onTestCommuteAlert = {
                        viewModel.sendTestCommuteBriefing()
                    })

                    // 10. Outdoor Scores
                    OutdoorScoresCard(data.outdoorScores)

                    // 11. Emergency Preparedness Card
                    EmergencyPreparednessCard()
                }
            }
        }
    }
}

/**
 * Draws the top summary card: the atmosphere visual, the large current temperature with its unit
 * suffix, a condition pill, a high, low and feels-like line, and a footer with rain chance and
 * update time. All four temperatures are converted here, so the caller passes raw Celsius data
 * with just the unit setting.
 */
@Composable
fun HeroWeatherSection(
    data: WeatherDetailData,
    tempUnit: String,
    modifier: Modifier = Modifier
) {
    // Celsius to Fahrenheit as C × 9 / 5 + 32; for 20 this gives 180 / 5 + 32 = 68. Any unit other
    // than "F" leaves the value unchanged.
    val currentTemp = if (tempUnit == "F") data.currentTemp * 9 / 5 + 32 else data.currentTemp
    // The same conversion is applied to each shown value, so high, low and feels-like stay in the
    // same unit as the headline figure.
    val feelsLike = if (tempUnit == "F") data.feelsLike * 9 / 5 + 32 else data.feelsLike
    val hiTemp = if (tempUnit == "F") data.highTemp * 9 / 5 + 32 else data.highTemp
    val loTemp = if (tempUnit == "F") data.lowTemp * 9 / 5 + 32 else data.lowTemp

    Card(
        modifier = modifier
            .fillMaxWidth()
            .testTag("hero_weather_card"),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(containerColor = geometricSurface),
        border = BorderStroke(1.dp, geometricBorderSubtle)
    ) {
        // The atmosphere visual gets weatherCode, isDay and windSpeed as they are; none of the
        // unit settings apply to it.
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Weather Condition Atmosphere
            WeatherConditionAtmosphere(
                weatherCode = data.weatherCode,
                isDay = data.isDay,
                windSpeed = data.windSpeed
            )

            // Central Temperature Display
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // If the value has a fraction, toInt() drops it toward zero rather than rounding,
                // so 69.8 shows as 69 and -0.5 as 0.
                Text(
                    text = "${currentTemp.toInt()}°",
                    style = MaterialTheme.typography.displayLarge,
                    color = geometricTextPrimary,
                    fontSize = 68.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = (-2).sp,
                    lineHeight = 68.sp
                )
                // The unit setting is printed as-is in a smaller Text after the degree sign, so
                // "F" reads as "68°" followed by "F".
                Text(
                    text = tempUnit,
                    style = MaterialTheme.typography.titleMedium,
                    color = geometricTextSecondary,
                    modifier = Modifier.padding(start = 2.dp, top = 8.dp),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium
                )
            }

            // Current Weather Condition Pill badge
            Box(
                modifier = Modifier
                    .background(geometricBluePillBg, RoundedCornerShape(50.dp))
                    .border(1.dp, geometricBlueBorder, RoundedCornerShape(50.dp))
                    .padding(horizontal = 16.dp, vertical = 6.dp)
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon is chosen from the weather code and the day or night flag, and
                    // conditionText doubles as its content description.
                    Icon(
                        imageVector = WeatherCodeHelper.getWeatherIcon(data.weatherCode, data.isDay),
                        contentDescription = data.conditionText,
                        modifier = Modifier.size(18.dp),
                        tint = geometricBlue
                    )
                    Text(
                        text = data.conditionText,
                        style = MaterialTheme.typography.labelMedium,
                        color = geometricBlue,
                        fontWeight = FontWeight.Medium,
                        fontSize = 13.sp
                    )
                }
            }

            // High / Low / Feels Like row
            Text(
                text = "H: ${hiTemp.toInt()}° L: ${loTemp.toInt()}° • Feels like ${feelsLike.toInt()}°",
                style = MaterialTheme.typography.bodySmall,
                color = geometricTextSecondary,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 0.4.sp
            )

            // Rainfall probability footer bar
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp)
                    .background(geometricInnerSurface, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // precipitationProb is printed with "%" appended and no scaling, so a value of 40
                // shows as "40% Rain Probability".
                Text(
                    text = "💧 ${data.precipitationProb}% Rain Probability",
                    style = MaterialTheme.typography.labelSmall,
                    color = geometricBlue,
                    fontWeight = FontWeight.Medium,
                    fontSize = 11.sp
                )
                // lastUpdatedFormatted is shown unchanged; this card does no date formatting.
                Text(
                    text = "Updated: ${data.lastUpdatedFormatted}",
                    style = MaterialTheme.typography.labelSmall,
                    color = geometricTextMuted,
                    fontSize = 10.sp
                )
            }
        }
    }
}
