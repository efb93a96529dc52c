/*
 * Builds the Cities & settings tab as one scrolling column that reads the view model's flows as
 * Compose state and sends every user action back to the view model. Typing in the search field
 * updates a local query and starts a search. Search results and saved cities both render through
 * CityRow, and picking one loads it in the model before onSelect runs. The unit and behaviour rows
 * are drawn by SettingsChoiceRow, which delegates to ChoiceChips, and by SettingsSwitchRow. Their
 * shown values always come from model.settings, so a tap only appears once the model emits new
 * settings.
 */
package com.dorromex.wm.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dorromex.wm.ui.WeatherViewModel
import com.dorromex.wm.ui.components.LicenseSettingsCard
import com.dorromex.wm.ui.theme.geometricBackground
import com.dorromex.wm.ui.theme.geometricBlue
import com.dorromex.wm.ui.theme.geometricBlueDark
import com.dorromex.wm.ui.theme.geometricBorderSubtle
import com.dorromex.wm.ui.theme.geometricSurface
import com.dorromex.wm.ui.theme.geometricTextMuted
import com.dorromex.wm.ui.theme.geometricTextPrimary
import com.dorromex.wm.ui.theme.geometricTextSecondary

/**
 * Cities & settings tab: city search, the saved cities, the unit and behaviour settings, the home
 * widget help and the licence card. Picking a result or a saved city loads it and calls onSelect.
 */
@Composable
fun SavedCitiesAndSettingsScreen(
    model: WeatherViewModel,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier
) {
    // collectAsState recomposes the screen whenever any of these flows emits; the view model owns
    // this state and the screen only reads it.
    val savedLocations by model.savedLocations.collectAsState()
    val searchResults by model.searchResults.collectAsState()
    val isSearching by model.isSearching.collectAsState()
    val currentLocation by model.currentLocation.collectAsState()
    val settings by model.settings.collectAsState()
    // rememberSaveable keeps the typed text across configuration changes; the results themselves
    // are held by the model, not here.
    var query by rememberSaveable { mutableStateOf("") }

    // The padding comes after verticalScroll, so it sits inside the scrolled content and the top
    // and bottom gaps scroll away with it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(geometricBackground)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(top = 44.dp, bottom = 96.dp)
            .testTag("cities_settings_screen"),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // ---- City search ----
        SectionTitle("SEARCH CITIES")
        // Each change, including deleting back to an empty field, passes the full text to
        // searchLocations; this screen adds no delay or minimum length.
        OutlinedTextField(
            value = query,
            onValueChange = {
                query = it
                model.searchLocations(it)
            },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("city_search_field"),
            placeholder = ComposableSingletonsSavedCitiesAndSettingsScreen.searchPlaceholder,
            leadingIcon = ComposableSingletonsSavedCitiesAndSettingsScreen.searchIcon,
            trailingIcon = if (query.isEmpty()) null else {
                {
                    // Only present while the query is non-empty; it clears the local text and
                    // sends an empty query to the model, so both sides are reset together.
                    IconButton(
                        onClick = {
                            query = ""
                            model.searchLocations("")
                        },
                        modifier = Modifier.testTag("clear_search_button"),
                        content = ComposableSingletonsSavedCitiesAndSettingsScreen.clearSearchIcon
                    )
                }
            },
            singleLine = true,
            shape = RoundedCornerShape(14.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = geometricTextPrimary,
                unfocusedTextColor = geometricTextPrimary,
                focusedContainerColor = geometricSurface,
                unfocusedContainerColor = geometricSurface,
                focusedBorderColor = geometricBlue,
                unfocusedBorderColor = geometricBorderSubtle,
                cursorColor = geometricBlue
            )
        )
        // Drawn above the result rows, so any results already listed stay visible while a new
        // search runs.
        if (isSearching) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = geometricBlue,
                trackColor = geometricSurface
            )
        }
        // listOfNotNull drops a null admin1 or country and the filter drops blanks, e.g. admin1 =
        // null, country = "France" gives "France"; with neither, detail is "" and CityRow hides
        // the line. On click the result is selected in the model, the query is cleared, and only
        // then is onSelect called.
        searchResults.forEach { result ->
            CityRow(
                name = result.name,
                detail = listOfNotNull(result.admin1, result.country).filter { it.isNotBlank() }.joinToString(", "),
                selected = false,
                onClick = {
                    model.selectSearchResult(result)
                    query = ""
                    onSelect()
                },
                modifier = Modifier.testTag("search_result_item")
            )
        }

        // ---- Saved cities ----
        SectionTitle("SAVED CITIES")
        // With no saved cities only this hint shows, because the forEach below draws nothing.
        if (savedLocations.isEmpty()) {
            Text(text = "No saved cities yet.", color = geometricTextMuted, fontSize = 12.sp)
        }
        // Saved fields are non-null strings, so plain listOf plus the blank filter builds the
        // detail. A row is marked selected when its id equals the current location's id. A tap
        // loads that location's weather before onSelect runs.
        savedLocations.forEach { location ->
            CityRow(
                name = location.name,
                detail = listOf(location.admin1, location.country).filter { it.isNotBlank() }.joinToString(", "),
                selected = location.id == currentLocation.id,
                onClick = {
                    model.loadWeatherForLocation(location)
                    onSelect()
                },
                modifier = Modifier.testTag("saved_city_${location.id}")
            ) {
                // This button sits inside the clickable row but handles its own tap, so deleting
                // does not also select the city; it removes by id at once, with no confirmation.
                IconButton(
                    onClick = { model.deleteLocation(location.id) },
                    modifier = Modifier
                        .size(28.dp)
                        .testTag("delete_city_${location.id}"),
                    content = ComposableSingletonsSavedCitiesAndSettingsScreen.deleteIcon
                )
            }
        }

        // ---- Settings ----
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = geometricSurface),
            border = BorderStroke(1.dp, geometricBorderSubtle)
        ) {
            // Each row reads its current value from settings and writes through a model setter;
            // nothing is stored locally, so a choice shows only after the model updates settings.
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                SectionTitle("UNITS & PREFERENCES")
                // The stored values are "C" and "F" while the labels are "°C" and "°F", so the
                // chip tags become setting_°C and setting_°F.
                SettingsChoiceRow("Temperature", listOf("C", "F"), settings.tempUnit, { "°$it" }) { model.updateTempUnit(it) }
                SettingsChoiceRow("Wind", listOf("km/h", "mph", "m/s"), settings.windUnit, { it }) { model.updateWindUnit(it) }
                SettingsChoiceRow("Precipitation", listOf("mm", "in"), settings.precipUnit, { it }) { model.updatePrecipUnit(it) }
                SettingsChoiceRow("Pressure", listOf("hPa", "inHg"), settings.pressureUnit, { it }) { model.updatePressureUnit(it) }
                // The options are Ints, so the label also sets the tag, e.g. 15 becomes "15 min"
                // and its chip is tagged "setting_15 min".
                SettingsChoiceRow("Refresh", listOf(15, 30, 60), settings.refreshIntervalMinutes, { "$it min" }) { model.setRefreshInterval(it) }
                // Switch rows take an explicit test tag rather than one built from the title.
                SettingsSwitchRow("Battery saver", settings.isBatterySaverEnabled, "battery_saver_switch") { model.setBatterySaver(it) }
                SettingsSwitchRow("Severe alert push", settings.isSevereAlertsPushEnabled, "severe_alert_push_switch") { model.setPushAlerts(it) }
                SettingsSwitchRow("Commute briefing", settings.isCommuteBriefingEnabled, "commute_briefing_switch") { model.setCommuteBriefing(it) }
            }
        }

        // ---- Home widget help ----
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = geometricSurface),
            border = BorderStroke(1.dp, geometricBorderSubtle),
            content = ComposableSingletonsSavedCitiesAndSettingsScreen.widgetHelpContent
        )

        // ---- Licence ----
        LicenseSettingsCard(model)
    }
}

/** The small upper-case title over each section of the Alerts and Cities tabs. */
@Composable
internal fun SectionTitle(text: String) {
    // The explicit fontSize overrides the size from labelSmall, while the rest of that style is
    // kept.
    Text(
        text = text,
        color = geometricTextSecondary,
        style = MaterialTheme.typography.labelSmall,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.2.sp
    )
}

/**
 * One tappable city line: the name, an optional detail line, and an optional trailing slot used
 * for the delete button. When selected, the background, border and name colour switch to the blue
 * variants.
 */
@Composable
private fun CityRow(
    name: String,
    detail: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {}
) {
    // clickable comes before padding, so the whole padded area responds to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(if (selected) geometricBlueDark else geometricSurface, RoundedCornerShape(14.dp))
            .border(1.dp, if (selected) geometricBlue.copy(alpha = 0.5f) else geometricBorderSubtle, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text all width left after the trailing content, pushing that
        // content to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                color = if (selected) geometricBlue else geometricTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Keeps the row one line tall when no region or country is known.
            if (detail.isNotEmpty()) {
                Text(text = detail, color = geometricTextSecondary, fontSize = 11.sp)
            }
        }
        // The default is an empty lambda, so search results have no trailing content.
        trailing()
    }
}

/** A labelled row of choices; each chip is tagged setting_<label>, e.g. setting_mph. */
@Composable
private fun <T> SettingsChoiceRow(
    title: String,
    options: List<T>,
    selected: T,
    optionLabel: (T) -> String,
    onSelect: (T) -> Unit
) {
    // The title takes the remaining width, which pushes the chips to the right edge.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = title,
            color = geometricTextPrimary,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f)
        )
        ChoiceChips(options, selected, optionLabel, "setting_", onSelect)
    }
}

/** One chip per option, the selected one highlighted; each chip is tagged <tagPrefix><label>. */
@Composable
internal fun <T> ChoiceChips(
    options: List<T>,
    selected: T,
    optionLabel: (T) -> String,
    tagPrefix: String,
    onSelect: (T) -> Unit
) {
    // A chip is highlighted when its option equals selected; if selected matches no option, no
    // chip is highlighted.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // optionLabel builds both the text and the tag, so two options with the same label would
        // share one test tag.
        options.forEach { option ->
            FilterChip(
                selected = option == selected,
                onClick = { onSelect(option) },
                label = { Text(optionLabel(option), fontSize = 11.sp) },
                modifier = Modifier.testTag(tagPrefix + optionLabel(option)),
                colors = FilterChipDefaults.filterChipColors(
                    labelColor = geometricTextSecondary,
                    selectedContainerColor = geometricBlueDark,
                    selectedLabelColor = geometricBlue
                )
            )
        }
    }
}

/**
 * A labelled switch whose state is fully controlled by the caller: it shows checked and forwards
 * taps to onChange, so it flips only once the caller passes a new value.
 */
@Composable
private fun SettingsSwitchRow(title: String, checked: Boolean, tag: String, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = title,
            color = geometricTextPrimary,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f)
        )
        // onCheckedChange receives the requested new state, not the old one.
        Switch(
            checked = checked,
            onCheckedChange = onChange,
            modifier = Modifier.testTag(tag),
            colors = SwitchDefaults.colors(
                checkedThumbColor = geometricBlue,
                checkedTrackColor = geometricBlueDark,
                uncheckedTrackColor = geometricSurface
            )
        )
    }
}
