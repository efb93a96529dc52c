/*
 * Declares the app's dark colour palette as Compose Color values in 0xAARRGGBB form, then exposes
 * the same values under older capitalised names and under lower-case names. The alias groups only
 * copy values from the first block, so a colour is changed in one place and every alias follows.
 * The radar colours are separate constants even where their values match. Top-level vals in one
 * file are initialised in textual order, so each alias must stay below the value it reads.
 */
package com.dorromex.wm.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Geometric Precision Palette ─────────────────────────────────────────
val GeometricBackground    = Color(0xFF0F1115)
val GeometricSurface       = Color(0xFF1B1F26)
val GeometricSurfaceElevated = Color(0xFF16191E)
val GeometricInnerSurface  = Color(0xFF14171D)
/**
 * The top byte is alpha: 0x1A is 26 of 255, about 10% white, so borders only faintly lighten the
 * surface beneath. The subtle variant below uses 0x0D, about 5%.
 */
val GeometricBorder        = Color(0x1AFFFFFF)
val GeometricBorderSubtle  = Color(0x0DFFFFFF)

val GeometricBlue          = Color(0xFFA8C7FA)
val GeometricBlueDark      = Color(0xFF004A77)
/**
 * Same blue as GeometricBlue at about 10% alpha for pill fills, with 0x33 (about 20%) for its
 * border.
 */
val GeometricBluePillBg    = Color(0x1AA8C7FA)
val GeometricBlueBorder    = Color(0x33A8C7FA)

val GeometricGreen         = Color(0xFF4ADE80)
val GeometricAmber         = Color(0xFFFBBF24)
val GeometricCoral         = Color(0xFFF87171)
val GeometricViolet        = Color(0xFFC084FC)

val GeometricAlertBg       = Color(0xFF3C0907)
/**
 * The border shares the alert text colour at 0x33 alpha, about 20% opacity.
 */
val GeometricAlertBorder   = Color(0x33F2B8B5)
val GeometricAlertText     = Color(0xFFF2B8B5)

val GeometricTextPrimary   = Color(0xFFF1F5F9)
val GeometricTextSecondary = Color(0xFF94A3B8)
val GeometricTextMuted     = Color(0xFF64748B)

// ─── Legacy Aliases (uses Geometric Precision values) ────────────────────
val MidnightDark    = GeometricBackground
val NavySurface     = GeometricSurface
/**
 * Resolves through NavySurface to GeometricSurface, so all three hold the same value.
 */
val CardBackground  = NavySurface
val CardBorder      = GeometricBorder
val SkyBluePrimary  = GeometricBlue
val SkyBlueDark     = GeometricBlueDark
val AmberAccent     = GeometricAmber
val EmeraldSuccess  = GeometricGreen
val CoralDanger     = GeometricCoral
val VioletAccent    = GeometricViolet
val TextPrimary     = GeometricTextPrimary
val TextSecondary   = GeometricTextSecondary
val TextMuted       = GeometricTextMuted

// ─── Weather Radar Chart Colors ──────────────────────────────────────────
val RadarLightRain    = Color(0xFF38BDF8)
/**
 * From moderate rain up, these repeat the green, amber, coral and violet palette values but are
 * separate constants, so editing GeometricGreen leaves RadarModerateRain unchanged.
 */
val RadarModerateRain = Color(0xFF4ADE80)
val RadarHeavyRain    = Color(0xFFFBBF24)
val RadarSevereStorm  = Color(0xFFF87171)
val RadarHailStorm    = Color(0xFFC084FC)

// ─── Lower-case Aliases (the names the screens and cards import) ─────────
/**
 * On the JVM a lower-case name would get the same getter as its capitalised twin (getGeometricBlue),
 * so each alias's getter is given its own JVM name.
 */
@get:JvmName("geometricBackgroundAlias") val geometricBackground = GeometricBackground
@get:JvmName("geometricSurfaceAlias") val geometricSurface = GeometricSurface
@get:JvmName("geometricSurfaceElevatedAlias") val geometricSurfaceElevated = GeometricSurfaceElevated
@get:JvmName("geometricInnerSurfaceAlias") val geometricInnerSurface = GeometricInnerSurface
@get:JvmName("geometricBorderSubtleAlias") val geometricBorderSubtle = GeometricBorderSubtle
@get:JvmName("geometricBlueAlias") val geometricBlue = GeometricBlue
@get:JvmName("geometricBlueDarkAlias") val geometricBlueDark = GeometricBlueDark
@get:JvmName("geometricBluePillBgAlias") val geometricBluePillBg = GeometricBluePillBg
@get:JvmName("geometricBlueBorderAlias") val geometricBlueBorder = GeometricBlueBorder
@get:JvmName("geometricGreenAlias") val geometricGreen = GeometricGreen
@get:JvmName("geometricAmberAlias") val geometricAmber = GeometricAmber
@get:JvmName("geometricCoralAlias") val geometricCoral = GeometricCoral
@get:JvmName("geometricVioletAlias") val geometricViolet = GeometricViolet
@get:JvmName("geometricAlertBgAlias") val geometricAlertBg = GeometricAlertBg
@get:JvmName("geometricAlertBorderAlias") val geometricAlertBorder = GeometricAlertBorder
@get:JvmName("geometricAlertTextAlias") val geometricAlertText = GeometricAlertText
@get:JvmName("geometricTextPrimaryAlias") val geometricTextPrimary = GeometricTextPrimary
@get:JvmName("geometricTextSecondaryAlias") val geometricTextSecondary = GeometricTextSecondary
@get:JvmName("geometricTextMutedAlias") val geometricTextMuted = GeometricTextMuted
@get:JvmName("radarLightRainAlias") val radarLightRain = RadarLightRain
@get:JvmName("radarModerateRainAlias") val radarModerateRain = RadarModerateRain
@get:JvmName("radarHeavyRainAlias") val radarHeavyRain = RadarHeavyRain
@get:JvmName("radarSevereStormAlias") val radarSevereStorm = RadarSevereStorm
@get:JvmName("radarHailStormAlias") val radarHailStorm = RadarHailStorm
