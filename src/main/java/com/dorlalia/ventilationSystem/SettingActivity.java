/*
 * Shows the settings screen: a version label, a back button that closes the screen, and two rows
 * that open the licence agreement or the privacy policy on top of it.
 */
package com.dorlalia.ventilationSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dorlalia.ventilationSystem.agreement.PrivacyPolicy;
import com.dorlalia.ventilationSystem.agreement.UserLicenseAgreement;

/**
 * Settings page: the app's version and the licence agreement and privacy policy.
 */
public class SettingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because asking for a window feature after content has
        // been added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        TextView versionName = (TextView) findViewById(R.id.versionName);
        // The version string gets a V in front, so 1.2 is shown as V1.2.
        versionName.setText("V" + LoadingActivity.getVersionName(this));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new instance, and going back from it returns here.
                startActivity(new Intent(SettingActivity.this, UserLicenseAgreement.class));
            }
        });
        findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingActivity.this, PrivacyPolicy.class));
            }
        });
    }
}
