/*
 * Lets the user pick the home Wi-Fi network that the unit will join. The user first switches the
 * phone to the unit's own access point through the system Wi-Fi picker; on return, onStart checks
 * the connected SSID and shows either the hint panel lin1 or the list panel lin2, starting a scan
 * in the second case. scanAPList replaces the shared list array, which both WiFiAdapter and the
 * item click handler read by position. Tapping a row passes its ssid and type to APConfigActivity3
 * and closes this screen.
 */
package com.dorlalia.ventilationSystem.ap_config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlalia.ventilationSystem.NetworkUtil;
import com.dorlalia.ventilationSystem.R;
import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.dorlalia.ventilationSystem.tools.ActivityCollector;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class APConfigActivity2 extends Activity {
    /**
     * Set only when the picker is opened, so onStart, which also runs on first launch, checks the
     * network only on the way back from the picker.
     */
    boolean  Check = false;
    private LinearLayout lin1;
    private LinearLayout lin2;
    private ListView listview;
    private WiFiAdapter wiFiAdapter;
    /**
     * Starts empty so the list shows no rows before the first scan; scanAPList swaps in a new
     * array rather than editing this one.
     */
    private JsonArray list = new JsonArray();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apconfig2);
        ActivityCollector.addActivity(this);
        lin1 = (LinearLayout) findViewById(R.id.lin1);
        lin2 = (LinearLayout) findViewById(R.id.lin2);
//列表
        listview = (ListView) findViewById(R.id.listview);
        wiFiAdapter = new WiFiAdapter();
        listview.setAdapter(wiFiAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(APConfigActivity2.this,APConfigActivity3.class);
                // Indexes the array directly because getItem returns null; each entry must carry
                // an "ssid" string and a numeric "type".
                JsonObject network = (JsonObject) list.get(position);
                String ssid = network.get("ssid").getAsString();
                int type = network.get("type").getAsInt();
                intent.putExtra("ssid",ssid);
                intent.putExtra("type",type);
                startActivity(intent);
                // Finishing here means Back from the password screen skips this list.
                APConfigActivity2.this.finish();
            }
        });
        //手动配置网络
        findViewById(R.id.ap_cofig).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // This is the system action for the Wi-Fi network picker; the user comes back here
                // by leaving it.
                intent.setAction("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
                Check = true;
            }
        });
        //取消
        findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APConfigActivity2.this.finish();
            }
        });
        //返回键
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                APConfigActivity2.this.finish();
            }
        });
        //刷新
        findViewById(R.id.refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanAPList(true);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Check) {
            // Cleared first so that later onStart calls, such as after leaving the app and coming
            // back, do not repeat the check or rescan.
            Check = false;
            NetworkUtil util = new NetworkUtil(this);
            String wifiSSID = util.getWIFISSID(this);
            // No SSID is handled like a wrong network: the toast and hint panel come back and the
            // list stays hidden.
            if (wifiSSID == null) {
                Toast.makeText(this, getString(R.string.broad_link_prov), Toast.LENGTH_SHORT).show();
                lin1.setVisibility(View.VISIBLE);
                lin2.setVisibility(View.GONE);
                return;
            }
            // Only an exact, case-sensitive match opens the list and starts the scan.
            if (wifiSSID.equals("BroadlinkProv")) {

                lin1.setVisibility(View.GONE);
                lin2.setVisibility(View.VISIBLE);
                scanAPList(false);
            } else {
                Toast.makeText(this, getString(R.string.broad_link_prov), Toast.LENGTH_SHORT).show();
                lin1.setVisibility(View.VISIBLE);
                lin2.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Asks the unit in AP mode for the networks it sees, with a seven-second timeout. The scan
     * blocks, so it runs on a worker thread, and the list is replaced on the main thread; after a
     * refresh a toast says so.
     */
    private void scanAPList(final boolean refreshed) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("timeout", 7000);
        final String jsonofAPList = jsonObject.toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String apList = MyApplication.ConfigNetwork.deviceAPConfig("ScanAPList", jsonofAPList);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonParser parser = new JsonParser();
                        JsonObject jsonapList = parser.parse(apList).getAsJsonObject();
                        list = jsonapList.getAsJsonArray("list");
                        Log.e("apList", "apList=" + list);
                        // Setting the adapter again makes the ListView reload its row count from
                        // the new array.
                        listview.setAdapter(wiFiAdapter);
                        if (refreshed) {
                            Toast.makeText(APConfigActivity2.this,getString(R.string.refresh_successed),Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Reads the outer list field on every call, so after a scan it shows the replaced array
     * without holding its own copy.
     */
    class WiFiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.ap_config_list_item,null);
            TextView name = (TextView) view.findViewById(R.id.name);
            // Each row shows only the entry's "ssid"; "type" is read later by the click handler.
            JsonObject json = (JsonObject) list.get(position);
            name.setText(json.get("ssid").getAsString());
            return view;
        }
    }
}
