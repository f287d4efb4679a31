/*
 * Keeps one row per listing number in the listing_cache table, holding the upload state of its
 * photos, video and audio, and maps those rows to and from ListingCache objects on top of Room.
 * The constructor compiles nine reusable write statements. Each write method binds its arguments
 * in placeholder order, runs the statement inside its own transaction and hands the statement
 * back. Reads turn every cursor row into a ListingCache through the shared Converters instance,
 * either once on the calling thread or as RxJava Observables that re-run when listing_cache
 * changes. insertPartially is the only method here that adds a row, and every update matches rows
 * by mls_number, so an update for a listing with no row changes nothing.
 */
package com.melrerex.media_uploader.data.model;

import android.database.Cursor;
import android.net.Uri;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.melrerex.media_uploader.data.Converters;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class ListingCacheDao_Impl implements ListingCacheDao {
    /**
     * One Converters instance serves every read and write, turning Uri and ListingVideoStatus
     * values into the strings stored in the table and back again.
     */
    private final Converters __converters = new Converters();

    /**
     * Database that every statement and query runs against; its beginTransaction and
     * endTransaction calls wrap every write below.
     */
    private final RoomDatabase __db;

    /**
     * Each SharedSQLiteStatement field holds one SQL write for the life of this object. Methods
     * acquire it, bind, execute and release it, so the SQL text is compiled once and reused
     * instead of being parsed on every call.
     */
    private final SharedSQLiteStatement __preparedStmtOfInsertPartially;

    private final SharedSQLiteStatement __preparedStmtOfUpdatePhotosPendingOnly;

    private final SharedSQLiteStatement __preparedStmtOfUpdatePhotosOnly;

    private final SharedSQLiteStatement __preparedStmtOfUpdateIfNotStatus;

    private final SharedSQLiteStatement __preparedStmtOfUpdateVideoStatusOnly;

    private final SharedSQLiteStatement __preparedStmtOfUpdateVideoStatus;

    private final SharedSQLiteStatement __preparedStmtOfUpdateUploadProgress;

    private final SharedSQLiteStatement __preparedStmtOfUpdateAudio;

    private final SharedSQLiteStatement __preparedStmtOfRemoveAudio;

    /**
     * Only builds the statement wrappers; each createQuery supplies the SQL text, which
     * SharedSQLiteStatement compiles when a statement is first needed.
     */
    public ListingCacheDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__preparedStmtOfInsertPartially = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Inserts a fresh row with only the listing number and video status supplied.
                // photos_pending and the counts start at 0, URLs at NULL and audio_duration at 0,
                // and SQLite sets the status timestamp to the current Unix time in seconds. OR
                // IGNORE turns a constraint violation, such as a clash with an existing key, into
                // a silent no-op instead of an error.
                final String _query = "INSERT OR IGNORE INTO listing_cache(mls_number, photos_pending, photo_url, \n"
                        + "                  photos_count, video_status, video_status_timestamp, upload_progress, video_url,\n"
                        + "                  video_streaming_url, video_screenshot_url, audio_url, audio_duration)\n"
                        + "              VALUES (?, 0, NULL, 0, ?, strftime('%s', 'now'), 0, NULL, NULL, \n"
                        + "                      NULL, NULL, 0)";
                return _query;
            }
        };
        this.__preparedStmtOfUpdatePhotosPendingOnly = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // OR REPLACE only decides how a constraint conflict during the update is resolved.
                // The WHERE clause alone picks the row, and an unknown mls_number changes none.
                final String _query = "UPDATE OR REPLACE listing_cache\n"
                        + "              SET photos_pending = ?\n"
                        + "              WHERE mls_number = ?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdatePhotosOnly = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "UPDATE OR REPLACE listing_cache\n"
                        + "              SET photo_url = ?,\n"
                        + "                  photos_count = ?\n"
                        + "              WHERE mls_number = ?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateIfNotStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Unlike the other updates, the extra condition skips the row when its stored
                // video_status equals the status bound last. It also skips rows whose video_status
                // is NULL, and binding NULL as that last value matches nothing, because a SQL
                // comparison with NULL is never true. Audio and photos_pending columns are left
                // untouched.
                final String _query = "UPDATE listing_cache\n"
                        + "              SET photo_url = ?,\n"
                        + "                  photos_count = ?,\n"
                        + "                  video_status = ?,\n"
                        + "                  video_status_timestamp = strftime('%s', 'now'),\n"
                        + "                  upload_progress = ?,\n"
                        + "                  video_url = ?,\n"
                        + "                  video_streaming_url = ?,\n"
                        + "                  video_screenshot_url = ?\n"
                        + "              WHERE mls_number = ? AND video_status != ?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateVideoStatusOnly = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Every statement here that writes video_status also resets video_status_timestamp
                // to the current Unix seconds, so the timestamp tracks the most recent status
                // write.
                final String _query = "UPDATE OR REPLACE listing_cache\n"
                        + "              SET video_status = ?,\n"
                        + "                  video_status_timestamp = strftime('%s', 'now')\n"
                        + "              WHERE mls_number = ?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateVideoStatus = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Sets the status, all three video URLs and the progress in one step. If
                // Converters yields null for a Uri argument, that column is cleared to NULL rather
                // than keeping its old value.
                final String _query = "UPDATE OR REPLACE listing_cache\n"
                        + "              SET video_status = ?,\n"
                        + "                  video_status_timestamp = strftime('%s', 'now'),\n"
                        + "                  video_url = ?,\n"
                        + "                  video_streaming_url = ?,\n"
                        + "                  video_screenshot_url = ?,\n"
                        + "                  upload_progress = ?\n"
                        + "              WHERE mls_number = ?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateUploadProgress = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Touches only upload_progress, so progress writes leave the status and its
                // timestamp unchanged.
                final String _query = "UPDATE OR REPLACE listing_cache\n"
                        + "              SET upload_progress = ?\n"
                        + "              WHERE mls_number = ?";
                return _query;
            }
        };
        this.__preparedStmtOfUpdateAudio = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // URL and duration are written together; the statement below resets the same two
                // columns.
                final String _query = "UPDATE OR REPLACE listing_cache\n"
                        + "              SET audio_url = ?,\n"
                        + "                  audio_duration = ?\n"
                        + "              WHERE mls_number = ?";
                return _query;
            }
        };
        this.__preparedStmtOfRemoveAudio = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Uses literal NULL and 0, the same values insertPartially gives a new row, so a
                // row with its audio removed looks like one that never had audio.
                final String _query = "UPDATE OR REPLACE listing_cache\n"
                        + "              SET audio_url = NULL,\n"
                        + "                  audio_duration = 0\n"
                        + "              WHERE mls_number = ?";
                return _query;
            }
        };
    }

    /**
     * Adds a row for a listing with the given video status, and every other column takes the value
     * written in the INSERT. Nothing is returned, so an insert skipped under OR IGNORE cannot be
     * told apart from one that succeeded.
     */
    @Override
    public void insertPartially(String mlsNumber, ListingVideoStatus videoStatus) {
        // Room check that this blocking call is not made from within a suspending (coroutine)
        // transaction.
        __db.assertNotSuspendingTransaction();
        // acquire hands out the shared compiled statement. The matching release in the finally
        // block must run on every path so the next call can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfInsertPartially.acquire();
        int _argIndex = 1;
        // Placeholders are 1-based. A null listing number is bound as SQL NULL rather than passed
        // to bindString.
        if (mlsNumber == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, mlsNumber);
        }
        _argIndex = 2;
        // The status passes through the converter first, and a null string from it is bound as SQL
        // NULL.
        final String _tmp = __converters.fromListingVideoStatus(videoStatus);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp);
        }
        // If executeInsert throws, setTransactionSuccessful is skipped and endTransaction rolls
        // the insert back before the exception leaves this method.
        __db.beginTransaction();
        try {
            _stmt.executeInsert();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfInsertPartially.release(_stmt);
        }
    }

    /**
     * Clears audio for one listing. A null or unknown mlsNumber matches no row, because mls_number
     * = NULL is never true in SQL.
     */
    @Override
    public void removeAudio(String mlsNumber) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAudio.acquire();
        int _argIndex = 1;
        if (mlsNumber == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, mlsNumber);
        }
        __db.beginTransaction();
        try {
            // The affected row count returned here is dropped, so callers cannot tell whether a
            // row existed.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfRemoveAudio.release(_stmt);
        }
    }

    /**
     * Reads every row synchronously on the calling thread and returns them in the order the cursor
     * yields them. An empty table gives an empty list, never null.
     */
    @Override
    public List<ListingCache> selectAll() {
        final String _sql = "SELECT * FROM listing_cache";
        // Takes zero bind arguments. The pooled query object is released in the finally block
        // after the cursor is closed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // false disables copying the cursor into memory, and null means no cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once, before the loop. getColumnIndexOrThrow
            // throws IllegalArgumentException if a column is missing, so a renamed column fails
            // here.
            final int _cursorIndexOfMlsNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "mls_number");
            final int _cursorIndexOfPhotosPending = CursorUtil.getColumnIndexOrThrow(_cursor, "photos_pending");
            final int _cursorIndexOfPhotoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_url");
            final int _cursorIndexOfPhotosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photos_count");
            final int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "video_status");
            final int _cursorIndexOfVideoStatusTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "video_status_timestamp");
            final int _cursorIndexOfUploadProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_progress");
            final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
            final int _cursorIndexOfVideoStreamingUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_streaming_url");
            final int _cursorIndexOfVideoScreenshotUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_screenshot_url");
            final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_url");
            final int _cursorIndexOfAudioDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_duration");
            // Capacity is presized to the row count, so adding every row never resizes the list.
            final List<ListingCache> _result = new ArrayList<ListingCache>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ListingCache _item;
                final String _tmpMlsNumber;
                _tmpMlsNumber = _cursor.getString(_cursorIndexOfMlsNumber);
                final Boolean _tmpPhotosPending;
                final Integer _tmp;
                // photos_pending is the only column read with an explicit null check, so a NULL
                // there comes back as a null Boolean instead of false.
                if (_cursor.isNull(_cursorIndexOfPhotosPending)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getInt(_cursorIndexOfPhotosPending);
                }
                // Any non-zero integer counts as true: 0 gives false, 1 or 2 give true, and NULL
                // gives null.
                _tmpPhotosPending = _tmp == null ? null : _tmp != 0;
                final Uri _tmpPhotoUrl;
                final String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfPhotoUrl);
                _tmpPhotoUrl = __converters.toUri(_tmp_1);
                final int _tmpPhotosCount;
                // photos_count, the timestamp, upload_progress and audio_duration are read into
                // primitives, so these fields of ListingCache cannot come out null.
                _tmpPhotosCount = _cursor.getInt(_cursorIndexOfPhotosCount);
                final ListingVideoStatus _tmpVideoStatus;
                final String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfVideoStatus);
                _tmpVideoStatus = __converters.toListingVideoStatus(_tmp_2);
                final long _tmpVideoStatusTimestamp;
                // Every write in this class stores this value through strftime('%s', 'now'), so it
                // holds Unix seconds.
                _tmpVideoStatusTimestamp = _cursor.getLong(_cursorIndexOfVideoStatusTimestamp);
                final float _tmpUploadProgress;
                // Progress is written with bindDouble and narrowed back to float here. A value
                // written as 0.1f is widened to 0.10000000149011612, stored as that double and
                // read back as exactly 0.1f.
                _tmpUploadProgress = _cursor.getFloat(_cursorIndexOfUploadProgress);
                final Uri _tmpVideoUrl;
                final String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfVideoUrl);
                _tmpVideoUrl = __converters.toUri(_tmp_3);
                final Uri _tmpVideoStreamingUrl;
                final String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfVideoStreamingUrl);
                _tmpVideoStreamingUrl = __converters.toUri(_tmp_4);
                final Uri _tmpVideoScreenshotUrl;
                final String _tmp_5;
                _tmp_5 = _cursor.getString(_cursorIndexOfVideoScreenshotUrl);
                _tmpVideoScreenshotUrl = __converters.toUri(_tmp_5);
                final Uri _tmpAudioUrl;
                final String _tmp_6;
                _tmp_6 = _cursor.getString(_cursorIndexOfAudioUrl);
                _tmpAudioUrl = __converters.toUri(_tmp_6);
                final float _tmpAudioDuration;
                _tmpAudioDuration = _cursor.getFloat(_cursorIndexOfAudioDuration);
                // Arguments follow the table's column order. A new column means extending both the
                // index lookups and this call.
                _item = new ListingCache(_tmpMlsNumber,_tmpPhotosPending,_tmpPhotoUrl,_tmpPhotosCount,_tmpVideoStatus,_tmpVideoStatusTimestamp,_tmpUploadProgress,_tmpVideoUrl,_tmpVideoStreamingUrl,_tmpVideoScreenshotUrl,_tmpAudioUrl,_tmpAudioDuration);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the query released even if a converter or a column lookup
            // throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns an Observable that runs the query on subscription and again each time Room reports
     * listing_cache invalidated by a write, emitting a fresh list each time.
     */
    @Override
    public Observable<List<ListingCache>> selectAllObservable() {
        final String _sql = "SELECT * FROM listing_cache";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // false marks the query as not needing a transaction. The table-name array is what Room
        // watches for invalidation.
        return RxRoom.createObservable(__db, false, new String[]{"listing_cache"}, new Callable<List<ListingCache>>() {
            @Override
            public List<ListingCache> call() throws Exception {
                // Runs inside the Callable on the thread RxRoom schedules it on, not on the thread
                // that called selectAllObservable.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfMlsNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "mls_number");
                    final int _cursorIndexOfPhotosPending = CursorUtil.getColumnIndexOrThrow(_cursor, "photos_pending");
                    final int _cursorIndexOfPhotoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_url");
                    final int _cursorIndexOfPhotosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photos_count");
                    final int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "video_status");
                    final int _cursorIndexOfVideoStatusTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "video_status_timestamp");
                    final int _cursorIndexOfUploadProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_progress");
                    final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
                    final int _cursorIndexOfVideoStreamingUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_streaming_url");
                    final int _cursorIndexOfVideoScreenshotUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_screenshot_url");
                    final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_url");
                    final int _cursorIndexOfAudioDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_duration");
                    final List<ListingCache> _result = new ArrayList<ListingCache>(_cursor.getCount());
                    // Row mapping repeats selectAll's exactly. A change to one copy must be made
                    // in all three query methods.
                    while (_cursor.moveToNext()) {
                        final ListingCache _item;
                        final String _tmpMlsNumber;
                        _tmpMlsNumber = _cursor.getString(_cursorIndexOfMlsNumber);
                        final Boolean _tmpPhotosPending;
                        final Integer _tmp;
                        if (_cursor.isNull(_cursorIndexOfPhotosPending)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(_cursorIndexOfPhotosPending);
                        }
                        _tmpPhotosPending = _tmp == null ? null : _tmp != 0;
                        final Uri _tmpPhotoUrl;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfPhotoUrl);
                        _tmpPhotoUrl = __converters.toUri(_tmp_1);
                        final int _tmpPhotosCount;
                        _tmpPhotosCount = _cursor.getInt(_cursorIndexOfPhotosCount);
                        final ListingVideoStatus _tmpVideoStatus;
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfVideoStatus);
                        _tmpVideoStatus = __converters.toListingVideoStatus(_tmp_2);
                        final long _tmpVideoStatusTimestamp;
                        _tmpVideoStatusTimestamp = _cursor.getLong(_cursorIndexOfVideoStatusTimestamp);
                        final float _tmpUploadProgress;
                        _tmpUploadProgress = _cursor.getFloat(_cursorIndexOfUploadProgress);
                        final Uri _tmpVideoUrl;
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfVideoUrl);
                        _tmpVideoUrl = __converters.toUri(_tmp_3);
                        final Uri _tmpVideoStreamingUrl;
                        final String _tmp_4;
                        _tmp_4 = _cursor.getString(_cursorIndexOfVideoStreamingUrl);
                        _tmpVideoStreamingUrl = __converters.toUri(_tmp_4);
                        final Uri _tmpVideoScreenshotUrl;
                        final String _tmp_5;
                        _tmp_5 = _cursor.getString(_cursorIndexOfVideoScreenshotUrl);
                        _tmpVideoScreenshotUrl = __converters.toUri(_tmp_5);
                        final Uri _tmpAudioUrl;
                        final String _tmp_6;
                        _tmp_6 = _cursor.getString(_cursorIndexOfAudioUrl);
                        _tmpAudioUrl = __converters.toUri(_tmp_6);
                        final float _tmpAudioDuration;
                        _tmpAudioDuration = _cursor.getFloat(_cursorIndexOfAudioDuration);
                        _item = new ListingCache(_tmpMlsNumber,_tmpPhotosPending,_tmpPhotoUrl,_tmpPhotosCount,_tmpVideoStatus,_tmpVideoStatusTimestamp,_tmpUploadProgress,_tmpVideoUrl,_tmpVideoStreamingUrl,_tmpVideoScreenshotUrl,_tmpAudioUrl,_tmpAudioDuration);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed on each run. The statement stays acquired because
                    // every later emission runs it again.
                    _cursor.close();
                }
            }

            // Releases the shared query object when the Callable is garbage-collected, after which
            // no emission can reuse it.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Emits a list, not a single object, holding zero or more rows whose mls_number equals the
     * argument. A null argument gives an empty list each time, because = NULL never matches.
     */
    @Override
    public Observable<List<ListingCache>> selectByMlsNumberObservable(String mlsNumber) {
        final String _sql = "SELECT * FROM listing_cache\n"
                + "              WHERE mls_number = ?";
        // The argument is bound once here, before the Observable exists, so every re-run queries
        // the same listing number.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (mlsNumber == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, mlsNumber);
        }
        return RxRoom.createObservable(__db, false, new String[]{"listing_cache"}, new Callable<List<ListingCache>>() {
            @Override
            public List<ListingCache> call() throws Exception {
                // A write to any listing invalidates listing_cache, so this query re-runs and
                // emits again even when a different listing changed.
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfMlsNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "mls_number");
                    final int _cursorIndexOfPhotosPending = CursorUtil.getColumnIndexOrThrow(_cursor, "photos_pending");
                    final int _cursorIndexOfPhotoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "photo_url");
                    final int _cursorIndexOfPhotosCount = CursorUtil.getColumnIndexOrThrow(_cursor, "photos_count");
                    final int _cursorIndexOfVideoStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "video_status");
                    final int _cursorIndexOfVideoStatusTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "video_status_timestamp");
                    final int _cursorIndexOfUploadProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "upload_progress");
                    final int _cursorIndexOfVideoUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_url");
                    final int _cursorIndexOfVideoStreamingUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_streaming_url");
                    final int _cursorIndexOfVideoScreenshotUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "video_screenshot_url");
                    final int _cursorIndexOfAudioUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_url");
                    final int _cursorIndexOfAudioDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_duration");
                    final List<ListingCache> _result = new ArrayList<ListingCache>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final ListingCache _item;
                        final String _tmpMlsNumber;
                        _tmpMlsNumber = _cursor.getString(_cursorIndexOfMlsNumber);
                        final Boolean _tmpPhotosPending;
                        final Integer _tmp;
                        if (_cursor.isNull(_cursorIndexOfPhotosPending)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getInt(_cursorIndexOfPhotosPending);
                        }
                        _tmpPhotosPending = _tmp == null ? null : _tmp != 0;
                        final Uri _tmpPhotoUrl;
                        final String _tmp_1;
                        _tmp_1 = _cursor.getString(_cursorIndexOfPhotoUrl);
                        _tmpPhotoUrl = __converters.toUri(_tmp_1);
                        final int _tmpPhotosCount;
                        _tmpPhotosCount = _cursor.getInt(_cursorIndexOfPhotosCount);
                        final ListingVideoStatus _tmpVideoStatus;
                        final String _tmp_2;
                        _tmp_2 = _cursor.getString(_cursorIndexOfVideoStatus);
                        _tmpVideoStatus = __converters.toListingVideoStatus(_tmp_2);
                        final long _tmpVideoStatusTimestamp;
                        _tmpVideoStatusTimestamp = _cursor.getLong(_cursorIndexOfVideoStatusTimestamp);
                        final float _tmpUploadProgress;
                        _tmpUploadProgress = _cursor.getFloat(_cursorIndexOfUploadProgress);
                        final Uri _tmpVideoUrl;
                        final String _tmp_3;
                        _tmp_3 = _cursor.getString(_cursorIndexOfVideoUrl);
                        _tmpVideoUrl = __converters.toUri(_tmp_3);
                        final Uri _tmpVideoStreamingUrl;
                        final String _tmp_4;
                        _tmp_4 = _cursor.getString(_cursorIndexOfVideoStreamingUrl);
                        _tmpVideoStreamingUrl = __converters.toUri(_tmp_4);
                        final Uri _tmpVideoScreenshotUrl;
                        final String _tmp_5;
                        _tmp_5 = _cursor.getString(_cursorIndexOfVideoScreenshotUrl);
                        _tmpVideoScreenshotUrl = __converters.toUri(_tmp_5);
                        final Uri _tmpAudioUrl;
                        final String _tmp_6;
                        _tmp_6 = _cursor.getString(_cursorIndexOfAudioUrl);
                        _tmpAudioUrl = __converters.toUri(_tmp_6);
                        final float _tmpAudioDuration;
                        _tmpAudioDuration = _cursor.getFloat(_cursorIndexOfAudioDuration);
                        _item = new ListingCache(_tmpMlsNumber,_tmpPhotosPending,_tmpPhotoUrl,_tmpPhotosCount,_tmpVideoStatus,_tmpVideoStatusTimestamp,_tmpUploadProgress,_tmpVideoUrl,_tmpVideoStreamingUrl,_tmpVideoScreenshotUrl,_tmpAudioUrl,_tmpAudioDuration);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Same release-on-collection rule as in selectAllObservable, since the bound statement
            // is reused by every emission.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    /**
     * Writes audio URL and duration for one listing. The float duration is widened for bindDouble,
     * for example 12.5f binds 12.5 exactly.
     */
    @Override
    public void updateAudio(Uri audioUrl, float audioDuration, String mlsNumber) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAudio.acquire();
        int _argIndex = 1;
        // If Converters returns null for the Uri, audio_url becomes NULL while audio_duration
        // still takes the given value.
        final String _tmp = __converters.fromUri(audioUrl);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp);
        }
        _argIndex = 2;
        _stmt.bindDouble(_argIndex, audioDuration);
        _argIndex = 3;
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
            __preparedStmtOfUpdateAudio.release(_stmt);
        }
    }

    /**
     * Replaces photo and video fields and progress unless the row already holds currentStatus.
     * Despite its name, currentStatus is the status that blocks the write, not one the row must
     * have.
     */
    @Override
    public void updateIfNotStatus(Uri photoUrl, int photosCount, ListingVideoStatus videoStatus,
            float uploadProgress, Uri videoUrl, Uri videoStreamingUrl, Uri videoScreenshotUrl,
            String mlsNumber, ListingVideoStatus currentStatus) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIfNotStatus.acquire();
        // Bind order follows the SQL placeholders: photo_url, photos_count, video_status,
        // upload_progress, the three video URLs, then mls_number and the blocking status from the
        // WHERE clause. Reordering either side moves every value into the wrong column.
        int _argIndex = 1;
        final String _tmp = __converters.fromUri(photoUrl);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp);
        }
        _argIndex = 2;
        // The int is widened to long for bindLong, and every int fits.
        _stmt.bindLong(_argIndex, photosCount);
        _argIndex = 3;
        final String _tmp_1 = __converters.fromListingVideoStatus(videoStatus);
        if (_tmp_1 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp_1);
        }
        _argIndex = 4;
        _stmt.bindDouble(_argIndex, uploadProgress);
        _argIndex = 5;
        final String _tmp_2 = __converters.fromUri(videoUrl);
        if (_tmp_2 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp_2);
        }
        _argIndex = 6;
        final String _tmp_3 = __converters.fromUri(videoStreamingUrl);
        if (_tmp_3 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp_3);
        }
        _argIndex = 7;
        final String _tmp_4 = __converters.fromUri(videoScreenshotUrl);
        if (_tmp_4 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp_4);
        }
        _argIndex = 8;
        if (mlsNumber == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, mlsNumber);
        }
        _argIndex = 9;
        // If the converter maps currentStatus to null, NULL is bound and this call never updates
        // the row.
        final String _tmp_5 = __converters.fromListingVideoStatus(currentStatus);
        if (_tmp_5 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp_5);
        }
        __db.beginTransaction();
        try {
            // Zero rows changed, whether from a missing row or a matching status, still ends the
            // transaction normally and raises no error.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfUpdateIfNotStatus.release(_stmt);
        }
    }

    /**
     * Changes only photo_url and photos_count. photos_pending is written separately by
     * updatePhotosPendingOnly.
     */
    @Override
    public void updatePhotosOnly(Uri photoUrl, int photosCount, String mlsNumber) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePhotosOnly.acquire();
        int _argIndex = 1;
        final String _tmp = __converters.fromUri(photoUrl);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, photosCount);
        _argIndex = 3;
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
            __preparedStmtOfUpdatePhotosOnly.release(_stmt);
        }
    }

    /**
     * Stores the flag as 1 or 0, which the read methods turn back into true or false.
     */
    @Override
    public void updatePhotosPendingOnly(boolean photosPending, String mlsNumber) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePhotosPendingOnly.acquire();
        int _argIndex = 1;
        // true becomes 1 and false becomes 0. A primitive boolean cannot be null, so this path
        // never writes NULL to photos_pending.
        final int _tmp = photosPending ? 1 : 0;
        _stmt.bindLong(_argIndex, _tmp);
        _argIndex = 2;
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
            __preparedStmtOfUpdatePhotosPendingOnly.release(_stmt);
        }
    }

    /**
     * Writes progress alone. Status and its timestamp stay as they were, so progress writes do not
     * move video_status_timestamp.
     */
    @Override
    public void updateUploadProgress(float uploadProgress, String mlsNumber) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUploadProgress.acquire();
        int _argIndex = 1;
        // 0.75f binds 0.75. Values are not clamped, so any float the caller passes is stored as
        // given.
        _stmt.bindDouble(_argIndex, uploadProgress);
        _argIndex = 2;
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
            __preparedStmtOfUpdateUploadProgress.release(_stmt);
        }
    }

    /**
     * Sets status, its timestamp, three URLs and progress together. The bind order here differs
     * from updateIfNotStatus: status comes first and progress fifth, matching this statement's own
     * SQL.
     */
    @Override
    public void updateVideoStatus(ListingVideoStatus videoStatus, Uri videoUrl,
            Uri videoStreamingUrl, Uri videoScreenshotUrl, float uploadProgress, String mlsNumber) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVideoStatus.acquire();
        int _argIndex = 1;
        final String _tmp = __converters.fromListingVideoStatus(videoStatus);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp);
        }
        _argIndex = 2;
        final String _tmp_1 = __converters.fromUri(videoUrl);
        if (_tmp_1 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp_1);
        }
        _argIndex = 3;
        final String _tmp_2 = __converters.fromUri(videoStreamingUrl);
        if (_tmp_2 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp_2);
        }
        _argIndex = 4;
        final String _tmp_3 = __converters.fromUri(videoScreenshotUrl);
        if (_tmp_3 == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp_3);
        }
        _argIndex = 5;
        _stmt.bindDouble(_argIndex, uploadProgress);
        _argIndex = 6;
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
            __preparedStmtOfUpdateVideoStatus.release(_stmt);
        }
    }

    /**
     * Changes only video_status and refreshes its timestamp. URLs and progress keep their previous
     * values.
     */
    @Override
    public void updateVideoStatusOnly(ListingVideoStatus videoStatus, String mlsNumber) {
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVideoStatusOnly.acquire();
        int _argIndex = 1;
        final String _tmp = __converters.fromListingVideoStatus(videoStatus);
        if (_tmp == null) {
            _stmt.bindNull(_argIndex);
        } else {
            _stmt.bindString(_argIndex, _tmp);
        }
        _argIndex = 2;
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
            // Released after endTransaction so the statement is never handed out again while this
            // transaction is still open.
            __preparedStmtOfUpdateVideoStatusOnly.release(_stmt);
        }
    }
}
