/*
 * Holds the recent-files Room database in one static field: buildDatabase creates it under a lock
 * the first time and returns that same object on every later call, and getInstance only reads the
 * field.
 */
package norravio.android.markdown.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import norravio.android.markdown.data.bean.FileEntity;

/**
 * The recent-files database, one per process: built by App.onCreate, then reached through
 * getInstance(). Room finds its implementation, FilesDaoDataBase_Impl, by name.
 */
@Database(entities = {FileEntity.class}, version = FilesDaoDataBase.VERSION, exportSchema = false)
@TypeConverters({Converters.class})
public abstract class FilesDaoDataBase extends RoomDatabase {

    // Passed to the open helper's callback; a stored database with a lower version goes through
    // its onUpgrade.
    static final int VERSION = 1;
    static final String DATABASE_NAME = "recent_files.db";

    // Volatile, so a thread that finds it non-null outside the lock also sees a fully built
    // database.
    private static volatile FilesDaoDataBase instance;

    public abstract FilesDao FileDao();

    public static FilesDaoDataBase buildDatabase(Context context) {
        if (instance == null) {
            synchronized (FilesDaoDataBase.class) {
                if (instance == null) {
                    // The application context keeps the database from holding on to whatever
                    // Activity or Service was passed in.
                    instance = Room.databaseBuilder(context.getApplicationContext(),
                            FilesDaoDataBase.class, DATABASE_NAME).build();
                }
            }
        }
        return instance;
    }

    // Null until buildDatabase has run, because this method never builds.
    public static FilesDaoDataBase getInstance() {
        return instance;
    }
}
