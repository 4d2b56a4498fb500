/*
 * Builds the about screen in onCreate: the app label and its versionName come from the package
 * manager, and the version is placed into a format string. The agreement button opens
 * WebViewActivity with a url and with title and back-text resource ids. Logout clears the user
 * service and the running-data cache, then returns RESULT_OK.
 */
package com.taltalia.everyday;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.taltalia.coach.UserService;
import com.taltalia.everyday.session.RunningDataCache;
import com.taltalia.everyday.user.fitting.R;

/**
 * Shows the app's name and version and the user agreement, and logs out: RESULT_OK tells MyFragment
 * to go back to login.
 */
public class AboutActivity extends CommonActionBarActivity {

    public void onClickUserAgreement(View view) {
        Intent intent = new Intent();
        intent.putExtra("url", "https://web.fitapp.example/statics/agreement");
        // The title and the back text are passed as int resource ids, not as strings.
        intent.putExtra("title", R.string.user_agreement);
        intent.putExtra("from", R.string.about);
        intent.setClass(this, WebViewActivity.class);
        startActivity(intent);
    }

    public void onClickLogout(View view) {
        UserService.getInstance().logout(this);
        // The cache is invalidated after logout so data cached for the logged-out user is not
        // reused.
        RunningDataCache.invalidate();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTitle(R.string.about);
        setBackText(R.string.my_per_day);

        PackageManager pm = getPackageManager();
        ((TextView) findViewById(R.id.about_app_name)).setText(getApplicationInfo().loadLabel(pm));
        try {
            String version = pm.getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package only leaves the version field blank; the screen still opens.
            e.printStackTrace();
        }
    }
}
