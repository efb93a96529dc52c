/*
 * Reads and writes HourlyWeatherModel as a JSON object. fromJson walks the object once: it matches
 * each key through options to an index, decodes the value with one of five cached list adapters
 * and clears that index's bit in mask0. After the object ends, the mask chooses the constructor.
 * When all fourteen keys were seen it calls the plain constructor. Otherwise it calls the Kotlin
 * default-argument constructor, looked up by reflection once and cached, which fills absent keys
 * with their declared defaults. toJson writes all fourteen keys in a fixed order.
 */
package com.dorromex.wm.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Moshi finds this class by the model's name plus JsonAdapter and builds it with a Moshi instance,
 * from which it resolves the nested list adapters once.
 */
internal class HourlyWeatherModelJsonAdapter(
  moshi: Moshi
) : JsonAdapter<HourlyWeatherModel>() {
  /**
   * The position of each name here is the index selectName returns and also the bit of mask0
   * cleared for that key, so inserting or reordering names must move the when branches and hex
   * masks in step.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("time",
      "temperature_2m", "relative_humidity_2m", "dew_point_2m", "apparent_temperature",
      "precipitation_probability", "precipitation", "rain", "weather_code", "surface_pressure",
      "visibility", "wind_speed_10m", "wind_direction_10m", "uv_index")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java), setOf(),
      "time")

  private val listOfDoubleAdapter: JsonAdapter<List<Double>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Double::class.javaObjectType), setOf(),
      "temperature2m")

  private val listOfIntAdapter: JsonAdapter<List<Int>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType), setOf(),
      "relativeHumidity2m")

  /**
   * Same List<Double> type as listOfDoubleAdapter; only the declared nullability differs, so a
   * JSON null is kept as null rather than turned into an error.
   */
  private val nullableListOfDoubleAdapter: JsonAdapter<List<Double>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Double::class.javaObjectType), setOf(),
      "dewPoint2m")

  private val nullableListOfIntAdapter: JsonAdapter<List<Int>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, Int::class.javaObjectType), setOf(),
      "precipitationProbability")

  @Volatile
  private var constructorRef: Constructor<HourlyWeatherModel>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("HourlyWeatherModel").append(')') }

  override fun fromJson(reader: JsonReader): HourlyWeatherModel {
    // All bits start set, meaning every parameter counts as absent; each recognised key clears bit
    // i for its index i, e.g. time clears bit 0 via 0xfffffffe and uv_index clears bit 13 via
    // 0xffffdfff.
    var mask0 = -1
    var time: List<String>? = null
    var temperature2m: List<Double>? = null
    var relativeHumidity2m: List<Int>? = null
    var dewPoint2m: List<Double>? = null
    var apparentTemperature: List<Double>? = null
    var precipitationProbability: List<Int>? = null
    var precipitation: List<Double>? = null
    var rain: List<Double>? = null
    var weatherCode: List<Int>? = null
    var surfacePressure: List<Double>? = null
    var visibility: List<Double>? = null
    var windSpeed10m: List<Double>? = null
    var windDirection10m: List<Double>? = null
    var uvIndex: List<Double>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A JSON null for a required list throws a JsonDataException naming the property, the
          // JSON key and the reader's path; a repeated key simply overwrites the earlier value.
          time = listOfStringAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("time", "time", reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          temperature2m = listOfDoubleAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("temperature2m", "temperature_2m", reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          relativeHumidity2m = listOfIntAdapter.fromJson(reader) ?: throw
              Util.unexpectedNull("relativeHumidity2m", "relative_humidity_2m", reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // Nullable fields accept JSON null: the variable stays null but the bit is still
          // cleared, so the model gets null instead of its emptyList() default.
          dewPoint2m = nullableListOfDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          apparentTemperature = nullableListOfDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          precipitationProbability = nullableListOfIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          precipitation = nullableListOfDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          rain = nullableListOfDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          weatherCode = nullableListOfIntAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          surfacePressure = nullableListOfDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          visibility = nullableListOfDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          windSpeed10m = nullableListOfDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          windDirection10m = nullableListOfDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          uvIndex = nullableListOfDoubleAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffc000 has bits 0 to 13 clear, so this path runs only when all fourteen keys appeared;
    // the casts hold because the three required branches throw rather than leave null.
    if (mask0 == 0xffffc000.toInt()) {
      return HourlyWeatherModel(
        time = time as List<String>,
        temperature2m = temperature2m as List<Double>,
        relativeHumidity2m = relativeHumidity2m as List<Int>,
        dewPoint2m = dewPoint2m,
        apparentTemperature = apparentTemperature,
        precipitationProbability = precipitationProbability,
        precipitation = precipitation,
        rain = rain,
        weatherCode = weatherCode,
        surfacePressure = surfacePressure,
        visibility = visibility,
        windSpeed10m = windSpeed10m,
        windDirection10m = windDirection10m,
        uvIndex = uvIndex
      )
    }
    // Otherwise use the constructor Kotlin emits for default arguments: the fourteen lists, then
    // the Int mask and a DefaultConstructorMarker.
    val localConstructor: Constructor<HourlyWeatherModel> = this.constructorRef ?:
        HourlyWeatherModel::class.java.getDeclaredConstructor(List::class.java, List::class.java,
        List::class.java, List::class.java, List::class.java, List::class.java, List::class.java,
        List::class.java, List::class.java, List::class.java, List::class.java, List::class.java,
        List::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // Set mask bits tell that constructor to use a default. For example, a payload lacking only
    // rain leaves mask0 = 0xffffc080, so rain becomes emptyList() while the other thirteen take
    // the parsed values. The marker argument is passed as null.
    return localConstructor.newInstance(
      time,
      temperature2m,
      relativeHumidity2m,
      dewPoint2m,
      apparentTemperature,
      precipitationProbability,
      precipitation,
      rain,
      weatherCode,
      surfacePressure,
      visibility,
      windSpeed10m,
      windDirection10m,
      uvIndex,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: HourlyWeatherModel?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Writes the fourteen keys in options order with the same names fromJson accepts; null lists
    // are passed to the nullable adapters unchanged.
    writer.beginObject()
    writer.name("time")
    listOfStringAdapter.toJson(writer, value_.time)
    writer.name("temperature_2m")
    listOfDoubleAdapter.toJson(writer, value_.temperature2m)
    writer.name("relative_humidity_2m")
    listOfIntAdapter.toJson(writer, value_.relativeHumidity2m)
    writer.name("dew_point_2m")
    nullableListOfDoubleAdapter.toJson(writer, value_.dewPoint2m)
    writer.name("apparent_temperature")
    nullableListOfDoubleAdapter.toJson(writer, value_.apparentTemperature)
    writer.name("precipitation_probability")
    nullableListOfIntAdapter.toJson(writer, value_.precipitationProbability)
    writer.name("precipitation")
    nullableListOfDoubleAdapter.toJson(writer, value_.precipitation)
    writer.name("rain")
    nullableListOfDoubleAdapter.toJson(writer, value_.rain)
    writer.name("weather_code")
    nullableListOfIntAdapter.toJson(writer, value_.weatherCode)
    writer.name("surface_pressure")
    nullableListOfDoubleAdapter.toJson(writer, value_.surfacePressure)
    writer.name("visibility")
    nullableListOfDoubleAdapter.toJson(writer, value_.visibility)
    writer.name("wind_speed_10m")
    nullableListOfDoubleAdapter.toJson(writer, value_.windSpeed10m)
    writer.name("wind_direction_10m")
    nullableListOfDoubleAdapter.toJson(writer, value_.windDirection10m)
    writer.name("uv_index")
    nullableListOfDoubleAdapter.toJson(writer, value_.uvIndex)
    writer.endObject()
  }
}
