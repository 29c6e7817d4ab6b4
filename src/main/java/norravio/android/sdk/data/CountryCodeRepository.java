/*
 * Keeps one repository per process, tied to the data source it was last given, and forwards
 * country-code requests to that data source.
 */
package norravio.android.sdk.data;

import java.util.List;

import io.reactivex.Flowable;

import norravio.android.sdk.model.CountryCode;

/**
 * Hands out the country codes of its local data source; the data source decides the thread.
 */
public class CountryCodeRepository {

    private static CountryCodeRepository INSTANCE;

    private final CountryCodeLocalDataSource mLocalDataSource;

    private CountryCodeRepository(CountryCodeLocalDataSource localDataSource) {
        mLocalDataSource = localDataSource;
    }

    public static synchronized CountryCodeRepository getInstance(CountryCodeLocalDataSource localDataSource) {
        // Compared by reference. Passing a different data source object replaces the cached
        // repository, so a caller never gets one bound to a stale source.
        if (INSTANCE == null || INSTANCE.mLocalDataSource != localDataSource) {
            INSTANCE = new CountryCodeRepository(localDataSource);
        }
        return INSTANCE;
    }

    public Flowable<List<CountryCode>> getCountryCodes() {
        return mLocalDataSource.getCountryCodes();
    }
}
