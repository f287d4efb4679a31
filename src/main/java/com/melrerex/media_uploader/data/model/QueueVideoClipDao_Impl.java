/*
 * Stores upload-queue video clips in queue_video_clip and reads them back synchronously. The
 * constructor builds an insert-or-replace adapter and a shared delete-by-listing statement; insert
 * and deleteByMlsNumber each wrap their write in a transaction. selectAll and selectByMlsNumber
 * run a one-off query on the calling thread and return a fully built list. Clip source and the
 * video and thumbnail URIs pass through a Converters instance as strings, while the two AWS id
 * columns, duration and order are plain integers. Each read releases its query as soon as the list
 * is built.
 */
package com.melrerex.media_uploader.data.model;

import android.database.Cursor;
import android.net.Uri;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.melrerex.media_uploader.data.Converters;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers insert, delete by listing and two reads, with no update method; another insert is the
 * only write here that changes an existing clip, by replacing a conflicting row.
 */
public final class QueueVideoClipDao_Impl implements QueueVideoClipDao {
  private final RoomDatabase __db;

  /**
   * Prepared once; it binds nine parameters in the order of the INSERT column list, so the column
   * list and the bind positions must change together.
   */
  private final androidx.room.EntityInsertionAdapter<QueueVideoClip> __insertionAdapterOfQueueVideoClip;

  /**
   * Shared by the insert binding and both row readers, so stored strings are produced and parsed
   * by the same converter.
   */
  private final Converters __converters = new Converters();

  /**
   * Built once; each delete call acquires it, binds the listing number and releases it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByMlsNumber;

  public QueueVideoClipDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQueueVideoClip = new androidx.room.EntityInsertionAdapter<QueueVideoClip>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a clip whose values clash with a unique constraint replaces the
        // existing row instead of making the insert fail.
        return "INSERT OR REPLACE INTO `queue_video_clip` (`id`,`mls_number`,`source`,`duration`,`play_order`,`video_path`,`video_aws_id`,`thumbnail_path`,`thumbnail_aws_id`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final QueueVideoClip entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getMlsNumber() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getMlsNumber());
        }
        // A null converted source is stored as NULL.
        final String _tmp = __converters.videoClipSourceToString(entity.getSource());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, _tmp);
        }
        // Duration and play order are bound as longs but read back with getInt, so their values
        // must fit in an int to round-trip.
        statement.bindLong(4, entity.getDuration());
        statement.bindLong(5, entity.getOrder());
        final String _tmp_1 = __converters.uriToString(entity.getVideo());
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, _tmp_1);
        }
        // The AWS ids go in as numbers with no null branch, unlike the video and thumbnail paths
        // around them, which can be NULL.
        statement.bindLong(7, entity.getVideoAwsId());
        final String _tmp_2 = __converters.uriToString(entity.getThumbnail());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_2);
        }
        statement.bindLong(9, entity.getThumbnailAwsId());
      }
    };
    this.__preparedStmtOfDeleteByMlsNumber = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM queue_video_clip\n"
                + "              WHERE mls_number = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final QueueVideoClip clip) {
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful() is reached only when insert() returns without throwing, while endTransaction() runs either way.
    __db.beginTransaction();
    try {
      // Single clip; no row id is returned.
      __insertionAdapterOfQueueVideoClip.insert(clip);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByMlsNumber(final String mlsNumber) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMlsNumber.acquire();
    int _argIndex = 1;
    // A null listing number binds NULL, and mls_number = NULL never matches, so nothing is deleted
    // and rows with a NULL mls_number cannot be removed through this method.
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
      // Released after endTransaction() in the finally, so the shared statement goes back even when executeUpdateDelete() throws.
      __preparedStmtOfDeleteByMlsNumber.release(_stmt);
    }
  }

  @Override
  public List<QueueVideoClip> selectAll() {
    // With no WHERE and no ORDER BY, the result holds every queued clip across all listings, in
    // whatever order SQLite returns them, not sorted by play_order.
    final String _sql = "SELECT *\n"
            + "              FROM queue_video_clip";
    // Zero argument slots; the query is released in the finally once the list is built.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs synchronously on the calling thread, with no cursor copy and no cancellation signal.
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved once before the loop; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMlsNumber = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mls_number");
      final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfOrder = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "play_order");
      final int _cursorIndexOfVideo = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_path");
      final int _cursorIndexOfVideoAwsId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_aws_id");
      final int _cursorIndexOfThumbnail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_path");
      final int _cursorIndexOfThumbnailAwsId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_aws_id");
      // Capacity comes from the row count; an empty table yields an empty list.
      final List<QueueVideoClip> _result = new ArrayList<QueueVideoClip>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final QueueVideoClip _item;
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        final String _tmpMlsNumber;
        _tmpMlsNumber = _cursor.getString(_cursorIndexOfMlsNumber);
        final VideoClipSource _tmpSource;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfSource);
        // Source text is parsed by the same converter instance that wrote it.
        _tmpSource = __converters.toVideoClipSource(_tmp);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        final int _tmpOrder;
        _tmpOrder = _cursor.getInt(_cursorIndexOfOrder);
        final Uri _tmpVideo;
        final String _tmp_1;
        _tmp_1 = _cursor.getString(_cursorIndexOfVideo);
        _tmpVideo = __converters.toUri(_tmp_1);
        final int _tmpVideoAwsId;
        // The AWS ids are read back as ints.
        _tmpVideoAwsId = _cursor.getInt(_cursorIndexOfVideoAwsId);
        final Uri _tmpThumbnail;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfThumbnail);
        _tmpThumbnail = __converters.toUri(_tmp_2);
        final int _tmpThumbnailAwsId;
        _tmpThumbnailAwsId = _cursor.getInt(_cursorIndexOfThumbnailAwsId);
        // Arguments follow the constructor's parameter order, which here matches the column order
        // of the SELECT.
        _item = new QueueVideoClip(_tmpId,_tmpMlsNumber,_tmpSource,_tmpDuration,_tmpOrder,_tmpVideo,_tmpVideoAwsId,_tmpThumbnail,_tmpThumbnailAwsId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The query is released together with the cursor, so both are returned even when the row
      // mapping throws.
      _statement.release();
    }
  }

  /**
   * Same row mapping as selectAll, but filtered to one listing and sorted: clips with play_order
   * 2, 0, 1 come back in the order 0, 1, 2.
   */
  @Override
  public List<QueueVideoClip> selectByMlsNumber(final String mlsNumber) {
    final String _sql = "SELECT *\n"
            + "              FROM queue_video_clip\n"
            + "              WHERE mls_number = ?\n"
            + "              ORDER BY play_order";
    // One argument slot, bound below; a null listing number binds NULL, which matches no row, so
    // the result is empty.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (mlsNumber == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mlsNumber);
    }
    // Checked after binding but before the query touches the database.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMlsNumber = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "mls_number");
      final int _cursorIndexOfSource = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "source");
      final int _cursorIndexOfDuration = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfOrder = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "play_order");
      final int _cursorIndexOfVideo = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_path");
      final int _cursorIndexOfVideoAwsId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "video_aws_id");
      final int _cursorIndexOfThumbnail = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_path");
      final int _cursorIndexOfThumbnailAwsId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "thumbnail_aws_id");
      final List<QueueVideoClip> _result = new ArrayList<QueueVideoClip>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final QueueVideoClip _item;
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
        final int _tmpVideoAwsId;
        _tmpVideoAwsId = _cursor.getInt(_cursorIndexOfVideoAwsId);
        final Uri _tmpThumbnail;
        final String _tmp_2;
        _tmp_2 = _cursor.getString(_cursorIndexOfThumbnail);
        _tmpThumbnail = __converters.toUri(_tmp_2);
        final int _tmpThumbnailAwsId;
        _tmpThumbnailAwsId = _cursor.getInt(_cursorIndexOfThumbnailAwsId);
        _item = new QueueVideoClip(_tmpId,_tmpMlsNumber,_tmpSource,_tmpDuration,_tmpOrder,_tmpVideo,_tmpVideoAwsId,_tmpThumbnail,_tmpThumbnailAwsId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // Released here rather than in a finalizer, because the list is built once and no later
      // re-query needs the binding.
      _statement.release();
    }
  }
}
