/*
 * Takes the chosen network's ssid and type from the intent, asks for its password and sends them
 * to the unit. On a tap, an APInfo holding ssid, password, type and a timeout is wrapped in
 * ApConfigModel, turned into JSON with Gson and passed to deviceAPConfig with the "APConfig"
 * command on a worker thread. The reply's "status" picks the dialog: 0 means success, and that
 * dialog's button closes every screen registered with ActivityCollector. Any other value shows a
 * failure dialog that leaves this screen open for another try.
 */
package com.dorlalia.ventilationSystem.ap_config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlalia.ventilationSystem.R;
import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.dorlalia.ventilationSystem.model.APInfo;
import com.dorlalia.ventilationSystem.model.ApConfigModel;
import com.dorlalia.ventilationSystem.tools.ActivityCollector;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class APConfigActivity3 extends Activity {

    /**
     * Set while the object is built; the anonymous listeners below use it where their own this
     * would be the listener rather than the activity.
     */
    Context mContext = this;

    private TextView wifiName;
    private EditText wifiPas;
    private Button apCofig;
    private String ssid;
    private int type;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apconfig3);
        ActivityCollector.addActivity(this);
        //取消
        findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APConfigActivity3.this.finish();
            }
        });
        wifiName = (TextView) findViewById(R.id.wifi_name);
        wifiPas = (EditText) findViewById(R.id.wifi_pas);
        apCofig = (Button) findViewById(R.id.ap_cofig);
        Intent intent = getIntent();
        ssid = intent.getStringExtra("ssid");
        // 3 applies only when the intent carries no "type" extra; APConfigActivity2 puts one from
        // the scanned entry.
        type = intent.getIntExtra("type",3);
        wifiName.setText(ssid);
        apCofig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty field is rejected; a password of spaces is sent as typed.
                if (wifiPas.getText().toString().isEmpty()){
                    Toast.makeText(mContext,getString(R.string.enter_your_password),Toast.LENGTH_SHORT).show();
                    return;
                }
                ApConfigModel apConfigModel = new ApConfigModel();
                APInfo info = new APInfo();
                info.setSsid(ssid);
                info.setPassword(wifiPas.getText().toString());
                info.setType(type);
                info.setTimeout(5000);
                apConfigModel.setAPInfo(info);
                Gson gson = new Gson();
                // Gson takes the JSON field names from ApConfigModel and APInfo, so renaming their
                // fields can change the request the unit receives.
                final String json = gson.toJson(apConfigModel);
                // A Handler made this way posts to the current thread's looper. The device call
                // blocks, so it runs on a worker thread, and the dialogs come back to the main
                // thread through the handler.
                final Handler handler = new Handler();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Blocks until the unit answers or the request ends; the reply must be a
                        // JSON object holding an integer "status".
                        final String apConfig = MyApplication.ConfigNetwork.deviceAPConfig("APConfig", json);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Log.e("apConfig", "apConfig=" + apConfig);
                                // The answer may come after the screen was left; then there is
                                // no window for the dialog.
                                if (isFinishing()) {
                                    return;
                                }
                                JsonParser parser = new JsonParser();
                                JsonObject jsondata = parser.parse(apConfig).getAsJsonObject();
                                // Only 0 counts as success; every other status goes to the failure
                                // dialog.
                                int status = jsondata.get("status").getAsInt();
                                if (status==0){
                                    AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                            .setMessage(getString(R.string.message1)+ssid+getString(R.string.message2))
                                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Closes every activity added to ActivityCollector,
                                                    // which each of the three setup screens does in
                                                    // onCreate, ending the whole flow at once.
                                                    ActivityCollector.finishAll();
                                                }
                                            }).create();
                                    alertDialog.show();
                                }
                                else {
                                    AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                                            .setMessage(getString(R.string.message_failed))
                                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }).create();
                                    alertDialog.show();
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
