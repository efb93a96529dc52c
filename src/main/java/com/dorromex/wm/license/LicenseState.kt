/*
 * States a license check can report: still checking, a trial with time left, an expired trial, an
 * active license with key and token, locked with a reason, or a pending handshake.
 */
package com.dorromex.wm.license

sealed interface LicenseState {
    object Checking : LicenseState
    
    data class Trial(
        val daysLeft: Int,
        val secondsLeft: Int,
        val message: String
    ) : LicenseState
    
    data class TrialExpired(
        val message: String
    ) : LicenseState
    
    data class Active(
        val licenseKey: String,
        val customerName: String,
        val tier: String,
        val expiresAt: String,
        val token: String
    ) : LicenseState
    
    data class Locked(
        val reason: String
    ) : LicenseState
    
    data class HandshakeRequired(
        val message: String
    ) : LicenseState
}
