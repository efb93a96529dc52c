/*
 * Converts between JSON current-weather objects and CurrentWeatherModel through Moshi, treating
 * all six properties as required and non-null. fromJson gathers values into local nullable
 * variables while scanning, so keys may arrive in any order, and builds the model only after
 * endObject. toJson writes the six keys back in a fixed order with the same shared primitive and
 * string adapters.
 */
package com.dorromex.wm.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CurrentWeatherModelJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CurrentWeatherModel>() {
  /**
   * A name's position in this list is the branch number selectName returns in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("temperature", "windspeed",
      "winddirection", "weathercode", "is_day", "time")

  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter(Double::class.javaPrimitiveType,
      emptySet(), "temperature")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType, emptySet(),
      "weatherCode")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "time")

  /**
   * 41 is the exact length: 21 for the prefix, 19 for the class name, 1 for the parenthesis.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("CurrentWeatherModel").append(')') }

  override fun fromJson(reader: JsonReader): CurrentWeatherModel {
    // Null in these locals means the key has not been seen yet; they are nullable only to track
    // presence, since the model's properties are not.
    var temperature: Double? = null
    var windSpeed: Double? = null
    var windDirection: Double? = null
    var weatherCode: Int? = null
    var isDay: Int? = null
    var time: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // If an adapter yields null, parsing fails at once with unexpectedNull, naming both the
        // property and its JSON key; a repeated key simply overwrites the earlier value.
        0 -> temperature = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("temperature",
            "temperature", reader)
        1 -> windSpeed = doubleAdapter.fromJson(reader) ?: throw Util.unexpectedNull("windSpeed",
            "windspeed", reader)
        2 -> windDirection = doubleAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("windDirection", "winddirection", reader)
        3 -> weatherCode = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("weatherCode",
            "weathercode", reader)
        4 -> isDay = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("isDay", "is_day",
            reader)
        5 -> time = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("time", "time",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared fails here with missingProperty, so an absent key is reported
    // differently from a null one; unknown keys were skipped above and never reach this check.
    return CurrentWeatherModel(
        temperature = temperature ?: throw Util.missingProperty("temperature", "temperature",
            reader),
        windSpeed = windSpeed ?: throw Util.missingProperty("windSpeed", "windspeed", reader),
        windDirection = windDirection ?: throw Util.missingProperty("windDirection", "winddirection",
            reader),
        weatherCode = weatherCode ?: throw Util.missingProperty("weatherCode", "weathercode",
            reader),
        isDay = isDay ?: throw Util.missingProperty("isDay", "is_day", reader),
        time = time ?: throw Util.missingProperty("time", "time", reader)
    )
  }

  /**
   * Past the null check all six keys are always written, since none of the model's properties can
   * be null.
   */
  override fun toJson(writer: JsonWriter, value_: CurrentWeatherModel?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("temperature")
    this.doubleAdapter.toJson(writer, value_.temperature)
    writer.name("windspeed")
    this.doubleAdapter.toJson(writer, value_.windSpeed)
    writer.name("winddirection")
    this.doubleAdapter.toJson(writer, value_.windDirection)
    writer.name("weathercode")
    this.intAdapter.toJson(writer, value_.weatherCode)
    writer.name("is_day")
    this.intAdapter.toJson(writer, value_.isDay)
    writer.name("time")
    this.stringAdapter.toJson(writer, value_.time)
    writer.endObject()
  }
}
