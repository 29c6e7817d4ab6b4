package norravio.android.sdk.data;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Flowable;

import norravio.android.sdk.model.CountryCode;
import norravio.android.markdown.utils.schedulers.BaseSchedulerProvider;

/**
 * Reads the country and region dialling codes shipped in assets/country_codes.txt. Each line holds
 * the code (with its leading "+"), the Chinese name and the English name, separated by tabs; lines
 * starting with "#" are comments. Names follow the app language (Chinese for "zh", else English).
 */
public class CountryCodeLocalDataSource {

    static final String FILE_NAME = "country_codes.txt";

    private static CountryCodeLocalDataSource INSTANCE;

    private final Context mContext;
    private final BaseSchedulerProvider mSchedulerProvider;

    private CountryCodeLocalDataSource(Context context, BaseSchedulerProvider schedulerProvider) {
        mContext = context.getApplicationContext();
        mSchedulerProvider = schedulerProvider;
    }

    public static synchronized CountryCodeLocalDataSource getInstance(Context context,
                                                                      BaseSchedulerProvider schedulerProvider) {
        if (INSTANCE == null) {
            INSTANCE = new CountryCodeLocalDataSource(context, schedulerProvider);
        }
        return INSTANCE;
    }

    /**
     * Emits the whole list once, read on the io scheduler.
     */
    public Flowable<List<CountryCode>> getCountryCodes() {
        return Flowable.fromCallable(this::readCountryCodes)
                .subscribeOn(mSchedulerProvider.io());
    }

    private List<CountryCode> readCountryCodes() throws IOException {
        boolean chinese = "zh".equals(Locale.getDefault().getLanguage());
        List<CountryCode> countryCodes = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                mContext.getAssets().open(FILE_NAME), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] columns = line.split("\t");
                if (columns.length < 3) {
                    continue;
                }
                countryCodes.add(new CountryCode(chinese ? columns[1] : columns[2], columns[0]));
            }
        }
        return countryCodes;
    }
}
