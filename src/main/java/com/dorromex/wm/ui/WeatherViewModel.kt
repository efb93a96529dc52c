/*
 * Holds the screen state of the weather app and the objects behind it: a Room database,
 * preferences, a repository, a license manager and a voice briefing helper, all created here and
 * released in onCleared. On creation it launches two coroutines, one that seeds default locations
 * and loads weather for the last active location, and one that verifies the license and then
 * checks for updates. Location changes from search, device detection or refresh all go through
 * loadWeatherForLocation, which sets currentLocation and uiState. Radar playback is a single
 * cancellable job that steps radarStepIndex through 0..7 while radarPlaying is true.
 */
package com.dorromex.wm.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import com.dorromex.wm.data.local.SavedLocation
import com.dorromex.wm.data.local.WeatherAlert
import com.dorromex.wm.data.local.WeatherDatabase
import com.dorromex.wm.data.preferences.AppSettings
import com.dorromex.wm.data.preferences.WeatherPreferences
import com.dorromex.wm.data.remote.GeocodingResult
import com.dorromex.wm.data.repository.WeatherRepository
import com.dorromex.wm.license.ActivationResult
import com.dorromex.wm.license.LicenseManager
import com.dorromex.wm.license.LicenseState
import com.dorromex.wm.license.UpdateInfo
import com.dorromex.wm.util.LocationHelper
import com.dorromex.wm.util.WeatherNotificationHelper
import com.dorromex.wm.util.WeatherVoiceBriefingHelper
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class WeatherViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * fallbackToDestructiveMigration makes Room drop and rebuild the tables when the schema
     * version changes without a migration, so cached rows may be lost on upgrade; the instance
     * lives as long as this view model and is closed in onCleared.
     */
    private val db = Room.databaseBuilder(
        application,
        WeatherDatabase::class.java,
        "weather_monitor.db"
    ).fallbackToDestructiveMigration().build()

    internal val preferences = WeatherPreferences(application)
    internal val repository = WeatherRepository(application, db.weatherDao(), preferences)
    val licenseManager = LicenseManager(application)
    private val voiceBriefingHelper = WeatherVoiceBriefingHelper(application)
    val isSpeaking: StateFlow<Boolean> = voiceBriefingHelper.isSpeaking

    private val _licenseState = MutableStateFlow<LicenseState>(LicenseState.Checking)
    val licenseState: StateFlow<LicenseState> = _licenseState.asStateFlow()

    private val _isActivating = MutableStateFlow(false)
    val isActivating: StateFlow<Boolean> = _isActivating.asStateFlow()

    private val _isConnectingHandshake = MutableStateFlow(false)
    val isConnectingHandshake: StateFlow<Boolean> = _isConnectingHandshake.asStateFlow()

    private val _activationError = MutableStateFlow<String?>(null)
    val activationError: StateFlow<String?> = _activationError.asStateFlow()

    private val _showTrialDialog = MutableStateFlow(false)
    val showTrialDialog: StateFlow<Boolean> = _showTrialDialog.asStateFlow()

    private val _showActivationDialog = MutableStateFlow(false)
    val showActivationDialog: StateFlow<Boolean> = _showActivationDialog.asStateFlow()

    private val _updateInfo = MutableStateFlow<UpdateInfo?>(null)
    val updateInfo: StateFlow<UpdateInfo?> = _updateInfo.asStateFlow()

    private val _showUpdateDialog = MutableStateFlow(false)
    val showUpdateDialog: StateFlow<Boolean> = _showUpdateDialog.asStateFlow()

    // UI settings state
    val settings: StateFlow<AppSettings> = preferences.settingsFlow.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        AppSettings()
    )

    // Saved City Locations & Alerts
    val savedLocations: StateFlow<List<SavedLocation>> = repository.savedLocations.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    /**
     * Like settings and savedLocations, this shares its upstream with WhileSubscribed(5000), so
     * collection continues 5 seconds after the last collector leaves and a quick screen rotation
     * does not restart it; with no collector, value keeps the last emitted or initial value.
     */
    val savedAlerts: StateFlow<List<WeatherAlert>> = repository.savedAlerts.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        emptyList()
    )

    // Weather Data State
    private val _uiState = MutableStateFlow<WeatherUiState>(WeatherUiState.Loading)
    /**
     * Starts as Loading and is set to Loading again by every loadWeatherForLocation call before
     * its fetch begins.
     */
    val uiState: StateFlow<WeatherUiState> = _uiState.asStateFlow()

    // Current Active Location
    private val _currentLocation = MutableStateFlow<SavedLocation>(
        SavedLocation(
            id = "40.7128_-74.0060",
            name = "New York",
            country = "United States",
            admin1 = "New York",
            latitude = 40.7128,
            longitude = -74.0060,
            isCurrentLocation = true
        )
    )
    /**
     * Changed by loadWeatherForLocation before any fetch, so results that arrive for an older
     * location can be told apart and ignored.
     */
    val currentLocation: StateFlow<SavedLocation> = _currentLocation.asStateFlow()

    // Current Location Detection
    internal val _isLocating = MutableStateFlow(false)
    val isLocating: StateFlow<Boolean> = _isLocating.asStateFlow()

    // Search Location Results
    private val _searchResults = MutableStateFlow<List<GeocodingResult>>(emptyList())
    val searchResults: StateFlow<List<GeocodingResult>> = _searchResults.asStateFlow()

    private val _isSearching = MutableStateFlow(false)
    val isSearching: StateFlow<Boolean> = _isSearching.asStateFlow()

    // Radar Playback State
    private val _radarPlaying = MutableStateFlow(false)
    val radarPlaying: StateFlow<Boolean> = _radarPlaying.asStateFlow()

    /**
     * Always within 0..7: setRadarStep clamps to that range and playback wraps with modulo 8; the
     * first frame shown is 4.
     */
    private val _radarStepIndex = MutableStateFlow(4)
    val radarStepIndex: StateFlow<Int> = _radarStepIndex.asStateFlow()

    private val _radarLayerType = MutableStateFlow("Precipitation")
    val radarLayerType: StateFlow<String> = _radarLayerType.asStateFlow()

    private val _radarPlaybackSpeed = MutableStateFlow(1.0f)
    val radarPlaybackSpeed: StateFlow<Float> = _radarPlaybackSpeed.asStateFlow()

    private val _radarColorPalette = MutableStateFlow("NOAA")
    val radarColorPalette: StateFlow<String> = _radarColorPalette.asStateFlow()

    /**
     * Only one playback loop runs at a time, because startRadarPlayback cancels this job before it
     * launches a new one.
     */
    private var radarPlaybackJob: Job? = null

    init {
        // Create system notification channels
        WeatherNotificationHelper.createNotificationChannels(application)

        // Initialize default saved locations in the database
        viewModelScope.launch {
            // Seeding runs before the saved location is read, so the saved list is filled even on
            // first launch.
            repository.initializeDefaultLocationsIfEmpty()
            // Load last active location from persistent storage or default to New York
            val saved = preferences.lastActiveLocationFlow.firstOrNull()
            // firstOrNull gives null when the flow ends without a value or its first value is
            // null; either case falls back to the New York default.
            if (saved != null) {
                _currentLocation.value = saved
                loadWeatherForLocation(saved)
            } else {
                loadWeatherForLocation(_currentLocation.value)
            }
        }

        // Verify device licensing state on launch
        viewModelScope.launch {
            // Update checking waits until verification finishes, because both run in this one
            // coroutine; only a Trial result opens the trial dialog.
            val state = licenseManager.verify()
            _licenseState.value = state
            if (state is LicenseState.Trial) {
                _showTrialDialog.value = true
            }
            // Check for app updates in background
            val info = licenseManager.checkForUpdates()
            // A null result means no update info was obtained; updateInfo then keeps its last
            // value and no dialog is shown.
            if (info != null) {
                _updateInfo.value = info
                if (info.isUpdateAvailable) {
                    _showUpdateDialog.value = true
                }
            }
        }
    }

    /**
     * forceRefresh is passed to the repository, which decides whether cached data may be used;
     * refreshCurrentWeather and every location change made in this class pass true.
     */
    fun loadWeatherForLocation(location: SavedLocation, forceRefresh: Boolean = false) {
        _currentLocation.value = location
        _uiState.value = WeatherUiState.Loading

        viewModelScope.launch {
            // Saving runs before the fetch in the same coroutine, so the last active location is
            // stored even when the fetch fails. Rapid calls each launch their own fetch, and only
            // a fetch for the location still shown sets uiState.
            preferences.saveLastActiveLocation(location)
            
            repository.getWeatherData(
                latitude = location.latitude,
                longitude = location.longitude,
                locationName = location.name,
                countryName = location.country,
                forceRefresh = forceRefresh
            ).onSuccess { data ->
                if (_currentLocation.value == location) _uiState.value = WeatherUiState.Success(data)
            }.onFailure { error ->
                if (_currentLocation.value == location) _uiState.value = WeatherUiState.Error(error.localizedMessage ?: "Unable to fetch live weather data")
            }
        }
    }

    fun refreshCurrentWeather() {
        // Reloads whatever location is current when called, using the same stale-result check as
        // any other load.
        loadWeatherForLocation(_currentLocation.value, forceRefresh = true)
    }

    /**
     * The _isLocating flag stops a second detection from starting while one is running, and each
     * of the three outcome paths clears it before onResult is called. The ids built below use four
     * decimals in Locale.US, so a latitude of 40.71284 gives "40.7128" with a dot whatever the
     * device locale is.
     */
    fun detectAndApplyCurrentLocation(context: Context, onResult: ((Boolean, String) -> Unit)? = null) {
        if (_isLocating.value) return
        _isLocating.value = true

        viewModelScope.launch {
            LocationHelper.detectCurrentLocation(context)
                .onSuccess { loc ->
                    // Reverse geocode coordinate to find city and country name
                    repository.reverseGeocode(loc.latitude, loc.longitude)
                        .onSuccess { geo ->
                            val newLocation = SavedLocation(
                                id = "${String.format(Locale.US, "%.4f", geo.latitude)}_${String.format(Locale.US, "%.4f", geo.longitude)}",
                                name = geo.name,
                                country = geo.country ?: "",
                                admin1 = geo.admin1 ?: "",
                                latitude = geo.latitude,
                                longitude = geo.longitude,
                                isCurrentLocation = true
                            )
                            // Detection success is reported to onResult even if the weather load
                            // that follows later fails, because that load runs in its own
                            // coroutine.
                            repository.saveCurrentLocation(newLocation)
                            preferences.saveLastActiveLocation(newLocation)
                            loadWeatherForLocation(newLocation, forceRefresh = true)
                            _isLocating.value = false
                            onResult?.invoke(true, "Detected location: ${geo.name}, ${geo.country ?: ""}")
                        }
                        .onFailure {
                            // Even if reverse geocoding fails, load coordinates
                            val fallbackLocation = SavedLocation(
                                id = "${String.format(Locale.US, "%.4f", loc.latitude)}_${String.format(Locale.US, "%.4f", loc.longitude)}",
                                name = "Current Location",
                                country = "",
                                admin1 = "",
                                latitude = loc.latitude,
                                longitude = loc.longitude,
                                isCurrentLocation = true
                            )
                            repository.saveCurrentLocation(fallbackLocation)
                            preferences.saveLastActiveLocation(fallbackLocation)
                            loadWeatherForLocation(fallbackLocation, forceRefresh = true)
                            _isLocating.value = false
                            onResult?.invoke(true, "Detected current location coordinates.")
                        }
                }
                .onFailure { error ->
                    _isLocating.value = false
                    // Only a failure of the device location lookup reports false; a
                    // reverse-geocoding failure still loads the raw coordinates under the name
                    // "Current Location".
                    onResult?.invoke(false, error.message ?: "Failed to detect your current location")
                }
        }
    }

    /**
     * Holds the running search so the next call or a short query can cancel it.
     */
    private var searchJob: Job? = null

    fun searchLocations(query: String) {
        // Queries under two characters, or made only of whitespace such as "  ", clear the results
        // and stop any pending search without calling the repository.
        if (query.isBlank() || query.length < 2) {
            _searchResults.value = emptyList()
            _isSearching.value = false
            searchJob?.cancel()
            return
        }

        _isSearching.value = true
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // A new query cancels the search before it, so a slower earlier query can't
            // overwrite a newer one.
            val results = repository.searchCities(query)
            _searchResults.value = results
            _isSearching.value = false
        }
    }

    /**
     * The id is built the same way as in location detection, so the same coordinates give the same
     * id here too.
     */
    fun selectSearchResult(result: GeocodingResult) {
        val loc = SavedLocation(
            id = "${String.format(Locale.US, "%.4f", result.latitude)}_${String.format(Locale.US, "%.4f", result.longitude)}",
            name = result.name,
            country = result.country ?: "",
            admin1 = result.admin1 ?: "",
            latitude = result.latitude,
            longitude = result.longitude,
            isCurrentLocation = false
        )

        viewModelScope.launch {
            repository.addSavedLocation(result)
            preferences.saveLastActiveLocation(loc)
            loadWeatherForLocation(loc, forceRefresh = true)
        }
        // Results are cleared at once, before the launched save and load have run.
        _searchResults.value = emptyList()
    }

    fun deleteLocation(id: String) {
        viewModelScope.launch {
            // Only the stored row is removed; currentLocation and uiState are left as they are
            // even if the deleted location is the one shown.
            repository.deleteSavedLocation(id)
        }
    }

    // Settings Updates
    fun updateTempUnit(unit: String) {
        // Each setter writes to preferences only; the new value reaches settings when settingsFlow
        // emits it, not straight away.
        viewModelScope.launch { preferences.updateTempUnit(unit) }
    }

    fun updateWindUnit(unit: String) {
        viewModelScope.launch { preferences.updateWindUnit(unit) }
    }

    fun updatePrecipUnit(unit: String) {
        viewModelScope.launch { preferences.updatePrecipUnit(unit) }
    }

    fun updatePressureUnit(unit: String) {
        viewModelScope.launch { preferences.updatePressureUnit(unit) }
    }

    fun setBatterySaver(enabled: Boolean) {
        viewModelScope.launch { preferences.setBatterySaver(enabled) }
    }

    fun setRefreshInterval(minutes: Int) {
        viewModelScope.launch { preferences.setRefreshInterval(minutes) }
    }

    fun setPushAlerts(enabled: Boolean) {
        viewModelScope.launch { preferences.setPushAlerts(enabled) }
    }

    fun setCommuteBriefing(enabled: Boolean) {
        viewModelScope.launch { preferences.setCommuteBriefing(enabled) }
    }

    // Radar Actions
    fun setRadarLayer(layer: String) {
        _radarLayerType.value = layer
    }

    fun setRadarStep(step: Int) {
        // Out-of-range steps are clamped, not rejected: 9 becomes 7 and -1 becomes 0.
        _radarStepIndex.value = step.coerceIn(0, 7)
    }

    fun setRadarPlaybackSpeed(speed: Float) {
        // Restarting while playing makes the new speed apply at once, rather than after the
        // current delay ends.
        _radarPlaybackSpeed.value = speed
        if (_radarPlaying.value) {
            startRadarPlayback()
        }
    }

    fun setRadarColorPalette(palette: String) {
        _radarColorPalette.value = palette
    }

    fun toggleRadarPlayback() {
        if (_radarPlaying.value) {
            pauseRadarPlayback()
        } else {
            startRadarPlayback()
        }
    }

    private fun startRadarPlayback() {
        _radarPlaying.value = true
        radarPlaybackJob?.cancel()
        radarPlaybackJob = viewModelScope.launch {
            while (_radarPlaying.value) {
                val baseDelay = if (settings.value.isBatterySaverEnabled) 1200L else 700L
                // Speed divides the base delay, with a floor of 200 ms: at speed 2.0 the normal
                // delay is 700 / 2 = 350 ms, at speed 4.0 it is 175 ms and is raised to 200 ms,
                // and with battery saver on at speed 1.0 it is 1200 ms. The battery-saver flag is
                // read again on every pass, so a change applies from the next frame.
                val delayTime = (baseDelay / _radarPlaybackSpeed.value).toLong().coerceAtLeast(200L)
                delay(delayTime)
                // Wraps from the last frame to the first: step 7 becomes (7 + 1) % 8 = 0.
                _radarStepIndex.value = (_radarStepIndex.value + 1) % 8
            }
        }
    }

    fun pauseRadarPlayback() {
        _radarPlaying.value = false
        // The flag is cleared before the cancel, so the loop condition is false even if the job
        // reaches its check before the cancellation takes effect.
        radarPlaybackJob?.cancel()
    }

    // Push Alerts & Notifications trigger test
    fun sendTestSevereAlert() {
        val loc = _currentLocation.value
        // Uses whatever location is current when called; apart from that name the text is fixed,
        // and the notification id stays 2001 on every call.
        WeatherNotificationHelper.showSevereWeatherNotification(
            context = getApplication(),
            alertTitle = "Severe Thunderstorm & Flash Flood Watch",
            alertDescription = "High-velocity lightning strikes and rapid 45 mm/h downpours detected moving into ${loc.name}. Take shelter immediately.",
            locationName = loc.name,
            notificationId = 2001
        )
    }

    fun sendTestCommuteBriefing() {
        val loc = _currentLocation.value
        val state = _uiState.value
        val data = if (state is WeatherUiState.Success) state.data else null
        
        // The fallback text is used when uiState is not Success or the data has no morning advice.
        val conditionLabel = data?.commuteCondition?.morningAdvice ?: "Dry roads with low congestion expected for your morning commute in ${loc.name}."
        
        WeatherNotificationHelper.showCommuteNotification(
            context = getApplication(),
            title = "Commuter Weather Briefing (${loc.name})",
            content = conditionLabel,
            notificationId = 2002
        )
    }

    // Unit helper functions
    fun formatTemp(celsius: Double, unit: String): String {
        // toInt truncates toward zero: 21.9 °C gives "21°C", and 20 °C gives 20 * 9 / 5 + 32 = 68,
        // so "68°F". Any unit other than "F" is shown as Celsius.
        return if (unit == "F") {
            val f = celsius * 9.0 / 5.0 + 32.0
            "${f.toInt()}°F"
        } else {
            "${celsius.toInt()}°C"
        }
    }

    /**
     * Input is always km/h; 10 km/h gives "6.2 mph" or "2.8 m/s", and an unknown unit falls back
     * to km/h.
     */
    fun formatWind(kmh: Double, unit: String): String {
        return when (unit) {
            "mph" -> "${String.format(Locale.US, "%.1f", kmh * 0.621371)} mph"
            "m/s" -> "${String.format(Locale.US, "%.1f", kmh / 3.6)} m/s"
            else -> "${String.format(Locale.US, "%.1f", kmh)} km/h"
        }
    }

    /**
     * 10 mm gives 10 * 0.0393701 = 0.39 inches, shown as "0.39 in"; any other unit keeps
     * millimetres with one decimal.
     */
    fun formatPrecip(mm: Double, unit: String): String {
        return if (unit == "in") {
            "${String.format(Locale.US, "%.2f", mm * 0.0393701)} in"
        } else {
            "${String.format(Locale.US, "%.1f", mm)} mm"
        }
    }

    /**
     * 1013.25 hPa gives "29.92 inHg", or "1013 hPa" after truncation for any other unit.
     */
    fun formatPressure(hpa: Double, unit: String): String {
        return if (unit == "inHg") {
            "${String.format(Locale.US, "%.2f", hpa * 0.02953)} inHg"
        } else {
            "${hpa.toInt()} hPa"
        }
    }

    // Retry Online Verification / Handshake Check
    fun retryHandshake(onResult: ((Boolean, String) -> Unit)? = null) {
        // The connecting flag blocks overlapping checks and is cleared before licenseState is
        // updated, so the UI stops showing progress when the new state arrives.
        if (_isConnectingHandshake.value) return
        _isConnectingHandshake.value = true
        viewModelScope.launch {
            val result = licenseManager.checkTrial()
            _isConnectingHandshake.value = false
            _licenseState.value = result
            // Only a Trial result opens the trial dialog; Trial and Active report true, all other
            // states report false.
            if (result is LicenseState.Trial) {
                _showTrialDialog.value = true
                onResult?.invoke(true, result.message)
            } else if (result is LicenseState.HandshakeRequired) {
                onResult?.invoke(false, result.message)
            } else if (result is LicenseState.TrialExpired) {
                onResult?.invoke(false, result.message)
            } else if (result is LicenseState.Active) {
                onResult?.invoke(true, "License active.")
            } else {
                onResult?.invoke(false, "Trial check completed.")
            }
        }
    }

    // License Management Helpers
    fun openActivationDialog() {
        _activationError.value = null
        _showActivationDialog.value = true
    }

    fun dismissActivationDialog() {
        _showActivationDialog.value = false
        _activationError.value = null
    }

    fun dismissTrialDialog() {
        _showTrialDialog.value = false
    }

    fun dismissUpdateDialog() {
        _showUpdateDialog.value = false
    }

    fun activateLicense(key: String, onResult: ((Boolean, String) -> Unit)? = null) {
        // Repeat taps while an activation is in flight are ignored, and any earlier error is
        // cleared before the new attempt.
        if (_isActivating.value) return
        
        _isActivating.value = true
        _activationError.value = null
        
        viewModelScope.launch {
            // The raw key goes to activate(); on success the key stored in the state is trimmed
            // and upper-cased, so " abcd-1234 " becomes "ABCD-1234".
            val result = licenseManager.activate(key)
            _isActivating.value = false
            
            when (result) {
                is ActivationResult.Success -> {
                    // Update active license state directly
                    _licenseState.value = LicenseState.Active(
                        licenseKey = key.trim().uppercase(),
                        customerName = result.customerName,
                        tier = result.tier,
                        expiresAt = result.expiresAt,
                        token = licenseManager.getSavedToken()
                    )
                    _showActivationDialog.value = false
                    _showTrialDialog.value = false
                    onResult?.invoke(true, result.message)
                }
                is ActivationResult.Failure -> {
                    // On failure the activation dialog stays open and shows this message.
                    _activationError.value = result.errorMessage
                    onResult?.invoke(false, result.errorMessage)
                }
            }
        }
    }

    fun deactivateLicense(onResult: ((Boolean, String) -> Unit)? = null) {
        viewModelScope.launch {
            // The state comes from a fresh verify() call rather than being set by hand, so it
            // reflects what the license manager holds after deactivation; the fallback text is
            // used when deactivate() returns a failure.
            val result = licenseManager.deactivate()
            // Re-verify license state after deactivation
            val state = licenseManager.verify()
            _licenseState.value = state
            onResult?.invoke(true, result.getOrElse { "Device unregistered successfully." })
        }
    }

    fun checkForUpdatesManually(onResult: ((Boolean, String) -> Unit)? = null) {
        viewModelScope.launch {
            val info = licenseManager.checkForUpdates()
            // A null result is treated as a failed check; a result with no update available still
            // updates updateInfo but opens no dialog.
            if (info != null) {
                _updateInfo.value = info
                if (info.isUpdateAvailable) {
                    _showUpdateDialog.value = true
                    onResult?.invoke(true, "New version v${info.latestVersion} is available!")
                } else {
                    onResult?.invoke(false, "You are using the latest version (v${info.currentVersion}).")
                }
            } else {
                onResult?.invoke(false, "Unable to check updates. Please check your network connection.")
            }
        }
    }

    /**
     * Delegates straight to the license manager.
     */
    fun getDeviceId(): String = licenseManager.getDeviceId()

    // Voice Briefing Helpers
    fun toggleVoiceBriefing() {
        // A tap while a briefing plays stops it.
        if (isSpeaking.value) {
            stopSpeaking()
            return
        }
        // Nothing is spoken unless weather data has loaded; in the Loading or Error state a tap
        // does nothing.
        val state = _uiState.value
        if (state is WeatherUiState.Success) {
            val settingsVal = settings.value
            val tempUnitSym = if (settingsVal.tempUnit == "F") "°F" else "°C"
            // Temperature is passed as a symbol such as "°C", while the wind unit goes through as
            // the raw setting string.
            voiceBriefingHelper.speakWeatherBriefing(
                data = state.data,
                tempUnit = tempUnitSym,
                windUnit = settingsVal.windUnit
            )
        }
    }

    fun stopSpeaking() {
        voiceBriefingHelper.stop()
    }

    override fun onCleared() {
        super.onCleared()
        // The voice helper and this view model's own database are released here.
        voiceBriefingHelper.shutdown()
        db.close()
    }
}
