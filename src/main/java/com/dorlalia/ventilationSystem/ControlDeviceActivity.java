/*
 * Shows and controls one ventilation unit by handing Modbus frames, as hex text, to
 * openSdkPackaging.passThrough together with the MAC in selectDeviceMac. The reply is read from
 * the returned JSON's code and data fields. A read of the holding registers fills the shared byte
 * cache MyApplication.ret. initView then decodes that cache into static fields, the views, and the
 * ActionSheetSelect and TimeSchedule flags that the choice sheets and the schedule screen start
 * from. Each control builds a write-single-register frame on a worker thread, checks the reply
 * CRC, patches the cache and fields, and posts a code to myHandler; myHandler then updates the
 * views on the UI thread and usually starts another read. Read failures, and reads started by a
 * device switch through callRefresh, report to myHandler2, which redraws, locks the controls, or
 * shows a dialog according to errorCode. Writes embed bytes decoded by initView, so a read should
 * reach initView before any control is used.
 */
package com.dorlalia.ventilationSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.dorlalia.ventilationSystem.modbus.ActionSheetSelect;
import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.dorlalia.ventilationSystem.modbus.TimeSchedule;
import com.dorlalia.ventilationSystem.openSdkPackaging.openSdkPackaging;
import com.dorlalia.ventilationSystem.view.Dialog.ActionSheetDialog;
import com.dorlalia.ventilationSystem.view.Dialog.ActionSheetDialog.OnSheetItemClickListener;
import com.dorlalia.ventilationSystem.view.Dialog.ActionSheetDialog.SheetItemColor;
import com.dorlalia.ventilationSystem.view.OnCallbackInterface;
import com.dorlalia.ventilationSystem.view.SyncHorizontalScrollView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Calendar;

/**
 * Implements OnCallbackInterface so the activity itself can be handed to
 * SyncHorizontalScrollView.setSomeParam in initDeviceListBtn; its callRefresh switches the shown
 * device. Worker threads started here never touch views directly; they post integer codes to
 * myHandler or myHandler2.
 */
public class ControlDeviceActivity extends Activity implements OnCallbackInterface {
    /**
     * Public and static, so it holds the MAC of the last device chosen in any instance of this
     * screen. Every passThrough call in this class sends to it, and onCreate and callRefresh copy
     * it from MyApplication.selectDeviceMac.
     */
    public static String selectDeviceMac;
    private SyncHorizontalScrollView syncHorizontalScrollView;

    private Context mContext;
    /**
     * Result code of the most recent passThrough call made by any method here, written from worker
     * threads; 0 means the call succeeded. myHandler2 reads it only when its message is handled,
     * so it reflects whichever request finished last.
     */
    private int errorCode;

    private RelativeLayout mFinish, mRefresh;
    private TextView mTitle, txt_week, txt_time, txt_roomTemp,
            txt_fanFilterTimeValue1, txt_fanFilterTimeValue2, txt_airQulity,
            txt_fanRunningTimeValue, txt_setting;
    private ProgressBar progressbar;

    private LinearLayout ll_device_list, ll_timerOnOff, ll_fanMode, ll_set_temp,
            ll_fanLoopMode, ll_fanRunningTime, ll_clearFilterTime, ll_fanFilter,
            ll_misc, ll_power, ll_speed, ll_time, ll_airQulity, ll_setting,
            ll_time_schedule;
    private ImageView img_setting, img_time, img_timerOnOff, img_fanMode, img_fanLoopMode,
            img_fanFilter, img_power, img_timer1, img_timer2, img_timer3, img_timer4;

    private ImageView img_speed;
    private TextView txt_speed, txt_power;

    /*
    全局变量
     */
    private long fanFilterTime, fanFilterTimeHigh; //滤网时间
    private static long filterWarningTime;
    /**
     * State decoded from MyApplication.ret by initView and patched by the write threads after a
     * checked reply. Being static, these values outlive an activity instance: a newly created
     * screen starts with the previous values until its first read reaches initView. The write
     * frames embed some of them as companion bytes, for example controlMode in writeSpeed and
     * fanSpeed in writeControlMode.
     */
    private static int hour, minute, second, week, airQuality, fanSpeed, controlMode, loopMode, loopEnable,
            airFilterEnable, fanLoopMode, powerState, isFanRunning, highFanRunning, midFanRunning, lowFanRunning;
    private static int adj, adjHigh, adjLow, freezeEnable, isFanModeAirFilterExchange, pv, fanType;
    private static int fanFilterTimeLow, airFilterRunning;
    private static int startStopCycle;
    private static int fanRunningTime;
    /**
     * Timer slots 1 to 4 for the workday and weekend groups, taken from registers 10 to 17 (cache
     * indexes 23 to 38). Each hour value keeps the raw byte including its top bit, which initView
     * also splits out into the matching Enable field below.
     */
    private static int workdayTimerHour1, workdayTimerMinute1, weekendTimerHour1, weekendTimerMinute1;
    private static int workdayTimerHour2, workdayTimerMinute2, weekendTimerHour2, weekendTimerMinute2;
    private static int workdayTimerHour3, workdayTimerMinute3, weekendTimerHour3, weekendTimerMinute3;
    private static int workdayTimerHour4, workdayTimerMinute4, weekendTimerHour4, weekendTimerMinute4;
    private static int workdayTimer1Enable, workdayTimer2Enable, workdayTimer3Enable, workdayTimer4Enable;
    private static int weekendTimer1Enable, weekendTimer2Enable, weekendTimer3Enable, weekendTimer4Enable;

    private static int softWareVersion, hardwareVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means Android is recreating this activity from saved state; the
        // process is ended rather than rebuilding the screen from the bundle.
        if (null != savedInstanceState) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // Window features must be requested before setContentView; requesting one after content is
        // added throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.control_device_layout);

        mContext = this;
        // Copied before initDeviceListBtn, which compares each device's MAC with this value to
        // choose the highlighted entry. findView must run before initDeviceListBtn and
        // setListener, because both dereference the view fields it fills.
        selectDeviceMac = MyApplication.selectDeviceMac;
        findView();
        initDeviceListBtn();
        setListener();
    }

    @Override
    protected void onResume() {
        // Runs each time the screen comes to the foreground, including after the schedule or
        // advanced-settings screens opened by long presses, so the views are read again from the
        // device.
        refreshInBackground();
        super.onResume();
    }

    /**
     * Reads registers 0 to 22. Only when the reply's CRC matches are the data bytes copied into
     * MyApplication.ret, followed by MSG_REFRESH. A passThrough error posts 260 to myHandler2 and
     * a CRC mismatch posts 259. Both failures also post MSG_REFRESH_FAIL, and the cache is left as
     * it was. Refresh runs on whatever thread calls it; callers start it through
     * refreshInBackground, since the request blocks until the device answers.
     */
    private void Refresh() {
        // Posted before the blocking request so the spinner shows and the refresh button hides
        // while the device is asked. Both outcomes below post a message that restores them.
        myHandler.sendEmptyMessage(MSG_PROGRESS);

        // Modbus read-holding-registers frame as hex: unit 1, function 3, start address 0, count
        // 0x17 = 23, followed by the two CRC bytes. A full reply is 51 bytes: address, function,
        // byte count 46, the 46 data bytes and the CRC.
        String code = "01030000001705c4";
        JsonObject jo = openSdkPackaging.passThrough(selectDeviceMac, code);
        JsonElement codeElement = jo.get("code");
        // Kept in the shared field because myHandler2 reads it to choose its message after 259 or
        // 260 is posted below.
        errorCode = codeElement.getAsInt();
        if (errorCode == 0){
            JsonElement data = jo.get("data");
            String returnMsg = data.getAsString();

            // Each pair of hex characters becomes one byte; for example "c4" becomes (byte) 0xC4,
            // which is -60. An odd trailing character is ignored because the length is halved with
            // integer division.
            byte[] ret = new byte[returnMsg.length() / 2];
            for (int i = 0; i < returnMsg.length() / 2; i++) {
                ret[i] = (byte) Integer.parseInt(returnMsg.substring(i * 2, i * 2 + 2), 16);
            }
            // The CRC travels low byte first, so the last byte is shifted into the high position
            // before being compared with Modbus_CRC16 over everything before it. For example,
            // trailing bytes 0x34, 0x12 give 0x1234. The & 0xFF masks stop negative bytes from
            // sign-extending.
            if (MyApplication.Modbus_CRC16(ret, ret.length-2) == ((ret[ret.length-1] & 0xFF) << 8 | (ret[ret.length-2] & 0xFF))) {
                System.out.println("校验正确");
                try {
                    // Copying starts at index 3 to skip address, function and byte count. That
                    // keeps the cache at the same offsets as the reply, so the register-to-index
                    // rule used by initView holds. The 46 data bytes end with register 22 at 47
                    // and 48. A shorter reply, such as an exception response, copies nothing and
                    // counts as a failed read.
                    System.arraycopy(ret, 3, MyApplication.ret, 3, 46);
                    myHandler.sendEmptyMessage(MSG_REFRESH);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                System.out.println("设备查询失败");
                // Here the passThrough call itself succeeded, so errorCode is 0 and myHandler2's
                // 0x0103 branch ends in the generic query-failure dialog.
                myHandler2.sendEmptyMessage(259);
            }

        } else {
            System.out.println("设备查询失败");
            // errorCode is non-zero here. On this message myHandler2 maps -1, -2, -4, -5 and -6 to
            // their own dialogs, and maps -3 and -7 to a redraw from the cached registers followed
            // by disable.
            myHandler2.sendEmptyMessage(260);
        }
        // Reached after either failure above, and also when the copy throws. In that last case
        // nothing was posted to myHandler2, so only the toast appears.
        myHandler.sendEmptyMessage(MSG_REFRESH_FAIL);
    }

    /**
     * Runs Refresh on a new worker thread, so neither the UI thread nor the caller's request
     * thread waits for the read.
     */
    private void refreshInBackground() {
        // Each call starts its own thread, so reads started close together run at the same time.
        // Each one copies into the shared cache when its own reply arrives.
        new Thread() {
            public void run() {
                Refresh();
            }
        }.start();
    }

    /**
     * Binds every view field once. Runs in onCreate before onResume starts the first read, so the
     * handlers find these fields set when results come back.
     */
    private void findView() {
        mFinish = (RelativeLayout) findViewById(R.id.finish);
        mRefresh = (RelativeLayout) findViewById(R.id.refresh);
        mTitle = (TextView) findViewById(R.id.title);

        progressbar = (ProgressBar) findViewById(R.id.progressBar1);

        ll_device_list = (LinearLayout) findViewById(R.id.ll_device_list);
        ll_misc = (LinearLayout) findViewById(R.id.ll_misc);

        ll_set_temp = (LinearLayout) findViewById(R.id.ll_set_temp);
        ll_airQulity = (LinearLayout) findViewById(R.id.ll_airQulity);
        ll_fanRunningTime = (LinearLayout) findViewById(R.id.ll_fanRunningTime);
        ll_clearFilterTime = (LinearLayout) findViewById(R.id.ll_fanFilterTime);
        txt_fanFilterTimeValue1 = (TextView) findViewById(R.id.txt_fanFilterTimeValue1);
        txt_fanFilterTimeValue2 = (TextView) findViewById(R.id.txt_fanFilterTimeValue2);

        ll_time = (LinearLayout) findViewById(R.id.ll_time);
        img_time = (ImageView) findViewById(R.id.img_time);

        ll_power = (LinearLayout) findViewById(R.id.ll_power);
        img_power = (ImageView) findViewById(R.id.img_power);
        txt_power = (TextView) findViewById(R.id.txt_power);

        ll_speed = (LinearLayout) findViewById(R.id.ll_speed);
        img_speed = (ImageView) findViewById(R.id.img_speed);
        txt_speed = (TextView) findViewById(R.id.txt_speed);

        ll_setting = (LinearLayout) findViewById(R.id.ll_setting);
        img_setting = (ImageView) findViewById(R.id.img_setting);
        txt_setting = (TextView) findViewById(R.id.txt_setting);

        ll_time_schedule = (LinearLayout) findViewById(R.id.ll_time_schedule);

        ll_timerOnOff = (LinearLayout) findViewById(R.id.ll_timerOnOff);
        img_timerOnOff = (ImageView) findViewById(R.id.img_timerOnOff);

        img_timer1 = (ImageView) findViewById(R.id.img_timer1);
        img_timer2 = (ImageView) findViewById(R.id.img_timer2);
        img_timer3 = (ImageView) findViewById(R.id.img_timer3);
        img_timer4 = (ImageView) findViewById(R.id.img_timer4);

        ll_fanMode = (LinearLayout) findViewById(R.id.ll_fanMode);
        img_fanMode = (ImageView) findViewById(R.id.img_fanMode);

        ll_fanLoopMode = (LinearLayout) findViewById(R.id.ll_fanLoopMode);
        img_fanLoopMode = (ImageView) findViewById(R.id.img_fanLoopMode);

        ll_fanFilter = (LinearLayout) findViewById(R.id.ll_fanFilter);
        img_fanFilter = (ImageView) findViewById(R.id.img_fanFilter);

        img_time = (ImageView) findViewById(R.id.img_time);
        txt_time = (TextView) findViewById(R.id.txt_time);
        txt_week = (TextView) findViewById(R.id.txt_week);
        txt_airQulity = (TextView) findViewById(R.id.txt_airQulity);
        txt_roomTemp = (TextView) findViewById(R.id.txt_roomTemp);
        txt_fanRunningTimeValue = (TextView) findViewById(R.id.txt_fanRunningTimeValue);

        syncHorizontalScrollView = (SyncHorizontalScrollView) findViewById(R.id.syncHorizontalScrollView);
    }

    /**
     * Posted first by every request thread except Query. It shows the spinner and hides the
     * refresh button until the matching result case reverses that.
     */
    private static final int MSG_PROGRESS = 0x1111;

    /**
     * Result codes for myHandler. The high byte names the feature and the low byte the outcome,
     * and in each group the highest low byte is the failure code. The values overlap myHandler2's
     * cases 0x0101 to 0x0104 without conflict, because each Handler only sees messages sent to it.
     */
    private static final int MSG_CLEAR_FILTER_TIME_SUC = 0x0101;
    private static final int MSG_CLEAR_FILTER_TIME_FAIL = 0x0102;

    private static final int POWER_ON_MSG = 0x0201;
    private static final int POWER_OFF_MSG = 0x0202;
    private static final int POWER_FAIL_MSG = 0x0203;

    private static final int TIME_MSG1 = 0x0901;
    private static final int TIME_MSG2 = 0x0902;
    private static final int TIME_MSG3 = 0x0903;

    private static final int LOOP_ENABLE_ON_MSG = 0x0301;
    private static final int LOOP_ENABLE_OFF_MSG = 0x0302;
    private static final int LOOP_ENABLE_FAIL_MSG = 0x0303;

    private static final int MINI_WIND_MSG = 0x0401;
    private static final int MIDDLE_WIND_MSG = 0x0402;
    private static final int BIG_WIND_MSG = 0x0403;
    private static final int AUTO_WIND_MSG = 0x0404;
    private static final int WIND_FAIL_MSG = 0x0405;

    private static final int MSG_REFRESH = 0x0501;
    private static final int MSG_REFRESH_FAIL = 0x0503;

    private static final int AIR_FILTER_ON_MSG = 0x0601;
    private static final int AIR_FILTER_OFF_MSG = 0x0602;
    private static final int AIR_FILTER_FAIL_MSG = 0x0603;

    private static final int LOOP_MODE_15MIN_MSG = 0x0701;
    private static final int LOOP_MODE_20MIN_MSG = 0x0702;
    private static final int LOOP_MODE_30MIN_MSG = 0x0703;
    private static final int LOOP_MODE_ALWAYS_MSG = 0x0704;
    private static final int LOOP_MODE_FAIL_MSG = 0x0705;

    private static final int MODE_VENTILATION_MSG = 0x0801;
    private static final int MODE_ENERGY_MSG = 0x0802;
    private static final int MODE_FAIL_MSG = 0x0803;

    /**
     * Built with the no-argument Handler constructor while the activity object is created on the
     * main thread. It is therefore bound to the main Looper, and handleMessage may touch views
     * even though most senders are worker threads.
     */
    Handler myHandler = new Handler() {
        @SuppressWarnings("deprecation")
        public void handleMessage(Message msg) {
            // A request may answer after the screen was left; a closed screen shows nothing more.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case MSG_PROGRESS:
                    progressbar.setVisibility(View.VISIBLE);
                    mRefresh.setVisibility(View.GONE);
                    break;
                // callRefresh also posts this, to reset the progress views when another device is
                // chosen. Either way a new read starts here, and that read posts MSG_PROGRESS
                // again at once. clearFilterTimer starts its own read right after posting this, so
                // a successful clear runs two reads.
                case MSG_CLEAR_FILTER_TIME_SUC:
                    mRefresh.setVisibility(View.GONE);
                    progressbar.setVisibility(View.GONE);
                    refreshInBackground();
                    break;
                case MSG_CLEAR_FILTER_TIME_FAIL:
                    mRefresh.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);
                    Toast.makeText(ControlDeviceActivity.this, R.string.control_device_clear_filter_fail, Toast.LENGTH_SHORT).show();
                    break;

                // The only place a successful Refresh reaches initView. initView itself hides the
                // spinner, and the refresh button is shown again afterwards.
                case MSG_REFRESH:
                    initView();
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    break;

                case MSG_REFRESH_FAIL:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceActivity.this, getString(R.string.control_device_refresh_fail), Toast.LENGTH_SHORT).show();
                    break;

                // Updates only the power icon. The posting thread starts its own read, and that
                // read's initView then applies enable or disable to the rest of the screen.
                case POWER_ON_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    img_power.setColorFilter(0);
                    img_power.setAlpha(255);
                    break;
                case POWER_OFF_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    img_power.setColorFilter(0);
                    img_power.setAlpha(100);
                    break;
                case POWER_FAIL_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceActivity.this, getString(R.string.control_device_poweron_fail), Toast.LENGTH_SHORT).show();
                    break;

                // The icon changes at once. The read started here and the one the posting thread
                // starts after posting both confirm the switch state from the device.
                case LOOP_ENABLE_ON_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_timerOnOff.setColorFilter(0);
                    img_timerOnOff.setAlpha(255);
                    break;
                case LOOP_ENABLE_OFF_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_timerOnOff.setColorFilter(0);
                    img_timerOnOff.setAlpha(100);
                    break;
                case LOOP_ENABLE_FAIL_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceActivity.this, getString(R.string.control_device_loopenable_fail), Toast.LENGTH_SHORT).show();
                    break;

                // The speed icon and label follow the value just written; the read started here
                // then replaces them with what the device reports.
                case MINI_WIND_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_speed.setImageResource(R.drawable.control_miniwind_selector);
                    txt_speed.setText("低风");
                    break;
                case MIDDLE_WIND_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_speed.setImageResource(R.drawable.control_middlewind_selector);
                    txt_speed.setText("中风");
                    break;
                case BIG_WIND_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_speed.setImageResource(R.drawable.control_bigwind_selector);
                    txt_speed.setText("高风");
                    break;
                case AUTO_WIND_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_speed.setImageResource(R.drawable.control_autowind_selector);
                    txt_speed.setText("自动风");
                    break;
                case WIND_FAIL_MSG:
                    mRefresh.setVisibility(View.VISIBLE);
                    progressbar.setVisibility(View.GONE);
                    Toast.makeText(ControlDeviceActivity.this, R.string.control_device_speed_fail, Toast.LENGTH_SHORT).show();
                    break;

                // No icon is set here; img_fanFilter changes only when the read started here
                // reaches initView.
                case AIR_FILTER_ON_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    break;
                case AIR_FILTER_OFF_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    break;
                case AIR_FILTER_FAIL_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceActivity.this, getString(R.string.control_device_mode_fail), Toast.LENGTH_SHORT).show();
                    break;

                // Same pattern as the speed cases: the icon follows the written cycle and the read
                // started here confirms it.
                case LOOP_MODE_15MIN_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_fanLoopMode.setImageResource(R.drawable.control_open15minutes_selector);
                    break;
                case LOOP_MODE_20MIN_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_fanLoopMode.setImageResource(R.drawable.control_open20minutes_selector);
                    break;
                case LOOP_MODE_30MIN_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_fanLoopMode.setImageResource(R.drawable.control_open30minutes_selector);
                    break;
                case LOOP_MODE_ALWAYS_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_fanLoopMode.setImageResource(R.drawable.control_ison_selector);
                    break;
                case LOOP_MODE_FAIL_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceActivity.this, getString(R.string.control_device_mode_fail), Toast.LENGTH_SHORT).show();
                    break;

                // These cases use the ventilation_mode and energy_mode drawables, while initView
                // uses the control_*mode_selector drawables. The icon set here therefore lasts
                // only until the read reaches initView.
                case MODE_VENTILATION_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_fanMode.setImageResource(R.drawable.ventilation_mode);
                    break;
                case MODE_ENERGY_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    refreshInBackground();
                    img_fanMode.setImageResource(R.drawable.energy_mode);
                    break;
                case MODE_FAIL_MSG:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    Toast.makeText(ControlDeviceActivity.this, getString(R.string.control_device_mode_fail), Toast.LENGTH_SHORT).show();
                    break;

                // Draws from the static hour, minute and week fields, which the posting thread set
                // just before posting. A full clock sync posts this twice: first after the
                // hour-and-minute write, with the old week still shown, then after
                // writeSecondAndWeek. The success toast can therefore appear twice.
                case TIME_MSG1:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    // Minutes are padded to two digits and hours are not: hour 9 and minute 5 show
                    // as 9:05.
                    if (minute < 10) {
                        txt_time.setText(hour + ":0" + minute);
                    } else {
                        txt_time.setText(hour + ":" + minute);
                    }
                    switch (week) {
                        case 1:
                            txt_week.setText(R.string.week_mon);
                            break;
                        case 2:
                            txt_week.setText(R.string.week_tue);
                            break;
                        case 3:
                            txt_week.setText(R.string.week_wed);
                            break;
                        case 4:
                            txt_week.setText(R.string.week_thu);
                            break;
                        case 5:
                            txt_week.setText(R.string.week_fri);
                            break;
                        case 6:
                            txt_week.setText(R.string.week_sat);
                            break;
                        case 7:
                            txt_week.setText(R.string.week_sun);
                            break;
                        default:
                            break;
                    }

                    Toast.makeText(ControlDeviceActivity.this, R.string.control_device_time_suc, Toast.LENGTH_SHORT)
                            .show();

                    break;
                case TIME_MSG2:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);

                    break;
                case TIME_MSG3:
                    progressbar.setVisibility(View.GONE);
                    mRefresh.setVisibility(View.VISIBLE);
                    // Either step of the clock sync can send this, so a failed second-and-weekday
                    // write can follow a success toast from the hour-and-minute step.
                    Toast.makeText(ControlDeviceActivity.this, R.string.control_device_time_fail, Toast.LENGTH_SHORT)
                            .show();
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Decodes the cached reply bytes into the static fields and redraws the whole screen from
     * them. Register n sits at MyApplication.ret[3 + 2n] (high byte) and ret[4 + 2n] (low byte);
     * for example, register 8, hour and minute, sits at indexes 19 and 20. Runs on the UI thread
     * from myHandler's MSG_REFRESH and from myHandler2, and opens the filter dialog on mContext.
     */
    private void initView() {
        // 获取集合中全局变量
        hour = MyApplication.ret[19];
        minute = MyApplication.ret[20];
        second = MyApplication.ret[21];
        week = MyApplication.ret[22];
        // Masked to 0..255 as the high byte of register 0. The power write sends this byte back
        // unchanged, so toggling the power leaves it as it is.
        airQuality = MyApplication.ret[3] & 0xFF;
        // Low byte of register 0 as bit flags. Each field keeps the masked bit, not 0 or 1: with
        // ret[4] = 0x15, powerState is 1, midFanRunning is 4, isFanRunning is 0x10 and
        // lowFanRunning is 0.
        powerState = MyApplication.ret[4] & 0x01;
        lowFanRunning = MyApplication.ret[4] & 0x02;
        midFanRunning = MyApplication.ret[4] & 0x04;
        highFanRunning = MyApplication.ret[4] & 0x08;
        isFanRunning = MyApplication.ret[4] & 0x10;
        airFilterRunning = MyApplication.ret[4] & 0x20;
        controlMode = MyApplication.ret[5];
        fanSpeed = MyApplication.ret[6];
        // Only the low two bits are kept, giving 0 to 3 for the four cycle choices matched in the
        // switch below.
        fanLoopMode = MyApplication.ret[7] & 0x03;
        startStopCycle = MyApplication.ret[8];
        airFilterEnable = MyApplication.ret[9];
        // Register 3's low byte: bit 0 and bit 4 are kept, again as masks, so
        // isFanModeAirFilterExchange is 0 or 0x10. writeAirFilter rebuilds that low byte from
        // these two values alone.
        freezeEnable = MyApplication.ret[10] & 0x01;
        isFanModeAirFilterExchange = MyApplication.ret[10] & 0x10;

        pv = MyApplication.ret[11];
        fanType = MyApplication.ret[12];
        adjHigh = MyApplication.ret[13];
        adjLow = MyApplication.ret[14];
        adj = (adjHigh << 8) + adjLow;
        if (adj > 32767) {
            adj = -(65536 - adj);
        }

        fanFilterTimeHigh = MyApplication.ret[15];
        fanFilterTimeLow = MyApplication.ret[16];
        // Register 6 read as a count of hours with the low byte masked: ret[15] = 0x01 and ret[16]
        // = 0x2C give 256 + 44 = 300. The high byte is taken signed, so the sum matches the
        // unsigned register for high bytes up to 0x7F.
        fanFilterTime = (fanFilterTimeHigh << 8) + (fanFilterTimeLow & 0xFF);
        loopMode = MyApplication.ret[17];
        loopEnable = MyApplication.ret[18];

        // Registers 10 to 17 in pairs: workday slots 1 to 4 at indexes 23 to 30 and weekend slots
        // 1 to 4 at 31 to 38, each an hour byte followed by a minute byte. The hour is masked to
        // 0..255 so its top bit survives as a positive value.
        workdayTimerHour1 = (MyApplication.ret[23] & 0xFF);
        workdayTimerMinute1 = (MyApplication.ret[24]);
        workdayTimerHour2 = (MyApplication.ret[25] & 0xFF);
        workdayTimerMinute2 = (MyApplication.ret[26]);
        workdayTimerHour3 = (MyApplication.ret[27] & 0xFF);
        workdayTimerMinute3 = (MyApplication.ret[28]);
        workdayTimerHour4 = (MyApplication.ret[29] & 0xFF);
        workdayTimerMinute4 = (MyApplication.ret[30]);
        weekendTimerHour1 = (MyApplication.ret[31] & 0xFF);
        weekendTimerMinute1 = (MyApplication.ret[32]);
        weekendTimerHour2 = (MyApplication.ret[33] & 0xFF);
        weekendTimerMinute2 = (MyApplication.ret[34]);
        weekendTimerHour3 = (MyApplication.ret[35] & 0xFF);
        weekendTimerMinute3 = (MyApplication.ret[36]);
        weekendTimerHour4 = (MyApplication.ret[37] & 0xFF);
        weekendTimerMinute4 = (MyApplication.ret[38]);

        // The top bit of each hour byte is the slot's on flag: hour byte 0x88 (136) gives 1 and
        // 0x08 gives 0. Because the hour was masked first, the shift yields only 0 or 1.
        workdayTimer1Enable = workdayTimerHour1 >> 7;
        workdayTimer2Enable = workdayTimerHour2 >> 7;
        workdayTimer3Enable = workdayTimerHour3 >> 7;
        workdayTimer4Enable = workdayTimerHour4 >> 7;
        weekendTimer1Enable = weekendTimerHour1 >> 7;
        weekendTimer2Enable = weekendTimerHour2 >> 7;
        weekendTimer3Enable = weekendTimerHour3 >> 7;
        weekendTimer4Enable = weekendTimerHour4 >> 7;

        // Register 18, combined the same way as the filter time: ret[39] = 0x03 and ret[40] = 0xE8
        // give 768 + 232 = 1000 hours. This is the limit that fanFilterTime is compared against
        // below.
        filterWarningTime = ((MyApplication.ret[39] << 8) + (MyApplication.ret[40] & 0xFF));

        // Only the low byte of register 19 is used, so the shown running time ranges from 0 to 255
        // minutes.
        fanRunningTime = (MyApplication.ret[42] & 0xFF);

        // Taken from the low byte of register 21 and the high byte of register 22.
        hardwareVersion = (MyApplication.ret[46]);
        softWareVersion = (MyApplication.ret[47]);

        progressbar.setVisibility(View.GONE);
        mTitle.setText(MyApplication.selectDeviceName);
        // The room-temperature byte counts half degrees, so pv = 45 shows 22.5. Later in initView,
        // disable overwrites this text when the power is off.
        txt_roomTemp.setText((float) pv / 2 + getString(R.string.Centigrade));
        txt_fanFilterTimeValue1.setText(fanFilterTime + getString(R.string.hour));
        txt_fanFilterTimeValue2.setText(filterWarningTime + getString(R.string.hour));
        txt_fanRunningTimeValue.setText(fanRunningTime + getString(R.string.minute));

        // The dialog appears on every initView call for as long as the filter time exceeds the
        // threshold.
        if (fanFilterTime > filterWarningTime) {
            AlertDialog.Builder builder = new Builder(mContext)
                    .setTitle(R.string.hint).setMessage("请您更换滤网，谢谢！");
            builder.setPositiveButton(getString(R.string.yes), null);
            builder.create().show();
        }

        if (minute < 10) {
            txt_time.setText(hour + ":0" + minute);
        } else {
            txt_time.setText(hour + ":" + minute);
        }

        // Device weekdays run from 1 for Monday to 7 for Sunday, the same order writeSecondAndWeek
        // sends. Any other value leaves the previous text in place.
        switch (week) {
            case 1:
                txt_week.setText(R.string.week_mon);
                break;
            case 2:
                txt_week.setText(R.string.week_tue);
                break;
            case 3:
                txt_week.setText(R.string.week_wed);
                break;
            case 4:
                txt_week.setText(R.string.week_thu);
                break;
            case 5:
                txt_week.setText(R.string.week_fri);
                break;
            case 6:
                txt_week.setText(R.string.week_sat);
                break;
            case 7:
                txt_week.setText(R.string.week_sun);
                break;

            default:
                break;
        }

        // Besides the icon, the ActionSheetSelect flags are set so that the control-mode sheet in
        // setListener colours the current mode red. Any value other than 2 is treated as
        // ventilation mode.
        switch (controlMode) {
            case 1:
                img_fanMode.setImageResource(R.drawable.control_ventilationmode_selector);
                ActionSheetSelect.setFanMode1(true);
                ActionSheetSelect.setFanMode2(false);
                break;
            case 2:
                img_fanMode.setImageResource(R.drawable.control_energymode_selector);
                ActionSheetSelect.setFanMode2(true);
                ActionSheetSelect.setFanMode1(false);
                break;
            default:
                img_fanMode.setImageResource(R.drawable.control_ventilationmode_selector);
                ActionSheetSelect.setFanMode1(true);
                ActionSheetSelect.setFanMode2(false);
                break;
        }

        // Same pairing of icon and sheet flags for the four fan cycles; after this switch exactly
        // one of the four flags is true.
        switch (fanLoopMode) {
            case 0:
                img_fanLoopMode.setImageResource(R.drawable.control_open15minutes_selector);
                ActionSheetSelect.setFanLoopMode1(true);
                ActionSheetSelect.setFanLoopMode2(false);
                ActionSheetSelect.setFanLoopMode3(false);
                ActionSheetSelect.setFanLoopMode4(false);
                break;
            case 1:
                img_fanLoopMode.setImageResource(R.drawable.control_open20minutes_selector);
                ActionSheetSelect.setFanLoopMode1(false);
                ActionSheetSelect.setFanLoopMode2(true);
                ActionSheetSelect.setFanLoopMode3(false);
                ActionSheetSelect.setFanLoopMode4(false);
                break;
            case 2:
                img_fanLoopMode.setImageResource(R.drawable.control_open30minutes_selector);
                ActionSheetSelect.setFanLoopMode1(false);
                ActionSheetSelect.setFanLoopMode2(false);
                ActionSheetSelect.setFanLoopMode3(true);
                ActionSheetSelect.setFanLoopMode4(false);
                break;
            case 3:
                img_fanLoopMode.setImageResource(R.drawable.control_ison_selector);
                ActionSheetSelect.setFanLoopMode1(false);
                ActionSheetSelect.setFanLoopMode2(false);
                ActionSheetSelect.setFanLoopMode3(false);
                ActionSheetSelect.setFanLoopMode4(true);
                break;

            default:
                img_fanLoopMode.setImageResource(R.drawable.control_open15minutes_selector);
                ActionSheetSelect.setFanLoopMode1(true);
                ActionSheetSelect.setFanLoopMode2(false);
                ActionSheetSelect.setFanLoopMode3(false);
                ActionSheetSelect.setFanLoopMode4(false);
                break;
        }

        // A value of 0 dims the filter icon to alpha 100 and marks the off item. A value of 1, or
        // any other value, shows it at full alpha with the on item marked.
        switch (airFilterEnable) {
            case 0:// 关闭
                img_fanFilter.setColorFilter(0);
                img_fanFilter.setAlpha(100);
                ActionSheetSelect.setFanFilter1(false);
                ActionSheetSelect.setFanFilter2(true);
                break;
            case 1:// 开启
                img_fanFilter.setColorFilter(0);
                img_fanFilter.setAlpha(255);
                ActionSheetSelect.setFanFilter1(true);
                ActionSheetSelect.setFanFilter2(false);
                break;
            default:
                img_fanFilter.setColorFilter(0);
                img_fanFilter.setAlpha(255);
                ActionSheetSelect.setFanFilter1(true);
                ActionSheetSelect.setFanFilter2(false);
                break;
        }

        // Alpha 100 means off and 255 means on, the same convention as the other toggles.
        // disp_time_schedule sets this icon again for the values 0 and 1.
        if (loopEnable == 0) {
            img_timerOnOff.setColorFilter(0);
            img_timerOnOff.setAlpha(100);
        } else {
            img_timerOnOff.setColorFilter(0);
            img_timerOnOff.setAlpha(255);
        }

        // Speeds 1 to 4 map to low, middle, high and automatic. Any other value leaves the icon,
        // the label and the sheet flags as they were.
        switch (fanSpeed) {
            case 1:
                img_speed.setImageResource(R.drawable.control_miniwind_selector);
                txt_speed.setText("低风");
                ActionSheetSelect.setFanSpeed1(true);//低风
                ActionSheetSelect.setFanSpeed2(false);//中
                ActionSheetSelect.setFanSpeed3(false);//高
                ActionSheetSelect.setFanSpeed4(false);//自动
                break;
            case 2:
                img_speed.setImageResource(R.drawable.control_middlewind_selector);
                txt_speed.setText("中风");
                ActionSheetSelect.setFanSpeed1(false);//低风
                ActionSheetSelect.setFanSpeed2(true);//中
                ActionSheetSelect.setFanSpeed3(false);//高
                ActionSheetSelect.setFanSpeed4(false);//自动
                break;
            case 3:
                img_speed.setImageResource(R.drawable.control_bigwind_selector);
                txt_speed.setText("高风");
                ActionSheetSelect.setFanSpeed1(false);//低风
                ActionSheetSelect.setFanSpeed2(false);//中
                ActionSheetSelect.setFanSpeed3(true);//高
                ActionSheetSelect.setFanSpeed4(false);//自动
                break;
            case 4:
                img_speed.setImageResource(R.drawable.control_autowind_selector);
                txt_speed.setText("自动风");
                ActionSheetSelect.setFanSpeed1(false);//低风
                ActionSheetSelect.setFanSpeed2(false);//中
                ActionSheetSelect.setFanSpeed3(false);//高
                ActionSheetSelect.setFanSpeed4(true);//自动
                break;

            default:
                break;
        }

        // Needs week, loopMode, loopEnable and the timer enable flags decoded above, so it runs
        // after them.
        disp_time_schedule();

        // Off shows the close text in the temperature field and locks most controls; on restores
        // them. The power row is left active in both states, so the unit can be switched back on.
        if (powerState == 0) {
            disable(R.string.close);
            img_power.setColorFilter(0);
            img_power.setAlpha(100);
        } else {
            enable();
            img_power.setColorFilter(0);
            img_power.setAlpha(255);
        }

        // Levels 1 to 4 each pick a label. Zero and any other value fall back to the best label,
        // and 0 also hides the two rows below.
        String msg = "";
        switch (airQuality) {
            case 1:
                msg = getString(R.string.great);
                break;
            case 2:
                msg = getString(R.string.good);
                break;
            case 3:
                msg = getString(R.string.average);
                break;
            case 4:
                msg = getString(R.string.bad);
                break;
            default:
                msg = getString(R.string.great);
                break;
        }
        txt_airQulity.setText(msg);
        // This runs after enable or disable, so it decides the final visibility of these two rows:
        // with the power off and airQuality 2, they end up visible even though disable hid them.
        if (airQuality == 0) { // 空气质量为0时隐藏房间温度和空气质量
            ll_set_temp.setVisibility(View.INVISIBLE);
            ll_airQulity.setVisibility(View.INVISIBLE);
        } else {
            ll_set_temp.setVisibility(View.VISIBLE);
            ll_airQulity.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pushes the schedule state into TimeSchedule and dims or lights the four timer icons. Every
     * timer flag goes to TimeSchedule, workday slots through setOpen1..4 and weekend slots through
     * setOpen5..8. Only the group that applies today, chosen from loopMode and week, drives the
     * icons.
     */
    private void disp_time_schedule() {
        // 总开关
        switch (loopEnable) {
            case 0:
                TimeSchedule.setSwitch(false);
                img_timerOnOff.setColorFilter(0);
                img_timerOnOff.setAlpha(100);

                break;
            case 1:
                TimeSchedule.setSwitch(true);
                img_timerOnOff.setColorFilter(0);
                img_timerOnOff.setAlpha(255);

                break;
        }

        boolean isWorkdayOfAll = false; // 在工作日内
        boolean isWeekenOfAll = false; // 在周末
        boolean isSundayOfAll = false; // 在周日
        // Mode 1 separates Saturday and Sunday (week 6 or 7) from the other days, and mode 2
        // separates only Sunday. Modes 0 and 3 use the workday slots every day. For example, mode
        // 1 with week 6 lights the icons from the weekend slots. Any other loopMode sets no flag,
        // so the icons keep their previous look.
        switch (loopMode) {
            case 0: // 0: 周一周日都一样
                isWorkdayOfAll = true;
                break;
            case 1: // 1: 双休日不同于工作日
                if (week == 6 || week == 7) {
                    isWeekenOfAll = true;
                } else {
                    isWorkdayOfAll = true;
                }
                break;
            case 2: // 2: 周日不同于周一到周六
                if (week == 7) {
                    isSundayOfAll = true;
                } else {
                    isWorkdayOfAll = true;
                }
                break;
            case 3:
                isWorkdayOfAll = true;
                break;
        }
        // 0关 1开
        switch (workdayTimer1Enable) {
            case 0:
                TimeSchedule.setOpen1(false);
                if (isWorkdayOfAll) {
                    img_timer1.setColorFilter(0);
                    img_timer1.setAlpha(100);
                }
                break;
            case 1:
                TimeSchedule.setOpen1(true);
                if (isWorkdayOfAll) {
                    img_timer1.setColorFilter(0);
                    img_timer1.setAlpha(255);
                }
                break;
        }
        switch (workdayTimer2Enable) {
            case 0:
                TimeSchedule.setOpen2(false);
                if (isWorkdayOfAll) {
                    img_timer2.setColorFilter(0);
                    img_timer2.setAlpha(100);
                }

                break;
            case 1:
                TimeSchedule.setOpen2(true);
                if (isWorkdayOfAll) {
                    img_timer2.setColorFilter(0);
                    img_timer2.setAlpha(255);
                }
                break;
        }
        switch (workdayTimer3Enable) {
            case 0:
                TimeSchedule.setOpen3(false);
                if (isWorkdayOfAll) {
                    img_timer3.setColorFilter(0);
                    img_timer3.setAlpha(100);
                }

                break;
            case 1:
                TimeSchedule.setOpen3(true);
                if (isWorkdayOfAll) {
                    img_timer3.setColorFilter(0);
                    img_timer3.setAlpha(255);
                }

                break;
        }
        switch (workdayTimer4Enable) {
            case 0:
                TimeSchedule.setOpen4(false);
                if (isWorkdayOfAll) {
                    img_timer4.setColorFilter(0);
                    img_timer4.setAlpha(100);
                }
                break;
            case 1:
                TimeSchedule.setOpen4(true);
                if (isWorkdayOfAll) {
                    img_timer4.setColorFilter(0);
                    img_timer4.setAlpha(255);
                }
                break;
        }
        // The weekend group serves both the weekend of mode 1 and the Sunday of mode 2, and paints
        // the same four icons as the workday group. The flags above ensure only one group paints
        // them.
        switch (weekendTimer1Enable) {
            case 0:
                TimeSchedule.setOpen5(false);
                if (isWeekenOfAll || isSundayOfAll) {
                    img_timer1.setColorFilter(0);
                    img_timer1.setAlpha(100);
                }
                break;
            case 1:
                TimeSchedule.setOpen5(true);
                if (isWeekenOfAll || isSundayOfAll) {
                    img_timer1.setColorFilter(0);
                    img_timer1.setAlpha(255);
                }
                break;
        }
        switch (weekendTimer2Enable) {
            case 0:
                TimeSchedule.setOpen6(false);
                if (isWeekenOfAll || isSundayOfAll) {
                    img_timer2.setColorFilter(0);
                    img_timer2.setAlpha(100);
                }
                break;
            case 1:
                TimeSchedule.setOpen6(true);
                if (isWeekenOfAll || isSundayOfAll) {
                    img_timer2.setColorFilter(0);
                    img_timer2.setAlpha(255);
                }
                break;
        }
        switch (weekendTimer3Enable) {
            case 0:
                TimeSchedule.setOpen7(false);
                if (isWeekenOfAll || isSundayOfAll) {
                    img_timer3.setColorFilter(0);
                    img_timer3.setAlpha(100);
                }
                break;
            case 1:
                TimeSchedule.setOpen7(true);
                if (isWeekenOfAll || isSundayOfAll) {
                    img_timer3.setColorFilter(0);
                    img_timer3.setAlpha(255);
                }
                break;
        }
        switch (weekendTimer4Enable) {
            case 0:
                TimeSchedule.setOpen8(false);
                if (isWeekenOfAll || isSundayOfAll) {
                    img_timer4.setColorFilter(0);
                    img_timer4.setAlpha(100);
                }

                break;
            case 1:
                TimeSchedule.setOpen8(true);
                if (isWeekenOfAll || isSundayOfAll) {
                    img_timer4.setColorFilter(0);
                    img_timer4.setAlpha(255);
                }

                break;
        }
    }

    /**
     * Wires every control. Most taps either start a worker thread or open an ActionSheetDialog
     * whose item handlers call a write method. Sheet items are coloured from the ActionSheetSelect
     * flags: red for the current value, blue otherwise.
     */
    public void setListener() {

        // 返回监听
        mFinish.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ControlDeviceActivity.this.finish();
            }
        });

        // 刷新监听
        mRefresh.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshInBackground();
            }
        });
        // 03.清空滤网时间
        ll_clearFilterTime.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("清空滤网时间按下");

                // Asks for confirmation first. Only the positive button sends the reset;
                // cancelling or dismissing the dialog sends nothing.
                Builder builder = new Builder(mContext).setTitle(R.string.hint)
                        .setMessage(getString(R.string.control_device_clear_filter_suc));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearFilterTimer();
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.create().show();


            }
        });
        // 01.时钟同步
        ll_time.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                System.out.println("时钟同步按下");

                // First step of a two-step clock sync: this thread writes register 8 (hour,
                // minute). Only if that reply checks out does writeSecondAndWeek write register 9
                // on another thread.
                new Thread() {
                    public void run() {
                        myHandler.sendEmptyMessage(MSG_PROGRESS);

                        byte[] msg = new byte[8];
                        msg[0] = 0x01;
                        msg[1] = 0x06;
                        msg[2] = 0x00;
                        msg[3] = 0x08;

                        // Uses the phone's current local time; strDate below is only printed, not
                        // sent.
                        Time now = new Time();
                        now.setToNow(); // 取得系统时间
                        String strDate = now.year + "年 " + (now.month + 1) + "月 "
                                + now.monthDay + "日 " + now.hour + "h "
                                + now.minute + "m " + now.second;
                        System.out.println("msg:" + strDate);

                        // Register 8's value has the hour in the high byte and the minute in the
                        // low byte: at 14:05 the frame begins 01 06 00 08 0e 05.
                        msg[4] = (byte) now.hour;
                        msg[5] = (byte) now.minute;
                        // Modbus sends the CRC low byte first. Both bytes come from Modbus_CRC16
                        // over msg with length 6, that is, the bytes before the CRC.
                        msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0x00FF);
                        msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0x00FF);

                        // Each byte becomes two lowercase hex digits. toHexString drops the
                        // leading zero of values below 0x10, so one is added back: 0x06 becomes
                        // "06". The eight bytes make a 16-character string.
                        String passThroughMsg = "";
                        for (int i = 0; i < 8; i++) {
                            String st = Integer.toHexString(msg[i] & 0xFF);
                            if (st.length() == 1) {
                                passThroughMsg = passThroughMsg + "0";
                            }
                            passThroughMsg = passThroughMsg + st;
                        }
                        JsonObject jo = openSdkPackaging.passThrough(selectDeviceMac, passThroughMsg);
                        JsonElement codeElement = jo.get("code");
                        int code = codeElement.getAsInt();
                        errorCode = code;
                        if (code == 0) {
                            System.out.println("时钟同步成功");
                            JsonElement data = jo.get("data");
                            String returnMsg = data.getAsString();

                            byte[] ret = new byte[returnMsg.length() / 2];
                            for (int i = 0; i < returnMsg.length() / 2; i++) {
                                ret[i] = (byte) Integer.parseInt(returnMsg.substring(i * 2, i * 2 + 2), 16);
                            }

                            if (MyApplication.Modbus_CRC16(ret, ret.length-2) ==
                                    (((ret[ret.length-1] & 0xFF) << 8) | (ret[ret.length-2] & 0xFF))) {
                                System.out.println("时钟同步,校验正确");
                                // Keeps the cache in step with the device, so any initView that
                                // runs before the next read, such as myHandler2's offline redraw,
                                // shows the new time.
                                MyApplication.ret[19] = msg[4];
                                MyApplication.ret[20] = msg[5];
                                hour = msg[4];
                                minute = msg[5];
                                // Started before TIME_MSG1 is posted. The second thread runs on
                                // its own, posts its own TIME_MSG1 or TIME_MSG3, and then starts a
                                // read.
                                writeSecondAndWeek();
                                myHandler.sendEmptyMessage(TIME_MSG1);
                                return;
                            } else {
                                System.out.println("时钟同步,校验失败");
                            }
                        }
                        System.out.println("时钟同步失败");

                        myHandler.sendEmptyMessage(TIME_MSG3);
                    }
                }.start();

            }
        });

        // 05.控制模式
        ll_fanMode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("控制模式按下");

                // Red marks the mode initView last decoded, or the one last picked in this sheet.
                SheetItemColor mFanMode1 = ActionSheetSelect.fanMode1_select ? SheetItemColor.Red : SheetItemColor.Blue;
                SheetItemColor mFanMode2 = ActionSheetSelect.fanMode2_select ? SheetItemColor.Red : SheetItemColor.Blue;
                new ActionSheetDialog(ControlDeviceActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                        .setTitle("控制模式").addSheetItem("通风模式", mFanMode1, new OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {

                        // Passes the sheet's which value as the mode, so the items must report 1
                        // for ventilation and 2 for energy to match writeControlMode's cases. The
                        // flags move at once, before the device answers, and the next initView
                        // resets them from the device.
                        writeControlMode(which);
                        ActionSheetSelect.setFanMode1(true);
                        ActionSheetSelect.setFanMode2(false);
                    }
                }).addSheetItem("节能模式", mFanMode2, new OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        writeControlMode(which);
                        ActionSheetSelect.setFanMode2(true);
                        ActionSheetSelect.setFanMode1(false);
                    }
                })
                        .show();

            }
        });
        // 06.风机开周期
        ll_fanLoopMode.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("风机开周期按下");

                SheetItemColor mFanLoop1 = ActionSheetSelect.fanLoopMode1_select ? SheetItemColor.Red : SheetItemColor.Blue;
                SheetItemColor mFanLoop2 = ActionSheetSelect.fanLoopMode2_select ? SheetItemColor.Red : SheetItemColor.Blue;
                SheetItemColor mFanLoop3 = ActionSheetSelect.fanLoopMode3_select ? SheetItemColor.Red : SheetItemColor.Blue;
                SheetItemColor mFanLoop4 = ActionSheetSelect.fanLoopMode4_select ? SheetItemColor.Red : SheetItemColor.Blue;

                // 先设置好选中项之后，在选取
                new ActionSheetDialog(ControlDeviceActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                        .setTitle("风机开周期").addSheetItem("15分钟", mFanLoop1, new OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // Unlike the mode sheet and the four-speed sheet, each item here passes a
                        // fixed cycle code from 0 to 3 rather than the sheet's which value.
                        writeFanLoopMode(0);

                        ActionSheetSelect.setFanLoopMode1(true);
                        ActionSheetSelect.setFanLoopMode2(false);
                        ActionSheetSelect.setFanLoopMode3(false);
                        ActionSheetSelect.setFanLoopMode4(false);

                    }
                }).addSheetItem("20分钟", mFanLoop2, new OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        writeFanLoopMode(1);

                        ActionSheetSelect.setFanLoopMode1(false);
                        ActionSheetSelect.setFanLoopMode2(true);
                        ActionSheetSelect.setFanLoopMode3(false);
                        ActionSheetSelect.setFanLoopMode4(false);
                    }
                }).addSheetItem("30分钟", mFanLoop3, new OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        writeFanLoopMode(2);

                        ActionSheetSelect.setFanLoopMode1(false);
                        ActionSheetSelect.setFanLoopMode2(false);
                        ActionSheetSelect.setFanLoopMode3(true);
                        ActionSheetSelect.setFanLoopMode4(false);
                    }
                }).addSheetItem("常开", mFanLoop4, new OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        writeFanLoopMode(3);

                        ActionSheetSelect.setFanLoopMode1(false);
                        ActionSheetSelect.setFanLoopMode2(false);
                        ActionSheetSelect.setFanLoopMode3(false);
                        ActionSheetSelect.setFanLoopMode4(true);

                    }
                }).show();

            }
        });
        // 07.空气净化功能
        ll_fanFilter.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("空气净化功能按下");

                // The items send 1 for on and 0 for off into register 3's high byte. The flags
                // move immediately and are corrected by the next initView.
                SheetItemColor mFanFilter1 = ActionSheetSelect.fanFilter1_select ? SheetItemColor.Red : SheetItemColor.Blue;
                SheetItemColor mFanFilter2 = ActionSheetSelect.fanFilter2_select ? SheetItemColor.Red : SheetItemColor.Blue;

                new ActionSheetDialog(ControlDeviceActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                        .setTitle("空气净化功能").addSheetItem("开启", mFanFilter1, new OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        writeAirFilter(1);

                        ActionSheetSelect.setFanFilter1(true);
                        ActionSheetSelect.setFanFilter2(false);
                    }
                }).addSheetItem("关闭", mFanFilter2, new OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        writeAirFilter(0);

                        ActionSheetSelect.setFanFilter1(false);
                        ActionSheetSelect.setFanFilter2(true);
                    }
                }).show();

            }
        });
        // 定时器开关
        ll_timerOnOff.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("定时器开关按下");

                // Toggles the schedule master switch in register 7, whose high byte is loopMode
                // and whose low byte is loopEnable. The current loopMode is resent so only the
                // switch changes.
                new Thread() {
                    public void run() {
                        myHandler.sendEmptyMessage(MSG_PROGRESS);

                        byte[] msg = new byte[8];
                        msg[0] = 0x01;
                        msg[1] = 0x06;
                        msg[2] = 0x00;
                        msg[3] = 0x07;
                        // With loopMode 1 and the switch off, the value sent is 0x0101: high byte
                        // 1, low byte 1.
                        msg[4] = (byte) (loopMode & 0x00FF);
                        if (loopEnable == 0) {
                            msg[5] = 0x01;
                        } else {
                            msg[5] = 0x00;
                        }
                        msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0x00FF);
                        msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0x00FF);

                        String passThroughMsg = "";
                        for (int i = 0; i < 8; i++) {
                            String st = Integer.toHexString(msg[i] & 0xFF);
                            if (st.length() == 1) {
                                passThroughMsg = passThroughMsg + "0";
                            }
                            passThroughMsg = passThroughMsg + st;

                        }
                        System.out.println(passThroughMsg);
                        JsonObject jo = openSdkPackaging.passThrough(selectDeviceMac, passThroughMsg);
                        JsonElement codeElement = jo.get("code");
                        int code = codeElement.getAsInt();
                        errorCode = code;
                        if (code == 0) {
                            System.out.println("定时器开关成功");
                            JsonElement data = jo.get("data");
                            String returnMsg = data.getAsString();

                            byte[] ret = new byte[returnMsg.length() / 2];
                            for (int i = 0; i < returnMsg.length() / 2; i++) {
                                ret[i] = (byte) Integer.parseInt(returnMsg.substring(i * 2, i * 2 + 2), 16);
                            }

                            if (MyApplication.Modbus_CRC16(ret, ret.length-2) ==
                                    (((ret[ret.length-1] & 0xFF) << 8) | (ret[ret.length-2] & 0xFF))) {
                                System.out.println("定时器开关,校验正确");
                                // Flips the cached switch the same way the frame did: 0 becomes 1
                                // and any other value becomes 0. Register 7's high byte is stored
                                // from the frame.
                                if (loopEnable == 0) {
                                    loopEnable = 1;
                                    MyApplication.ret[17] = msg[4];
                                    MyApplication.ret[18] = 0x01;
                                    myHandler.sendEmptyMessage(LOOP_ENABLE_ON_MSG);
                                } else {
                                    loopEnable = 0;

                                    MyApplication.ret[17] = msg[4];
                                    MyApplication.ret[18] = 0x00;
                                    myHandler.sendEmptyMessage(LOOP_ENABLE_OFF_MSG);

                                }
                                // 定时器开关后重新查询一遍
                                refreshInBackground();
                                return;
                            } else {
                                System.out.println("定时器开关,校验失败");
                            }
                        }
                        System.out.println("定时器开关失败");
                        myHandler.sendEmptyMessage(LOOP_ENABLE_FAIL_MSG);
                    }
                }.start();
            }
        });
        // 长按定时设置
        ll_time_schedule.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press opens the schedule editor; onResume reads the device again when
                // this screen comes back.
                Intent intent = new Intent();
                intent.setClass(ControlDeviceActivity.this, TimeScheduleSettingActivity.class);
                startActivity(intent);
                return true;
            }
        });
        // 03.开关机
        ll_power.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("电源按下");
                // Toggles power through register 0. The high byte resends the cached air-quality
                // byte, and the low byte is 1 to switch on when powerState is 0, otherwise 0.
                new Thread() {
                    public void run() {
                        myHandler.sendEmptyMessage(MSG_PROGRESS);

                        byte[] msg = new byte[8];
                        msg[0] = 0x01;
                        msg[1] = 0x06;
                        msg[2] = 0x00;
                        msg[3] = 0x00;
                        // Example: air quality 2 with the power off sends register 0 the value
                        // 0x0201.
                        msg[4] = (byte) (airQuality & 0x00FF);
                        if (powerState == 0) {
                            msg[5] = 0x01;
                        } else {
                            msg[5] = 0x00;
                        }
                        msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0x00FF);
                        msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0x00FF);

                        String passThroughMsg = "";
                        for (int i = 0; i < 8; i++) {
                            String st = Integer.toHexString(msg[i] & 0xFF);
                            if (st.length() == 1) {
                                passThroughMsg = passThroughMsg + "0";
                            }
                            passThroughMsg = passThroughMsg + st;

                        }
                        JsonObject jo = openSdkPackaging.passThrough(selectDeviceMac, passThroughMsg);
                        JsonElement codeElement = jo.get("code");
                        int code = codeElement.getAsInt();
                        errorCode = code;
                        if (code == 0) {
                            System.out.println("开关机成功");
                            JsonElement data = jo.get("data");
                            String returnMsg = data.getAsString();

                            byte[] ret = new byte[returnMsg.length() / 2];
                            for (int i = 0; i < returnMsg.length() / 2; i++) {
                                ret[i] = (byte) Integer.parseInt(returnMsg.substring(i * 2, i * 2 + 2), 16);
                            }

                            if (MyApplication.Modbus_CRC16(ret, ret.length-2) ==
                                    (((ret[ret.length-1] & 0xFF) << 8) | (ret[ret.length-2] & 0xFF))) {
                                System.out.println("开关机,校验正确");
                                // Writing 0x01 or 0x00 into the cached ret[4] also clears its
                                // fan-running bits until the read started below refreshes them;
                                // for example, 0x13 becomes 0x00 when switching off.
                                if (powerState == 0) {
                                    powerState = 1;
                                    MyApplication.ret[3] = msg[4];
                                    MyApplication.ret[4] = 0x01;
                                    myHandler.sendEmptyMessage(POWER_ON_MSG);
                                } else {
                                    powerState = 0;
                                    MyApplication.ret[3] = msg[4];
                                    MyApplication.ret[4] = 0x00;
                                    myHandler.sendEmptyMessage(POWER_OFF_MSG);
                                }

                                // 开关机后重新查询一遍
                                refreshInBackground();
                                return;

                            } else {
                                System.out.println("开关机,校验失败");
                            }
                        }
                        System.out.println("开关机失败");

                        myHandler.sendEmptyMessage(POWER_FAIL_MSG);

                    }
                }.start();

            }
        });
        // 04.风速
        ll_speed.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                System.out.println("风速按下");

                SheetItemColor mFanSpeed1 = ActionSheetSelect.fanSpeed1_select ? SheetItemColor.Red : SheetItemColor.Blue;
                SheetItemColor mFanSpeed2 = ActionSheetSelect.fanSpeed2_select ? SheetItemColor.Red : SheetItemColor.Blue;
                SheetItemColor mFanSpeed3 = ActionSheetSelect.fanSpeed3_select ? SheetItemColor.Red : SheetItemColor.Blue;
                SheetItemColor mFanSpeed4 = ActionSheetSelect.fanSpeed4_select ? SheetItemColor.Red : SheetItemColor.Blue;

                // fanType 0 offers three speeds with the fixed codes 1, 3 and 4, leaving out the
                // middle speed. Any other fanType offers all four speeds and passes the sheet's
                // which value, which must be 1 to 4 to match writeSpeed's cases.
                if (fanType == 0) {
                    new ActionSheetDialog(ControlDeviceActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                            .setTitle("风速").addSheetItem("低风", mFanSpeed1, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            writeSpeed(1);
                            ActionSheetSelect.setFanSpeed1(true);// 低风
                            ActionSheetSelect.setFanSpeed2(false);// 中
                            ActionSheetSelect.setFanSpeed3(false);// 高
                            ActionSheetSelect.setFanSpeed4(false);// 自动
                        }
                    }).addSheetItem("高风", mFanSpeed3, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            writeSpeed(3);
                            ActionSheetSelect.setFanSpeed1(false);// 低风
                            ActionSheetSelect.setFanSpeed2(false);// 中
                            ActionSheetSelect.setFanSpeed3(true);// 高
                            ActionSheetSelect.setFanSpeed4(false);// 自动
                        }
                    }).addSheetItem("自动风", mFanSpeed4, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            writeSpeed(4);
                            ActionSheetSelect.setFanSpeed1(false);// 低风
                            ActionSheetSelect.setFanSpeed2(false);// 中
                            ActionSheetSelect.setFanSpeed3(false);// 高
                            ActionSheetSelect.setFanSpeed4(true);// 自动
                        }
                    }).show();
                } else {
                    new ActionSheetDialog(ControlDeviceActivity.this).builder().setCancelable(true).setCanceledOnTouchOutside(true)
                            .setTitle("风速").addSheetItem("低风", mFanSpeed1, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            writeSpeed(which);
                            ActionSheetSelect.setFanSpeed1(true);// 低风
                            ActionSheetSelect.setFanSpeed2(false);// 中
                            ActionSheetSelect.setFanSpeed3(false);// 高
                            ActionSheetSelect.setFanSpeed4(false);// 自动
                        }
                    }).addSheetItem("中风", mFanSpeed2, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            writeSpeed(which);
                            ActionSheetSelect.setFanSpeed1(false);// 低风
                            ActionSheetSelect.setFanSpeed2(true);// 中
                            ActionSheetSelect.setFanSpeed3(false);// 高
                            ActionSheetSelect.setFanSpeed4(false);// 自动
                        }
                    }).addSheetItem("高风", mFanSpeed3, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            writeSpeed(which);
                            ActionSheetSelect.setFanSpeed1(false);// 低风
                            ActionSheetSelect.setFanSpeed2(false);// 中
                            ActionSheetSelect.setFanSpeed3(true);// 高
                            ActionSheetSelect.setFanSpeed4(false);// 自动
                        }
                    }).addSheetItem("自动风", mFanSpeed4, new OnSheetItemClickListener() {
                        @Override
                        public void onClick(int which) {
                            writeSpeed(which);
                            ActionSheetSelect.setFanSpeed1(false);// 低风
                            ActionSheetSelect.setFanSpeed2(false);// 中
                            ActionSheetSelect.setFanSpeed3(false);// 高
                            ActionSheetSelect.setFanSpeed4(true);// 自动
                        }
                    }).show();
                }

            }
        });
        // 长按高级设置
        ll_setting.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press opens the advanced settings; disable turns this row off while the
                // power is off.
                Intent intent = new Intent();
                intent.setClass(ControlDeviceActivity.this, AdvanceSettingActivity.class);
                startActivity(intent);
                return true;
            }
        });

    }

    /**
     * Feeds the device names to the scroll view and records the current device's position. Does
     * nothing while MyApplication.DeviceList is null.
     */
    private void initDeviceListBtn() {

        if (MyApplication.DeviceList != null) {
            String[] str = new String[MyApplication.DeviceList.size()];

            for (int i = 0; i < MyApplication.DeviceList.size(); i++) {

                str[i] = MyApplication.DeviceList.get(i).getName();
                // If no MAC matches, intButtonIndex keeps its earlier value, 0 on a fresh
                // instance; if several match, the last one wins.
                if (MyApplication.DeviceList.get(i).getMac().equals(selectDeviceMac)) // 选中当前设备
                {
                    intButtonIndex = i;
                }
            }
            // With 1 or 2 devices that many entries are shown; any other count, including an empty
            // list, gives 3.
            int number = 3;
            if (MyApplication.DeviceList.size() == 1) {
                number = 1;
            } else if (MyApplication.DeviceList.size() == 2) {
                number = 2;
            }

            ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
            syncHorizontalScrollView.setSomeParam(viewPager, null, null, str, number, this, this, intButtonIndex);
        }

    }

    /**
     * Position of the current device in MyApplication.DeviceList. Set by initDeviceListBtn and
     * passed to setSomeParam.
     */
    private int intButtonIndex = 0;

    //点击设备列表
    @Override
    public void callRefresh(int cnt) {

        // Resets the progress views and, through that case, starts a Refresh. If this runs on the
        // UI thread, the message is handled only after this method returns, so that Refresh
        // already uses the MAC set below. A Query thread also starts, so a switch runs two reads.
        // Query's success goes to myHandler2's 0x0102 and Refresh's to MSG_REFRESH, and both end
        // in initView.
        myHandler.sendEmptyMessage(MSG_CLEAR_FILTER_TIME_SUC);

        Log.e("callRefresh", "callRefresh");

        // Both MyApplication fields change, so initView's title follows the new device. cnt must
        // be a valid index into DeviceList.
        MyApplication.selectDeviceMac = MyApplication.DeviceList.get(cnt).getMac();
        MyApplication.selectDeviceName = MyApplication.DeviceList.get(cnt).getName();

        selectDeviceMac = MyApplication.selectDeviceMac;

        new Thread() {
            public void run() {
                Query();
            }
        }.start();
    }

    /**
     * Same read as Refresh, but the checked reply is copied into MyApplication.ret from index 0.
     * It reports only to myHandler2: 258 for success, 259 for a CRC mismatch, 260 for a
     * passThrough error.
     */
    private void Query() {
        String code = "01030000001705c4";
        JsonObject jo = openSdkPackaging.passThrough(selectDeviceMac, code);
        JsonElement codeElement = jo.get("code");
        errorCode = codeElement.getAsInt();
        if (errorCode == 0) {
            JsonElement data = jo.get("data");
            String returnMsg = data.getAsString();

            byte[] ret = new byte[returnMsg.length() / 2];
            for (int i = 0; i < returnMsg.length() / 2; i++) {
                ret[i] = (byte) Integer.parseInt(returnMsg.substring(i * 2, i * 2 + 2), 16);
            }
            // The CRC is checked on the reply first, so only a checked reply replaces the cache,
            // and never beyond its end.
            if (MyApplication.Modbus_CRC16(ret, ret.length - 2) ==
                    (((ret[ret.length - 1] & 0xFF) << 8) | (ret[ret.length - 2] & 0xFF))) {
                System.out.println("校验正确");
                // Copying from index 0 also stores the reply's address, function and byte-count
                // bytes at indexes 0 to 2, so the data lands at the same offsets Refresh uses.
                System.arraycopy(ret, 0, MyApplication.ret, 0, Math.min(ret.length, MyApplication.ret.length));
                myHandler2.sendEmptyMessage(258);
            } else {
                System.out.println("设备查询失败");
                myHandler2.sendEmptyMessage(259);
            }
        } else {
            System.out.println("设备查询失败");
            myHandler2.sendEmptyMessage(260);
        }
    }

    // 直接结束当前Activity
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press finishes the screen; repeats from a held key,
        // and every other key, go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {

            ControlDeviceActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the given status text in the room-temperature field at 62sp. The mode, cycle, speed,
     * filter, settings, clock and schedule rows stop reacting to taps, and the temperature,
     * air-quality, running-time and clear-filter rows are hidden. Power, the schedule master
     * switch, refresh and back stay active.
     */
    private void disable(int resId) {
        txt_roomTemp.setText(resId);
        txt_roomTemp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 62);
        ll_fanMode.setEnabled(false);
        ll_fanLoopMode.setEnabled(false);
        ll_speed.setEnabled(false);
        ll_fanFilter.setEnabled(false);
        ll_setting.setEnabled(false);

        ll_set_temp.setVisibility(View.GONE);
        ll_airQulity.setVisibility(View.GONE);
        ll_fanRunningTime.setVisibility(View.GONE);

        ll_clearFilterTime.setVisibility(View.GONE);

        ll_time.setEnabled(false);
        ll_time_schedule.setEnabled(false);

    }

    /**
     * Undoes disable except for the text: the room-temperature field keeps whatever initView last
     * wrote into it, now shown at 32sp.
     */
    private void enable() {
        txt_roomTemp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 32);

        ll_fanMode.setEnabled(true);
        ll_fanLoopMode.setEnabled(true);
        ll_speed.setEnabled(true);
        ll_fanFilter.setEnabled(true);
        ll_setting.setEnabled(true);

        ll_set_temp.setVisibility(View.VISIBLE);
        ll_airQulity.setVisibility(View.VISIBLE);
        ll_fanRunningTime.setVisibility(View.VISIBLE);

        ll_clearFilterTime.setVisibility(View.VISIBLE);

        ll_time.setEnabled(true);
        ll_time_schedule.setEnabled(true);

    }

    /**
     * 清空滤网时间
     *
     */
    private void clearFilterTimer() {

        // Resets the filter running time by writing 0 to register 6, which initView reads from
        // ret[15] and ret[16]. Only the first 8 of the 10 bytes in msg are encoded and sent. The
        // cache is not patched here; the read started after a checked reply shows the new value.
        new Thread() {

            public void run() {
                myHandler.sendEmptyMessage(MSG_PROGRESS);
                byte[] msg = new byte[10];
                msg[0] = 0x01;
                msg[1] = 0x06;
                msg[2] = 0x00;
                msg[3] = 0x06;
                msg[4] = 0x00;
                msg[5] = 0x00;
                msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0x00FF);
                msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0x00FF);

                String passThroughMsg = "";
                for (int i = 0; i < 8; i++) {
                    String st = Integer.toHexString(msg[i] & 0xFF);
                    if (st.length() == 1) {
                        passThroughMsg = passThroughMsg + "0";
                    }
                    passThroughMsg = passThroughMsg + st;
                }
                JsonObject jo = openSdkPackaging.passThrough(selectDeviceMac, passThroughMsg);
                JsonElement codeElement = jo.get("code");
                int code = codeElement.getAsInt();
                errorCode = code;
                if (code == 0) {
                    JsonElement data = jo.get("data");
                    String returnMsg = data.getAsString();

                    byte[] ret = new byte[returnMsg.length() / 2];
                    for (int i = 0; i < returnMsg.length() / 2; i++) {
                        ret[i] = (byte) Integer.parseInt(returnMsg.substring(i * 2, i * 2 + 2), 16);
                    }
                    if (MyApplication.Modbus_CRC16(ret, ret.length-2) ==
                            (((ret[ret.length-1] & 0xFF) << 8) | (ret[ret.length-2] & 0xFF))) {
                        System.out.println("开关机,校验正确");
                        myHandler.sendEmptyMessage(MSG_CLEAR_FILTER_TIME_SUC);
                        // 清空后重新查询一遍
                        refreshInBackground();
                        return;
                    } else {
                        System.out.println("清空滤网时间校验失败");

                    }
                }
                System.out.println("清空滤网时间失败");
                myHandler.sendEmptyMessage(MSG_CLEAR_FILTER_TIME_FAIL);

            }
        }.start();

    }

    /**
     * (03)风速在地址0x0001
     */
    private void writeSpeed(final int _fanSpeed) {

        // Register 1 holds the control mode in its high byte and the speed in its low byte, so the
        // cached controlMode is resent to leave the mode unchanged: mode 2 with speed 3 writes
        // 0x0203.
        new Thread() {

            public void run() {
                myHandler.sendEmptyMessage(MSG_PROGRESS);
                byte[] msg = new byte[8];
                msg[0] = 0x01;
                msg[1] = 0x06;
                msg[2] = 0x00;
                msg[3] = 0x01;

                msg[4] = (byte) controlMode;
                msg[5] = (byte) (_fanSpeed & 0x00FF); // 风速
                msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0x00FF);
                msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0x00FF);

                String passThroughMsg = "";
                for (int i = 0; i < 8; i++) {
                    String st = Integer.toHexString(msg[i] & 0xFF);
                    if (st.length() == 1) {
                        passThroughMsg = passThroughMsg + "0";
                    }
                    passThroughMsg = passThroughMsg + st;

                }
                JsonObject jo = openSdkPackaging.passThrough(selectDeviceMac, passThroughMsg);
                JsonElement codeElement = jo.get("code");
                int code = codeElement.getAsInt();
                errorCode = code;
                if (code == 0) {
                    System.out.println("风速切换成功");
                    JsonElement data = jo.get("data");
                    String returnMsg = data.getAsString();

                    byte[] ret = new byte[returnMsg.length() / 2];
                    for (int i = 0; i < returnMsg.length() / 2; i++) {
                        ret[i] = (byte) Integer.parseInt(returnMsg.substring(i * 2, i * 2 + 2), 16);
                    }

                    if (MyApplication.Modbus_CRC16(ret, ret.length-2) ==
                            (((ret[ret.length-1] & 0xFF) << 8) | (ret[ret.length-2] & 0xFF))) {
                        System.out.println("风速切换,校验正确");
                        // After a checked reply, both bytes of register 1 are patched into ret[5]
                        // and ret[6] and fanSpeed is set. Only codes 1 to 4 post a result message.
                        switch (_fanSpeed) {
                            case 1:
                                fanSpeed = 1;
                                MyApplication.ret[5] = msg[4];
                                MyApplication.ret[6] = 0x01; //低风
                                myHandler.sendEmptyMessage(MINI_WIND_MSG);
                                break;
                            case 2:
                                fanSpeed = 2;
                                MyApplication.ret[5] = msg[4];
                                MyApplication.ret[6] = 0x02; //中风
                                myHandler.sendEmptyMessage(MIDDLE_WIND_MSG);
                                break;
                            case 3:
                                fanSpeed = 3;
                                MyApplication.ret[5] = msg[4];
                                MyApplication.ret[6] = 0x03; //高风
                                myHandler.sendEmptyMessage(BIG_WIND_MSG);
                                break;
                            case 4:
                                fanSpeed = 4;
                                MyApplication.ret[5] = msg[4];
                                MyApplication.ret[6] = 0x04; // 自动风
                                myHandler.sendEmptyMessage(AUTO_WIND_MSG);
                                break;

                            default:

                                break;
                        }
                        return;
                    } else {
                        System.out.println("风速切换,校验失败");

                    }
                }
                System.out.println("风速切换失败");
                myHandler.sendEmptyMessage(WIND_FAIL_MSG);

            }
        }.start();

    }

    /**
     * (04)控制模式 地址0x0001
     */
    private void writeControlMode(final int _controlMode) {

        // Writes the mode into register 1's high byte and resends the cached fanSpeed as the low
        // byte, the reverse of writeSpeed's pairing.
        new Thread() {

            public void run() {
                myHandler.sendEmptyMessage(MSG_PROGRESS);
                byte[] msg = new byte[8];
                msg[0] = 0x01;
                msg[1] = 0x06;
                msg[2] = 0x00;
                msg[3] = 0x01;

                msg[4] = (byte) (_controlMode & 0x00FF); // 模式
                msg[5] = (byte) (fanSpeed & 0x00FF); // 风速

                msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0x00FF);
                msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0x00FF);

                String passThroughMsg = "";
                for (int i = 0; i < 8; i++) {
                    String st = Integer.toHexString(msg[i] & 0xFF);
                    if (st.length() == 1) {
                        passThroughMsg = passThroughMsg + "0";
                    }
                    passThroughMsg = passThroughMsg + st;

                }
                JsonObject jo = openSdkPackaging.passThrough(selectDeviceMac, passThroughMsg);
                JsonElement codeElement = jo.get("code");
                int code = codeElement.getAsInt();
                errorCode = code;
                if (code == 0) {
                    System.out.println("模式设定成功");
                    JsonElement data = jo.get("data");
                    String returnMsg = data.getAsString();

                    byte[] ret = new byte[returnMsg.length() / 2];
                    for (int i = 0; i < returnMsg.length() / 2; i++) {
                        ret[i] = (byte) Integer.parseInt(returnMsg.substring(i * 2, i * 2 + 2), 16);
                    }

                    if (MyApplication.Modbus_CRC16(ret, ret.length-2) ==
                            (((ret[ret.length-1] & 0xFF) << 8) | (ret[ret.length-2] & 0xFF))) {
                        System.out.println("模式设置,校验正确");
                        msg[4] = (byte) (_controlMode & 0x00FF); // 模式
                        msg[5] = (byte) (fanSpeed & 0x00FF); // 风速

                        // Only modes 1 and 2 patch the cache and post a message. msg[4] and msg[5]
                        // were just reassigned with the same expressions used to build the frame.
                        switch (_controlMode) {
                            case 1:
                                controlMode = 1;
                                MyApplication.ret[5] = 0x01;
                                MyApplication.ret[6] = msg[5];
                                myHandler.sendEmptyMessage(MODE_VENTILATION_MSG);
                                break;
                            case 2:
                                controlMode = 2;
                                MyApplication.ret[5] = 0x02;
                                MyApplication.ret[6] = msg[5];
                                myHandler.sendEmptyMessage(MODE_ENERGY_MSG);
                                break;
                            default:

                                break;
                        }
                        return;
                    } else {
                        System.out.println("模式设置,校验失败");

                    }

                }

                System.out.println("模式设置失败");
                myHandler.sendEmptyMessage(MODE_FAIL_MSG);

            }
        }.start();

    }

    /**
     * (04)风机开周期 地址为0x0002
     */
    private void writeFanLoopMode(final int _fanLoopMode) {

        // Register 2 takes the cycle code in its high byte, and the cached startStopCycle is
        // resent in the low byte so that value is kept.
        new Thread() {

            public void run() {
                myHandler.sendEmptyMessage(MSG_PROGRESS);
                byte[] msg = new byte[8];
                msg[0] = 0x01;
                msg[1] = 0x06;
                msg[2] = 0x00;
                msg[3] = 0x02;

                msg[4] = (byte) (_fanLoopMode & 0x00FF); // 风机开周期
                msg[5] = (byte) (startStopCycle & 0x00FF); // 风机开启时间

                msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0x00FF);
                msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0x00FF);

                String passThroughMsg = "";
                for (int i = 0; i < 8; i++) {
                    String st = Integer.toHexString(msg[i] & 0xFF);
                    if (st.length() == 1) {
                        passThroughMsg = passThroughMsg + "0";
                    }
                    passThroughMsg = passThroughMsg + st;

                }
                JsonObject jo = openSdkPackaging.passThrough(selectDeviceMac, passThroughMsg);
                JsonElement codeElement = jo.get("code");
                int code = codeElement.getAsInt();
                errorCode = code;
                if (code == 0) {
                    System.out.println("模式设定成功");
                    JsonElement data = jo.get("data");
                    String returnMsg = data.getAsString();

                    byte[] ret = new byte[returnMsg.length() / 2];
                    for (int i = 0; i < returnMsg.length() / 2; i++) {
                        ret[i] = (byte) Integer.parseInt(returnMsg.substring(i * 2, i * 2 + 2), 16);
                    }

                    if (MyApplication.Modbus_CRC16(ret, ret.length-2) ==
                            (((ret[ret.length-1] & 0xFF) << 8) | (ret[ret.length-2] & 0xFF))) {
                        System.out.println("模式设置,校验正确");

                        // Codes 0 to 3 match the sheet's 15-, 20- and 30-minute and always-on
                        // choices. Each code patches ret[7] and ret[8] and posts its own message.
                        switch (_fanLoopMode) {
                            case 0:
                                fanLoopMode = 0;
                                MyApplication.ret[7] = 0;
                                MyApplication.ret[8] = msg[5];
                                myHandler.sendEmptyMessage(LOOP_MODE_15MIN_MSG);
                                break;
                            case 1:
                                fanLoopMode = 1;
                                MyApplication.ret[7] = 1;
                                MyApplication.ret[8] = msg[5];
                                myHandler.sendEmptyMessage(LOOP_MODE_20MIN_MSG);
                                break;
                            case 2:
                                fanLoopMode = 2;
                                MyApplication.ret[7] = 2;
                                MyApplication.ret[8] = msg[5];
                                myHandler.sendEmptyMessage(LOOP_MODE_30MIN_MSG);
                                break;
                            case 3:
                                fanLoopMode = 3;
                                MyApplication.ret[7] = 3;
                                MyApplication.ret[8] = msg[5];
                                myHandler.sendEmptyMessage(LOOP_MODE_ALWAYS_MSG);
                                break;

                            default:
                                break;
                        }

                        return;
                    } else {
                        System.out.println("模式设置,校验失败");

                    }
                }
                System.out.println("模式设置失败");
                myHandler.sendEmptyMessage(LOOP_MODE_FAIL_MSG);

            }
        }.start();

    }

    /**
     * (05)空气净化功能 地址为0x0003
     */
    private void writeAirFilter(final int _airFilterEnable) {

        // Register 3 takes the filter switch in its high byte; the low byte is rebuilt from the
        // cached freeze and exchange bits.
        new Thread() {

            public void run() {
                myHandler.sendEmptyMessage(MSG_PROGRESS);
                byte[] msg = new byte[8];
                msg[0] = 0x01;
                msg[1] = 0x06;
                msg[2] = 0x00;
                msg[3] = 0x03;

                msg[4] = (byte) (_airFilterEnable & 0x00FF); // 空气净化功能

                System.out.println("=====freezeEnable======" + freezeEnable);
                System.out.println("=====isFanModeAirFilterExchange======" + isFanModeAirFilterExchange);

                // Only bits 0 and 4 of the cached low byte are carried over. With ret[10] = 0x11,
                // freezeEnable is 1 and isFanModeAirFilterExchange is 0x10, so 0x11 is sent. Any
                // other bits of that byte are sent as 0, and the != 0 test turns the 0x10 mask
                // back into bit 4.
                msg[5] = (byte) (freezeEnable | (isFanModeAirFilterExchange != 0 ? (1 << 4) : 0)); // 保持原值

                msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0x00FF);
                msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0x00FF);

                String passThroughMsg = "";
                for (int i = 0; i < 8; i++) {
                    String st = Integer.toHexString(msg[i] & 0xFF);
                    if (st.length() == 1) {
                        passThroughMsg = passThroughMsg + "0";
                    }
                    passThroughMsg = passThroughMsg + st;

                }
                JsonObject jo = openSdkPackaging.passThrough(selectDeviceMac, passThroughMsg);
                JsonElement codeElement = jo.get("code");
                int code = codeElement.getAsInt();
                errorCode = code;
                if (code == 0) {
                    System.out.println("模式设定成功");
                    JsonElement data = jo.get("data");
                    String returnMsg = data.getAsString();

                    byte[] ret = new byte[returnMsg.length() / 2];
                    for (int i = 0; i < returnMsg.length() / 2; i++) {
                        ret[i] = (byte) Integer.parseInt(returnMsg.substring(i * 2, i * 2 + 2), 16);
                    }

                    if (MyApplication.Modbus_CRC16(ret, ret.length-2) ==
                            (((ret[ret.length-1] & 0xFF) << 8) | (ret[ret.length-2] & 0xFF))) {
                        System.out.println("模式设置,校验正确");

                        // Only ret[9] is patched; the low byte that was sent is not written back
                        // to the cache.
                        switch (_airFilterEnable) {
                            case 0:
                                airFilterEnable = 0;
                                MyApplication.ret[9] = 0x00;
                                myHandler.sendEmptyMessage(AIR_FILTER_OFF_MSG);
                                break;
                            case 1:
                                airFilterEnable = 1;
                                MyApplication.ret[9] = 0x01;
                                myHandler.sendEmptyMessage(AIR_FILTER_ON_MSG);
                                break;

                            default:
                                break;
                        }
                        return;
                    } else {
                        System.out.println("模式设置,校验失败");

                    }
                }
                System.out.println("模式设置失败");
                myHandler.sendEmptyMessage(AIR_FILTER_FAIL_MSG);

            }
        }.start();

    }

    /**
     * (01)设置时钟中的秒和星期
     */
    private void writeSecondAndWeek() {
        System.out.println("秒和星期按下");
        // Second step of the clock sync, started from the register 8 thread. It writes register 9
        // with the current second in the high byte and the weekday in the low byte.
        new Thread() {

            public void run() {
                myHandler.sendEmptyMessage(MSG_PROGRESS);
                byte[] msg = new byte[8];
                msg[0] = 0x01;
                msg[1] = 0x06;
                msg[2] = 0x00;
                msg[3] = 0x09;

                // A new Time is taken here, so the second is the phone's second when this thread
                // runs, not when register 8 was written.
                Time now = new Time();
                now.setToNow(); // 取得系统时间
                String strDate = now.year + "年 " + (now.month + 1) + "月 "
                        + now.monthDay + "日 " + now.hour + "h " + now.minute
                        + "m " + now.second;
                System.out.println("msg:" + strDate);

                // 星期: 周一为1, 周日为7
                Calendar c = Calendar.getInstance();
                // Calendar counts Sunday as 1 through Saturday as 7. Subtracting 1 and turning 0
                // into 7 gives the device's order of Monday 1 to Sunday 7: Wednesday (4) becomes 3
                // and Sunday (1) becomes 7.
                int w = c.get(Calendar.DAY_OF_WEEK) - 1;
                if (w == 0) {
                    w = 7;
                }
                msg[4] = (byte) now.second;
                msg[5] = (byte) w;
                msg[6] = (byte) (MyApplication.Modbus_CRC16(msg, 6) & 0x00FF);
                msg[7] = (byte) (MyApplication.Modbus_CRC16(msg, 6) >> 8 & 0x00FF);

                String passThroughMsg = "";
                for (int i = 0; i < 8; i++) {
                    String st = Integer.toHexString(msg[i] & 0xFF);
                    if (st.length() == 1) {
                        passThroughMsg = passThroughMsg + "0";
                    }
                    passThroughMsg = passThroughMsg + st;

                }
                JsonObject jo = openSdkPackaging.passThrough(selectDeviceMac, passThroughMsg);
                JsonElement codeElement = jo.get("code");
                int code = codeElement.getAsInt();
                errorCode = code;
                if (code == 0) {
                    System.out.println("时钟同步成功");
                    JsonElement data = jo.get("data");
                    String returnMsg = data.getAsString();

                    byte[] ret = new byte[returnMsg.length() / 2];
                    for (int i = 0; i < returnMsg.length() / 2; i++) {
                        ret[i] = (byte) Integer.parseInt(returnMsg.substring(i * 2, i * 2 + 2), 16);
                    }

                    if (MyApplication.Modbus_CRC16(ret, ret.length-2) ==
                            (((ret[ret.length-1] & 0xFF) << 8) | (ret[ret.length-2] & 0xFF))) {
                        System.out.println("时钟同步,校验正确");
                        // The cache and fields take the written second and weekday, so the
                        // TIME_MSG1 posted next draws the new weekday.
                        MyApplication.ret[21] = msg[4];
                        MyApplication.ret[22] = msg[5];
                        second = msg[4];
                        week = msg[5];
                        myHandler.sendEmptyMessage(TIME_MSG1);
                        // 时钟同步后重新查询一遍
                        refreshInBackground();
                        return;
                    } else {
                        System.out.println("时钟同步,校验失败");

                    }
                }
                System.out.println("时钟同步失败");
                myHandler.sendEmptyMessage(TIME_MSG3);

            }
        }.start();

    }

    /**
     * Second result handler, bound to the main Looper like myHandler; Refresh and Query post to
     * it. 0x0102 follows a successful Query, 0x0103 follows a CRC mismatch, and 0x0104 follows a
     * passThrough error.
     */
    Handler myHandler2 = new Handler() {
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                // Only shows the spinner; the refresh button is left as it is.
                case 0x0101:
                    progressbar.setVisibility(View.VISIBLE);
                    break;
                // Query has already copied the reply into the cache, so initView only has to
                // decode it.
                case 0x0102: // 查询成功后
                    progressbar.setVisibility(View.GONE);

                    initView();
                    break;
                case 0x0103: // 校验失败
                    progressbar.setVisibility(View.GONE);
                    String msgg = "";
                    // errorCode -3 and -7 redraw from the cached registers and then lock the
                    // controls with a status text instead of showing a dialog. Other listed codes
                    // get their own message, and anything else gets the generic query failure.
                    if (errorCode == -1) {
                        msgg = getString(R.string.probe_list_code_error_1);
                    } else if (errorCode == -2) {
                        msgg = getString(R.string.probe_list_code_error_2);
                    } else if (errorCode == -3) {
                        initView();
                        disable(R.string.new_off_line);
                        return;
                    } else if (errorCode == -4) {
                        msgg = getString(R.string.probe_list_code_error_4);
                    } else if (errorCode == -5) {
                        msgg = getString(R.string.probe_list_code_error_5);
                    } else if (errorCode == -6) {
                        msgg = getString(R.string.probe_list_code_error_6);
                    } else if (errorCode == -7) {
                        initView();
                        disable(R.string.reset);
                        return;
                    } else {
                        msgg = getString(R.string.control_device_query_fail);
                    }
                    AlertDialog.Builder builder = new Builder(mContext).setTitle(R.string.hint).setMessage(msgg);
                    builder.setPositiveButton(getString(R.string.yes), null);

                    builder.create().show();
                    break;

                // Uses the same mapping as 0x0103. errorCode is read when this case runs, not when
                // the message was posted.
                case 0x0104: // 查询失败
                    progressbar.setVisibility(View.GONE);
                    String msggg = "";
                    if (errorCode == -1) {
                        msggg = getString(R.string.probe_list_code_error_1);
                    } else if (errorCode == -2) {
                        msggg = getString(R.string.probe_list_code_error_2);
                    } else if (errorCode == -3) {
                        initView();
                        disable(R.string.new_off_line);
                        return;
                    } else if (errorCode == -4) {
                        msggg = getString(R.string.probe_list_code_error_4);
                    } else if (errorCode == -5) {
                        msggg = getString(R.string.probe_list_code_error_5);
                    } else if (errorCode == -6) {
                        msggg = getString(R.string.probe_list_code_error_6);
                    } else if (errorCode == -7) {
                        initView();
                        disable(R.string.reset);
                        return;
                    } else {
                        msggg = getString(R.string.control_device_query_fail);
                    }
                    AlertDialog.Builder builderr = new Builder(mContext).setTitle(R.string.hint).setMessage(msggg);
                    builderr.setPositiveButton(getString(R.string.yes), null);
                    builderr.create().show();
                    break;
                default:
                    break;
            }
        }
    };
}
