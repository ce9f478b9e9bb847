/*
 * Lists devices found by a network probe, merged into a history list that is kept on disk, and
 * lets the user copy an entry into the saved device list. HistoryList and DeviceList are stored
 * through FileManager under HISTORY_KEY and DEVICE_KEY and are reloaded in every onResume. The
 * adapter reads HistoryList directly. Each probe also copies device names into the shared
 * MyApplication.DeviceList. Refresh, clear, tap-to-add and long-press-to-delete each change a
 * list, save it and notify the adapter.
 */
package com.dorlalia.ventilationSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlalia.ventilationSystem.DVConstants.DVConstants;
import com.dorlalia.ventilationSystem.data.FileManager;
import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.dorlalia.ventilationSystem.openSdkPackaging.openSdkPackaging;
import com.dorlalia.ventilationSystem.view.DialogUtil;

import java.io.IOException;
import java.util.ArrayList;

public class ProbeDeviceActivity extends Activity {
    private Context mContext = this;
    private ListView listView;
    private ProbeListAdapter mAdapter;
    private RelativeLayout mFinish, mRefresh, mClean;
    static String selectDeviceMac;
    private ArrayList<DeviceInfo> HistoryList = new ArrayList<DeviceInfo>();
    private ArrayList<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
    private Dialog progressbarDialog;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            android.os.Process.killProcess(android.os.Process.myPid());// 从保存的状态恢复时直接结束进程
        }
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.device_list_layout);
        selectDeviceMac = MyApplication.selectDeviceMac;
        findView();
        // Created once here. The refresh button shows it, and message 257 dismisses it.
        progressbarDialog = DialogUtil.createLoadingDialog(mContext,getString(R.string.loading_dialog));
        setListener();
    }

    /**
     * Both lists are reloaded each time the screen comes back, so changes saved elsewhere show up.
     * If a read throws, the field keeps its previous contents.
     */
    protected void onResume() {
        super.onResume();
        try {
            HistoryList = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.HISTORY_KEY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (HistoryList == null) {
            HistoryList = new ArrayList<DeviceInfo>();
        }
        try {
            DeviceList = (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(DVConstants.DEVICE_KEY);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (DeviceList == null) {
            DeviceList = new ArrayList<DeviceInfo>();
        }
        probeList();
    }

    public void findView() {
        mFinish = (RelativeLayout) findViewById(R.id.finish);
        mRefresh = (RelativeLayout) findViewById(R.id.btn_refresh);
        mClean = (RelativeLayout) findViewById(R.id.btn_clean);
        listView = (ListView) findViewById(R.id.device_list_view);
        listView.setHeaderDividersEnabled(true);
        listView.setFooterDividersEnabled(true);
        mAdapter = new ProbeListAdapter();
        listView.setAdapter(mAdapter);
    }

    /**
     * Merges the probe result into HistoryList by MAC. A matching entry is updated in place with
     * name, key, lock, password, subdevice and type. An unmatched device is appended. Entries that
     * were not probed stay as they are. Example: history [A] and probe [A', B] give [A updated
     * from A', B]. The inner loop does not break, so every history entry with a matching MAC is
     * updated.
     */
    public void probeList() {
        ArrayList<DeviceInfo> deviceInfArrayList = openSdkPackaging.probeList();
        for (int i = 0; i < deviceInfArrayList.size(); i++) {
            DeviceInfo tempDevice = deviceInfArrayList.get(i);
            boolean isNewMac = true;
            for (int j = 0; j < HistoryList.size(); j++) {
                if (tempDevice.getMac().equals(HistoryList.get(j).getMac())) {
                    HistoryList.get(j).setName(tempDevice.getName());
                    HistoryList.get(j).setKey(tempDevice.getKey());
                    HistoryList.get(j).setLock(tempDevice.getLock());
                    HistoryList.get(j).setPassword(tempDevice.getPassword());
                    HistoryList.get(j).setSubdevice(tempDevice.getSubdevice());
                    HistoryList.get(j).setType(tempDevice.getType());
                    isNewMac = false;
                }
            }
            if (isNewMac) {
                HistoryList.add(tempDevice);
            }
        }
        FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);
        // Only names are copied here, and into the application-wide list, not this activity's
        // DeviceList field.
        if (MyApplication.DeviceList != null) {
            if (MyApplication.DeviceList.size() > 0) {
                for (int i = 0; i < deviceInfArrayList.size(); i++) {
                    DeviceInfo tempDevice = deviceInfArrayList.get(i);
                    for (int j = 0; j < MyApplication.DeviceList.size(); j++) {
                        if (tempDevice.getMac().equals(MyApplication.DeviceList.get(j).getMac())) {
                            MyApplication.DeviceList.get(j).setName(tempDevice.getName());
                        }
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        // The message is queued, not handled at once. In the refresh listener, show() runs after
        // probeList returns, and this queued dismissal then closes the dialog.
        myHandler.sendEmptyMessage(257);
    }

    /**
     * 257 is the only code handled; it closes the loading dialog.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 257:
                    progressbarDialog.dismiss();
                    break;
            }
        }
    };

    public void setListener() {
        mFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lets the back key close the dialog.
                progressbarDialog.setCancelable(true);
                probeList();
                Toast.makeText(mContext, getString(R.string.refresh_hint), Toast.LENGTH_LONG).show();
                progressbarDialog.show();
            }
        });
        mClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(R.string.delete_device_hint2).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears only the history; the saved device list is not touched.
                        HistoryList.clear();
                        FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);
                        mAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(getString(R.string.add));
                builder.setMessage(HistoryList.get(position).getName() + getString(R.string.joinlist));
                builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String mac = HistoryList.get(position).getMac();
                        // A MAC already in DeviceList is reported and not added again. Both adding
                        // branches append and save; an empty list simply skips the scan.
                        if (DeviceList.size() != 0) {
                            boolean bool = false;
                            for (int i = 0; i < DeviceList.size(); i++) {
                                if (mac.equals(DeviceList.get(i).mac)) {
                                    bool = true;
                                    break;
                                }
                            }
                            if (bool) {
                                Toast.makeText(mContext, getString(R.string.been_added), Toast.LENGTH_SHORT).show();
                            } else {
                                DeviceList.add(HistoryList.get(position));
                                FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
                                Toast.makeText(mContext, getString(R.string.successfully_added), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            DeviceList.add(HistoryList.get(position));
                            FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, DeviceList);
                            Toast.makeText(mContext, getString(R.string.successfully_added), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int pos, long id) {
                new AlertDialog.Builder(mContext).setTitle(R.string.hint).setMessage(R.string.delete_device_hint).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The removal is saved right away, but the next onResume probe appends the
                        // device again if it is still found.
                        HistoryList.remove(pos);
                        FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, HistoryList);
                        mAdapter.notifyDataSetChanged();
                    }
                }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
                // Returning true consumes the long press, so the tap listener does not also open
                // its dialog.
                return true;
            }
        });
    }

    /**
     * Row count and contents come straight from HistoryList, so every change to that list must be
     * followed by notifyDataSetChanged.
     */
    public class ProbeListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return HistoryList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(final int position, View currentView, ViewGroup parent) {
            // A new row is inflated on every call, and currentView is not reused.
            View view = getLayoutInflater().inflate(R.layout.device_list_item_layout, null);
            TextView NameTV = (TextView) view.findViewById(R.id.device_name);
            TextView MacTV = (TextView) view.findViewById(R.id.qr_message);
            NameTV.setText(HistoryList.get(position).getName());
            MacTV.setText(HistoryList.get(position).getMac());
            return view;
        }
    }
}
