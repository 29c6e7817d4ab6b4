/*
 * Screen that lets the user pick a country code and returns it to the caller as an activity
 * result. startForResult launches it with a caller-chosen result code. onCreate hosts a
 * CountryCodesFragment and wires it to a CountryCodesPresenter backed by the local repository.
 * When the fragment reports a selection, the activity sets the result and finishes.
 */
package norravio.android.sdk.ui.countrycodes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import norravio.android.sdk.R;
import norravio.android.sdk.data.CountryCodeLocalDataSource;
import norravio.android.sdk.data.CountryCodeRepository;
import norravio.android.sdk.model.CountryCode;
import norravio.android.sdk.ui.base.BaseActivity;
import norravio.android.markdown.utils.schedulers.SchedulerProvider;

public class CountryCodesActivity extends BaseActivity implements
        CountryCodesFragment.OnSelectedCountryCodeListener {

    /**
     * Extra under which the selected CountryCode is returned; callers read it from the result
     * Intent.
     */
    public static final String KEY_COUNTRY_CODE = "key_country_code";
    /**
     * The caller chooses the result code to report, so one caller can tell several uses of this
     * screen apart.
     */
    private static final String KEY_RESULT_CODE = "key_result_code";

    private CountryCodesPresenter mCountryCodesPresenter;

    public static void startForResult(Activity activity, int requestCode, int resultCode) {
        Intent intent = new Intent(activity, CountryCodesActivity.class);
        intent.putExtra(KEY_RESULT_CODE, resultCode);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startForResult(Fragment fragment, int requestCode, int resultCode) {
        Intent intent = new Intent(fragment.getContext(), CountryCodesActivity.class);
        intent.putExtra(KEY_RESULT_CODE, resultCode);
        fragment.startActivityForResult(intent, requestCode);
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ns_framelayout_container);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.verifyphone_country_or_region);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Reuses the fragment that the fragment manager restored after recreation and adds a new
        // one only on first creation, so two lists never stack in the container.
        CountryCodesFragment countryCodesFragment =
                (CountryCodesFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.frameLayout);
        if (countryCodesFragment == null) {
            countryCodesFragment = CountryCodesFragment.newInstance();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frameLayout, countryCodesFragment)
                    .commit();
        }

        // The presenter is rebuilt on every onCreate, and its constructor calls setPresenter on
        // the fragment, so even a restored fragment has a presenter before its onResume calls
        // subscribe.
        mCountryCodesPresenter = new CountryCodesPresenter(
                CountryCodeRepository.getInstance(
                        CountryCodeLocalDataSource.getInstance(
                                this,
                                SchedulerProvider.instance())),
                countryCodesFragment,
                SchedulerProvider.instance());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onSelectedCountryCode(CountryCode countryCode) {
        Intent data = new Intent();
        data.putExtra(KEY_COUNTRY_CODE, countryCode);
        // Falls back to RESULT_OK when the extra is absent; for example, startForResult(activity,
        // 7, 3) ends with onActivityResult receiving request code 7, result code 3 and this data.
        setResult(getIntent().getIntExtra(KEY_RESULT_CODE, RESULT_OK), data);
        finish();
    }
}
