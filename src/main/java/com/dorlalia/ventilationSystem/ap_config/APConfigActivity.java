/*
 * Shows the first AP setup screen: a looping animation, and a start button that works only while a
 * checkbox is ticked and then opens APConfigActivity2.
 */
package com.dorlalia.ventilationSystem.ap_config;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.dorlalia.ventilationSystem.R;
import com.dorlalia.ventilationSystem.tools.ActivityCollector;

public class APConfigActivity extends Activity {
    private AnimationDrawable anim;
    private Button apCofig;
private CheckBox showButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apconfig);
        // Registers the screen so that ActivityCollector.finishAll, called after a successful
        // setup in APConfigActivity3, closes it with the rest of the flow.
        ActivityCollector.addActivity(this);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView iv = (ImageView) findViewById(R.id.anim1);
        // The cast requires the layout to give this ImageView an AnimationDrawable; any other
        // drawable throws ClassCastException here.
        anim = (AnimationDrawable) iv.getDrawable();
        anim.setOneShot(false);
        apCofig = (Button) findViewById(R.id.ap_cofig);
        apCofig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(APConfigActivity.this,APConfigActivity2.class));
            }
        });
        // Must follow setOnClickListener, which makes a view clickable; without this line the
        // button would work before the box is ticked.
        apCofig.setClickable(false);
        showButton = (CheckBox) findViewById(R.id.show_button);
        showButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button takes taps only while the box is checked; the drawable only changes
                // how it looks.
                if (isChecked){
                    apCofig.setBackgroundResource(R.drawable.start_config);
                    apCofig.setClickable(true);
                }else {
                    apCofig.setBackgroundResource(R.drawable.start_config2);
                    apCofig.setClickable(false);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Starting here rather than in onCreate runs the animation once the window is shown, and
        // again each time the screen comes back to the front.
        anim.start();
    }
}
