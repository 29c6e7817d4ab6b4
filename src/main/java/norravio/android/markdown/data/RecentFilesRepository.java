/*
 * Gives the app one shared entry point to the recent-files DAO of FilesDaoDataBase. The instance
 * is created lazily on first use. Saves and removals are handed to the io scheduler and return at
 * once. The single-path lookup blocks the caller, while the full list comes back as a Flowable
 * that emits again after each write.
 */
package norravio.android.markdown.data;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;

import java.util.Date;
import java.util.List;

import norravio.android.markdown.data.bean.FileEntity;
import norravio.android.markdown.utils.schedulers.SchedulerProvider;

public class RecentFilesRepository {
    /**
     * volatile makes the double-checked locking in getInstance work, so no thread can see a partly
     * built instance.
     */
    private static volatile RecentFilesRepository instance = null;
    private FilesDaoDataBase mDataBase;

    private RecentFilesRepository(FilesDaoDataBase dataBase) {
        mDataBase = dataBase;
    }

    public static RecentFilesRepository getInstance() {
        if (instance == null) {
            synchronized (RecentFilesRepository.class) {
                if (instance == null) {
                    instance = new RecentFilesRepository(FilesDaoDataBase.getInstance());
                }
            }
        }
        return instance;
    }

    public void saveRecentlyOpenedFile(FileEntity entity) {
        // The timestamp is taken on the calling thread before the handoff, so it marks the call
        // time, and loadAll's newest-first order puts this file at the top.
        entity.lastOpenTime = new Date();
        Flowable.just(entity)
                .subscribeOn(SchedulerProvider.INSTANCE.io())
                .subscribe(new Consumer<FileEntity>() {
                    @Override
                    public void accept(FileEntity entity) {
                        mDataBase.FileDao().save(entity);
                    }
                });
    }

    public void removeRecentlyOpenedFile(FileEntity entity) {
        Flowable.just(entity)
                .subscribeOn(SchedulerProvider.INSTANCE.io())
                .subscribe(new Consumer<FileEntity>() {
                    @Override
                    public void accept(FileEntity entity) {
                        mDataBase.FileDao().deleteSingleRecord(entity);
                    }
                });
    }

    /**
     * Runs on the caller's thread and returns null when no row matches the path.
     */
    public FileEntity findRecentlyOpenedFile(String path) {
        return mDataBase.FileDao().findByAbsolutePath(path);
    }

    public Flowable<List<FileEntity>> getAllRecentlyOpenedFile() {
        return mDataBase.FileDao().loadAll();
    }
}
