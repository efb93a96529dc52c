package com.dorromex.wm.license

object LicenseConfig {
    const val APP_NAME = "Weather Monitor Pro"
    const val APP_SLUG = "weathermonitor"
    const val APP_VERSION = "1.0.1"
    const val SERVER_URL = "https://apps-vendor.example/apps_suite/license.php"
    const val STORE_URL = "https://apps-vendor.example/apps_suite/product.php?slug=weathermonitor"
    const val PORTAL_URL = "https://apps-vendor.example/apps_suite/portal.php"
    
    // Grace period of 7 days (in milliseconds) to run offline
    const val OFFLINE_GRACE_PERIOD_MILLIS = 7L * 24L * 60L * 60L * 1000L
    
    // Default trial window in days
    const val DEFAULT_TRIAL_DAYS = 7
}
