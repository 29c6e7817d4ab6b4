package norravio.android.markdown.data;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import io.reactivex.Flowable;

import java.util.List;

import norravio.android.markdown.data.bean.FileEntity;

/**
 * Recently opened files. Implemented by the checked-in FilesDao_Impl.
 */
@Dao
public interface FilesDao {

    /** Inserts the row, or replaces the one with the same absolutePath. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void save(FileEntity file);

    /** Deletes the row with the file's absolutePath. */
    @Delete
    void deleteSingleRecord(FileEntity file);

    /** All rows, last opened first; emits again whenever the table changes. */
    @Query("select * from FileEntity order by lastOpenTime desc")
    Flowable<List<FileEntity>> loadAll();

    /** The row with that path, or null. */
    @Query("select * from FileEntity where absolutePath = :absolutePath LIMIT 1")
    FileEntity findByAbsolutePath(String absolutePath);
}
