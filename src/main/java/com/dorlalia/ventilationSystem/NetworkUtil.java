package com.dorlalia.ventilationSystem;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.format.Formatter;

/**
 * The phone's Wi-Fi, through the system's WifiManager.
 */
public class NetworkUtil {
    private WifiManager mWifiManager;

    public NetworkUtil(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The SSID of the Wi-Fi the phone is on, without quotes; null when it is on none.
     */
    public String getWIFISSID(Context context) {
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info == null || info.getSSID() == null || info.getSSID().equals("<unknown ssid>")) {
            return null;
        }
        String ssid = info.getSSID();
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    /**
     * The DHCP gateway as a dotted address.
     */
    public String getGateWay() {
        DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
        return Formatter.formatIpAddress(dhcpInfo.gateway);
    }
}
