/*
 * Supplies the database machinery for the single FileEntity table. createOpenHelper creates the
 * table on first open and recreates it on upgrade. On every open it hands the connection to
 * RoomDatabase and starts change tracking, so queries that watch the table hear of writes. FileDao
 * lazily builds one DAO per database object, and clearAllTables empties the table outside the main
 * thread.
 */
package norravio.android.markdown.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;

/**
 * Written by hand in place of the class Room's annotation processor would generate (the build
 * runs no processor): it opens the database with the one table FilesDao_Impl queries, lets
 * Room's invalidation tracker watch that table, and hands out FilesDao_Impl.
 */
public final class FilesDaoDataBase_Impl extends FilesDaoDataBase {

    /**
     * The name both the table SQL and the invalidation tracker use; the two must match for change
     * notifications to fire.
     */
    static final String TABLE = "FileEntity";

    static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS `FileEntity` (`name` TEXT, "
            + "`absolutePath` TEXT NOT NULL, `suffix` TEXT, `lastOpenTime` INTEGER, `summary` TEXT, "
            + "`isSynced` INTEGER NOT NULL, `sandboxId` TEXT, `sandboxMagic` TEXT, `subPath` TEXT, "
            + "`version` TEXT, `metadataHash` TEXT, PRIMARY KEY(`absolutePath`))";

    private volatile FilesDao filesDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        SupportSQLiteOpenHelper.Callback callback = new SupportSQLiteOpenHelper.Callback(VERSION) {
            @Override
            public void onCreate(@NonNull SupportSQLiteDatabase db) {
                db.execSQL(CREATE_TABLE);
            }

            @Override
            public void onUpgrade(@NonNull SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                // An upgrade keeps no rows: the table is dropped and recreated empty.
                db.execSQL("DROP TABLE IF EXISTS `FileEntity`");
                db.execSQL(CREATE_TABLE);
            }

            @Override
            public void onOpen(@NonNull SupportSQLiteDatabase db) {
                // RoomDatabase counts as open (and its invalidation tracker runs) once it holds db.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }
        };
        return configuration.sqliteOpenHelperFactory.create(
                SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                        .name(configuration.name)
                        .callback(callback)
                        .build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The two maps have no entries, so no shadow tables or views are involved, and only
        // FileEntity is watched.
        return new InvalidationTracker(this, new HashMap<String, String>(0),
                new HashMap<String, java.util.Set<String>>(0), TABLE);
    }

    @Override
    public void clearAllTables() {
        // Room's check throws when called on the main thread, since the delete and VACUUM block.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            beginTransaction();
            db.execSQL("DELETE FROM `FileEntity`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
            // Runs after the transaction ends because the checkpoint and VACUUM cannot run inside
            // one. The inTransaction test skips VACUUM when a caller's outer transaction is still
            // open.
            db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!db.inTransaction()) {
                db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public FilesDao FileDao() {
        // Double-checked on the volatile field, so concurrent callers share one FilesDao_Impl per
        // database object.
        if (filesDao == null) {
            synchronized (this) {
                if (filesDao == null) {
                    filesDao = new FilesDao_Impl(this);
                }
            }
        }
        return filesDao;
    }
}
