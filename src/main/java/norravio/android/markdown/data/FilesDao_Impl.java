/*
 * Stores and reads FileEntity rows in the `FileEntity` table of a Room database. The constructor
 * builds two statement adapters once: an insert-or-replace for writes and a delete keyed on
 * absolutePath. save and deleteSingleRecord reuse these adapters, each call inside its own
 * transaction. loadAll returns an RxJava Flowable that re-runs its query whenever the table is
 * written, and findByAbsolutePath runs a one-off lookup on the caller's thread. Both read paths
 * map columns the same way: absolutePath goes to the FileEntity constructor, lastOpenTime passes
 * through Converters, and isSynced is stored as 0 or 1.
 */
package norravio.android.markdown.data;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import norravio.android.markdown.data.bean.FileEntity;

@SuppressWarnings("unchecked")
public final class FilesDao_Impl implements FilesDao {
  /**
   * Database handle shared by both adapters and every query; transactions and invalidation
   * tracking for the Flowable all go through it.
   */
  private final RoomDatabase __db;

  /**
   * Because the statement is INSERT OR REPLACE, saving an entity that conflicts with an existing
   * row on a unique or primary key replaces that row instead of failing.
   */
  private final EntityInsertionAdapter<FileEntity> __insertionAdapterOfFileEntity;

  /**
   * Matches rows only on absolutePath, so every other field of the entity passed to
   * deleteSingleRecord is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<FileEntity> __deletionAdapterOfFileEntity;

  public FilesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFileEntity = new EntityInsertionAdapter<FileEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `FileEntity` (`name`,`absolutePath`,`suffix`,`lastOpenTime`,`summary`,`isSynced`,`sandboxId`,`sandboxMagic`,`subPath`,`version`,`metadataHash`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Parameter positions 1 to 11 must follow the column order in createQuery exactly; adding or
      // reordering a column means changing both places together.
      @Override
      public void bind(SupportSQLiteStatement stmt, FileEntity value) {
        // Each nullable string gets this null check because bindString does not accept null; a
        // null field is stored as SQL NULL instead.
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        if (value.absolutePath == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.absolutePath);
        }
        if (value.suffix == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.suffix);
        }
        final Long _tmp;
        // The Date is turned into a Long by Converters, and a null result is bound as NULL in the
        // next step.
        _tmp = Converters.dateToTimestamp(value.lastOpenTime);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        if (value.summary == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.summary);
        }
        final int _tmp_1;
        // A boolean field cannot be null, so this column is always written, as 1 for true and 0
        // for false.
        _tmp_1 = value.isSynced ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        if (value.sandboxId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.sandboxId);
        }
        if (value.sandboxMagic == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.sandboxMagic);
        }
        if (value.subPath == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.subPath);
        }
        if (value.version == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.version);
        }
        if (value.metadataHash == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.metadataHash);
        }
      }
    };
    this.__deletionAdapterOfFileEntity = new EntityDeletionOrUpdateAdapter<FileEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `FileEntity` WHERE `absolutePath` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FileEntity value) {
        // With a null absolutePath the WHERE clause becomes `= NULL`, which matches no row in SQL,
        // so nothing is deleted.
        if (value.absolutePath == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.absolutePath);
        }
      }
    };
  }

  @Override
  public void save(FileEntity file) {
    __db.assertNotSuspendingTransaction();
    // If insert throws, setTransactionSuccessful is skipped, and endTransaction in the finally
    // block rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfFileEntity.insert(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteSingleRecord(FileEntity file) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted, and the count is dropped here; deleting a path
      // with no row is not an error.
      __deletionAdapterOfFileEntity.handle(file);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flowable<List<FileEntity>> loadAll() {
    // Newest first. SQLite sorts NULL below every value, so rows with no lastOpenTime come last
    // under DESC.
    final String _sql = "select * from FileEntity order by lastOpenTime desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Listing "FileEntity" as the observed table makes the Flowable run the callable again after
    // any write to that table. For example, a save through RecentFilesRepository produces a fresh,
    // re-sorted list.
    return RxRoom.createFlowable(__db, false, new String[]{"FileEntity"}, new Callable<List<FileEntity>>() {
      @Override
      public List<FileEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indexes are looked up by column name, so the column order returned by `select *` does
          // not matter. A missing column throws instead of reading the wrong field.
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfAbsolutePath = CursorUtil.getColumnIndexOrThrow(_cursor, "absolutePath");
          final int _cursorIndexOfSuffix = CursorUtil.getColumnIndexOrThrow(_cursor, "suffix");
          final int _cursorIndexOfLastOpenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOpenTime");
          final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
          final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
          final int _cursorIndexOfSandboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "sandboxId");
          final int _cursorIndexOfSandboxMagic = CursorUtil.getColumnIndexOrThrow(_cursor, "sandboxMagic");
          final int _cursorIndexOfSubPath = CursorUtil.getColumnIndexOrThrow(_cursor, "subPath");
          final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
          final int _cursorIndexOfMetadataHash = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataHash");
          // Sized to the row count so the list does not grow while rows are added.
          final List<FileEntity> _result = new ArrayList<FileEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final FileEntity _item;
            final String _tmpAbsolutePath;
            // absolutePath is read first because FileEntity's constructor takes it; the remaining
            // columns are assigned to the new object afterwards.
            if (_cursor.isNull(_cursorIndexOfAbsolutePath)) {
              _tmpAbsolutePath = null;
            } else {
              _tmpAbsolutePath = _cursor.getString(_cursorIndexOfAbsolutePath);
            }
            _item = new FileEntity(_tmpAbsolutePath);
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfSuffix)) {
              _item.suffix = null;
            } else {
              _item.suffix = _cursor.getString(_cursorIndexOfSuffix);
            }
            final Date _tmpLastOpenTime;
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfLastOpenTime)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfLastOpenTime);
            }
            // Converters turns the stored Long back into a Date; a NULL column reaches it as a
            // null Long.
            _tmpLastOpenTime = Converters.fromTimestamp(_tmp);
            _item.lastOpenTime = _tmpLastOpenTime;
            if (_cursor.isNull(_cursorIndexOfSummary)) {
              _item.summary = null;
            } else {
              _item.summary = _cursor.getString(_cursorIndexOfSummary);
            }
            final boolean _tmpIsSynced;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsSynced);
            // Any nonzero integer reads as true, not only the 1 that bind writes.
            _tmpIsSynced = _tmp_1 != 0;
            _item.isSynced = _tmpIsSynced;
            if (_cursor.isNull(_cursorIndexOfSandboxId)) {
              _item.sandboxId = null;
            } else {
              _item.sandboxId = _cursor.getString(_cursorIndexOfSandboxId);
            }
            if (_cursor.isNull(_cursorIndexOfSandboxMagic)) {
              _item.sandboxMagic = null;
            } else {
              _item.sandboxMagic = _cursor.getString(_cursorIndexOfSandboxMagic);
            }
            if (_cursor.isNull(_cursorIndexOfSubPath)) {
              _item.subPath = null;
            } else {
              _item.subPath = _cursor.getString(_cursorIndexOfSubPath);
            }
            if (_cursor.isNull(_cursorIndexOfVersion)) {
              _item.version = null;
            } else {
              _item.version = _cursor.getString(_cursorIndexOfVersion);
            }
            if (_cursor.isNull(_cursorIndexOfMetadataHash)) {
              _item.metadataHash = null;
            } else {
              _item.metadataHash = _cursor.getString(_cursorIndexOfMetadataHash);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same statement is reused each time the Flowable re-queries, so it is released back to
      // Room's pool only when the callable itself is garbage collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public FileEntity findByAbsolutePath(String absolutePath) {
    // LIMIT 1 means at most one row is mapped, even if several rows share the path.
    final String _sql = "select * from FileEntity where absolutePath = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null argument binds NULL, and `absolutePath = NULL` matches nothing, so a null path always
    // yields null.
    if (absolutePath == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, absolutePath);
    }
    // Unlike loadAll, this query runs immediately and blocks the calling thread until the row is
    // read.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfAbsolutePath = CursorUtil.getColumnIndexOrThrow(_cursor, "absolutePath");
      final int _cursorIndexOfSuffix = CursorUtil.getColumnIndexOrThrow(_cursor, "suffix");
      final int _cursorIndexOfLastOpenTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastOpenTime");
      final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
      final int _cursorIndexOfIsSynced = CursorUtil.getColumnIndexOrThrow(_cursor, "isSynced");
      final int _cursorIndexOfSandboxId = CursorUtil.getColumnIndexOrThrow(_cursor, "sandboxId");
      final int _cursorIndexOfSandboxMagic = CursorUtil.getColumnIndexOrThrow(_cursor, "sandboxMagic");
      final int _cursorIndexOfSubPath = CursorUtil.getColumnIndexOrThrow(_cursor, "subPath");
      final int _cursorIndexOfVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "version");
      final int _cursorIndexOfMetadataHash = CursorUtil.getColumnIndexOrThrow(_cursor, "metadataHash");
      final FileEntity _result;
      // moveToFirst returns false on an empty result, and the method then returns null instead of
      // an empty entity.
      if(_cursor.moveToFirst()) {
        final String _tmpAbsolutePath;
        if (_cursor.isNull(_cursorIndexOfAbsolutePath)) {
          _tmpAbsolutePath = null;
        } else {
          _tmpAbsolutePath = _cursor.getString(_cursorIndexOfAbsolutePath);
        }
        _result = new FileEntity(_tmpAbsolutePath);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfSuffix)) {
          _result.suffix = null;
        } else {
          _result.suffix = _cursor.getString(_cursorIndexOfSuffix);
        }
        final Date _tmpLastOpenTime;
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfLastOpenTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfLastOpenTime);
        }
        _tmpLastOpenTime = Converters.fromTimestamp(_tmp);
        _result.lastOpenTime = _tmpLastOpenTime;
        if (_cursor.isNull(_cursorIndexOfSummary)) {
          _result.summary = null;
        } else {
          _result.summary = _cursor.getString(_cursorIndexOfSummary);
        }
        final boolean _tmpIsSynced;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsSynced);
        _tmpIsSynced = _tmp_1 != 0;
        _result.isSynced = _tmpIsSynced;
        if (_cursor.isNull(_cursorIndexOfSandboxId)) {
          _result.sandboxId = null;
        } else {
          _result.sandboxId = _cursor.getString(_cursorIndexOfSandboxId);
        }
        if (_cursor.isNull(_cursorIndexOfSandboxMagic)) {
          _result.sandboxMagic = null;
        } else {
          _result.sandboxMagic = _cursor.getString(_cursorIndexOfSandboxMagic);
        }
        if (_cursor.isNull(_cursorIndexOfSubPath)) {
          _result.subPath = null;
        } else {
          _result.subPath = _cursor.getString(_cursorIndexOfSubPath);
        }
        if (_cursor.isNull(_cursorIndexOfVersion)) {
          _result.version = null;
        } else {
          _result.version = _cursor.getString(_cursorIndexOfVersion);
        }
        if (_cursor.isNull(_cursorIndexOfMetadataHash)) {
          _result.metadataHash = null;
        } else {
          _result.metadataHash = _cursor.getString(_cursorIndexOfMetadataHash);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the one-shot statement are both freed on every exit path, including a throw
      // from getColumnIndexOrThrow.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because this DAO calls Converters through static methods rather than
   * through registered converter instances.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
