/*
 * Activity base that applies the app language configuration in attachBaseContext, after super so
 * the activity already wraps its new base context.
 */
package norravio.android.sdk.ui.base;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import norravio.android.sdk.util.LanguageUtil;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        LanguageUtil.applyAppLanguageConfiguration(this);
    }
}
