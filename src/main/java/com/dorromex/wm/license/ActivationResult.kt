/*
 * Outcome of an activation attempt: license details on success, or an error message flagged for
 * device-limit or expiry failures.
 */
package com.dorromex.wm.license

sealed class ActivationResult {
    data class Success(
        val message: String,
        val tier: String,
        val expiresAt: String,
        val customerName: String
    ) : ActivationResult()
    
    data class Failure(
        val errorMessage: String,
        val isDeviceLimit: Boolean = false,
        val isExpired: Boolean = false
    ) : ActivationResult()
}
