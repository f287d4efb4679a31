/*
 * Stores video clips in video_clip and exposes them per listing as an RxJava Observable. The
 * constructor prepares an insert-or-replace adapter over seven columns and a shared
 * delete-by-listing statement; insert and deleteByMlsNumber each commit in their own transaction.
 * The observable re-runs its one bound query whenever video_clip changes, maps rows back through a
 * Converters instance and sorts them by play_order. Unlike queue_video_clip, rows here carry no
 * AWS ids.
 */
package com.melrerex.media_uploader.data.model;

import android.database.Cursor;
import android.net.Uri;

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
 * DAO for video_clip. Writes run between beginTransaction() and endTransaction(), with setTransactionSuccessful() reached only when the write does
 * not throw.
 */
public final class VideoClipDao_Impl implements VideoClipDao {
  private final RoomDatabase __db;

  /**
   * Built once; bind positions 1 to 7 follow the INSERT column list, so the two must change
   * together.
   */
  private final androidx.room.EntityInsertionAdapter<VideoClip> __insertionAdapterOfVideoClip;

  /**
   * Used by the insert binding and by the observable's row mapping, so strings are written and
   * parsed by the same instance.
   */
  private final Converters __converters = new Converters();

  /**
   * Acquired and released on each delete call instead of being compiled each time.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByMlsNumber;

  public VideoClipDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoClip = new androidx.room.EntityInsertionAdapter<VideoClip>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a clip that clashes with an existing row on a unique constraint
        // replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `video_clip` (`id`,`mls_number`,`source`,`duration`,`play_order`,`video_path`,`thumbnail_path`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final VideoClip entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getMlsNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMlsNumber());
        }
        final String _tmp = __converters.videoClipSourceToString(entity.getSource());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        // Duration and order are bound as longs but read back with getInt, so they must fit in an
        // int to round-trip.
        statement.bindLong(4, entity.getDuration());
        statement.bindLong(5, entity.getOrder());
        final String _tmp_1 = __converters.uriToString(entity.getVideo());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        // A thumbnail URI that converts to null is stored as NULL, like the video path.
        final String _tmp_2 = __converters.uriToString(entity.getThumbnail());
        if (_tmp_2 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, _tmp_2);
        }
      }
    };
    this.__preparedStmtOfDeleteByMlsNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM video_clip\n"
                + "              WHERE mls_number = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final VideoClip clip) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Single clip; no row id is returned.
      __insertionAdapterOfVideoClip.insert(clip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByMlsNumber(final String mlsNumber) {
    __db.assertNotSuspendingTransaction();
    // Acquired before the try and released in the finally after endTransaction(), so the statement goes back
    // even when executeUpdateDelete() throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMlsNumber.acquire();
    int _argIndex = 1;
    // NULL never matches mls_number = ?, so a null listing number deletes nothing.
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
  public Observable<List<VideoClip>> selectByMlsNumberObservable(final String mlsNumber) {
    final String _sql = "SELECT *\n"
            + "              FROM video_clip\n"
            + "              WHERE mls_number = ?\n"
            + "              ORDER BY play_order";
    // One argument slot, bound here once; every emission re-runs the same bound query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mlsNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mlsNumber);
    }
    // Emits on subscribe and again after each invalidation of video_clip; false means the callable
    // does not run inside a transaction.
    return RxRoom.createObservable(__db, false, new String[] {"video_clip"}, new Callable<List<VideoClip>>() {
      @Override
      public List<VideoClip> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are resolved once per run; a missing column throws instead of reading
          // the wrong field.
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfMlsNumber = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mls_number");
          final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
          final int _cursorIndexOfDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfOrder = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "play_order");
          final int _cursorIndexOfVideo = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_path");
          final int _cursorIndexOfThumbnail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_path");
          // An empty result gives an empty list, never null.
          final List<VideoClip> _result = new ArrayList<VideoClip>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoClip _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpMlsNumber;
            _tmpMlsNumber = _cursor.getString(_cursorIndexOfMlsNumber);
            final VideoClipSource _tmpSource;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfSource);
            _tmpSource = __converters.toVideoClipSource(_tmp);
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            final int _tmpOrder;
            _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
            final Uri _tmpVideo;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfVideo);
            _tmpVideo = __converters.toUri(_tmp_1);
            final Uri _tmpThumbnail;
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfThumbnail);
            _tmpThumbnail = __converters.toUri(_tmp_2);
            // Rows arrive sorted by play_order: orders 2, 0, 1 give the clips in the order 0, 1,
            // 2; equal orders have no fixed order.
            _item = new VideoClip(_tmpId,_tmpMlsNumber,_tmpSource,_tmpDuration,_tmpOrder,_tmpVideo,_tmpThumbnail);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed on each run; the query stays bound for later emissions.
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
