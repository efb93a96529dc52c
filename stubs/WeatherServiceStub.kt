/*
 * Stand-in for the three public Open-Meteo services the app calls: forecast (v1/forecast), air
 * quality (v1/air-quality) and geocoding (v1/search). One HttpServer on 127.0.0.1 answers the three
 * paths with the query parameters the app sends and computes every answer from the request: the
 * weather from the coordinates, the date and the hour (a seasonal and daily temperature curve, the
 * sun's position for sunrise, sunset, day/night and UV, and a fixed per-place, per-day and per-hour
 * variation for rain, wind and pressure), the air quality from the coordinates, and the city search
 * over stubs/cities.csv (read from the working directory) by case-insensitive name prefix.
 * timezone=auto is answered with a whole-hour UTC offset derived from the longitude (longitude / 15,
 * rounded), not the place's civil time zone; any other zone name is used at its current offset.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.tan

class WeatherServiceStub {
    private lateinit var server: HttpServer
    private lateinit var cities: List<List<String>>

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): WeatherServiceStub {
        // name,country,admin1,latitude,longitude after a header line; an empty admin1 is left out.
        cities = File("stubs/cities.csv").readLines(Charsets.UTF_8).drop(1).filter { it.isNotBlank() }.map { it.split(',') }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/v1/forecast") { answer(it, ::forecast) }
        server.createContext("/v1/air-quality") { answer(it, ::airQuality) }
        server.createContext("/v1/search") { answer(it, ::search) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private class BadRequest(reason: String) : Exception(reason)

    /** Runs one endpoint; a bad parameter gets HTTP 400 with the service's error object. */
    private fun answer(exchange: HttpExchange, endpoint: (Map<String, String>) -> String) {
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val (status, body) = try {
            200 to endpoint(params)
        } catch (e: BadRequest) {
            400 to obj("error" to "true", "reason" to str(e.message!!))
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun coordinate(params: Map<String, String>, name: String, limit: Double): Double {
        val raw = params[name] ?: throw BadRequest("Parameter '$name' is required")
        val value = raw.toDoubleOrNull() ?: throw BadRequest("Parameter '$name' must be a number. Given: $raw")
        if (value !in -limit..limit) throw BadRequest("Parameter '$name' must be in range of -$limit to $limit. Given: $raw")
        return value
    }

    /** Hourly series from 00:00 of today, 7 days, and the daily values of those days. */
    private fun forecast(params: Map<String, String>): String {
        val lat = coordinate(params, "latitude", 90.0)
        val lon = coordinate(params, "longitude", 180.0)
        val zone = params["timezone"] ?: "GMT"
        val offset = if (zone == "auto") ZoneOffset.ofHours((lon / 15).roundToInt()) else try {
            ZoneId.of(zone).rules.getOffset(Instant.now())
        } catch (e: DateTimeException) {
            throw BadRequest("Invalid timezone: $zone")
        }
        val hours = offset.totalSeconds / 3600
        val zoneName = if (zone != "auto") zone else if (hours == 0) "GMT" else "GMT%+d".format(hours)
        val today = LocalDate.now(offset)
        // The forecast always covers seven days from today, and any forecast_days parameter is
        // ignored; Open-Meteo honours that parameter and uses seven days only as its default.
        val days = (0L until 7L).map { Day(lat, lon, today.plusDays(it), offset) }
        // Latitude and longitude echo the request, rounded to four places, whereas Open-Meteo
        // answers with the coordinates of the grid cell it used.
        val fields = mutableListOf("latitude" to num(lat, 4), "longitude" to num(lon, 4),
            "utc_offset_seconds" to "${offset.totalSeconds}", "timezone" to str(zoneName))
        if (params["current_weather"] == "true") {
            val now = days[0].hours[LocalDateTime.now(offset).hour]
            fields += "current_weather" to obj("time" to str(CLOCK.format(now.time)), "interval" to "3600",
                "temperature" to num(now.temp), "windspeed" to num(now.wind), "winddirection" to "${now.direction}",
                "is_day" to "${now.isDay}", "weathercode" to "${now.code}")
        }
        // No hourly_units or daily_units objects are written, although Open-Meteo sends them
        // alongside its hourly and daily series.
        params["hourly"]?.let { fields += "hourly" to series(it, days.flatMap { d -> d.hours }, HOURLY) { h -> CLOCK.format(h.time) } }
        params["daily"]?.let { fields += "daily" to series(it, days, DAILY) { d -> d.date.toString() } }
        return obj(*fields.toTypedArray())
    }

    /** The current values of the place, the same at every hour. */
    private fun airQuality(params: Map<String, String>): String {
        val lat = coordinate(params, "latitude", 90.0)
        val lon = coordinate(params, "longitude", 180.0)
        // Pollution load 0..1: varies from place to place, highest in the populous 10-45 degree belt.
        val load = noise(lat, lon, 0, 9) * (0.3 + 0.7 * cos(Math.toRadians(lat - 28)).coerceAtLeast(0.0).pow(4))
        val pm25 = 2 + 70 * load * load
        val pm10 = 3 + 1.5 * pm25
        val values = mapOf(
            "us_aqi" to "${maxOf(index(pm25, US_PM25), index(pm10, US_PM10))}",
            "european_aqi" to "${maxOf(index(pm25, EU_PM25), index(pm10, EU_PM10))}",
            "pm10" to num(pm10), "pm2_5" to num(pm25),
            "carbon_monoxide" to num(120 + 500 * load), "nitrogen_dioxide" to num(3 + 55 * load),
            "sulphur_dioxide" to num(1 + 18 * load), "ozone" to num(85 - 40 * load))
        // Any timezone parameter is ignored, and the answer is always given in GMT with offset 0;
        // the Open-Meteo air-quality service applies a requested timezone to its times.
        val fields = mutableListOf("latitude" to num(lat, 4), "longitude" to num(lon, 4),
            "utc_offset_seconds" to "0", "timezone" to str("GMT"))
        params["current"]?.let { requested ->
            val now = LocalDateTime.now(ZoneOffset.UTC).withMinute(0).withSecond(0).withNano(0)
            fields += "current" to obj("time" to str(CLOCK.format(now)), "interval" to "3600",
                *names(requested).map { it to (values[it] ?: throw BadRequest("Unknown variable '$it'")) }.toTypedArray())
        }
        return obj(*fields.toTypedArray())
    }

    /** Cities whose name starts with the query, ignoring case; no "results" when none does. */
    private fun search(params: Map<String, String>): String {
        val name = params["name"]?.trim() ?: throw BadRequest("Parameter 'name' is required")
        val count = params["count"]?.toIntOrNull() ?: 10
        val found = cities.filter { name.length >= 2 && it[0].startsWith(name, ignoreCase = true) }.take(count)
        if (found.isEmpty()) return "{}"
        // Each result holds only the name, coordinates, country and admin1; Open-Meteo's results
        // also carry fields such as id, country_code and timezone.
        return obj("results" to found.joinToString(",", "[", "]") { (city, country, admin1, lat, lon) ->
            obj(*listOfNotNull("name" to str(city), "latitude" to lat, "longitude" to lon, "country" to str(country),
                admin1.takeIf { it.isNotEmpty() }?.let { "admin1" to str(it) }).toTypedArray())
        })
    }

    /** The weather of one local hour. */
    private class Hour(lat: Double, lon: Double, val time: LocalDateTime, offset: ZoneOffset) {
        val temp: Double
        val humidity: Int
        val dewPoint: Double
        val apparent: Double
        val probability: Int
        val precipitation: Double
        val rain: Double
        val code: Int
        val pressure: Double
        val visibility: Int
        val wind: Double
        val direction: Int
        val uv: Double
        val isDay: Int

        init {
            val epochHour = time.toEpochSecond(offset) / 3600
            val day = time.toLocalDate().toEpochDay()
            val solarHour = epochHour % 24 + lon / 15
            val elevation = sinElevation(lat, time.dayOfYear, solarHour)
            val daily = sin(2 * Math.PI * (solarHour - 9) / 24)
            val wet = noise(lat, lon, day, 1)
            temp = 27 - 0.0068 * lat * lat + 0.18 * lat * cos(2 * Math.PI * (time.dayOfYear - 200) / 365) +
                4 * daily + 6 * (noise(lat, lon, day, 2) - 0.5) - 3 * wet
            probability = (120 * wet - 30 + 20 * (noise(lat, lon, epochHour, 3) - 0.5)).roundToInt().coerceIn(0, 100)
            precipitation = if (probability >= 50) ((probability - 45) / 5.0).roundToInt() / 10.0 else 0.0
            rain = if (temp > 0.5) precipitation else 0.0
            code = when {
                probability >= 90 && temp >= 20 -> 95
                probability >= 50 -> (if (temp > 0.5) 61 else 71) + if (precipitation >= 1) 4 else if (precipitation >= 0.5) 2 else 0
                probability >= 30 || wet >= 0.55 -> 3
                wet >= 0.4 -> 2
                wet >= 0.25 -> 1
                else -> 0
            }
            humidity = (55 + 0.4 * probability - 10 * daily).roundToInt().coerceIn(15, 100)
            // Magnus formula for the dew point; apparent temperature after Steadman (wind in m/s).
            val gamma = ln(humidity / 100.0) + 17.27 * temp / (237.7 + temp)
            dewPoint = 237.7 * gamma / (17.27 - gamma)
            wind = (4 + 26 * noise(lat, lon, day, 4)) * (0.75 + 0.5 * noise(lat, lon, epochHour, 5))
            direction = (360 * noise(lat, lon, day, 6) + 60 * (noise(lat, lon, epochHour, 7) - 0.5)).roundToInt().mod(360)
            apparent = temp + 0.33 * humidity / 100 * 6.105 * exp(17.27 * temp / (237.7 + temp)) - 0.7 * wind / 3.6 - 4
            pressure = 1025 - 22 * wet + 2 * (noise(lat, lon, epochHour, 8) - 0.5)
            visibility = (2414 * (1 - 0.7 * probability / 100)).roundToInt() * 10
            uv = if (elevation > 0) 11 * elevation.pow(1.4) * (1 - 0.6 * minOf(1.0, 1.4 * wet)) else 0.0
            isDay = if (elevation > 0) 1 else 0
        }
    }

    /** One local day: its 24 hours, and sunrise and sunset where the sun's elevation crosses zero. */
    private class Day(lat: Double, lon: Double, val date: LocalDate, offset: ZoneOffset) {
        val hours = (0L until 24L).map { Hour(lat, lon, date.atStartOfDay().plusHours(it), offset) }
        private val halfDay = Math.toDegrees(acos((-tan(Math.toRadians(lat)) * tan(declination(date.dayOfYear))).coerceIn(-1.0, 1.0))) / 15
        private val noon = 12 - lon / 15 + offset.totalSeconds / 3600.0
        val sunrise: LocalDateTime = date.atStartOfDay().plusMinutes(((noon - halfDay) * 60).roundToLong())
        val sunset: LocalDateTime = date.atStartOfDay().plusMinutes(((noon + halfDay) * 60).roundToLong())
    }

    private companion object {
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

        val HOURLY: Map<String, (Hour) -> String> = mapOf(
            "temperature_2m" to { h -> num(h.temp) },
            "relative_humidity_2m" to { h -> "${h.humidity}" },
            "dew_point_2m" to { h -> num(h.dewPoint) },
            "apparent_temperature" to { h -> num(h.apparent) },
            "precipitation_probability" to { h -> "${h.probability}" },
            "precipitation" to { h -> num(h.precipitation) },
            "rain" to { h -> num(h.rain) },
            "weather_code" to { h -> "${h.code}" },
            "surface_pressure" to { h -> num(h.pressure) },
            "visibility" to { h -> "${h.visibility}" },
            "wind_speed_10m" to { h -> num(h.wind) },
            "wind_direction_10m" to { h -> "${h.direction}" },
            "uv_index" to { h -> num(h.uv, 2) },
            "is_day" to { h -> "${h.isDay}" })

        val DAILY: Map<String, (Day) -> String> = mapOf(
            "weather_code" to { d -> "${d.hours.maxOf { it.code }}" },
            "temperature_2m_max" to { d -> num(d.hours.maxOf { it.temp }) },
            "temperature_2m_min" to { d -> num(d.hours.minOf { it.temp }) },
            "apparent_temperature_max" to { d -> num(d.hours.maxOf { it.apparent }) },
            "apparent_temperature_min" to { d -> num(d.hours.minOf { it.apparent }) },
            "sunrise" to { d -> str(CLOCK.format(d.sunrise)) },
            "sunset" to { d -> str(CLOCK.format(d.sunset)) },
            "precipitation_sum" to { d -> num(d.hours.sumOf { it.precipitation }) },
            "precipitation_probability_max" to { d -> "${d.hours.maxOf { it.probability }}" },
            "wind_speed_10m_max" to { d -> num(d.hours.maxOf { it.wind }) },
            "uv_index_max" to { d -> num(d.hours.maxOf { it.uv }, 2) })

        // Concentration (µg/m³) to index breakpoints: US EPA AQI and the European (EEA) index.
        val US_PM25 = listOf(0.0 to 0, 12.0 to 50, 35.4 to 100, 55.4 to 150, 150.4 to 200, 250.4 to 300, 500.4 to 500)
        val US_PM10 = listOf(0.0 to 0, 54.0 to 50, 154.0 to 100, 254.0 to 150, 354.0 to 200, 424.0 to 300, 604.0 to 500)
        val EU_PM25 = listOf(0.0 to 0, 10.0 to 20, 20.0 to 40, 25.0 to 60, 50.0 to 80, 75.0 to 100, 800.0 to 120)
        val EU_PM10 = listOf(0.0 to 0, 20.0 to 20, 40.0 to 40, 50.0 to 60, 100.0 to 80, 150.0 to 100, 1200.0 to 120)

        fun index(concentration: Double, breakpoints: List<Pair<Double, Int>>): Int {
            val upper = breakpoints.indexOfFirst { it.first >= concentration }.takeIf { it > 0 } ?: return if (concentration <= 0) 0 else breakpoints.last().second
            val (c0, i0) = breakpoints[upper - 1]
            val (c1, i1) = breakpoints[upper]
            return (i0 + (i1 - i0) * (concentration - c0) / (c1 - c0)).roundToInt()
        }

        /** A fixed value in 0..1 for a place, a day or hour index and a purpose. */
        fun noise(lat: Double, lon: Double, index: Long, salt: Int): Double {
            val x = sin(lat * 12.9898 + lon * 78.233 + index * 0.7131 + salt * 4.581) * 43758.5453
            return x - floor(x)
        }

        fun declination(dayOfYear: Int) = Math.toRadians(-23.44 * cos(2 * Math.PI * (dayOfYear + 10) / 365))

        fun sinElevation(lat: Double, dayOfYear: Int, solarHour: Double): Double {
            val phi = Math.toRadians(lat)
            val delta = declination(dayOfYear)
            return sin(phi) * sin(delta) + cos(phi) * cos(delta) * cos(Math.toRadians(15 * (solarHour - 12)))
        }

        fun names(requested: String) = requested.split(',').map { it.trim() }.filter { it.isNotEmpty() }

        /** A "time" column and one column per requested variable, as the service lays out its series. */
        fun <T> series(requested: String, items: List<T>, variables: Map<String, (T) -> String>, time: (T) -> String): String =
            obj("time" to items.joinToString(",", "[", "]") { str(time(it)) }, *names(requested).map { name ->
                val value = variables[name] ?: throw BadRequest("Unknown variable '$name'")
                name to items.joinToString(",", "[", "]") { value(it) }
            }.toTypedArray())

        fun obj(vararg fields: Pair<String, String>) = fields.joinToString(",", "{", "}") { (k, v) -> "${str(k)}:$v" }

        fun str(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

        fun num(v: Double, digits: Int = 1) = String.format(Locale.US, "%.${digits}f", v)
    }
}
