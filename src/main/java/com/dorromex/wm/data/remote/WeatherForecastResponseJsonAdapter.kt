/*
 * Converts WeatherForecastResponse to and from JSON with Moshi's streaming reader and writer. Each
 * field goes to a per-type adapter that is built once from the Moshi passed to the constructor.
 * Reading walks the object once and matches each key by its position in a fixed name table. A
 * repeated key keeps its last value, and unknown keys are skipped. Latitude and longitude must be
 * present and non-null, while the other fields fall back to null. Writing handles the seven fields
 * in a fixed order.
 */
package com.dorromex.wm.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class WeatherForecastResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<WeatherForecastResponse>() {
    /**
     * The order of these names sets the index that selectName returns, so the when branches in
     * fromJson depend on it; inserting a name shifts every later branch.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of(
            "latitude",
            "longitude",
            "timezone",
            "elevation",
            "current_weather",
            "hourly",
            "daily",
        )

    /**
     * Latitude and longitude share this adapter. Double::class.java is the primitive type, whereas
     * elevation below uses the boxed type so that it can hold null.
     */
    private val doubleAdapter: JsonAdapter<Double> =
        moshi.adapter(
            Double::class.java,
            emptySet(),
            "latitude",
        )

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(
            String::class.java,
            emptySet(),
            "timezone",
        )

    private val nullableDoubleAdapter: JsonAdapter<Double?> =
        moshi.adapter(
            Double::class.javaObjectType,
            emptySet(),
            "elevation",
        )

    private val nullableCurrentWeatherModelAdapter: JsonAdapter<CurrentWeatherModel?> =
        moshi.adapter(
            CurrentWeatherModel::class.java,
            emptySet(),
            "currentWeather",
        )

    private val nullableHourlyWeatherModelAdapter: JsonAdapter<HourlyWeatherModel?> =
        moshi.adapter(
            HourlyWeatherModel::class.java,
            emptySet(),
            "hourly",
        )

    private val nullableDailyWeatherModelAdapter: JsonAdapter<DailyWeatherModel?> =
        moshi.adapter(
            DailyWeatherModel::class.java,
            emptySet(),
            "daily",
        )

    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("WeatherForecastResponse").append(')')
    }

    /**
     * Every field starts as null so that a missing key can be told apart after the loop. A later
     * duplicate key overwrites the earlier value.
     */
    override fun fromJson(reader: JsonReader): WeatherForecastResponse {
        var latitude: Double? = null
        var longitude: Double? = null
        var timezone: String? = null
        var elevation: Double? = null
        var currentWeather: CurrentWeatherModel? = null
        var hourly: HourlyWeatherModel? = null
        var daily: DailyWeatherModel? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null for a required coordinate fails here, inside the loop,
                // with an error that names the field.
                0 -> latitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("latitude", "latitude", reader)
                1 -> longitude = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("longitude", "longitude", reader)
                2 -> timezone = nullableStringAdapter.fromJson(reader)
                3 -> elevation = nullableDoubleAdapter.fromJson(reader)
                4 -> currentWeather = nullableCurrentWeatherModelAdapter.fromJson(reader)
                5 -> hourly = nullableHourlyWeatherModelAdapter.fromJson(reader)
                6 -> daily = nullableDailyWeatherModelAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A coordinate key that never appeared fails here instead; for example, a body with only a
        // longitude throws for latitude after the whole object has been read.
        return WeatherForecastResponse(
            latitude = latitude ?: throw Util.missingProperty("latitude", "latitude", reader),
            longitude = longitude ?: throw Util.missingProperty("longitude", "longitude", reader),
            timezone = timezone,
            elevation = elevation,
            currentWeather = currentWeather,
            hourly = hourly,
            daily = daily,
        )
    }

    override fun toJson(writer: JsonWriter, value_: WeatherForecastResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // The names are written in the same order as the option table used for reading.
        writer.beginObject()
        writer.name("latitude")
        doubleAdapter.toJson(writer, value_.latitude)
        writer.name("longitude")
        doubleAdapter.toJson(writer, value_.longitude)
        writer.name("timezone")
        nullableStringAdapter.toJson(writer, value_.timezone)
        writer.name("elevation")
        nullableDoubleAdapter.toJson(writer, value_.elevation)
        writer.name("current_weather")
        nullableCurrentWeatherModelAdapter.toJson(writer, value_.currentWeather)
        writer.name("hourly")
        nullableHourlyWeatherModelAdapter.toJson(writer, value_.hourly)
        writer.name("daily")
        nullableDailyWeatherModelAdapter.toJson(writer, value_.daily)
        writer.endObject()
    }
}
