/*
 * Implements WeatherDao on a RoomDatabase, moving CachedWeather, SavedLocation and WeatherAlert
 * objects to and from the weather_cache, saved_locations and weather_alerts tables. Inserts go
 * through three insert adapters that init builds once, and the remaining writes are plain UPDATE
 * and DELETE statements; every write runs through performSuspending as a writable transaction.
 * One-shot reads run through performSuspending on a read-only connection without a transaction.
 * The observe and getAll methods instead return Flows from createFlow, which rerun the query
 * whenever the named table changes. Every query prepares a statement, binds 1-based parameters,
 * looks up column indexes by name, steps through rows to build entities and closes the statement
 * in a finally block.
 */
package com.dorromex.wm.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds one database handle and three insert adapters, all assigned once in init and never
 * reassigned, so every method shares the same connection source and prepared insert logic.
 */
@Suppress("ANNOTATION", "ANNOTATION_TARGETS_NON_EXISTENT_ACCESSOR", "DEPRECATION", "NAME_SHADOWING", "REDUNDANT_PROJECTION", "OVERRIDE_BY_INLINE", "RedundantVisibilityModifier", "REDUNDANT_RETURN_UNIT_TYPE", "RemoveRedundantQualifierName", "USELESS_CAST", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER", "UNUSED_VARIABLE")
public class WeatherDao_Impl(
  __db: RoomDatabase,
) : WeatherDao {
  /**
   * Passed to every performSuspending and createFlow call, so reads, writes and observers all use
   * this one database and its invalidation tracking.
   */
  private val __db: RoomDatabase

  /**
   * Writes whole weather_cache rows; reused by saveCachedWeather for every call rather than
   * rebuilt.
   */
  private val __insertAdapterOfCachedWeather: EntityInsertAdapter<CachedWeather>

  /**
   * Used only by insertLocation; a replace through it overwrites every column of an existing
   * location, including its flags and addedAt.
   */
  private val __insertAdapterOfSavedLocation: EntityInsertAdapter<SavedLocation>

  /**
   * Used only by insertAlert; its SQL turns an id of 0 into an auto-assigned row id.
   */
  private val __insertAdapterOfWeatherAlert: EntityInsertAdapter<WeatherAlert>
  init {
    this.__db = __db
    // The placeholder positions in createQuery and the index passed to each bind call must line up
    // one for one across all 26 columns. Adding, removing or reordering a column means changing
    // the column list and the bind indexes together, or values land in the wrong column.
    this.__insertAdapterOfCachedWeather = object : EntityInsertAdapter<CachedWeather>() {
      // OR REPLACE means that saving weather for a key whose row already exists removes the old
      // row and writes the new one, instead of failing on the constraint.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `weather_cache` (`locationKey`,`cityName`,`country`,`latitude`,`longitude`,`currentTemp`,`feelsLike`,`weatherCode`,`conditionText`,`highTemp`,`lowTemp`,`humidity`,`windSpeed`,`windDirection`,`precipitationProb`,`precipitationAmount`,`uvIndex`,`pressure`,`visibility`,`dewPoint`,`sunrise`,`sunset`,`aqi`,`hourlyJson`,`dailyJson`,`lastUpdated`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CachedWeather) {
        statement.bindText(1, entity.locationKey)
        statement.bindText(2, entity.cityName)
        statement.bindText(3, entity.country)
        statement.bindDouble(4, entity.latitude)
        statement.bindDouble(5, entity.longitude)
        statement.bindDouble(6, entity.currentTemp)
        statement.bindDouble(7, entity.feelsLike)
        // Int fields such as weatherCode, humidity, windDirection, precipitationProb and aqi are
        // widened to Long because SQLite integer binding takes a Long; the read methods narrow
        // them back with toInt.
        statement.bindLong(8, entity.weatherCode.toLong())
        statement.bindText(9, entity.conditionText)
        statement.bindDouble(10, entity.highTemp)
        statement.bindDouble(11, entity.lowTemp)
        statement.bindLong(12, entity.humidity.toLong())
        statement.bindDouble(13, entity.windSpeed)
        statement.bindLong(14, entity.windDirection.toLong())
        statement.bindLong(15, entity.precipitationProb.toLong())
        statement.bindDouble(16, entity.precipitationAmount)
        statement.bindDouble(17, entity.uvIndex)
        statement.bindDouble(18, entity.pressure)
        statement.bindDouble(19, entity.visibility)
        statement.bindDouble(20, entity.dewPoint)
        statement.bindText(21, entity.sunrise)
        statement.bindText(22, entity.sunset)
        statement.bindLong(23, entity.aqi.toLong())
        statement.bindText(24, entity.hourlyJson)
        statement.bindText(25, entity.dailyJson)
        // lastUpdated is already a Long, so it is bound without conversion and read back with
        // getLong unchanged.
        statement.bindLong(26, entity.lastUpdated)
      }
    }
    this.__insertAdapterOfSavedLocation = object : EntityInsertAdapter<SavedLocation>() {
      // Inserting a location with an id that already exists replaces that row, so a re-add resets
      // isFavorite, isCurrentLocation and addedAt to the values in the new object.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `saved_locations` (`id`,`name`,`country`,`admin1`,`latitude`,`longitude`,`isCurrentLocation`,`isFavorite`,`addedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SavedLocation) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.country)
        statement.bindText(4, entity.admin1)
        statement.bindDouble(5, entity.latitude)
        statement.bindDouble(6, entity.longitude)
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false; the
        // read side turns any nonzero value back into true.
        val _tmp: Int = if (entity.isCurrentLocation) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmp_1: Int = if (entity.isFavorite) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        statement.bindLong(9, entity.addedAt)
      }
    }
    this.__insertAdapterOfWeatherAlert = object : EntityInsertAdapter<WeatherAlert>() {
      // An id of 0 becomes NULL so SQLite assigns a new row id
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `weather_alerts` (`id`,`title`,`description`,`severity`,`sender`,`timestamp`,`locationName`,`isRead`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: WeatherAlert) {
        // Any nonzero id is written as given, so with OR REPLACE an alert carrying an existing id
        // overwrites the row that clashes with it; only 0 asks SQLite for a fresh id.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.description)
        statement.bindText(4, entity.severity)
        statement.bindText(5, entity.sender)
        statement.bindLong(6, entity.timestamp)
        statement.bindText(7, entity.locationName)
        val _tmp: Int = if (entity.isRead) 1 else 0
        statement.bindLong(8, _tmp.toLong())
      }
    }
  }

  /**
   * The false and true arguments ask for a writable connection inside a transaction, so the insert
   * either completes fully or leaves the table unchanged.
   */
  public override suspend fun saveCachedWeather(cachedWeather: CachedWeather): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCachedWeather.insert(_connection, cachedWeather)
  }

  /**
   * Same write path as saveCachedWeather; whether this location becomes the only current one
   * depends on clearCurrentLocationFlag having run first.
   */
  public override suspend fun insertLocation(location: SavedLocation): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSavedLocation.insert(_connection, location)
  }

  /**
   * Adds or replaces a single alert; getAllAlerts observers see it after the write commits and the
   * table is invalidated.
   */
  public override suspend fun insertAlert(alert: WeatherAlert): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfWeatherAlert.insert(_connection, alert)
  }

  /**
   * Returns the cached row for key, or null when no row matches. The SQL is the same as in
   * observeCachedWeather, but this version reads once and does not follow later changes.
   */
  public override suspend fun getCachedWeather(key: String): CachedWeather? {
    val _sql: String = "SELECT * FROM weather_cache WHERE locationKey = ? LIMIT 1"
    // The true and false arguments ask for a read-only connection without a transaction, which is
    // enough for a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try and finally pair closes the prepared statement even when a column lookup or a
      // getter throws.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        // Columns are found by name rather than by position, so the order of SELECT * does not
        // matter; a missing column makes getColumnIndexOrThrow throw before any row is read.
        val _columnIndexOfLocationKey: Int = getColumnIndexOrThrow(_stmt, "locationKey")
        val _columnIndexOfCityName: Int = getColumnIndexOrThrow(_stmt, "cityName")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfCurrentTemp: Int = getColumnIndexOrThrow(_stmt, "currentTemp")
        val _columnIndexOfFeelsLike: Int = getColumnIndexOrThrow(_stmt, "feelsLike")
        val _columnIndexOfWeatherCode: Int = getColumnIndexOrThrow(_stmt, "weatherCode")
        val _columnIndexOfConditionText: Int = getColumnIndexOrThrow(_stmt, "conditionText")
        val _columnIndexOfHighTemp: Int = getColumnIndexOrThrow(_stmt, "highTemp")
        val _columnIndexOfLowTemp: Int = getColumnIndexOrThrow(_stmt, "lowTemp")
        val _columnIndexOfHumidity: Int = getColumnIndexOrThrow(_stmt, "humidity")
        val _columnIndexOfWindSpeed: Int = getColumnIndexOrThrow(_stmt, "windSpeed")
        val _columnIndexOfWindDirection: Int = getColumnIndexOrThrow(_stmt, "windDirection")
        val _columnIndexOfPrecipitationProb: Int = getColumnIndexOrThrow(_stmt, "precipitationProb")
        val _columnIndexOfPrecipitationAmount: Int = getColumnIndexOrThrow(_stmt, "precipitationAmount")
        val _columnIndexOfUvIndex: Int = getColumnIndexOrThrow(_stmt, "uvIndex")
        val _columnIndexOfPressure: Int = getColumnIndexOrThrow(_stmt, "pressure")
        val _columnIndexOfVisibility: Int = getColumnIndexOrThrow(_stmt, "visibility")
        val _columnIndexOfDewPoint: Int = getColumnIndexOrThrow(_stmt, "dewPoint")
        val _columnIndexOfSunrise: Int = getColumnIndexOrThrow(_stmt, "sunrise")
        val _columnIndexOfSunset: Int = getColumnIndexOrThrow(_stmt, "sunset")
        val _columnIndexOfAqi: Int = getColumnIndexOrThrow(_stmt, "aqi")
        val _columnIndexOfHourlyJson: Int = getColumnIndexOrThrow(_stmt, "hourlyJson")
        val _columnIndexOfDailyJson: Int = getColumnIndexOrThrow(_stmt, "dailyJson")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: CachedWeather?
        if (_stmt.step()) {
          val _tmpLocationKey: String
          _tmpLocationKey = _stmt.getText(_columnIndexOfLocationKey)
          val _tmpCityName: String
          _tmpCityName = _stmt.getText(_columnIndexOfCityName)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpCurrentTemp: Double
          _tmpCurrentTemp = _stmt.getDouble(_columnIndexOfCurrentTemp)
          val _tmpFeelsLike: Double
          _tmpFeelsLike = _stmt.getDouble(_columnIndexOfFeelsLike)
          val _tmpWeatherCode: Int
          // Narrowing back to Int keeps only the low 32 bits, so a stored value of 4294967297
          // would read as 1; values written through the adapter always fit, because they began as
          // Int.
          _tmpWeatherCode = _stmt.getLong(_columnIndexOfWeatherCode).toInt()
          val _tmpConditionText: String
          _tmpConditionText = _stmt.getText(_columnIndexOfConditionText)
          val _tmpHighTemp: Double
          _tmpHighTemp = _stmt.getDouble(_columnIndexOfHighTemp)
          val _tmpLowTemp: Double
          _tmpLowTemp = _stmt.getDouble(_columnIndexOfLowTemp)
          val _tmpHumidity: Int
          _tmpHumidity = _stmt.getLong(_columnIndexOfHumidity).toInt()
          val _tmpWindSpeed: Double
          _tmpWindSpeed = _stmt.getDouble(_columnIndexOfWindSpeed)
          val _tmpWindDirection: Int
          _tmpWindDirection = _stmt.getLong(_columnIndexOfWindDirection).toInt()
          val _tmpPrecipitationProb: Int
          _tmpPrecipitationProb = _stmt.getLong(_columnIndexOfPrecipitationProb).toInt()
          val _tmpPrecipitationAmount: Double
          _tmpPrecipitationAmount = _stmt.getDouble(_columnIndexOfPrecipitationAmount)
          val _tmpUvIndex: Double
          _tmpUvIndex = _stmt.getDouble(_columnIndexOfUvIndex)
          val _tmpPressure: Double
          _tmpPressure = _stmt.getDouble(_columnIndexOfPressure)
          val _tmpVisibility: Double
          _tmpVisibility = _stmt.getDouble(_columnIndexOfVisibility)
          val _tmpDewPoint: Double
          _tmpDewPoint = _stmt.getDouble(_columnIndexOfDewPoint)
          val _tmpSunrise: String
          _tmpSunrise = _stmt.getText(_columnIndexOfSunrise)
          val _tmpSunset: String
          _tmpSunset = _stmt.getText(_columnIndexOfSunset)
          val _tmpAqi: Int
          _tmpAqi = _stmt.getLong(_columnIndexOfAqi).toInt()
          val _tmpHourlyJson: String
          _tmpHourlyJson = _stmt.getText(_columnIndexOfHourlyJson)
          val _tmpDailyJson: String
          _tmpDailyJson = _stmt.getText(_columnIndexOfDailyJson)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          // CachedWeather is built positionally, so the argument order must follow the
          // constructor's parameter order, not the SQL column order, if the two ever differ.
          _result = CachedWeather(_tmpLocationKey,_tmpCityName,_tmpCountry,_tmpLatitude,_tmpLongitude,_tmpCurrentTemp,_tmpFeelsLike,_tmpWeatherCode,_tmpConditionText,_tmpHighTemp,_tmpLowTemp,_tmpHumidity,_tmpWindSpeed,_tmpWindDirection,_tmpPrecipitationProb,_tmpPrecipitationAmount,_tmpUvIndex,_tmpPressure,_tmpVisibility,_tmpDewPoint,_tmpSunrise,_tmpSunset,_tmpAqi,_tmpHourlyJson,_tmpDailyJson,_tmpLastUpdated)
        } else {
          // Absence is a normal result here, not an error; callers get null and decide whether to
          // fetch fresh data.
          _result = null
        }
        _result
      } finally {
        // Closing releases the native statement; without it each call would hold one open until
        // the connection closed.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the current row for key, or null, and emits again after every committed change to
   * weather_cache. That includes changes to other keys, because tracking works per table, so an
   * unchanged row can be emitted more than once.
   */
  public override fun observeCachedWeather(key: String): Flow<CachedWeather?> {
    val _sql: String = "SELECT * FROM weather_cache WHERE locationKey = ? LIMIT 1"
    // The false argument means the query is not wrapped in a transaction, and the table list
    // decides which invalidations rerun this block.
    return createFlow(__db, false, arrayOf("weather_cache")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, key)
        val _columnIndexOfLocationKey: Int = getColumnIndexOrThrow(_stmt, "locationKey")
        val _columnIndexOfCityName: Int = getColumnIndexOrThrow(_stmt, "cityName")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfCurrentTemp: Int = getColumnIndexOrThrow(_stmt, "currentTemp")
        val _columnIndexOfFeelsLike: Int = getColumnIndexOrThrow(_stmt, "feelsLike")
        val _columnIndexOfWeatherCode: Int = getColumnIndexOrThrow(_stmt, "weatherCode")
        val _columnIndexOfConditionText: Int = getColumnIndexOrThrow(_stmt, "conditionText")
        val _columnIndexOfHighTemp: Int = getColumnIndexOrThrow(_stmt, "highTemp")
        val _columnIndexOfLowTemp: Int = getColumnIndexOrThrow(_stmt, "lowTemp")
        val _columnIndexOfHumidity: Int = getColumnIndexOrThrow(_stmt, "humidity")
        val _columnIndexOfWindSpeed: Int = getColumnIndexOrThrow(_stmt, "windSpeed")
        val _columnIndexOfWindDirection: Int = getColumnIndexOrThrow(_stmt, "windDirection")
        val _columnIndexOfPrecipitationProb: Int = getColumnIndexOrThrow(_stmt, "precipitationProb")
        val _columnIndexOfPrecipitationAmount: Int = getColumnIndexOrThrow(_stmt, "precipitationAmount")
        val _columnIndexOfUvIndex: Int = getColumnIndexOrThrow(_stmt, "uvIndex")
        val _columnIndexOfPressure: Int = getColumnIndexOrThrow(_stmt, "pressure")
        val _columnIndexOfVisibility: Int = getColumnIndexOrThrow(_stmt, "visibility")
        val _columnIndexOfDewPoint: Int = getColumnIndexOrThrow(_stmt, "dewPoint")
        val _columnIndexOfSunrise: Int = getColumnIndexOrThrow(_stmt, "sunrise")
        val _columnIndexOfSunset: Int = getColumnIndexOrThrow(_stmt, "sunset")
        val _columnIndexOfAqi: Int = getColumnIndexOrThrow(_stmt, "aqi")
        val _columnIndexOfHourlyJson: Int = getColumnIndexOrThrow(_stmt, "hourlyJson")
        val _columnIndexOfDailyJson: Int = getColumnIndexOrThrow(_stmt, "dailyJson")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: CachedWeather?
        if (_stmt.step()) {
          val _tmpLocationKey: String
          _tmpLocationKey = _stmt.getText(_columnIndexOfLocationKey)
          val _tmpCityName: String
          _tmpCityName = _stmt.getText(_columnIndexOfCityName)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpCurrentTemp: Double
          _tmpCurrentTemp = _stmt.getDouble(_columnIndexOfCurrentTemp)
          val _tmpFeelsLike: Double
          _tmpFeelsLike = _stmt.getDouble(_columnIndexOfFeelsLike)
          val _tmpWeatherCode: Int
          _tmpWeatherCode = _stmt.getLong(_columnIndexOfWeatherCode).toInt()
          val _tmpConditionText: String
          _tmpConditionText = _stmt.getText(_columnIndexOfConditionText)
          val _tmpHighTemp: Double
          _tmpHighTemp = _stmt.getDouble(_columnIndexOfHighTemp)
          val _tmpLowTemp: Double
          _tmpLowTemp = _stmt.getDouble(_columnIndexOfLowTemp)
          val _tmpHumidity: Int
          _tmpHumidity = _stmt.getLong(_columnIndexOfHumidity).toInt()
          val _tmpWindSpeed: Double
          _tmpWindSpeed = _stmt.getDouble(_columnIndexOfWindSpeed)
          val _tmpWindDirection: Int
          _tmpWindDirection = _stmt.getLong(_columnIndexOfWindDirection).toInt()
          val _tmpPrecipitationProb: Int
          _tmpPrecipitationProb = _stmt.getLong(_columnIndexOfPrecipitationProb).toInt()
          val _tmpPrecipitationAmount: Double
          _tmpPrecipitationAmount = _stmt.getDouble(_columnIndexOfPrecipitationAmount)
          val _tmpUvIndex: Double
          _tmpUvIndex = _stmt.getDouble(_columnIndexOfUvIndex)
          val _tmpPressure: Double
          _tmpPressure = _stmt.getDouble(_columnIndexOfPressure)
          val _tmpVisibility: Double
          _tmpVisibility = _stmt.getDouble(_columnIndexOfVisibility)
          val _tmpDewPoint: Double
          _tmpDewPoint = _stmt.getDouble(_columnIndexOfDewPoint)
          val _tmpSunrise: String
          _tmpSunrise = _stmt.getText(_columnIndexOfSunrise)
          val _tmpSunset: String
          _tmpSunset = _stmt.getText(_columnIndexOfSunset)
          val _tmpAqi: Int
          _tmpAqi = _stmt.getLong(_columnIndexOfAqi).toInt()
          val _tmpHourlyJson: String
          _tmpHourlyJson = _stmt.getText(_columnIndexOfHourlyJson)
          val _tmpDailyJson: String
          _tmpDailyJson = _stmt.getText(_columnIndexOfDailyJson)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _result = CachedWeather(_tmpLocationKey,_tmpCityName,_tmpCountry,_tmpLatitude,_tmpLongitude,_tmpCurrentTemp,_tmpFeelsLike,_tmpWeatherCode,_tmpConditionText,_tmpHighTemp,_tmpLowTemp,_tmpHumidity,_tmpWindSpeed,_tmpWindDirection,_tmpPrecipitationProb,_tmpPrecipitationAmount,_tmpUvIndex,_tmpPressure,_tmpVisibility,_tmpDewPoint,_tmpSunrise,_tmpSunset,_tmpAqi,_tmpHourlyJson,_tmpDailyJson,_tmpLastUpdated)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the full location list and re-emits after any change to saved_locations, including flag
   * updates from clearCurrentLocationFlag.
   */
  public override fun getAllSavedLocations(): Flow<List<SavedLocation>> {
    // Rows flagged as current come first, because 1 sorts before 0 in DESC order, and then come
    // the newest additions. For example, A (flag 0, addedAt 100), B (flag 1, addedAt 50) and C
    // (flag 0, addedAt 200) come out as B, C, A.
    val _sql: String = "SELECT * FROM saved_locations ORDER BY isCurrentLocation DESC, addedAt DESC"
    return createFlow(__db, false, arrayOf("saved_locations")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfAdmin1: Int = getColumnIndexOrThrow(_stmt, "admin1")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfIsCurrentLocation: Int = getColumnIndexOrThrow(_stmt, "isCurrentLocation")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        // With no rows the loop never runs and the flow emits an empty list rather than null.
        val _result: MutableList<SavedLocation> = mutableListOf()
        while (_stmt.step()) {
          val _item: SavedLocation
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpAdmin1: String
          _tmpAdmin1 = _stmt.getText(_columnIndexOfAdmin1)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpIsCurrentLocation: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCurrentLocation).toInt()
          // Any nonzero stored value counts as true, so a row holding 2 would still read as the
          // current location.
          _tmpIsCurrentLocation = _tmp != 0
          val _tmpIsFavorite: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_1 != 0
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _item = SavedLocation(_tmpId,_tmpName,_tmpCountry,_tmpAdmin1,_tmpLatitude,_tmpLongitude,_tmpIsCurrentLocation,_tmpIsFavorite,_tmpAddedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns one flagged row or null. Nothing in this class limits the flag to a single row, so if
   * several rows carry it, the row returned is whichever SQLite reaches first, since the query has
   * no ORDER BY.
   */
  public override suspend fun getCurrentSavedLocation(): SavedLocation? {
    // LIMIT 1 ends the scan at the first match, so at most one step is needed.
    val _sql: String = "SELECT * FROM saved_locations WHERE isCurrentLocation = 1 LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCountry: Int = getColumnIndexOrThrow(_stmt, "country")
        val _columnIndexOfAdmin1: Int = getColumnIndexOrThrow(_stmt, "admin1")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfIsCurrentLocation: Int = getColumnIndexOrThrow(_stmt, "isCurrentLocation")
        val _columnIndexOfIsFavorite: Int = getColumnIndexOrThrow(_stmt, "isFavorite")
        val _columnIndexOfAddedAt: Int = getColumnIndexOrThrow(_stmt, "addedAt")
        val _result: SavedLocation?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCountry: String
          _tmpCountry = _stmt.getText(_columnIndexOfCountry)
          val _tmpAdmin1: String
          _tmpAdmin1 = _stmt.getText(_columnIndexOfAdmin1)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpIsCurrentLocation: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsCurrentLocation).toInt()
          _tmpIsCurrentLocation = _tmp != 0
          val _tmpIsFavorite: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsFavorite).toInt()
          _tmpIsFavorite = _tmp_1 != 0
          val _tmpAddedAt: Long
          _tmpAddedAt = _stmt.getLong(_columnIndexOfAddedAt)
          _result = SavedLocation(_tmpId,_tmpName,_tmpCountry,_tmpAdmin1,_tmpLatitude,_tmpLongitude,_tmpIsCurrentLocation,_tmpIsFavorite,_tmpAddedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every alert, newest timestamp first, and re-emits after each insert or clear on
   * weather_alerts.
   */
  public override fun getAllAlerts(): Flow<List<WeatherAlert>> {
    // Alerts with equal timestamps have no tiebreaker, so their relative order between emissions
    // is not fixed by this query.
    val _sql: String = "SELECT * FROM weather_alerts ORDER BY timestamp DESC"
    return createFlow(__db, false, arrayOf("weather_alerts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfSender: Int = getColumnIndexOrThrow(_stmt, "sender")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfLocationName: Int = getColumnIndexOrThrow(_stmt, "locationName")
        val _columnIndexOfIsRead: Int = getColumnIndexOrThrow(_stmt, "isRead")
        val _result: MutableList<WeatherAlert> = mutableListOf()
        while (_stmt.step()) {
          val _item: WeatherAlert
          val _tmpId: Long
          // For alerts inserted with id 0, this is the row id SQLite assigned, not the 0 the
          // caller passed in.
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpSeverity: String
          _tmpSeverity = _stmt.getText(_columnIndexOfSeverity)
          val _tmpSender: String
          _tmpSender = _stmt.getText(_columnIndexOfSender)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpLocationName: String
          _tmpLocationName = _stmt.getText(_columnIndexOfLocationName)
          val _tmpIsRead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsRead).toInt()
          _tmpIsRead = _tmp != 0
          _item = WeatherAlert(_tmpId,_tmpTitle,_tmpDescription,_tmpSeverity,_tmpSender,_tmpTimestamp,_tmpLocationName,_tmpIsRead)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the flag to 0 on every saved location. Running this before inserting a location marked
   * current keeps getCurrentSavedLocation and the ordering in getAllSavedLocations pointing at a
   * single row.
   */
  public override suspend fun clearCurrentLocationFlag(): Unit {
    val _sql: String = "UPDATE saved_locations SET isCurrentLocation = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A single step runs the UPDATE; the statement returns no rows, so the Boolean result
        // carries no information and is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deleting an id that does not exist changes nothing and raises no error; observers of
   * saved_locations are still notified of the write.
   */
  public override suspend fun deleteLocation(id: String): Unit {
    val _sql: String = "DELETE FROM saved_locations WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The id is bound as a parameter rather than written into the SQL text, so any characters
        // in it are matched literally.
        _stmt.bindText(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every alert at once; getAllAlerts collectors then receive an empty list.
   */
  public override suspend fun clearAlerts(): Unit {
    val _sql: String = "DELETE FROM weather_alerts"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column binds and reads as a plain text, double or integer
     * value, with booleans handled inline as 1 and 0, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
