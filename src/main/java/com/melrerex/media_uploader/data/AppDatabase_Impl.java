/*
 * Room database implementation for four tables, listing_cache, listing_photo, video_clip and
 * queue_video_clip, at schema version 1. createOpenHelper wires a RoomOpenHelper whose delegate
 * creates, drops and validates exactly those tables and forwards lifecycle events to registered
 * callbacks. The same table names feed the invalidation tracker and clearAllTables, so a table
 * added in one place must be added in all of them. clearAllTables empties every table in one
 * transaction, then checkpoints the write-ahead log and vacuums. Each DAO getter builds its DAO on
 * first use and then returns that one instance to every caller of this database.
 */
package com.melrerex.media_uploader.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.melrerex.media_uploader.data.model.ListingCacheDao;
import com.melrerex.media_uploader.data.model.ListingCacheDao_Impl;
import com.melrerex.media_uploader.data.model.ListingPhotoDao;
import com.melrerex.media_uploader.data.model.ListingPhotoDao_Impl;
import com.melrerex.media_uploader.data.model.QueueVideoClipDao;
import com.melrerex.media_uploader.data.model.QueueVideoClipDao_Impl;
import com.melrerex.media_uploader.data.model.VideoClipDao;
import com.melrerex.media_uploader.data.model.VideoClipDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {
  /**
   * Holds the DAO built by getListingCacheDao and stays null until it is first requested. Like the
   * three fields below, it is volatile so that the unlocked read at the start of the getter sees a
   * fully constructed object once another thread has published it.
   */
  private volatile ListingCacheDao _listingCacheDao;

  private volatile ListingPhotoDao _listingPhotoDao;

  private volatile VideoClipDao _videoClipDao;

  private volatile QueueVideoClipDao _queueVideoClipDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's argument 1 is the schema version. The first hash passed at the end of this
    // call equals the value createAllTables writes into room_master_table, and RoomOpenHelper
    // compares the stored value with it when opening an existing file, so the two copies must
    // change together.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Each table's DDL must agree with the column maps in onValidateSchema, since the name,
        // affinity, NOT NULL flag and primary key of every column here reappear there. For
        // example, photos_pending has no NOT NULL, so its Column below passes notNull false;
        // adding NOT NULL here alone would make the created table differ from the expected
        // TableInfo.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `listing_cache` (`mls_number` TEXT NOT NULL, `photos_pending` INTEGER, `photo_url` TEXT, `photos_count` INTEGER NOT NULL, `video_status` TEXT, `video_status_timestamp` INTEGER NOT NULL, `upload_progress` REAL NOT NULL, `video_url` TEXT, `video_streaming_url` TEXT, `video_screenshot_url` TEXT, `audio_url` TEXT, `audio_duration` REAL NOT NULL, PRIMARY KEY(`mls_number`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `listing_photo` (`id` INTEGER NOT NULL, `mls_number` TEXT NOT NULL, `source` TEXT NOT NULL, `url` TEXT NOT NULL, `description` TEXT NOT NULL, `display_order` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `video_clip` (`id` INTEGER NOT NULL, `mls_number` TEXT NOT NULL, `source` TEXT NOT NULL, `duration` INTEGER NOT NULL, `play_order` INTEGER NOT NULL, `video_path` TEXT NOT NULL, `thumbnail_path` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `queue_video_clip` (`id` INTEGER NOT NULL, `mls_number` TEXT NOT NULL, `source` TEXT NOT NULL, `duration` INTEGER NOT NULL, `play_order` INTEGER NOT NULL, `video_path` TEXT NOT NULL, `video_aws_id` INTEGER NOT NULL, `thumbnail_path` TEXT NOT NULL, `thumbnail_aws_id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // room_master_table keeps a single row, id 42, holding the schema's identity hash. INSERT
        // OR REPLACE overwrites that row rather than adding a second one when creation runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2bf617badf0ba3d254c47cf7af478d80')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops the four data tables but not room_master_table. Callbacks receive
        // onDestructiveMigration only afterwards, so they see a database whose tables are already
        // gone.
        _db.execSQL("DROP TABLE IF EXISTS `listing_cache`");
        _db.execSQL("DROP TABLE IF EXISTS `listing_photo`");
        _db.execSQL("DROP TABLE IF EXISTS `video_clip`");
        _db.execSQL("DROP TABLE IF EXISTS `queue_video_clip`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards the creation event to every registered callback in registration order;
        // mCallbacks is null when none were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the connection, then sets up invalidation tracking on it, then notifies
        // callbacks, so the callbacks run only after tracking is ready.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before any migration runs; this schema declares
        // no FTS tables of its own.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected shape of listing_cache and compares it with what TableInfo.read
        // finds in the file. Each Column takes name, type, notNull, primary key position (1 for
        // the single key column, 0 otherwise) and a default value, null here. Tables are checked
        // one by one and the method returns at the first mismatch, so later tables go unexamined;
        // the message prints both the expected and the found layout.
        final HashMap<String, TableInfo.Column> _columnsListingCache = new HashMap<String, TableInfo.Column>(12);
        _columnsListingCache.put("mls_number", new TableInfo.Column("mls_number", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingCache.put("photos_pending", new TableInfo.Column("photos_pending", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingCache.put("photo_url", new TableInfo.Column("photo_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingCache.put("photos_count", new TableInfo.Column("photos_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingCache.put("video_status", new TableInfo.Column("video_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingCache.put("video_status_timestamp", new TableInfo.Column("video_status_timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingCache.put("upload_progress", new TableInfo.Column("upload_progress", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingCache.put("video_url", new TableInfo.Column("video_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingCache.put("video_streaming_url", new TableInfo.Column("video_streaming_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingCache.put("video_screenshot_url", new TableInfo.Column("video_screenshot_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingCache.put("audio_url", new TableInfo.Column("audio_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingCache.put("audio_duration", new TableInfo.Column("audio_duration", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys or indices are expected, so an index present on the real table but not
        // listed here makes the comparison fail.
        final HashSet<TableInfo.ForeignKey> _foreignKeysListingCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesListingCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoListingCache = new TableInfo("listing_cache", _columnsListingCache, _foreignKeysListingCache, _indicesListingCache);
        final TableInfo _existingListingCache = TableInfo.read(_db, "listing_cache");
        if (! _infoListingCache.equals(_existingListingCache)) {
          return new RoomOpenHelper.ValidationResult(false, "listing_cache(com.melrerex.media_uploader.data.model.ListingCache).\n"
                  + " Expected:\n" + _infoListingCache + "\n"
                  + " Found:\n" + _existingListingCache);
        }
        // Same check for listing_photo: six columns, all NOT NULL, with id as the only primary key
        // column.
        final HashMap<String, TableInfo.Column> _columnsListingPhoto = new HashMap<String, TableInfo.Column>(6);
        _columnsListingPhoto.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingPhoto.put("mls_number", new TableInfo.Column("mls_number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingPhoto.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingPhoto.put("url", new TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingPhoto.put("description", new TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsListingPhoto.put("display_order", new TableInfo.Column("display_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysListingPhoto = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesListingPhoto = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoListingPhoto = new TableInfo("listing_photo", _columnsListingPhoto, _foreignKeysListingPhoto, _indicesListingPhoto);
        final TableInfo _existingListingPhoto = TableInfo.read(_db, "listing_photo");
        if (! _infoListingPhoto.equals(_existingListingPhoto)) {
          return new RoomOpenHelper.ValidationResult(false, "listing_photo(com.melrerex.media_uploader.data.model.ListingPhoto).\n"
                  + " Expected:\n" + _infoListingPhoto + "\n"
                  + " Found:\n" + _existingListingPhoto);
        }
        // video_clip has seven columns, all NOT NULL, with id as the primary key.
        final HashMap<String, TableInfo.Column> _columnsVideoClip = new HashMap<String, TableInfo.Column>(7);
        _columnsVideoClip.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoClip.put("mls_number", new TableInfo.Column("mls_number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoClip.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoClip.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoClip.put("play_order", new TableInfo.Column("play_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoClip.put("video_path", new TableInfo.Column("video_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsVideoClip.put("thumbnail_path", new TableInfo.Column("thumbnail_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideoClip = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVideoClip = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVideoClip = new TableInfo("video_clip", _columnsVideoClip, _foreignKeysVideoClip, _indicesVideoClip);
        final TableInfo _existingVideoClip = TableInfo.read(_db, "video_clip");
        if (! _infoVideoClip.equals(_existingVideoClip)) {
          return new RoomOpenHelper.ValidationResult(false, "video_clip(com.melrerex.media_uploader.data.model.VideoClip).\n"
                  + " Expected:\n" + _infoVideoClip + "\n"
                  + " Found:\n" + _existingVideoClip);
        }
        // queue_video_clip repeats the video_clip columns and adds video_aws_id and
        // thumbnail_aws_id, nine in all, each NOT NULL.
        final HashMap<String, TableInfo.Column> _columnsQueueVideoClip = new HashMap<String, TableInfo.Column>(9);
        _columnsQueueVideoClip.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueVideoClip.put("mls_number", new TableInfo.Column("mls_number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueVideoClip.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueVideoClip.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueVideoClip.put("play_order", new TableInfo.Column("play_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueVideoClip.put("video_path", new TableInfo.Column("video_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueVideoClip.put("video_aws_id", new TableInfo.Column("video_aws_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueVideoClip.put("thumbnail_path", new TableInfo.Column("thumbnail_path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsQueueVideoClip.put("thumbnail_aws_id", new TableInfo.Column("thumbnail_aws_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQueueVideoClip = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQueueVideoClip = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQueueVideoClip = new TableInfo("queue_video_clip", _columnsQueueVideoClip, _foreignKeysQueueVideoClip, _indicesQueueVideoClip);
        final TableInfo _existingQueueVideoClip = TableInfo.read(_db, "queue_video_clip");
        if (! _infoQueueVideoClip.equals(_existingQueueVideoClip)) {
          return new RoomOpenHelper.ValidationResult(false, "queue_video_clip(com.melrerex.media_uploader.data.model.QueueVideoClip).\n"
                  + " Expected:\n" + _infoQueueVideoClip + "\n"
                  + " Found:\n" + _existingQueueVideoClip);
        }
        // Reached only when all four tables match their expected layout.
        return new RoomOpenHelper.ValidationResult(true, null);
      }

      // Left empty, so no step runs after a migration completes.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "2bf617badf0ba3d254c47cf7af478d80", "893d252bf35980e6f197cf61e96f18da");
    // The database file name comes from the Room configuration, and the callback built above is
    // what creates, opens and validates the schema through this helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the factory held in the configuration, so the SQLite implementation
    // behind it is chosen where that configuration was built.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps are empty, and observers can watch only
    // the four table names passed after them.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "listing_cache","listing_photo","video_clip","queue_video_clip");
  }

  @Override
  public void clearAllTables() {
    // Room rejects this call on the main thread unless main-thread queries were allowed when the
    // database was built.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four deletes share one transaction: if any execSQL throws, setTransactionSuccessful is
      // skipped and endTransaction in the finally block rolls every table back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `listing_cache`");
      _db.execSQL("DELETE FROM `listing_photo`");
      _db.execSQL("DELETE FROM `video_clip`");
      _db.execSQL("DELETE FROM `queue_video_clip`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction ends, even when it failed. A full checkpoint moves
      // write-ahead-log pages into the main file, and the returned cursor is closed at once
      // because only the side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while the caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ListingCacheDao getListingCacheDao() {
    // Double-checked locking: the common path returns without taking a lock, and inside the lock
    // the field is checked again so two threads arriving together build only one DAO. The other
    // three getters follow the same pattern.
    if (_listingCacheDao != null) {
      return _listingCacheDao;
    } else {
      synchronized(this) {
        if(_listingCacheDao == null) {
          _listingCacheDao = new ListingCacheDao_Impl(this);
        }
        return _listingCacheDao;
      }
    }
  }

  @Override
  public ListingPhotoDao getListingPhotoDao() {
    if (_listingPhotoDao != null) {
      return _listingPhotoDao;
    } else {
      synchronized(this) {
        if(_listingPhotoDao == null) {
          _listingPhotoDao = new ListingPhotoDao_Impl(this);
        }
        return _listingPhotoDao;
      }
    }
  }

  @Override
  public QueueVideoClipDao getQueueVideoClipDao() {
    if (_queueVideoClipDao != null) {
      return _queueVideoClipDao;
    } else {
      synchronized(this) {
        if(_queueVideoClipDao == null) {
          _queueVideoClipDao = new QueueVideoClipDao_Impl(this);
        }
        return _queueVideoClipDao;
      }
    }
  }

  @Override
  public VideoClipDao getVideoClipDao() {
    if (_videoClipDao != null) {
      return _videoClipDao;
    } else {
      synchronized(this) {
        if(_videoClipDao == null) {
          _videoClipDao = new VideoClipDao_Impl(this);
        }
        return _videoClipDao;
      }
    }
  }
}
