/*
 * Converts between JSON objects keyed by the eight snake-case air-quality names and
 * CurrentAirQuality values through Moshi. fromJson reads each known key into a local nullable
 * variable and clears that key's bit in a presence mask. After the object closes, the mask decides
 * between calling the primary constructor directly and calling the reflective default-arguments
 * constructor cached in constructorRef. toJson writes all eight keys in a fixed order through the
 * same two shared value adapters.
 */
package com.dorromex.wm.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class CurrentAirQualityJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CurrentAirQuality>() {
  /**
   * A name's index in this list is both the branch number selectName returns in fromJson and the
   * bit it clears in mask0, so reordering entries means renumbering both.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("us_aqi", "european_aqi", "pm10",
      "pm2_5", "carbon_monoxide", "nitrogen_dioxide", "sulphur_dioxide", "ozone")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "usAqi")

  private val nullableDoubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "pm10")

  /**
   * Filled lazily on the first object that lacks a key; concurrent first calls may each do the
   * lookup, and storing any result works because they all name the same constructor.
   */
  @Volatile
  private var constructorRef: Constructor<CurrentAirQuality>? = null

  /**
   * 39 is the exact length: 21 for the prefix, 17 for the class name, 1 for the parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("CurrentAirQuality").append(')') }

  override fun fromJson(reader: JsonReader): CurrentAirQuality {
    var usAqi: Int? = null
    var europeanAqi: Int? = null
    var pm10: Double? = null
    var pm25: Double? = null
    var carbonMonoxide: Double? = null
    var nitrogenDioxide: Double? = null
    var sulphurDioxide: Double? = null
    var ozone: Double? = null
    // All bits start set and each key read clears its bit, so a key present with an explicit JSON
    // null still counts as supplied. A repeated key just overwrites the variable.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          usAqi = nullableIntAdapter.fromJson(reader)

          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          europeanAqi = nullableIntAdapter.fromJson(reader)

          mask0 = mask0 and 0x00000002.inv()
        }
        2 -> {
          pm10 = nullableDoubleAdapter.fromJson(reader)

          mask0 = mask0 and 0x00000004.inv()
        }
        3 -> {
          pm25 = nullableDoubleAdapter.fromJson(reader)

          mask0 = mask0 and 0x00000008.inv()
        }
        4 -> {
          carbonMonoxide = nullableDoubleAdapter.fromJson(reader)

          mask0 = mask0 and 0x00000010.inv()
        }
        5 -> {
          nitrogenDioxide = nullableDoubleAdapter.fromJson(reader)

          mask0 = mask0 and 0x00000020.inv()
        }
        6 -> {
          sulphurDioxide = nullableDoubleAdapter.fromJson(reader)

          mask0 = mask0 and 0x00000040.inv()
        }
        7 -> {
          ozone = nullableDoubleAdapter.fromJson(reader)

          mask0 = mask0 and 0x00000080.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0x000000ff.inv() is -1 with the low eight bits cleared, meaning every key was seen; for
    // example, reading only us_aqi and pm10 clears bits 0 and 2, leaving low byte 0xFA, so the
    // else branch runs.
    if (mask0 == 0x000000ff.inv()) {
      return CurrentAirQuality(
        usAqi = usAqi,
        europeanAqi = europeanAqi,
        pm10 = pm10,
        pm25 = pm25,
        carbonMonoxide = carbonMonoxide,
        nitrogenDioxide = nitrogenDioxide,
        sulphurDioxide = sulphurDioxide,
        ozone = ozone
      )
    } else {
      // The mask goes in as the synthetic constructor's Int argument, where each bit still set
      // makes Kotlin use that parameter's declared default in place of the null passed for it.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<CurrentAirQuality> =
              this.constructorRef ?:
          CurrentAirQuality::class.java.getDeclaredConstructor(Int::class.javaObjectType,
              Int::class.javaObjectType, Double::class.javaObjectType, Double::class.javaObjectType,
              Double::class.javaObjectType, Double::class.javaObjectType, Double::class.javaObjectType,
              Double::class.javaObjectType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
              this@CurrentAirQualityJsonAdapter.constructorRef = it }
      return localConstructor.newInstance(
          usAqi,
          europeanAqi,
          pm10,
          pm25,
          carbonMonoxide,
          nitrogenDioxide,
          sulphurDioxide,
          ozone,
          mask0,
          /* DefaultConstructorMarker */ null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: CurrentAirQuality?) {
    if (value_ == null) {
      // Callers needing null support must wrap this adapter with nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("us_aqi")
    this.nullableIntAdapter.toJson(writer, value_.usAqi)
    writer.name("european_aqi")
    this.nullableIntAdapter.toJson(writer, value_.europeanAqi)
    writer.name("pm10")
    this.nullableDoubleAdapter.toJson(writer, value_.pm10)
    writer.name("pm2_5")
    this.nullableDoubleAdapter.toJson(writer, value_.pm25)
    writer.name("carbon_monoxide")
    this.nullableDoubleAdapter.toJson(writer, value_.carbonMonoxide)
    writer.name("nitrogen_dioxide")
    this.nullableDoubleAdapter.toJson(writer, value_.nitrogenDioxide)
    writer.name("sulphur_dioxide")
    this.nullableDoubleAdapter.toJson(writer, value_.sulphurDioxide)
    writer.name("ozone")
    this.nullableDoubleAdapter.toJson(writer, value_.ozone)
    writer.endObject()
  }
}
