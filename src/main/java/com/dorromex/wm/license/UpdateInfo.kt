/*
 * Holds one update check's version, download and requirement details as plain text, plus an
 * availability flag.
 */
package com.dorromex.wm.license

data class UpdateInfo(
    val appName: String,
    val latestVersion: String,
    val currentVersion: String,
    val downloadUrl: String,
    val fileSize: String,
    val features: String,
    val minRequirements: String,
    val isUpdateAvailable: Boolean
)
