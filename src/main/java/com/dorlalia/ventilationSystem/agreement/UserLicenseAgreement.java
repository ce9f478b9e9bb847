/*
 * Shows the licence agreement layout with no title bar, and its back button closes the screen.
 */
package com.dorlalia.ventilationSystem.agreement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.dorlalia.ventilationSystem.R;

/**
 * The licence agreement's text.
 */
public class UserLicenseAgreement extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to run before setContentView, since a feature request made after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_user_license_agreement);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the screen that started this one.
                finish();
            }
        });
    }
}
