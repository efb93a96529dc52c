/*
 * Names eight weather conditions as a fixed set of atmosphere choices.
 */
package com.dorromex.wm.ui.components

enum class AtmosphereType {
    SUNNY_DAY, CLEAR_NIGHT, CLOUDY_OVERCAST, RAIN_SHOWERS, THUNDERSTORM_LIGHTNING, SNOW_BLIZZARD, FOG_MIST, WINDY_STORM
}
