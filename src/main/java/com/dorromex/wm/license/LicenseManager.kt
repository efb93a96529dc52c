/*
 * Manages the app's license and free-trial state on the device. Every value is kept in one private
 * SharedPreferences file, and JSON is exchanged with the server address that getServerUrl returns,
 * through postJson. activate stores the license fields, verify re-checks them online, and
 * deactivate wipes them. When the server cannot be reached, verify accepts the license for seven
 * days after the last successful check. When no license is active, verify hands off to checkTrial,
 * which caches the server's trial window and then enforces it locally with a clock-rollback check.
 */
package com.dorromex.wm.license

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * The Context is used only for the preferences file and the content resolver, and the class keeps
 * no other fields. Several instances over the same context therefore read and write the same
 * stored values.
 */
class LicenseManager(private val context: Context) {

    /**
     * Every getter and setter below reads or writes this one file. clearLocalActivation removes
     * the license keys but leaves the trial keys and the fallback device ID in place.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("app_license_vault", Context.MODE_PRIVATE)

    /**
     * Returns the Android ID of the device, or a persisted random fallback ID
     * if the Android ID is missing, blank or the known shared emulator value.
     */
    fun getDeviceId(): String {
        // Any exception from the settings lookup is treated like a missing ID, so a failed lookup
        // drops to the fallback instead of propagating.
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        }
        
        // The null check comes first, so the blank check after it only runs on a non-null ID. A
        // null, the listed fixed value or a blank string all count as unusable.
        val isBlacklisted = androidId == null || androidId == "9774d56d682e549c" ||
                            androidId.isBlank()

        if (!isBlacklisted) {
            // The !! cannot fail here, because isBlacklisted is true for null.
            return androidId!!
        } else {
            // Fallback: Read/Generate persistent random device identifier
            val keyFallback = "device_fallback_hardware_id"
            // Reading the stored value first keeps the ID stable across calls and restarts. Only
            // the first call with an unusable Android ID generates one.
            var fallbackId = prefs.getString(keyFallback, null)
            if (fallbackId.isNullOrBlank()) {
                val prefix = "DEVICE"
                // Example: a UUID's 32 hex digits lose their dashes, and the first 16 are kept and
                // uppercased. The result is an ID of the form DEVICE_ plus 16 characters, 23 in
                // all.
                val randomChunk = java.util.UUID.randomUUID().toString().replace("-", "").take(16).uppercase()
                fallbackId = "${prefix}_${randomChunk}"
                // apply writes to disk asynchronously, but the in-memory preferences change at
                // once, so a second call in the same process sees the same ID.
                prefs.edit().putString(keyFallback, fallbackId).apply()
            }
            return fallbackId
        }
    }

    /**
     * Gets a user-readable hardware identification profile.
     */
    fun getDeviceModel(): String {
        // Only the first character is titlecased. For example, a manufacturer of 'xyz' becomes
        // 'Xyz', and the rest of the string is left as it is.
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        return "$manufacturer ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"
    }

    /**
     * Checks if the saved SharedPreferences indicate a valid activation key.
     */
    fun isActivated(): Boolean {
        // activate sets this flag, and a failed verify or clearLocalActivation clears it. The flag
        // decides whether verify and checkTrial take the license path or the trial path.
        return prefs.getBoolean("is_activated", false)
    }

    /**
     * Retrieves the saved license key quickly.
     */
    fun getSavedKey(): String? {
        return prefs.getString("license_key", null)
    }

    /**
     * Retrieves saved license details locally.
     */
    fun getTier(): String {
        // This getter and the ones after it fall back to a fixed default when the key is absent.
        // The elvis only covers the nullable return type of getString.
        return prefs.getString("tier", "FREE") ?: "FREE"
    }

    fun getExpiresAt(): String {
        return prefs.getString("expires_at", "Lifetime") ?: "Lifetime"
    }

    fun getCustomerName(): String {
        return prefs.getString("customer_name", "Licensed User") ?: "Licensed User"
    }

    fun getSavedToken(): String {
        return prefs.getString("token", "") ?: ""
    }

    /**
     * Zero means no successful activation or verification is on record. verify's offline branch
     * treats zero as outside the grace window.
     */
    fun getLastVerifiedTime(): Long {
        return prefs.getLong("last_verified_at", 0L)
    }

    /**
     * Stored or defaulted dynamic server URL.
     */
    fun getServerUrl(): String {
        // A value stored under server_url_override takes precedence over the built-in address.
        // Nothing in this class writes that key.
        return prefs.getString("server_url_override", null) ?: "https://vendor.example/apps_suite/license.php"
    }

    /**
     * Activates the license online.
     */
    suspend fun activate(key: String): ActivationResult = withContext(Dispatchers.IO) {
        // Trimming and uppercasing normalise the key, so ' abcd-1234 ' becomes 'ABCD-1234'. A key
        // made only of whitespace is rejected without a request.
        val cleanKey = key.trim().uppercase()
        if (cleanKey.isBlank()) {
            return@withContext ActivationResult.Failure("Please enter a valid License Key.")
        }

        try {
            val requestJson = JSONObject().apply {
                put("action", "activate")
                put("app_slug", "weathermonitor")
                put("license_key", cleanKey)
                put("device_id", getDeviceId())
                put("device_model", getDeviceModel())
                put("app_version", "1.0.1")
            }

            // A non-2xx body is still parsed, because postJson reads the error stream in that
            // case. A body that is not JSON throws and lands in the catch below.
            val responseStr = postJson(getServerUrl(), requestJson)
            val responseJson = JSONObject(responseStr)

            val isSuccess = responseJson.optBoolean("success", false)
            if (isSuccess) {
                // Missing fields get defaults, so a bare success response still activates with
                // tier PRO and a Lifetime expiry.
                val tier = responseJson.optString("tier", "PRO")
                val expiresAt = responseJson.optString("expires_at", "Lifetime")
                val customerName = responseJson.optString("customer_name", "Valued Customer")
                val token = responseJson.optString("token", "")
                val message = responseJson.optString("message", "License Activated Successfully!")

                // Persist activation details
                prefs.edit().apply {
                    putBoolean("is_activated", true)
                    putString("license_key", cleanKey)
                    putString("tier", tier)
                    putString("expires_at", expiresAt)
                    putString("customer_name", customerName)
                    putString("token", token)
                    // The timestamp recorded here starts the seven-day window that verify checks
                    // when the server cannot be reached.
                    putLong("last_verified_at", System.currentTimeMillis())
                    apply()
                }

                return@withContext ActivationResult.Success(message, tier, expiresAt, customerName)
            } else {
                val errorMsg = responseJson.optString("error", "Activation failed. Please verify your key.")
                // Both flags come from case-insensitive substring matches on the server's message.
                // 'Device limit reached' sets isLimit and 'Key expired' sets isExpired, and both
                // can be true at once.
                val isLimit = errorMsg.contains("limit", true) || errorMsg.contains("devices", true)
                val isExpired = errorMsg.contains("expired", true)
                return@withContext ActivationResult.Failure(errorMsg, isLimit, isExpired)
            }
        } catch (e: Exception) {
            // Any exception, including a malformed JSON reply, is reported with this network
            // wording, and nothing is written to preferences.
            val errorMsg = "Network error: Unable to contact license server. ${e.localizedMessage ?: "Please check your connection."}"
            return@withContext ActivationResult.Failure(errorMsg)
        }
    }

    /**
     * Verifies the license key online.
     * Implements a 7-day offline grace period.
     */
    suspend fun verify(): LicenseState = withContext(Dispatchers.IO) {
        // Without a stored activation flag or key, the method returns the trial state instead of
        // sending a verify request.
        if (!isActivated()) {
            return@withContext checkTrial()
        }

        val key = getSavedKey()
        if (key == null) {
            return@withContext checkTrial()
        }

        try {
            val requestJson = JSONObject().apply {
                put("action", "verify")
                put("app_slug", "weathermonitor")
                put("license_key", key)
                put("device_id", getDeviceId())
            }

            val responseStr = postJson(getServerUrl(), requestJson)
            val responseJson = JSONObject(responseStr)

            val isSuccess = responseJson.optBoolean("success", false)
            if (isSuccess) {
                // Fields the server omits keep their stored values. The customer name and token
                // always come from preferences, not from this response.
                val currentTier = responseJson.optString("tier", getTier())
                val currentExpiry = responseJson.optString("expires_at", getExpiresAt())

                prefs.edit().apply {
                    putLong("last_verified_at", System.currentTimeMillis())
                    putString("tier", currentTier)
                    putString("expires_at", currentExpiry)
                    apply()
                }

                return@withContext LicenseState.Active(
                    licenseKey = key,
                    customerName = getCustomerName(),
                    tier = currentTier,
                    expiresAt = currentExpiry,
                    token = getSavedToken()
                )
            } else {
                // Any failed verification clears the activation flag before the status is mapped,
                // so later calls take the trial path until activate runs again. The stored key and
                // other license fields remain.
                val status = responseJson.optString("status", "")
                val errorMsg = responseJson.optString("error", "License verification failed.")

                // Handle status changes from server
                prefs.edit().putBoolean("is_activated", false).apply()
                
                // Status matching ignores case. EXPIRED, UNBOUND, SUSPENDED and REVOKED each
                // return Locked, with the server's own spelling inserted into the last message.
                // Any other or missing status goes to checkTrial, which now sees the flag cleared.
                return@withContext if (status.equals("EXPIRED", true)) {
                    LicenseState.Locked("Your license has expired. Please renew your plan.")
                } else if (status.equals("UNBOUND", true)) {
                    LicenseState.Locked("This device has been unlinked from the license.")
                } else if (status.equals("SUSPENDED", true) || status.equals("REVOKED", true)) {
                    LicenseState.Locked("This license has been $status by administration.")
                } else {
                    checkTrial() // Fall back to the trial if no valid plan
                }
            }
        } catch (e: Exception) {
            // Server unreachable: apply the 7-day offline grace period
            val lastCheck = getLastVerifiedTime()
            val nowMs = System.currentTimeMillis()
            // Seven days equal 604,800,000 ms.
            val graceMs = 7L * 24L * 3600L * 1000L // 7 days in milliseconds
            
            // Example: a last check six days ago passes (518,400,000 < 604,800,000) and the cached
            // license is returned, while lastCheck 0 always locks. A reply that fails to parse
            // also lands in this catch, not only a lost connection.
            return@withContext if (lastCheck > 0 && (nowMs - lastCheck) < graceMs) {
                LicenseState.Active(
                    licenseKey = key,
                    customerName = getCustomerName(),
                    tier = getTier(),
                    expiresAt = getExpiresAt(),
                    token = getSavedToken()
                )
            } else {
                LicenseState.Locked("Offline grace period expired (7 days). Please connect to the internet to verify your license.")
            }
        }
    }

    /**
     * Resets local device authorization status and calls deactivation endpoint.
     */
    suspend fun deactivate(): Result<String> = withContext(Dispatchers.IO) {
        // The device ID is read before the key check, so it may create the fallback ID even when
        // no request is sent.
        val key = getSavedKey()
        val deviceId = getDeviceId()
        
        // With no stored key there is nothing to send, so only the local state is cleared.
        if (key.isNullOrBlank()) {
            clearLocalActivation()
            return@withContext Result.success("Device unregistered locally.")
        }

        try {
            val requestJson = JSONObject().apply {
                put("action", "deactivate")
                put("license_key", key)
                put("device_id", deviceId)
            }

            val responseStr = postJson(getServerUrl(), requestJson)
            val responseJson = JSONObject(responseStr)

            // Local data is cleared as soon as a reply parses, whatever it says. If parsing fails,
            // the catch clears it too, so every path with a key ends with the activation removed.
            clearLocalActivation()

            val isSuccess = responseJson.optBoolean("success", false)
            // Every branch returns Result.success, and only the message differs. The server's text
            // is used when it reports success.
            return@withContext if (isSuccess) {
                Result.success(responseJson.optString("message", "Device unregistered successfully."))
            } else {
                Result.success("Device unregistered locally.")
            }
        } catch (e: Exception) {
            // Deactivate locally even when the server is unreachable
            clearLocalActivation()
            return@withContext Result.success("Device unregistered locally.")
        }
    }

    /**
     * The activation flag is written as false instead of being removed. Trial keys and the
     * fallback device ID are left alone, so a deactivated device goes back to its existing trial
     * state.
     */
    private fun clearLocalActivation() {
        prefs.edit().apply {
            putBoolean("is_activated", false)
            remove("license_key")
            remove("token")
            remove("tier")
            remove("expires_at")
            remove("customer_name")
            remove("last_verified_at")
            apply()
        }
    }

    // Cached trial status
    fun isTrialInitialized() = prefs.getBoolean("trial_initialized", false)
    /**
     * Filled by a successful online trial check. It is empty when the server sent no token or no
     * check has succeeded.
     */
    fun getTrialToken() = prefs.getString("trial_token", "") ?: ""

    fun getTrialExpiresEpoch(): Long {
        return prefs.getLong("trial_expires_epoch", 0L)
    }

    /**
     * Checks the free trial state initialized on the web server.
     * Uses clock-tamper protection via epoch timestamp tracking.
     */
    suspend fun checkTrial(): LicenseState = withContext(Dispatchers.IO) {
        // A stored activation takes precedence, so the trial state is only computed when the
        // activation flag is false.
        if (isActivated()) {
            return@withContext verify() // Default to license
        }
        
        val now = System.currentTimeMillis()
        // Both timestamps are read before any request and reused by the offline branch below.
        val lastKnownEpoch = prefs.getLong("trial_last_known_epoch", 0L)
        val expiresEpoch = prefs.getLong("trial_expires_epoch", 0L)
        
        // 1. Tamper Check: If we already have an initialized trial, and the current system clock 
        // is behind the last known epoch by more than a 60 seconds margin, the clock is tampered!
        if (isTrialInitialized() && lastKnownEpoch > 0 && now < lastKnownEpoch - 60000L) {
            // Example: with a last known time T, a clock reading of T minus 61,000 ms is rejected,
            // while T minus 30,000 ms passes. The check is skipped until a trial is initialized
            // and a last known time is stored.
            prefs.edit().putBoolean("cached_trial_active", false).apply()
            return@withContext LicenseState.TrialExpired("Clock rollback detected. Please restore the correct device date & time to continue your trial.")
        }
        
        // 2. Local Expiry Check: the locally stored expiry timestamp is checked first,
        // so repeat launches while offline cannot exceed it.
        if (isTrialInitialized() && expiresEpoch > 0 && now >= expiresEpoch) {
            // Once the cached expiry has passed, the server is not contacted again, so the expired
            // state remains even if the server would report time left. Nothing in this class
            // removes these trial keys.
            prefs.edit().apply {
                putBoolean("cached_trial_active", false)
                putInt("cached_trial_days_left", 0)
                apply()
            }
            return@withContext LicenseState.TrialExpired("Your free trial has ended. Please purchase or activate a license.")
        }
        
        // Try online check / initial setup
        try {
            val requestJson = JSONObject().apply {
                put("action", "check_trial")
                put("app_slug", "weathermonitor")
                put("app_name", "Weather Monitor Pro")
                put("device_id", getDeviceId())
                put("device_model", getDeviceModel())
            }

            val responseStr = postJson(getServerUrl(), requestJson)
            val responseJson = JSONObject(responseStr)

            // Absent fields default to an active seven-day trial: days_left 7, seconds_left
            // 604,800 and an expiry seven days from now.
            val active = responseJson.optBoolean("trial_active", true)
            val daysLeft = responseJson.optInt("days_left", 7)
            val secondsLeft = responseJson.optInt("seconds_left", daysLeft * 86400)
            val message = responseJson.optString("message", if (active) "Trial is active ($daysLeft days remaining)." else "Trial has expired.")
            val expiresMs = responseJson.optLong("trial_expires_epoch", System.currentTimeMillis() + (daysLeft.toLong() * 24L * 3600L * 1000L))
            val token = responseJson.optString("token", "")

            // Cache these trial details
            prefs.edit().apply {
                putBoolean("trial_initialized", true)
                putBoolean("cached_trial_active", active)
                putInt("cached_trial_days_left", daysLeft)
                putString("cached_trial_message", message)
                putLong("trial_expires_epoch", expiresMs)
                putString("trial_token", token)
                putLong("trial_last_known_epoch", System.currentTimeMillis()) // Update last-known-epoch to defend tampering
                apply()
            }

            // A trial counts as running while either counter is positive. For example, days_left 0
            // with seconds_left 3600 still returns Trial(0, 3600, ...).
            if (active && (daysLeft > 0 || secondsLeft > 0)) {
                return@withContext LicenseState.Trial(daysLeft, secondsLeft, message)
            } else {
                // The server's message is used even for expiry, and the fixed text replaces it
                // only when it is blank.
                val postMessage = if (message.isNotBlank()) message else "Your free trial has ended. Please purchase or activate a license."
                return@withContext LicenseState.TrialExpired(postMessage)
            }
        } catch (e: Exception) {
            // Handshake requested!
            if (!isTrialInitialized()) {
                return@withContext LicenseState.HandshakeRequired("One-time internet connection required to start your free trial. Afterwards, Weather Monitor works 100% offline!")
            }
            
            // Local-only expiry check against the cached trial window
            val remainingMs = if (expiresEpoch > 0) (expiresEpoch - now) else 0L
            // Days are rounded up and seconds truncated. For example, 1.5 days left (129,600,000
            // ms) gives daysLeft 2 and secondsLeft 129,600.
            val daysLeft = if (remainingMs > 0) Math.ceil(remainingMs / (24.0 * 3600.0 * 1000.0)).toInt() else 0
            val secondsLeft = if (remainingMs > 0) (remainingMs / 1000L).toInt() else 0
            
            // daysLeft is positive exactly when remainingMs is, so this branch is taken when the
            // cached expiry is zero or already past.
            if (daysLeft <= 0 && remainingMs <= 0) {
                return@withContext LicenseState.TrialExpired("Your free trial has expired. Please connect to activate a license.")
            } else {
                // Update last known epoch to prevent tampering during offline days
                prefs.edit().apply {
                    // Taking the maximum keeps the stored floor from moving backwards, even after
                    // the clock is set back by less than the 60-second margin.
                    putLong("trial_last_known_epoch", Math.max(lastKnownEpoch, now))
                    putInt("cached_trial_days_left", daysLeft)
                    apply()
                }
                return@withContext LicenseState.Trial(daysLeft, secondsLeft, "Trial active ($daysLeft days remaining offline).")
            }
        }
    }

    /**
     * Queries the server to check if a new version is available.
     */
    suspend fun checkForUpdates(): UpdateInfo? = withContext(Dispatchers.IO) {
        // A network error, a non-JSON reply and a success of false all yield null, so callers
        // cannot tell them apart.
        try {
            val requestJson = JSONObject().apply {
                put("action", "check_update")
                put("app_slug", "weathermonitor")
            }

            val responseStr = postJson(getServerUrl(), requestJson)
            val responseJson = JSONObject(responseStr)

            val success = responseJson.optBoolean("success", false)
            if (success) {
                val appName = responseJson.optString("app_name", "Weather Monitor Pro")
                val latestVersion = responseJson.optString("latest_version", "1.0.1")
                val minRequirements = responseJson.optString("min_requirements", "Android 8.0+")
                val downloadUrlRaw = responseJson.optString("download_url", "").trim()
                val fileSize = responseJson.optString("file_size", "15.5 MB")
                val featuresRaw = responseJson.optString("features", "").trim()
                val releaseNotes = if (featuresRaw.isBlank()) {
                    "• Performance improvements & real-time Doppler radar stability\n• Severe storm alert enhancements\n• Unified Titan license & update security engine"
                } else {
                    featuresRaw
                }

                // A blank value, or one starting with download.php, falls back to the built-in
                // download endpoint. Absolute http or https URLs are kept. Other relative paths
                // are joined to the server's base path after leading slashes are stripped, so
                // '/files/app.apk' and 'files/app.apk' give the same result.
                val downloadUrl = if (downloadUrlRaw.isNotBlank() && !downloadUrlRaw.startsWith("download.php")) {
                    if (downloadUrlRaw.startsWith("http://") || downloadUrlRaw.startsWith("https://")) {
                        downloadUrlRaw
                    } else {
                        "https://vendor.example/apps_suite/${downloadUrlRaw.trimStart('/')}"
                    }
                } else {
                    "https://vendor.example/apps_suite/download.php?app=weathermonitor"
                }

                // The current version is the same fixed string that is sent in requests and the
                // User-Agent, so all these literals must change together.
                val isNewer = isVersionNewer(latestVersion, "1.0.1")

                return@withContext UpdateInfo(
                    appName = appName,
                    latestVersion = latestVersion,
                    currentVersion = "1.0.1",
                    downloadUrl = downloadUrl,
                    fileSize = fileSize,
                    features = releaseNotes,
                    minRequirements = minRequirements,
                    isUpdateAvailable = isNewer
                )
            } else {
                return@withContext null
            }
        } catch (e: Exception) {
            return@withContext null
        }
    }

    /**
     * Compares semantic versions (e.g. "1.0.0" vs "1.0.1")
     */
    fun isVersionNewer(serverVersion: String, currentVersion: String): Boolean {
        try {
            // Each segment keeps only its digits, and a segment with no digits becomes 0. For
            // example, '1.0.1-beta' parses to [1, 0, 1] and '1.x' to [1, 0].
            val sParts = serverVersion.trim().split(".").map { it.filter { char -> char.isDigit() }.toIntOrNull() ?: 0 }
            val cParts = currentVersion.trim().split(".").map { it.filter { char -> char.isDigit() }.toIntOrNull() ?: 0 }

            // The shorter list is padded with zeros. '1.2' against '1.0.1' is decided at index 1
            // (2 > 0, so true), while '1.0' against '1.0.0' compares equal and returns false.
            val maxLen = maxOf(sParts.size, cParts.size)
            for (i in 0 until maxLen) {
                val sPart = sParts.getOrElse(i) { 0 }
                val cPart = cParts.getOrElse(i) { 0 }
                if (sPart > cPart) return true
                if (sPart < cPart) return false
            }
            return false
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Sends the payload as a UTF-8 JSON POST and returns the whole response body as text. It
     * throws on connection, timeout or I/O errors, and every caller catches these and maps them to
     * its own fallback result.
     */
    private fun postJson(urlString: String, payload: JSONObject): String {
        val url = URL(urlString)
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "WeatherMonitor-Android/1.0.1")
        // Each timeout is 9,000 ms, so a slow connect followed by a slow read can hold the IO
        // thread for about 18 seconds.
        connection.connectTimeout = 9000 // 9 seconds timeout
        connection.readTimeout = 9000
        connection.doOutput = true

        // The body is written and the writer closed before the response code is read, which is
        // what completes the request.
        OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
            writer.write(payload.toString())
            writer.flush()
        }

        val responseCode = connection.responseCode
        val stream = if (responseCode in 200..299) {
            connection.inputStream
        } else {
            // Error responses are read from the error stream so their JSON error text reaches the
            // callers. When there is no error stream, the input stream is tried, and any exception
            // it raises goes to the caller's catch.
            connection.errorStream ?: connection.inputStream
        }

        return BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { reader ->
            reader.readText()
        }
    }
}
