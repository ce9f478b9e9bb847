/*
 * Splash screen that shows the app version and then hands off to MainActivity once saved devices
 * are ready. On the first launch it shows a consent popup, and either popup button runs init. On
 * later launches init runs straight from onCreate. init sets up the two network SDK singletons,
 * registers each saved device and starts a Timer. The Timer polls device states on a background
 * thread and posts a message to myHandler. myHandler, on the main thread, cancels the Timer,
 * starts MainActivity and finishes this screen.
 */
package com.dorlalia.ventilationSystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;

import com.dorlalia.ventilationSystem.DVConstants.DVConstants;
import com.dorlalia.ventilationSystem.DVConstants.DVRequestID;
import com.dorlalia.ventilationSystem.agreement.PrivacyPolicy;
import com.dorlalia.ventilationSystem.agreement.UserLicenseAgreement;
import com.dorlalia.ventilationSystem.data.FileManager;
import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.dorlalia.ventilationSystem.openSdkPackaging.openSdkPackaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity {
    Context mContext;
    ArrayList<DeviceInfo> deviceArrayList;
    Timer mTimer = null;
    InputCheckTimerTask mTask;
    Boolean isFirst;
    private PopupWindow mPopupWindow;
    private View mPopView;
    SharedPreferences sharedPreferences;
    /**
     * Messages come from sendMessages on the Timer thread, and this handler moves the work to the
     * main thread. Only a bundle whose KEY equals MESSAGE triggers the handoff. The Timer is
     * cancelled first so no further ticks run.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int id = msg.getData().getInt(DVConstants.KEY);
            if (id == DVRequestID.MESSAGE) {
                mTimer.cancel();
                Intent it = new Intent();
                it.setClass(mContext, MainActivity.class);
                startActivity(it);
                finish();
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        mContext = this;
        sharedPreferences = getSharedPreferences("showPermissions", Context.MODE_PRIVATE);
        TextView versionName = (TextView) findViewById(R.id.versionNmae);
        versionName.setText("V" + getVersionName(mContext));
        deviceArrayList = new ArrayList<DeviceInfo>();
        // A missing key defaults to true, so a fresh install takes the popup path.
        isFirst = sharedPreferences.getBoolean("isFirst", true);
        if (isFirst) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            //第一次启动后将isFirst修改为false
            editor.putBoolean("isFirst", false);
            editor.commit();
            InitPopWindow();
            // The popup is shown one second later rather than at once, because showAtLocation
            // needs the activity's window to be attached, and it is not attached yet during
            // onCreate.
            myHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPopupWindow.showAtLocation(mPopView
                            , Gravity.CENTER, 0, 30);
                }
            }, 1000);
            FileManager.writeObjectToFile("newDescription", "1");
        } else {
            init();
        }
    }

    /**
     * Leaving before the wait is over stops the timer and drops what it or the popup delay has
     * posted, so a closed screen opens nothing.
     */
    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        myHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void init() {
        // Each SDK instance is created and stored in MyApplication before its wrapper init call,
        // so later screens reach the same instances.
        MyApplication.mBlNetwork = BLNetwork.getInstanceBLNetwork(getApplicationContext().getFilesDir().toString(), null);
        openSdkPackaging.NetworkInit(mContext);//局网sdk初始化
        MyApplication.ConfigNetwork = BLSmartHomeAPI.getInstanceBLNetwork(this);
        openSdkPackaging.InitBLSmartHomeAPI();//广链sdk初始化
        try {
            // If the read throws, the list keeps the empty list set in onCreate; a null result is
            // replaced just below, so the loop and the timer task never see null.
            deviceArrayList = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile("device_list");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (deviceArrayList == null) {
            deviceArrayList = new ArrayList<DeviceInfo>();
        }
        if (deviceArrayList.size() != 0) {
            if (deviceArrayList.size() > 0) {
                // Each saved device is registered with the SDK so the timer task can query its
                // state by MAC.
                for (int i = 0; i < deviceArrayList.size(); i++) {
                    openSdkPackaging.addDevice(deviceArrayList.get(i));
                }
            }
        }
        mTask = new InputCheckTimerTask();
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // The counter is reset before scheduling. The first tick comes after 2000 ms and the rest
        // every 1000 ms. If some device stays NOT_INIT, the sixth tick (about 7 s after init)
        // makes state_no 6 and forces the handoff.
        state_no = 0;
        mTimer.schedule(mTask, 2000, 1000);
    }

    /**
     * Set by init on the main thread and incremented on the Timer thread.
     */
    int state_no;

    private class InputCheckTimerTask extends TimerTask {
        public void run() {
            state_no++;
            if (deviceArrayList.size() > 0) {
                int i;
                // The loop stops at the first device still reporting NOT_INIT, so i reaches the
                // list size only when none do.
                for (i = 0; i < deviceArrayList.size(); i++) {
                    String state = openSdkPackaging.getDeviceState(deviceArrayList.get(i).mac);
                    System.out.println(state);
                    if (state.equals("NOT_INIT")) {
                        break;
                    }
                }
                if (i == deviceArrayList.size() || state_no > 5) {//设备均已初始化或检查超过5次后进入
                    sendMessages();
                }
            } else {
                // With no saved devices, the first tick hands off at once.
                sendMessages();
            }
        }
    }

    private void sendMessages() {
        Message m = myHandler.obtainMessage();

        Bundle b = new Bundle();

        b.putInt(DVConstants.KEY, DVRequestID.MESSAGE);

        m.setData(b);

        m.sendToTarget();
    }

    /**
     * For both request codes, a grant runs init and a denial only shows a toast, so this path does
     * not run init after a denial.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case DVRequestID.REQUESTCODE_PERMISSION_READ_PHONE_STATE:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // 申请成功
                    init();
                } else {
                    // 申请失败
                    Toast.makeText(mContext, "用户未授权", Toast.LENGTH_SHORT).show();
                }
                break;
            case DVRequestID.REQUESTCODE_PERMISSION_LOCATION:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // 申请成功
                    init();
                } else {
                    // 申请失败
                    Toast.makeText(mContext, "用户未授权，无法获取 wifi 名称", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Returns null when the package lookup throws.
     */
    public static synchronized String getVersionName(Context context) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Both Agree and Decline close the popup and run init; Decline only adds a toast first. The
     * two text links open their pages on top without closing the popup.
     */
    private void InitPopWindow() {
        mPopView = getLayoutInflater().inflate(R.layout.popup_permissions, null);
        mPopupWindow = new PopupWindow(mPopView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        mPopupWindow.setOutsideTouchable(true);

        mPopView.findViewById(R.id.agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
                init();
            }
        });
        mPopView.findViewById(R.id.no_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(mContext, "用户未授权，无法使用本app部分功能", Toast.LENGTH_SHORT).show();
                mPopupWindow.dismiss();
                init();
            }
        });
        mPopView.findViewById(R.id.agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it=new Intent();
                it.setClass(mContext, UserLicenseAgreement.class);
                startActivity(it);
            }
        });
        mPopView.findViewById(R.id.privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it=new Intent();
                it.setClass(mContext, PrivacyPolicy.class);
                startActivity(it);
            }
        });
    }
}
