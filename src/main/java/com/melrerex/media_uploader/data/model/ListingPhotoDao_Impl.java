/*
 * Stores and reads listing photos in the listing_photo table through Room. The constructor
 * prepares four statements once against the shared database: an insert-or-replace, an
 * update-or-replace keyed on id, and deletes by id and by listing number. Each write method runs
 * one of these statements inside its own transaction. Photo source and URL are turned into strings
 * on write and back on read by a single Converters instance. Reads come only as an RxJava
 * Observable, which Room re-runs whenever listing_photo changes and which returns rows sorted by
 * display_order.
 */
package com.melrerex.media_uploader.data.model;

import android.database.Cursor;
import android.net.Uri;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.melrerex.media_uploader.data.Converters;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * DAO for the listing_photo table. Every write runs between beginTransaction() and endTransaction(), and setTransactionSuccessful() is reached only
 * when the write returns without throwing.
 */
public final class ListingPhotoDao_Impl implements ListingPhotoDao {
  /**
   * Database that every statement, transaction and query in this class runs against; it is the one
   * passed to the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Prepared once; it binds six parameters in the order of the INSERT column list, so a change to
   * either side must be made to both.
   */
  private final androidx.room.EntityInsertionAdapter<ListingPhoto> __insertionAdapterOfListingPhoto;

  /**
   * Converts ListingPhotoSource and Uri to strings for binding and back when reading rows; the
   * same instance serves both adapters and the query.
   */
  private final Converters __converters = new Converters();

  private final EntityDeletionOrUpdateAdapter<ListingPhoto> __updateAdapterOfListingPhoto;

  /**
   * Shared delete statements are built once; each call acquires one, binds its single argument and
   * hands it back, instead of compiling the SQL per call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByMlsNumber;

  public ListingPhotoDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfListingPhoto = new androidx.room.EntityInsertionAdapter<ListingPhoto>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a photo whose values clash with a unique constraint of an existing row
        // replaces that row instead of making the insert fail.
        return "INSERT OR REPLACE INTO `listing_photo` (`id`,`mls_number`,`source`,`url`,`description`,`display_order`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ListingPhoto entity) {
        // Parameter positions 1 to 6 follow the column list above; nullable text fields bind SQL
        // NULL instead of a string.
        statement.bindLong(1, entity.getId());
        if (entity.getMlsNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMlsNumber());
        }
        // A null result from the converter is stored as NULL rather than as text.
        final String _tmp = __converters.photoSourceToString(entity.getSource());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        final String _tmp_1 = __converters.uriToString(entity.getUrl());
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmp_1);
        }
        if (entity.getDescription() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDescription());
        }
        // getOrder() goes into display_order, the column the observable query sorts on.
        statement.bindLong(6, entity.getOrder());
      }
    };
    this.__updateAdapterOfListingPhoto = new EntityDeletionOrUpdateAdapter<ListingPhoto>(__db) {
      @Override
      public String createQuery() {
        // Positions 1 to 6 set the new values and position 7 picks the row by the photo's id; both
        // come from getId(), so this statement never changes a row's id. OR REPLACE removes any
        // other row whose unique values would clash with the updated one.
        return "UPDATE OR REPLACE `listing_photo` SET `id` = ?,`mls_number` = ?,`source` = ?,`url` = ?,`description` = ?,`display_order` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final ListingPhoto entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getMlsNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMlsNumber());
        }
        final String _tmp = __converters.photoSourceToString(entity.getSource());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        final String _tmp_1 = __converters.uriToString(entity.getUrl());
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, _tmp_1);
        }
        if (entity.getDescription() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getDescription());
        }
        statement.bindLong(6, entity.getOrder());
        // WHERE `id` = ?
        statement.bindLong(7, entity.getId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM listing_photo\n"
                + "              WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByMlsNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM listing_photo\n"
                + "              WHERE mls_number = ?";
        return _query;
      }
    };
  }

  @Override
  public List<Long> insert(final List<ListingPhoto> photos) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns one row id per photo, in the same order as the input list; if any photo throws,
      // setTransactionSuccessful is skipped and the whole batch is rolled back.
      final List<Long> _result = __insertionAdapterOfListingPhoto.insertAndReturnIdsList(photos);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final ListingPhoto photo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction pattern as the batch insert, but the new row id is not returned.
      __insertionAdapterOfListingPhoto.insert(photo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ListingPhoto photo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the UPDATE for this photo and discards the affected-row count, so an id with no
      // matching row changes nothing and raises no error.
      __updateAdapterOfListingPhoto.handle(photo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(final long photoId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the try and handed back in the finally, after endTransaction(),
    // so it is returned even when executeUpdateDelete() throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // The only argument of the delete; an id with no row deletes nothing.
    _stmt.bindLong(_argIndex, photoId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void deleteByMlsNumber(final String mlsNumber) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMlsNumber.acquire();
    int _argIndex = 1;
    // Binding NULL makes the test mls_number = NULL, which SQL never treats as true, so a null
    // listing number deletes no rows, not even rows whose mls_number is NULL.
    if (mlsNumber == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, mlsNumber);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByMlsNumber.release(_stmt);
    }
  }

  @Override
  public Observable<List<ListingPhoto>> selectByMlsNumberObservable(final String mlsNumber) {
    final String _sql = "SELECT *\n"
            + "              FROM listing_photo\n"
            + "              WHERE mls_number = ?\n"
            + "              ORDER BY display_order";
    // The query has one argument slot; it is bound here once and reused by every re-run of the
    // callable below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mlsNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mlsNumber);
    }
    // Room emits the list on subscribe and queries again each time a write invalidates
    // listing_photo; false means the callable does not run inside a transaction.
    return RxRoom.createObservable(__db, false, new String[] {"listing_photo"}, new Callable<List<ListingPhoto>>() {
      @Override
      public List<ListingPhoto> call() throws Exception {
        // No copy of the cursor is made and no cancellation signal is passed.
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once before the loop; a missing column throws instead
          // of reading the wrong field.
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMlsNumber = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mls_number");
          final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfUrl = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "url");
          final int _cursorIndexOfDescription = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfOrder = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "display_order");
          // Capacity comes from the row count; an empty result returns an empty list, never null.
          final List<ListingPhoto> _result = new ArrayList<ListingPhoto>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ListingPhoto _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpMlsNumber;
            _tmpMlsNumber = _cursor.getString(_cursorIndexOfMlsNumber);
            final ListingPhotoSource _tmpSource;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfSource);
            // Source text is turned back into a ListingPhotoSource by the same converter instance
            // that wrote it.
            _tmpSource = __converters.toPhotoSource(_tmp);
            final Uri _tmpUrl;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfUrl);
            _tmpUrl = __converters.toUri(_tmp_1);
            final String _tmpDescription;
            _tmpDescription = _cursor.getString(_cursorIndexOfDescription);
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            // Example: rows with display_order 3, 1, 2 for one listing come out as the photos with
            // order 1, 2, 3; rows with equal orders have no fixed order.
            _item = new ListingPhoto(_tmpId,_tmpMlsNumber,_tmpSource,_tmpUrl,_tmpDescription,_tmpOrder);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the query stays bound for later emissions.
          _cursor.close();
        }
      }

      // The query is shared by every emission, so it is released only when the callable is collected
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
