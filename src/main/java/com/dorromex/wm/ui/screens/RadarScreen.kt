/*
 * Shows a Leaflet map page in one remembered WebView, with a Compose canvas laid over it that
 * draws a single coloured disc for the current radar frame. Playback state, step index, layer,
 * speed and palette all live in the view model. The screen reads them as state and sends changes
 * back only through its setters, while the basemap choice and the menu flags stay local. On each
 * recomposition it looks up the hourly forecast item at the step index and scales that item's
 * layer value to 0..1. That number picks a colour from the palette ramp and sets the disc's size.
 * The page HTML is rebuilt only when the basemap or the coordinates change, and the WebView
 * reloads only when the HTML differs from what it last loaded.
 */
package com.dorromex.wm.ui.screens

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.dorromex.wm.data.model.HourlyForecastItem
import com.dorromex.wm.ui.WeatherUiState
import com.dorromex.wm.ui.WeatherViewModel
import com.dorromex.wm.ui.theme.geometricBackground
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricBlueDark
import com.dorromex.wm.ui.theme.geometricBorderSubtle
import com.dorromex.wm.ui.theme.geometricSurface
import com.dorromex.wm.ui.theme.geometricTextPrimary
import com.dorromex.wm.ui.theme.geometricTextSecondary
import com.dorromex.wm.ui.theme.radarHailStorm
import com.dorromex.wm.ui.theme.radarHeavyRain
import com.dorromex.wm.ui.theme.radarLightRain
import com.dorromex.wm.ui.theme.radarModerateRain
import com.dorromex.wm.ui.theme.radarSevereStorm
import java.util.Locale
import kotlin.math.roundToInt

/** The layers setRadarLayer accepts; each reads one field of the hourly forecast. */
private val radarLayers = listOf("Precipitation", "Wind", "Temperature")

/**
 * Playback multipliers offered in the tuning panel. Their chips are labelled with Kotlin's float
 * text, so 1.0f shows as "1.0x".
 */
private val radarSpeeds = listOf(0.5f, 1.0f, 2.0f)

/** Colour ramps from light to severe; "NOAA" is the dBZ scale the legend shows. */
private val radarPalettes = mapOf(
    "NOAA" to listOf(radarLightRain, radarModerateRain, radarHeavyRain, radarSevereStorm, radarHailStorm),
    "Mono" to List(5) { geometricBlue.copy(alpha = 0.3f + 0.175f * it) }
)

/**
 * Radar tab: a Leaflet map of the current location in a WebView, with the frame for
 * radarStepIndex drawn over it. The app has no radar feed, so frame n is the loaded weather's
 * hourly value n hours from now for the chosen layer.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun RadarScreen(
    model: WeatherViewModel,
    modifier: Modifier = Modifier
) {
    val uiState by model.uiState.collectAsState()
    val currentLocation by model.currentLocation.collectAsState()
    val settings by model.settings.collectAsState()
    val radarPlaying by model.radarPlaying.collectAsState()
    val radarStepIndex by model.radarStepIndex.collectAsState()
    val radarLayerType by model.radarLayerType.collectAsState()
    val radarPlaybackSpeed by model.radarPlaybackSpeed.collectAsState()
    val radarColorPalette by model.radarColorPalette.collectAsState()
    val context = LocalContext.current

    // rememberSaveable keeps the basemap choice across configuration changes. The menu and tuning
    // flags use plain remember, so they reset to closed.
    var basemap by rememberSaveable { mutableStateOf(LeafletBasemap.DARK) }
    var showBasemapMenu by remember { mutableStateOf(false) }
    var showTuning by remember { mutableStateOf(false) }

    // Leaving the tab stops the playback loop, so it does not keep ticking off screen.
    DisposableEffect(Unit) {
        // Keyed on Unit, so the effect is set up once when the screen enters. The pause runs only
        // when the screen leaves, not on each recomposition or playback tick.
        onDispose { model.pauseRadarPlayback() }
    }

    // One WebView is created per entry into composition and kept across recompositions. JavaScript
    // must be on because the map is built in script, and the zoom and recenter buttons call into
    // it. Setting a plain WebViewClient keeps any navigation inside this view instead of handing
    // it to another app.
    val webView = remember {
        WebView(context).apply {
            this.settings.javaScriptEnabled = true
            this.settings.domStorageEnabled = true
            webViewClient = WebViewClient()
        }
    }
    // Keyed on the basemap and both coordinates only. A change of location name alone therefore
    // neither rebuilds the HTML nor reloads the map.
    val mapHtml = remember(basemap, currentLocation.latitude, currentLocation.longitude) {
        leafletMapHtml(basemap, currentLocation.latitude, currentLocation.longitude)
    }

    val data = when (val state = uiState) {
        is WeatherUiState.Success -> state.data
        is WeatherUiState.Error -> state.cachedData
        WeatherUiState.Loading -> null
    }
    // getOrNull returns null when the forecast has fewer hours than the step, for example step 7
    // with only five hourly items. A null frame gives intensity 0, so no disc is drawn, and the
    // caption reads "No data loaded".
    val frame = data?.hourlyForecast?.getOrNull(radarStepIndex)
    // Worked values: 2.5 mm of precipitation scales to 0.25, wind 40 to 0.5, 15 degrees to (15 +
    // 10) / 50 = 0.5. Anything at or below -10 degrees clamps to 0, and wind of 80 or more clamps
    // to 1.
    val intensity = frame?.let { radarIntensity(it, radarLayerType) } ?: 0f
    // An unknown palette name falls back to the NOAA ramp. Both ramps have five colours; Mono
    // steps its alpha through 0.3, 0.475, 0.65, 0.825 and 1.0.
    val ramp = radarPalettes[radarColorPalette] ?: radarPalettes.getValue("NOAA")
    // For a five-colour ramp the index is round(intensity × 4), so 0.25 gives 1 and 0.62 gives
    // round(2.48) = 2. Because intensity is clamped to 0..1, the index always stays inside the
    // ramp.
    val frameColor = ramp[(intensity * (ramp.size - 1)).roundToInt()]

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(geometricBackground)
            .padding(horizontal = 16.dp)
            .padding(top = 44.dp, bottom = 16.dp)
            .testTag("radar_screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // ---- Header ----
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "RADAR",
                    color = geometricTextSecondary,
                    style = MaterialTheme.typography.labelSmall,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp
                )
                Text(
                    text = currentLocation.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = geometricTextPrimary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 19.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The Box anchors the dropdown to the basemap button, so the menu opens from it.
            Box {
                IconButton(
                    onClick = { showBasemapMenu = true },
                    modifier = Modifier
                        .size(32.dp)
                        .background(geometricSurface, CircleShape)
                        .border(1.dp, geometricBorderSubtle, CircleShape)
                        .testTag("radar_basemap_button"),
                    content = ComposableSingletonsRadarScreen.basemapIcon
                )
                DropdownMenu(
                    expanded = showBasemapMenu,
                    onDismissRequest = { showBasemapMenu = false },
                    containerColor = geometricSurface
                ) {
                    // Picking an entry changes basemap, which changes mapHtml, and the AndroidView
                    // update then loads the new page. The active choice is tinted blue.
                    LeafletBasemap.entries.forEach { option ->
                        DropdownMenuItem(
                            text = {
                                Text(
                                    text = option.displayName,
                                    color = if (option == basemap) geometricBlue else geometricTextPrimary,
                                    fontSize = 13.sp
                                )
                            },
                            onClick = {
                                basemap = option
                                showBasemapMenu = false
                            },
                            modifier = Modifier.testTag("basemap_${option.key}")
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            // Toggles the tuning panel below. The button's fill turns dark blue while the panel is
            // open.
            IconButton(
                onClick = { showTuning = !showTuning },
                modifier = Modifier
                    .size(32.dp)
                    .background(if (showTuning) geometricBlueDark else geometricSurface, CircleShape)
                    .border(1.dp, geometricBorderSubtle, CircleShape)
                    .testTag("radar_tune_button"),
                content = ComposableSingletonsRadarScreen.radarTuningIcon
            )
        }

        // ---- Map with the frame overlay ----
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(20.dp))
                .border(1.dp, geometricBorderSubtle, RoundedCornerShape(20.dp))
        ) {
            // factory hands back the remembered WebView rather than building a new one. onRelease
            // destroys it when the view leaves along with the screen.
            AndroidView(
                factory = { webView },
                modifier = Modifier
                    .fillMaxSize()
                    .testTag("radar_map"),
                onRelease = { it.destroy() },
                update = { view ->
                    // The page is reloaded only when the basemap or the location has changed.
                    if (view.tag != mapHtml) {
                        // The tag holds the HTML last loaded. Comparing against it skips the
                        // reload on ordinary recompositions, such as each playback tick, which
                        // would otherwise re-run setView and reset the user's pan and zoom.
                        view.tag = mapHtml
                        // The HTML is passed inline as UTF-8 with no base URL. The script,
                        // stylesheet and tile addresses in it are all absolute.
                        view.loadDataWithBaseURL(null, mapHtml, "text/html", "UTF-8", null)
                    }
                }
            )
            // The map centre is the location, so the frame's cell is drawn there, growing and
            // shifting along the ramp with the value. A zero value (no rain, calm) draws nothing.
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Intensity 0 draws nothing. Otherwise the radius runs from 12% to 45% of the
                // shorter side; for example 0.5 gives 0.12 + 0.165 = 28.5%. The fill fades from
                // the frame colour at 60% alpha to transparent, centred on the canvas, which is
                // also where the map is centred.
                if (intensity > 0f) {
                    val radius = size.minDimension * (0.12f + 0.33f * intensity)
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(frameColor.copy(alpha = 0.6f), Color.Transparent),
                            center = center,
                            radius = radius
                        ),
                        radius = radius
                    )
                }
            }
            // The map controls sit in a column on the right edge, vertically centred over the map.
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // These calls run script in the page and use its global map variable, which the
                // page's own script creates.
                RadarMapButton("radar_zoom_in", ComposableSingletonsRadarScreen.zoomInIcon) {
                    webView.evaluateJavascript("map.zoomIn();", null)
                }
                RadarMapButton("radar_zoom_out", ComposableSingletonsRadarScreen.zoomOutIcon) {
                    webView.evaluateJavascript("map.zoomOut();", null)
                }
                RadarMapButton("radar_recenter", ComposableSingletonsRadarScreen.recenterIcon) {
                    // Returns the map to the current location at zoom 7, the same view the page
                    // starts with.
                    webView.evaluateJavascript(
                        "map.setView([${latLng(currentLocation.latitude, currentLocation.longitude)}], 7);",
                        null
                    )
                }
            }
        }

        // ---- Frame caption, play/pause and frame slider ----
        Text(
            text = "FRAME ${radarStepIndex + 1}/8 • " + if (frame == null) "No data loaded" else
                "${frame.hourDisplay} • $radarLayerType ${radarValueText(model, frame, radarLayerType, settings.tempUnit, settings.windUnit, settings.precipUnit)}",
            color = geometricTextSecondary,
            style = MaterialTheme.typography.labelSmall,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.testTag("radar_frame_label")
        )
        // Row for the play button and the frame slider; the slider takes the remaining width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Only toggles the view model's playback flag. The icon and its description follow
            // radarPlaying, so a running player shows Pause.
            IconButton(
                onClick = { model.toggleRadarPlayback() },
                modifier = Modifier
                    .size(40.dp)
                    .background(geometricBlueDark, CircleShape)
                    .testTag("radar_play_button")
            ) {
                Icon(
                    imageVector = if (radarPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (radarPlaying) "Pause radar" else "Play radar",
                    tint = geometricBlue
                )
            }
            // The range 0..7 with six intermediate stops gives eight positions, matching the
            // "FRAME n/8" caption. Drag values are rounded to the nearest whole step before
            // setRadarStep receives them.
            Slider(
                value = radarStepIndex.toFloat(),
                onValueChange = { model.setRadarStep(it.roundToInt()) },
                valueRange = 0f..7f,
                steps = 6,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp)
                    .testTag("radar_frame_slider"),
                colors = SliderDefaults.colors(
                    thumbColor = geometricBlue,
                    activeTrackColor = geometricBlue,
                    inactiveTrackColor = geometricSurface
                )
            )
        }

        // ---- Tuning panel ----
        if (showTuning) {
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("radar_tuning_panel"),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = geometricSurface),
                border = BorderStroke(1.dp, geometricBorderSubtle)
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The selected chip is found by equality against the list, so the stored speed
                    // must be exactly 0.5f, 1.0f or 2.0f to show as chosen.
                    RadarOptionRow("SPEED", radarSpeeds, radarPlaybackSpeed, { "${it}x" }) { model.setRadarPlaybackSpeed(it) }
                    RadarOptionRow("LAYER", radarLayers, radarLayerType, { it }) { model.setRadarLayer(it) }
                    // Palette chips come from the map's keys in insertion order, NOAA then Mono.
                    RadarOptionRow("PALETTE", radarPalettes.keys.toList(), radarColorPalette, { it }) { model.setRadarColorPalette(it) }
                }
            }
        }

        // ---- dBZ legend ----
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = geometricSurface),
            border = BorderStroke(1.dp, geometricBorderSubtle),
            content = ComposableSingletonsRadarScreen.radarLegend
        )
    }
}

/**
 * A round control drawn at 90% opacity over the map. The tag names it for UI tests.
 */
@Composable
private fun RadarMapButton(tag: String, icon: @Composable () -> Unit, onClick: () -> Unit) {
    IconButton(
        onClick = onClick,
        modifier = Modifier
            .size(36.dp)
            .background(geometricSurface.copy(alpha = 0.9f), CircleShape)
            .border(1.dp, geometricBorderSubtle, CircleShape)
            .testTag(tag),
        content = icon
    )
}

/** One labelled row of choices in the tuning panel; each chip is tagged radar_option_<label>. */
@Composable
private fun <T> RadarOptionRow(
    title: String,
    options: List<T>,
    selected: T,
    optionLabel: (T) -> String,
    onSelect: (T) -> Unit
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The fixed 64 dp label width lines up the chip rows of SPEED, LAYER and PALETTE.
        Text(
            text = title,
            color = geometricTextSecondary,
            style = MaterialTheme.typography.labelSmall,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
            modifier = Modifier.width(64.dp)
        )
        ChoiceChips(options, selected, optionLabel, "radar_option_", onSelect)
    }
}

/** The frame's value of the layer scaled to 0..1; unknown layers read precipitation. */
private fun radarIntensity(item: HourlyForecastItem, layer: String): Float = when (layer) {
    "Wind" -> item.windSpeed / 80.0
    "Temperature" -> (item.temp + 10.0) / 50.0
    else -> item.precipitationAmount / 10.0
}.toFloat().coerceIn(0f, 1f)

/**
 * Formats the same field that radarIntensity reads for the layer, in the unit chosen in settings,
 * through the view model's formatters. Unknown layers fall through to precipitation here as well,
 * so the caption and the drawn disc always describe the same value.
 */
private fun radarValueText(
    model: WeatherViewModel,
    item: HourlyForecastItem,
    layer: String,
    tempUnit: String,
    windUnit: String,
    precipUnit: String
): String = when (layer) {
    "Wind" -> model.formatWind(item.windSpeed, windUnit)
    "Temperature" -> model.formatTemp(item.temp, tempUnit)
    else -> model.formatPrecip(item.precipitationAmount, precipUnit)
}

/**
 * Locale.US pins the decimal point to a dot, so the text forms a valid JavaScript array, for
 * example 12.5 and -3.25 become "12.5000, -3.2500". A comma-decimal locale would produce "12,5000"
 * and break the generated script.
 */
private fun latLng(latitude: Double, longitude: Double): String =
    String.format(Locale.US, "%.4f, %.4f", latitude, longitude)

/**
 * The Leaflet page. The tile layer is picked in the page by the basemap's key, so a key here
 * must match a LeafletBasemap key.
 */
private fun leafletMapHtml(basemap: LeafletBasemap, latitude: Double, longitude: Double): String = """
    <!DOCTYPE html>
    <html><head>
    <meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no">
    <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css">
    <script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
    <style>html, body, #map { margin: 0; height: 100%; background: #0F1115; }</style>
    </head><body><div id="map"></div>
    <script>
    var tiles = {
      google_streets: 'https://mt1.google.com/vt/lyrs=m&x={x}&y={y}&z={z}',
      google_hybrid: 'https://mt1.google.com/vt/lyrs=y&x={x}&y={y}&z={z}',
      google_satellite: 'https://mt1.google.com/vt/lyrs=s&x={x}&y={y}&z={z}',
      google_terrain: 'https://mt1.google.com/vt/lyrs=p&x={x}&y={y}&z={z}',
      dark: 'https://{s}.basemaps.cartocdn.com/dark_all/{z}/{x}/{y}.png',
      streets: 'https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png'
    };
    var basemap = '${basemap.key}';
    var map = L.map('map', { zoomControl: false, attributionControl: false }).setView([${latLng(latitude, longitude)}], 7);
    L.tileLayer(tiles[basemap], { maxZoom: 19 }).addTo(map);
    </script>
    </body></html>
""".trimIndent()
