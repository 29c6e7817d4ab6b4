/*
 * Stand-in for the customer-service chat screen (built on the Sobot customer-service SDK), which
 * can't be had here. A plain screen that says the service isn't available in this build; opened by
 * startFeedback from SettingFragment and MDEditorFragment. Layout: res/layout/stub_activity_sobot_main.xml.
 */
package norravio.android.sdk.ui.feedback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import norravio.android.sdk.R;

public class SobotMainActivity extends AppCompatActivity {

    /** Opens the customer-service screen; does nothing without an activity. */
    public static void startFeedback(Activity activity) {
        if (activity == null) {
            return;
        }
        activity.startActivity(new Intent(activity, SobotMainActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stub_activity_sobot_main);
        setTitle(R.string.settings_online_cs);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
