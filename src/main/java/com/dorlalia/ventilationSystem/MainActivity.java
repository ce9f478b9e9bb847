/*
 * Main screen that lists the user's saved ventilation devices and keeps their live status, names
 * and lock flags in step with the device SDK. onResume loads the saved list and the probe history
 * through FileManager and merges fresh probe results into both. Refresh then rebuilds the adapter
 * rows and starts one RefreshTask per device; each task sends a fixed request over passThrough,
 * checks the reply's CRC and fills in wind, air-quality or temperature, power and connection
 * state. Tapping a row runs Query on a worker thread, which reports back through myHandler codes
 * 257 to 260; code 258 opens ControlDeviceActivity. A long press offers rename, lock toggle and
 * delete. Rows in devices are built in DeviceList order, and clicks index DeviceList by row
 * position, so the two lists must stay aligned.
 */
package com.dorlalia.ventilationSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorlalia.ventilationSystem.DVConstants.DVConstants;
import com.dorlalia.ventilationSystem.data.FileManager;
import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.dorlalia.ventilationSystem.openSdkPackaging.openSdkPackaging;
import com.dorlalia.ventilationSystem.view.DialogUtil;
import com.dorlalia.ventilationSystem.view.DragListAdapter;
import com.dorlalia.ventilationSystem.view.DragListView;
import com.dorlalia.ventilationSystem.view.OnResultInterface;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity implements OnResultInterface, SwipeRefreshLayout.OnRefreshListener {

    /**
     * The activity itself, used as the context for dialogs, toasts and intents.
     */
    Context mContext;
    private DragListView listView;
    private DragListAdapter adapter = null;
    private Dialog progressbarDialog;
    private TextView txt_refresh;
    private ImageView mainSetting;
    private LinearLayout ll_probe;
    private LinearLayout ll_config;
    private TextView txt_change;
    /**
     * Row maps backing the adapter, with the keys device_icon, device_name, device_mac, set_ws2,
     * aq_pv1, aq_pv2, power_on and device_state. Refresh and RefreshTask change this list in
     * place, and the adapter is notified afterwards.
     */
    ArrayList<Map<String, Object>> devices;
    /**
     * The user's saved devices, stored under DVConstants.DEVICE_KEY and shared as
     * MyApplication.DeviceList. Its order is the on-screen order.
     */
    ArrayList<DeviceInfo> DeviceList;
    /**
     * Every MAC seen by probing, stored under DVConstants.HISTORY_KEY. probe_and_update_List
     * updates entries and appends new ones.
     */
    ArrayList<DeviceInfo> HistoryList;
    /**
     * The device tapped last. It is set in the item click handler, and myHandler case 258 hands
     * its MAC and name to MyApplication.
     */
    private static DeviceInfo selectedDevice;
    private static String selectDeviceMac;
    private static String selectDeviceName;
    /**
     * Row index from the last long press. All three menu actions use it, not only delete.
     */
    int delete_position;
    private SwipeRefreshLayout mSwipeLayout;
    /**
     * Message code that onRefresh posts to mHandler.
     */
    private static final int REFRESH_COMPLETE = 0X110;
    /**
     * Handles pull-to-refresh on the main thread: merge probe data, rebuild the rows, then stop
     * the spinner. The per-device queries started by Refresh are asynchronous, so the spinner
     * stops before their results arrive.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case REFRESH_COMPLETE:
                    probe_and_update_List();
                    Refresh();
                    mSwipeLayout.setRefreshing(false);
                    break;
            }
        }
    };

    /**
     * Written by Query on a worker thread and read by myHandler case 260 on the main thread to
     * choose the error text.
     */
    private int errorCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the system is recreating this activity after destroying it. The
        // process is killed instead of restoring that state.
        if (savedInstanceState != null) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        setContentView(R.layout.activity_main);
        mContext = MainActivity.this;
        findView();
        progressbarDialog = DialogUtil.createLoadingDialog(mContext, getString(R.string.loading_dialog));
        devices = new ArrayList<Map<String, Object>>();
        // The adapter holds the same devices list that Refresh changes. It also gets this activity
        // as its OnResultInterface, whose saveResult reorders DeviceList.
        adapter = new DragListAdapter(mContext, devices, this);
        listView.setAdapter(adapter);
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);
        setListener();
    }

    @Override
    protected void onResume() {
        try {
            // The casts are unchecked. If a read throws, the field keeps its earlier value, and on
            // a first resume that is null, which the checks below replace with an empty list.
            DeviceList = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.DEVICE_KEY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            HistoryList = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.HISTORY_KEY);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (DeviceList == null) {
            DeviceList = new ArrayList<DeviceInfo>();

        }
        if (HistoryList == null) {
            HistoryList = new ArrayList<DeviceInfo>();
        }
        // Published before the merge so other screens share this same list object.
        MyApplication.DeviceList = DeviceList;
        // The merge runs before Refresh so the rows show the probed names and lock icons.
        probe_and_update_List();
        Refresh();
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Saves names, lock flags and drag order every time the screen stops.
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
        alert.setTitle(getString(R.string.prompt));
        alert.setMessage(getString(R.string.is_quit));
        alert.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list is saved first because System.exit(0) ends the process at once; cancel
                // just closes the dialog.
                FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
                System.exit(0);
            }
        });
        alert.setNegativeButton(getString(R.string.cancel), null);
        alert.show();
    }

    private void findView() {
        txt_refresh = (TextView) findViewById(R.id.txt_refresh);
        mainSetting = (ImageView) findViewById(R.id.main_setting);
        listView = (DragListView) findViewById(R.id.device_list_view);
        ll_probe = (LinearLayout) findViewById(R.id.ll_probe);
        ll_config = (LinearLayout) findViewById(R.id.ll_config);
        txt_change = (TextView) findViewById(R.id.txt_drag_menu);
        mSwipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // A swipe-down calls onRefresh.
        mSwipeLayout.setOnRefreshListener(this);
        mSwipeLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
    }

    /**
     * The local DeviceList holds the probe result and shadows the field, so this.DeviceList is the
     * saved list. For each probed device, name, key, lock, password, subdevice and type (not the
     * MAC) are copied into every saved and history entry with the same MAC. Probed devices not
     * already saved are never added to the saved list. Example: probe gives A and B, saved holds
     * A, history holds B; saved A is updated, history B is updated, and A is appended, giving
     * history [B, A]. probeList runs on the calling thread, which here is the main thread.
     */
    public void probe_and_update_List() {
        ArrayList<DeviceInfo> DeviceList = openSdkPackaging.probeList();
        for (int i = 0; i < DeviceList.size(); i++) {
            DeviceInfo deviceInfo = DeviceList.get(i);
            for (int j = 0; j < this.DeviceList.size(); j++) {
                if (deviceInfo.getMac().equals((this.DeviceList.get(j).getMac()))) {
                    this.DeviceList.get(j).setName(deviceInfo.getName());
                    this.DeviceList.get(j).setKey(deviceInfo.getKey());
                    this.DeviceList.get(j).setLock(deviceInfo.getLock());
                    this.DeviceList.get(j).setPassword(deviceInfo.getPassword());
                    this.DeviceList.get(j).setSubdevice(deviceInfo.getSubdevice());
                    this.DeviceList.get(j).setType(deviceInfo.getType());
                }
            }
            boolean isNewMac = true;
            for (int j = 0; j < HistoryList.size(); j++) {
                if (deviceInfo.getMac().equals(HistoryList.get(j).getMac())) {
                    HistoryList.get(j).setName(deviceInfo.getName());
                    HistoryList.get(j).setKey(deviceInfo.getKey());
                    HistoryList.get(j).setLock(deviceInfo.getLock());
                    HistoryList.get(j).setPassword(deviceInfo.getPassword());
                    HistoryList.get(j).setSubdevice(deviceInfo.getSubdevice());
                    HistoryList.get(j).setType(deviceInfo.getType());
                    isNewMac = false;
                }
            }
            if (isNewMac) {
                // The probed object itself goes into history, not a copy.
                HistoryList.add(deviceInfo);
            }
            // History is written once per probed device; the saved list is written once after the
            // loop.
            FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);
        }
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, this.DeviceList);
    }

    /**
     * Runs on the main thread, where dialogs and activity starts must happen; Query posts its
     * outcome here from its worker thread. Code 257 shows the loading dialog, 258 means a valid
     * reply, 259 a bad length or CRC, and 260 a non-zero SDK code.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 257:
                    progressbarDialog.show();
                    break;
                case 258:
                    progressbarDialog.dismiss();
                    // The control screen reads the list and selection from MyApplication rather
                    // than from intent extras.
                    MyApplication.DeviceList = DeviceList;
                    MyApplication.selectDeviceMac = selectDeviceMac;
                    MyApplication.selectDeviceName = selectDeviceName;
                    Intent intent = new Intent(mContext, ControlDeviceActivity.class);
                    startActivity(intent);
                    break;
                case 259:
                    progressbarDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(R.string.control_device_query_fail);
                    builder.setPositiveButton(getString(R.string.yes), null);
                    builder.create().show();
                    break;
                case 260:
                    progressbarDialog.dismiss();
                    final String errorMsg;
                    // SDK codes -1 through -7 each have their own message; any other non-zero code
                    // gets the generic query-failure text.
                    if (errorCode == -1) {
                        errorMsg = getString(R.string.probe_list_code_error_1);
                    } else if (errorCode == -2) {
                        errorMsg = getString(R.string.probe_list_code_error_2);
                    } else if (errorCode == -3) {
                        errorMsg = getString(R.string.probe_list_code_error_3);
                    } else if (errorCode == -4) {
                        errorMsg = getString(R.string.probe_list_code_error_4);
                    } else if (errorCode == -5) {
                        errorMsg = getString(R.string.probe_list_code_error_5);
                    } else if (errorCode == -6) {
                        errorMsg = getString(R.string.probe_list_code_error_6);
                    } else if (errorCode == -7) {
                        errorMsg = getString(R.string.probe_list_code_error_7);
                    } else {
                        errorMsg = getString(R.string.control_device_query_fail);
                    }
                    AlertDialog.Builder dialog = new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(errorMsg);
                    dialog.setPositiveButton(getString(R.string.yes), null);
                    dialog.create().show();
                    break;
            }
        }
    };

    /**
     * Blocking call, run on a worker thread from the item click handler. It sends a fixed request
     * string to the selected MAC. The hex reply is decoded into the shared MyApplication.ret
     * buffer, and its outcome is signalled to myHandler.
     */
    public void Query() {
        JsonObject outObj = openSdkPackaging.passThrough(selectDeviceMac, "01030000001705c4");
        errorCode = outObj.get(DVConstants.CODE).getAsInt();
        if (errorCode == 0) {
            String data = outObj.get("data").getAsString();
            // n = data.length()/2 bytes. At least 2 are needed for the CRC, and n may not exceed
            // the shared buffer. An odd trailing hex digit is ignored.
            if (data.length() / 2 < 2 || data.length() / 2 > MyApplication.ret.length) {
                System.out.println("设备查询失败");
                myHandler.sendEmptyMessage(259);
                return;
            }
            for (int i = 0; i < data.length() / 2; i++) {
                // Each pair of hex digits becomes one byte. Bytes of ret past n keep whatever an
                // earlier reply left there.
                MyApplication.ret[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
            }
            int crc = MyApplication.Modbus_CRC16(MyApplication.ret, data.length() / 2 - 2);
            // Modbus_CRC16 is given the count n-2, and the trailing two bytes are read low byte
            // first. With 5 bytes it is given ret and 3, and crcR = ret[4]<<8 | ret[3]. The & 0xFF
            // masks undo sign extension of the signed bytes.
            int crcR = (MyApplication.ret[data.length() / 2 - 1] & 0x000000FF) << 8 | (MyApplication.ret[data.length() / 2 - 2] & 0x000000FF);
            if (crc == crcR) {
                System.out.println("校验正确");
                myHandler.sendEmptyMessage(258);
            } else {
                System.out.println("设备查询失败");
                myHandler.sendEmptyMessage(259);
            }
        } else {
            System.out.println("设备查询失败");
            myHandler.sendEmptyMessage(260);
        }
    }

    /**
     * Reads history from the file, not from the HistoryList field. Each entry with a matching MAC
     * is renamed unless delete is true, and then the file is rewritten. With delete true, the
     * matching entries stay unchanged and the file is written back as read. If the file holds no
     * entries, nothing is written.
     */
    private void updateProbeDeviceList(String mac, String name, boolean delete) throws IOException {
        ArrayList<DeviceInfo> readArrayList = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.HISTORY_KEY);
        if (readArrayList != null && readArrayList.size() > 0) {
            for (int i = 0; i < readArrayList.size(); i++) {
                if (readArrayList.get(i).getMac().equals(mac)) {
                    if (!delete) {
                        readArrayList.get(i).setName(name);
                    }
                    FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, readArrayList);
                }
            }
        }
    }

    /**
     * Does nothing when DeviceList is empty. Otherwise it rebuilds every row in DeviceList order
     * with placeholders: lock 0 gives device_icon and anything else device_icon2, text fields
     * "--", a gray power icon and the s_init state.
     */
    public void Refresh() {
        if (DeviceList.size() > 0) {
            devices.clear();
            for (int i = 0; i < DeviceList.size(); i++) {
                Map<String, Object> map = new HashMap<String, Object>();
                DeviceInfo deviceInfo = DeviceList.get(i);
                if (deviceInfo.lock == 0) {
                    map.put("device_icon", R.drawable.device_icon);
                } else {
                    map.put("device_icon", R.drawable.device_icon2);
                }
                map.put("device_name", deviceInfo.getName());
                map.put("device_mac", deviceInfo.getMac());
                map.put("set_ws2", "--");
                map.put("aq_pv1", "--");
                map.put("aq_pv2", "--");
                map.put("power_on", R.drawable.power_on_off_gray);
                map.put("device_state", R.drawable.s_init);
                devices.add(map);
                adapter.notifyDataSetChanged();
            }
            for (int i = 0; i < DeviceList.size(); i++) {
                // THREAD_POOL_EXECUTOR lets the per-device queries run in parallel instead of one
                // after another. Results come back in any order and are matched to rows by MAC.
                new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, DeviceList.get(i).getMac());
            }
        }
    }

    /**
     * 单设备信息刷新异步类
     */
    private class RefreshTask extends AsyncTask<String, Void, JsonObject> {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask orders these two calls, so
         * the value is visible on the main thread.
         */
        String mac;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JsonObject doInBackground(String... mac_index) {
            mac = mac_index[0];
            // Same fixed request as Query, but the reply is decoded into a local buffer, so
            // parallel tasks don't share MyApplication.ret.
            return openSdkPackaging.passThrough(mac, "01030000001705c4");

        }

        protected void onPostExecute(JsonObject result) {
            super.onPostExecute(result);

            Log.e("out", "out=" + result);
            // A null result leaves the row with its placeholders.
            if (result != null) {
                int code = result.get(DVConstants.CODE).getAsInt();
                if (code == 0) {
                    String data = result.get(DVConstants.DATA).getAsString();
                    byte[] ret = new byte[data.length() / 2];
                    // Fewer than 12 bytes returns early, because ret[11] is read below. The row
                    // keeps its placeholders.
                    if (ret.length < 12) {
                        return;
                    }
                    for (int i = 0; i < data.length() / 2; i++) {
                        ret[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
                    }
                    // Same CRC check as Query: the first n-2 bytes against the last two, low byte
                    // first. A mismatch leaves the row unchanged.
                    int crc = MyApplication.Modbus_CRC16(ret, data.length() / 2 - 2);
                    int crcR = (ret[data.length() / 2 - 1] & 0x000000FF) << 8 | (ret[data.length() / 2 - 2] & 0x000000FF);
                    if (crc == crcR) {
                        for (Map<String, Object> map : devices) {
                            // Every row with this MAC is updated, so duplicate MACs all get the
                            // same data.
                            if (map.get("device_mac").equals(mac)) {
                                map.put("device_state", R.drawable.s_local);
                                // The SDK state string decides the icon: NOT_INIT, LOCAL and
                                // REMOTE have their own icons, and any other value shows offline.
                                String state = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                                if (state.equals("NOT_INIT")) {
                                    map.put("device_state", R.drawable.s_init);
                                } else if (state.equals("LOCAL")) {
                                    map.put("device_state", R.drawable.s_local);
                                } else if (state.equals("REMOTE")) {
                                    map.put("device_state", R.drawable.s_remote);
                                } else {//离线状态
                                    map.put("device_state", R.drawable.s_off_line);
                                }
                                //电源开关
                                int iPower_on = ret[4] & 0b00000001;
                                //工作状态
                                int iWork_stage_show = (ret[3] & 0x000000FF);
                                //风速
                                int iWind_level_1_1 = (ret[6] & 0x000000FF);
                                //温度
                                int iTmp_prb = (ret[11] & 0x000000FF);

                                String aqText;
                                // Work stage 2, 3 and 4 map to good, average and bad; every other
                                // value, 0 and 1 included, maps to great.
                                switch (iWork_stage_show) {
                                    case 2:
                                        aqText = getString(R.string.good);
                                        break;
                                    case 3:
                                        aqText = getString(R.string.average);
                                        break;
                                    case 4:
                                        aqText = getString(R.string.bad);
                                        break;
                                    default:
                                        aqText = getString(R.string.great);
                                        break;
                                }

                                String windText;
                                // Wind level 1 to 3 maps to small, middle and big; any other value
                                // shows auto.
                                switch (iWind_level_1_1) {
                                    case 1:
                                        windText = getString(R.string.mini_wind);
                                        break;
                                    case 2:
                                        windText = getString(R.string.middle_wind);
                                        break;
                                    case 3:
                                        windText = getString(R.string.big_wind);
                                        break;
                                    default:
                                        windText = getString(R.string.auto_wind);
                                        break;
                                }
                                // Stage 0 shows the PV label and a temperature of half the raw
                                // byte: raw 45 gives "22.5°C". Other stages show the AQ label with
                                // the air-quality text. The "--" values are overwritten at once by
                                // the same keys.
                                if (iWork_stage_show == 0) {
                                    map.put("set_ws2", "--");
                                    map.put("aq_pv1", "PV  ");
                                    map.put("aq_pv2", "--");
                                    map.put("set_ws2", windText);
                                    map.put("aq_pv2", iTmp_prb / 2.0f + "\u00b0C");
                                } else {
                                    map.put("set_ws2", "--");
                                    map.put("aq_pv1", "AQ  ");
                                    map.put("aq_pv2", "--");
                                    map.put("set_ws2", windText);
                                    map.put("aq_pv2", aqText);
                                }
                                // Only bit 0 of ret[4] decides the power icon.
                                if (iPower_on == 0) {
                                    map.put("power_on", R.drawable.power_on_off_gray);
                                } else {
                                    map.put("power_on", R.drawable.power_on_off);
                                }
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    for (Map<String, Object> map : devices) {
                        if (map.get("device_mac").equals(mac)) {
                            // Code -7 gets the s_remote2 icon without asking the SDK for state.
                            // Other non-zero codes fall back to the same state-to-icon mapping as
                            // a successful reply.
                            if (code == -7) {
                                map.put("device_state", R.drawable.s_remote2);
                            } else {
                                String state = openSdkPackaging.getDeviceState(map.get("device_mac").toString());
                                Log.e("getDeviceState", "state" + state);
                                if (state.equals("NOT_INIT")) {
                                    map.put("device_state", R.drawable.s_init);
                                } else if (state.equals("LOCAL")) {
                                    map.put("device_state", R.drawable.s_local);
                                } else if (state.equals("REMOTE")) {
                                    map.put("device_state", R.drawable.s_remote);
                                } else {//离线状态
                                    map.put("device_state", R.drawable.s_off_line);
                                }
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setListener() {
        // Same work as pull-to-refresh, run at once without the spinner.
        txt_refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                probe_and_update_List();
                Refresh();
            }
        });
        mainSetting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(mContext, SettingActivity.class);
                startActivity(intent);
            }
        });
        txt_change.setOnClickListener(new View.OnClickListener() {//改变是否可以拖动
            @Override
            public void onClick(View v) {
                // DragListView.FLAG is static, so the mode applies to every DragListView, not only
                // this one.
                if (DragListView.FLAG) {//拖动状态时改为可以编辑模式
                    DragListView.FLAG = false;
                    txt_change.setText(R.string.main_change_edit);
                    mSwipeLayout.setEnabled(true);
                } else {//编辑模式改为可以拖动模式
                    DragListView.FLAG = true;
                    txt_change.setText(R.string.main_change_move);
                    mSwipeLayout.setEnabled(false);
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps are ignored while the loading dialog shows, so only one Query runs at a
                // time.
                if (progressbarDialog == null || !progressbarDialog.isShowing()) {
                    // The row position indexes DeviceList directly, which is why rows must stay in
                    // DeviceList order.
                    selectedDevice = DeviceList.get(position);
                    selectDeviceMac = selectedDevice.getMac();
                    selectDeviceName = selectedDevice.getName();
                    // The show message is queued before the thread starts, but it is handled only
                    // after this click handler returns to the main looper.
                    myHandler.sendEmptyMessage(257);
                    new Thread() {
                        public void run() {
                            Query();
                        }
                    }.start();
                }
            }
        });

        // Returning true consumes the long press, so the item click handler doesn't also start a
        // Query.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                System.out.println("长按");
                delete_position = position;
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                        .setTitle(getString(R.string.main_edit) + DeviceList.get(delete_position).mac);
                final String lock;
                // The middle menu entry is labelled from the current flag: lock 0 offers locking,
                // anything else offers unlocking.
                if (DeviceList.get(delete_position).lock == 0) {
                    lock = getString(R.string.main_lock);
                } else {
                    lock = getString(R.string.main_unlock);
                }

                String confirm[] = {getString(R.string.main_modify),
                        lock,
                        getString(R.string.main_delete)};

                builder.setItems(confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                LayoutInflater inflater = getLayoutInflater();
                                View layout_modify = inflater.inflate(R.layout.modify_device_name, null); // 获取自定义布局
                                final TextView tv_name = (TextView) layout_modify.findViewById(R.id.name);
                                tv_name.setText(DeviceList.get(delete_position).name);
                                AlertDialog.Builder modifyBuilder = new AlertDialog.Builder(mContext)
                                        .setTitle(getString(R.string.main_modify) + "\n" + DeviceList.get(delete_position).mac)
                                        .setView(layout_modify)
                                        .setPositiveButton(getString(R.string.yes),
                                                new android.content.DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                        // Local and history names change only after the
                                                        // device accepts the new name with code 0.
                                                        // The device answers before anything changes, so the request runs on a worker thread
                                                        // and the answer is handled on the main thread, for the row that was pressed.
                                                        final int position = delete_position;
                                                        new Thread() {
                                                            public void run() {
                                                                final JsonObject ChangeName = openSdkPackaging.ChangeNameOrLock(DeviceList.get(position).mac,
                                                                        tv_name.getText().toString(), DeviceList.get(position).getLock());
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (ChangeName.get("code").getAsInt() == 0) {
                                                                            System.out.println("修改名字成功");
                                                                            // The text is read again on the main thread, so an
                                                                            // edit made while the request was pending is what
                                                                            // gets saved, not what was sent.
                                                                            DeviceList.get(position).setName(tv_name.getText().toString());
                                                                            try {
                                                                                // The history file is renamed through a fresh file
                                                                                // read. The HistoryList field is not changed here.
                                                                                updateProbeDeviceList(DeviceList.get(position).mac, tv_name.getText().toString(), false);
                                                                            } catch (IOException e) {
                                                                                e.printStackTrace();
                                                                            }
                                                                            Refresh();
                                                                        } else {
                                                                            Toast.makeText(mContext, R.string.main_modify_fail, Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }.start();
                                                    }
                                                })
                                        .setNegativeButton(getString(R.string.cancel),
                                                new android.content.DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                modifyBuilder.create().show();
                                break;

                            case 1:
                                AlertDialog.Builder Builder = new AlertDialog.Builder(mContext)
                                        .setTitle(lock + "\n" + DeviceList.get(delete_position).mac)
                                        .setPositiveButton(getString(R.string.yes),
                                                new android.content.DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface arg0, int arg1) {
                                                        // As for the name, the request runs on a worker thread.
                                                        final int position = delete_position;
                                                        new Thread() {
                                                            public void run() {
                                                                final JsonObject ChangeLock;
                                                                // Sends the opposite lock value with the name
                                                                // unchanged: 0 sends 1, and anything else sends 0.
                                                                if (DeviceList.get(position).lock == 0) {
                                                                    ChangeLock = openSdkPackaging.ChangeNameOrLock(DeviceList.get(position).mac,
                                                                            DeviceList.get(position).name, 1);
                                                                } else {
                                                                    ChangeLock = openSdkPackaging.ChangeNameOrLock(DeviceList.get(position).mac,
                                                                            DeviceList.get(position).name, 0);
                                                                }
                                                                runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        if (ChangeLock.get(DVConstants.CODE).getAsInt() == 0) {
                                                                            // The flag is flipped only after code 0, and it is
                                                                            // read again at this point rather than taken from
                                                                            // the request.
                                                                            if (DeviceList.get(position).lock == 0) {
                                                                                DeviceList.get(position).setLock(1);
                                                                            } else {
                                                                                DeviceList.get(position).setLock(0);
                                                                            }
                                                                            Refresh();
                                                                        } else {
                                                                            // The toast uses the label captured when the menu
                                                                            // opened, such as "lock" plus the fail text.
                                                                            Toast.makeText(mContext, lock + getString(R.string.fail), Toast.LENGTH_SHORT).show();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        }.start();
                                                    }
                                                })
                                        .setNegativeButton(getString(R.string.cancel),
                                                new android.content.DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                Builder.create().show();
                                break;
                            case 2:
                                AlertDialog.Builder builder1 = new AlertDialog.Builder(mContext)
                                        .setTitle(getString(R.string.main_delete) + "\n" + DeviceList.get(delete_position).mac);
                                // Only the positive button does anything; the helpers below attach
                                // both buttons.
                                setPositiveButton(builder1);
                                setNegativeButton(builder1).create().show();
                                break;
                        }
                    }
                });
                builder.create().show();
                return true;
            }
        });

        ll_probe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(mContext, ProbeDeviceActivity.class);
                startActivity(intent);
            }
        });
        ll_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(mContext, ConfigDeviceActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Deletes the row at delete_position from the screen, the saved list and the file.
     */
    private AlertDialog.Builder setPositiveButton(AlertDialog.Builder builder1) {
        return builder1.setPositiveButton(getString(R.string.yes),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        System.out.println("单击了【确定】按钮！");
                        // The adapter row goes first and setAdapter rebinds the list to show the
                        // removal. DeviceList is removed only after updateProbeDeviceList, because
                        // that call still needs the entry's MAC. Removing it earlier would pass
                        // the next device's MAC or go past the end of the list.
                        devices.remove(delete_position);
                        listView.setAdapter(adapter);
                        try {
                            updateProbeDeviceList(DeviceList.get(delete_position).mac, "", true);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        DeviceList.remove(delete_position);
                        // The shortened list is saved at once, not left for onStop.
                        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
                    }
                });
    }

    private AlertDialog.Builder setNegativeButton(AlertDialog.Builder builder1) {
        return builder1.setNegativeButton(getString(R.string.cancel),
                new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        System.out.println("单击了【取消】按钮！");
                    }
                });
    }

    @Override
    public void saveResult(ArrayList<Map<String, Object>> result) {
        ArrayList<DeviceInfo> DeviceList2 = new ArrayList<DeviceInfo>();
        for (int i = 0; i < result.size(); i++) {
            for (int j = 0; j < DeviceList.size(); j++) {
                if (DeviceList.get(j).getMac().endsWith(result.get(i).get("device_mac").toString())) {
                    DeviceList2.add(DeviceList.get(j));
                    break;
                }
            }
        }
        // Clearing and refilling keeps the same list object that MyApplication.DeviceList refers
        // to, instead of replacing it.
        DeviceList.clear();
        for (DeviceInfo deviceInfo : DeviceList2) {
            DeviceList.add(deviceInfo);
        }
        // The new order is saved at once.
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
    }

    @Override
    public void onRefresh() {
        // A delay of 0 posts the message, so the probe and refresh run in a later main-thread
        // message rather than inside the swipe callback.
        mHandler.sendEmptyMessageDelayed(REFRESH_COMPLETE, 0);
    }
}
