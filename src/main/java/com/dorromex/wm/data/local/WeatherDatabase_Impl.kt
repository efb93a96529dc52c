/*
 * Room database implementation for three tables: weather_cache, weather_alerts and
 * saved_locations. Room calls createOpenDelegate when it opens the database. The delegate creates
 * the tables in a new file, drops them for a destructive rebuild, starts change tracking in
 * onOpen, and checks in onValidateSchema that each table in the file has exactly the expected
 * columns. createInvalidationTracker and clearAllTables name the same three tables, so adding or
 * renaming a table means changing the create, drop, validate, tracker and clear lists together.
 * The DAO is built lazily, and every call to weatherDao returns that one instance.
 */
package com.dorromex.wm.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Room.databaseBuilder finds this class by name and calls its no-argument constructor. The schema
 * below must match the three entities column for column, or opening the database fails
 * validation.
 */
@Suppress("RedundantVisibilityModifier", "RemoveRedundantQualifierName")
public class WeatherDatabase_Impl : WeatherDatabase() {
  /**
   * lazy uses its default synchronized mode, so concurrent first calls still build only one
   * WeatherDao_Impl, and that instance is handed this database.
   */
  private val _weatherDao: Lazy<WeatherDao> = lazy { WeatherDao_Impl(this) }

  /**
   * Version 2 and the identity hash are written to the database when it is created; a file with
   * another hash is refused when opened.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2, "a7c64f19cb83d8eea9662dcbfd2effd5", "a7c64f19cb83d8eea9662dcbfd2effd5") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // Each CachedWeather field becomes one column: String as TEXT, Double as REAL, and Int and
        // Long as INTEGER. Every column is NOT NULL because no field of the entity is nullable.
        // locationKey is the primary key, so two snapshots can never share a key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `weather_cache` (`locationKey` TEXT NOT NULL, `cityName` TEXT NOT NULL, `country` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `currentTemp` REAL NOT NULL, `feelsLike` REAL NOT NULL, `weatherCode` INTEGER NOT NULL, `conditionText` TEXT NOT NULL, `highTemp` REAL NOT NULL, `lowTemp` REAL NOT NULL, `humidity` INTEGER NOT NULL, `windSpeed` REAL NOT NULL, `windDirection` INTEGER NOT NULL, `precipitationProb` INTEGER NOT NULL, `precipitationAmount` REAL NOT NULL, `uvIndex` REAL NOT NULL, `pressure` REAL NOT NULL, `visibility` REAL NOT NULL, `dewPoint` REAL NOT NULL, `sunrise` TEXT NOT NULL, `sunset` TEXT NOT NULL, `aqi` INTEGER NOT NULL, `hourlyJson` TEXT NOT NULL, `dailyJson` TEXT NOT NULL, `lastUpdated` INTEGER NOT NULL, PRIMARY KEY(`locationKey`))")
        // autoGenerate gives the id AUTOINCREMENT, so ids of deleted alerts are not handed out again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `weather_alerts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `description` TEXT NOT NULL, `severity` TEXT NOT NULL, `sender` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `locationName` TEXT NOT NULL, `isRead` INTEGER NOT NULL)")
        // saved_locations has a TEXT primary key, so whoever inserts a row supplies its id, unlike
        // the numbered alert ids.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `saved_locations` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `country` TEXT NOT NULL, `admin1` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `isCurrentLocation` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
      }

      // Used by fallbackToDestructiveMigration before createAllTables rebuilds the schema.
      public override fun dropAllTables(connection: SQLiteConnection) {
        // IF EXISTS keeps each drop harmless when a table is already missing; the tables have no
        // foreign keys between them, so the order does not matter.
        connection.execSQL("DROP TABLE IF EXISTS `weather_cache`")
        connection.execSQL("DROP TABLE IF EXISTS `weather_alerts`")
        connection.execSQL("DROP TABLE IF EXISTS `saved_locations`")
      }

      // Nothing is seeded when the file is first created, so every table starts empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Without this step the tracker would not record writes, and the DAO's observed queries
        // would not re-run after a change.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Before a migration, Room removes the triggers it keeps for FTS tables; there are no FTS
        // tables here, so this finds nothing to drop.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      /**
       * Compares each table as found in the file with the entity's columns: name, affinity, NOT
       * NULL and primary key position.
       */
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Each TableInfo.Column gives the column name, the type affinity, the NOT NULL flag, the
        // position in the primary key (1 for the first key column, 0 for a column outside the
        // key), the default value (none) and the origin. So locationKey is the only key column,
        // and every other column has 0.
        val _columnsOfWeatherCache: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOfWeatherCache.put("locationKey", TableInfo.Column("locationKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("cityName", TableInfo.Column("cityName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("country", TableInfo.Column("country", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("currentTemp", TableInfo.Column("currentTemp", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("feelsLike", TableInfo.Column("feelsLike", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("weatherCode", TableInfo.Column("weatherCode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("conditionText", TableInfo.Column("conditionText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("highTemp", TableInfo.Column("highTemp", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("lowTemp", TableInfo.Column("lowTemp", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("humidity", TableInfo.Column("humidity", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("windSpeed", TableInfo.Column("windSpeed", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("windDirection", TableInfo.Column("windDirection", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("precipitationProb", TableInfo.Column("precipitationProb", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("precipitationAmount", TableInfo.Column("precipitationAmount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("uvIndex", TableInfo.Column("uvIndex", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("pressure", TableInfo.Column("pressure", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("visibility", TableInfo.Column("visibility", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("dewPoint", TableInfo.Column("dewPoint", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("sunrise", TableInfo.Column("sunrise", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("sunset", TableInfo.Column("sunset", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("aqi", TableInfo.Column("aqi", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("hourlyJson", TableInfo.Column("hourlyJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("dailyJson", TableInfo.Column("dailyJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherCache.put("lastUpdated", TableInfo.Column("lastUpdated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The empty sets mean the table is expected to carry no foreign keys and no indices; the
        // entity name only feeds the error message.
        val _resultOfWeatherCache: RoomOpenDelegate.ValidationResult = validateTable(connection, TableInfo("weather_cache", _columnsOfWeatherCache, mutableSetOf(), mutableSetOf()), "CachedWeather")
        // Checking stops at the first table that differs, so the error names only that table and
        // the later tables are never read.
        if (!_resultOfWeatherCache.isValid) {
          return _resultOfWeatherCache
        }
        val _columnsOfWeatherAlerts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // id is INTEGER with key position 1, matching the AUTOINCREMENT column created above.
        _columnsOfWeatherAlerts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherAlerts.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherAlerts.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherAlerts.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherAlerts.put("sender", TableInfo.Column("sender", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherAlerts.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherAlerts.put("locationName", TableInfo.Column("locationName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfWeatherAlerts.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _resultOfWeatherAlerts: RoomOpenDelegate.ValidationResult = validateTable(connection, TableInfo("weather_alerts", _columnsOfWeatherAlerts, mutableSetOf(), mutableSetOf()), "WeatherAlert")
        if (!_resultOfWeatherAlerts.isValid) {
          return _resultOfWeatherAlerts
        }
        val _columnsOfSavedLocations: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Here the key column is TEXT and must stay in step with the TEXT id in createAllTables.
        _columnsOfSavedLocations.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfSavedLocations.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfSavedLocations.put("country", TableInfo.Column("country", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfSavedLocations.put("admin1", TableInfo.Column("admin1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfSavedLocations.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfSavedLocations.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfSavedLocations.put("isCurrentLocation", TableInfo.Column("isCurrentLocation", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfSavedLocations.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOfSavedLocations.put("addedAt", TableInfo.Column("addedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // As the last table, its result is returned as it is, valid or not.
        return validateTable(connection, TableInfo("saved_locations", _columnsOfSavedLocations, mutableSetOf(), mutableSetOf()), "SavedLocation")
      }

      private fun validateTable(connection: SQLiteConnection, expected: TableInfo, entityName: String): RoomOpenDelegate.ValidationResult {
        // TableInfo.read describes the table as it exists in the file, in the same form as
        // expected, so the two compare by value.
        val _existing: TableInfo = TableInfo.read(connection, expected.name)
        if (expected != _existing) {
          // The message prints the expected and the found table side by side so the differing
          // column can be spotted; with an invalid result Room refuses to open the database.
          return RoomOpenDelegate.ValidationResult(false, "${expected.name}(com.dorromex.wm.data.local.$entityName).\n Expected:\n$expected\n Found:\n$_existing")
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The DAO's flows re-run their query when one of these tables changes; there are no views or
   * FTS shadow tables.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // These names must match the table names exactly, or writes to a table would not wake the
    // flows that read it.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "weather_cache", "weather_alerts", "saved_locations")
  }

  public override fun clearAllTables() {
    // false means there are no foreign keys to account for; the rows are deleted and the tables
    // themselves stay.
    super.performClear(false, "weather_cache", "weather_alerts", "saved_locations")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // The list comes from WeatherDao_Impl; any converter class in it has to be supplied to the
    // database builder before the DAO is used.
    _typeConvertersMap.put(WeatherDao::class, WeatherDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Every call returns the one instance held by the lazy field.
   */
  public override fun weatherDao(): WeatherDao = _weatherDao.value
}
