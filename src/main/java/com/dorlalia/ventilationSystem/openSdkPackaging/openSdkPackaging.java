/*
 * Wraps SDK calls as static methods that each build a Gson JsonObject with an API id and a
 * command, plus that call's fields. The object is serialized and passed as a string to
 * MyApplication.mBlNetwork.requestDispatch, and the reply string is parsed back into a JsonObject.
 * InitBLSmartHomeAPI is the one method that uses MyApplication.ConfigNetwork.sdkInit instead. All
 * state is held in those static MyApplication objects, so they must be set before any method here
 * runs, or the call throws a NullPointerException.
 */
package com.dorlalia.ventilationSystem.openSdkPackaging;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dorlalia.ventilationSystem.DVConstants.DVConstants;
import com.dorlalia.ventilationSystem.DVConstants.DVRequestID;
import com.dorlalia.ventilationSystem.DeviceInfo;
import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Locale;

public class openSdkPackaging {

    /**
     * Sends the license and the region's server addresses and ports. The reply is parsed only to
     * make sure it is a JSON object; that check throws if it is not, and the parsed value is
     * dropped.
     */
    public static void NetworkInit(Context context) {

        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.NETWORK_INIT);
        jsonObject.addProperty(DVConstants.COMMAND, DVConstants.NETWORK_INIT);
        jsonObject.addProperty(DVConstants.LICENSE, DVConstants.LICENSEVALUE);
        jsonObject.addProperty(DVConstants.TYPE_LICENSE, DVConstants.TYPE_LICENSE_VALUE);

        // Servers are chosen by the device's region
        Locale locale = context.getResources().getConfiguration().locale;
        String countryCode = locale.getCountry();
        Log.e("locale", "locale=" + countryCode);
        // Only an exact "CN" gets the CN server set. Any other code, for example "US" or "TW",
        // falls through to the EN set.
        if (countryCode.equals("CN")) {
            jsonObject.addProperty(DVConstants.MAIN_UDP_SER, DVConstants.MAIN_UDP_SER_VALUE_CN);
            jsonObject.addProperty(DVConstants.BACKUP_UDP_SER, DVConstants.BACKUP_UDP_SER_VALUE_CN);
            jsonObject.addProperty(DVConstants.MAIN_TCP_SER, DVConstants.MAIN_TCP_SER_VALUE_CN);
        } else {
            jsonObject.addProperty(DVConstants.MAIN_UDP_SER, DVConstants.MAIN_UDP_SER_VALUE_EN);
            jsonObject.addProperty(DVConstants.BACKUP_UDP_SER, DVConstants.BACKUP_UDP_SER_VALUE_EN);
            jsonObject.addProperty(DVConstants.MAIN_TCP_SER, DVConstants.MAIN_TCP_SER_VALUE_EN);
        }
        // Ports come from DVRequestID and stay the same whichever server set was chosen above.
        jsonObject.addProperty(DVConstants.MAIN_UDP_PORT, DVRequestID.MAIN_UDP_PORT);
        jsonObject.addProperty(DVConstants.BACKUP_UDP_PORT, DVRequestID.BACKUP_UDP_PORT);
        jsonObject.addProperty(DVConstants.MAIN_TCP_PORT, DVRequestID.MAIN_TCP_PORT);

        String strJson = jsonObject.toString();
        String response = MyApplication.mBlNetwork.requestDispatch(strJson);
        JsonParser parser = new JsonParser();
        parser.parse(response).getAsJsonObject();

    }

    /**
     * Uses sdkInit on ConfigNetwork rather than requestDispatch. Its return value is only written
     * to the log, so callers cannot tell here whether it worked.
     */
    public static void InitBLSmartHomeAPI() {

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(DVConstants.LOGLEVEL, DVRequestID.LOGLEVEL);
        jsonObject.addProperty(DVConstants.LICENSE, DVConstants.LICENSEVALUE);
        jsonObject.addProperty("packageName", "com.dorlalia.ventilationSystem");

        String NetworkJsonObject = jsonObject.toString();
        Log.e("sdkInit", "sdkInit" + MyApplication.ConfigNetwork.sdkInit(NetworkJsonObject));
    }


    /**
     * Copies every DeviceInfo field into the request unchanged. A null deviceInfo throws before
     * anything is sent. The reply is only printed to standard output and not returned.
     */
    public static void addDevice(DeviceInfo deviceInfo) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.DEVICE_ADD);
        jsonObject.addProperty(DVConstants.COMMAND, DVConstants.DEVICE_ADD);
        jsonObject.addProperty(DVConstants.MAC, deviceInfo.getMac());
        jsonObject.addProperty(DVConstants.TYPE, deviceInfo.getType());
        jsonObject.addProperty(DVConstants.NAME, deviceInfo.getName());
        jsonObject.addProperty(DVConstants.LOCK, deviceInfo.getLock());
        jsonObject.addProperty(DVConstants.PASSWORD, deviceInfo.getPassword());
        jsonObject.addProperty(DVConstants.ID, deviceInfo.getId());
        jsonObject.addProperty(DVConstants.SUBDEVICE, deviceInfo.getSubdevice());
        jsonObject.addProperty(DVConstants.KEY, deviceInfo.getKey());

        String strJson = jsonObject.toString();
        String response = MyApplication.mBlNetwork.requestDispatch(strJson);
        JsonParser parser = new JsonParser();
        JsonObject jsonObject1 = parser.parse(response).getAsJsonObject();
        System.out.println(jsonObject1);
    }


    /**
     * Updates name and lock in one request, so both must be supplied even when only one changes.
     * The raw parsed reply goes back to the caller to check.
     */
    public static JsonObject ChangeNameOrLock(String mac, String name, int lock) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.DEVICE_UPDATE);
        jsonObject.addProperty(DVConstants.COMMAND, DVConstants.DEVICE_UPDATE);
        jsonObject.addProperty(DVConstants.MAC, mac);
        jsonObject.addProperty(DVConstants.NAME, name);
        jsonObject.addProperty(DVConstants.LOCK, lock);

        String strJson = jsonObject.toString();
        String response = MyApplication.mBlNetwork.requestDispatch(strJson);
        JsonParser parser = new JsonParser();
        return parser.parse(response).getAsJsonObject();
    }


    /**
     * Returns "NOT_INIT" without a request when mac is null or empty. It also returns "NOT_INIT"
     * when the reply has no "status" key; otherwise it returns that value as a string.
     */
    public static String getDeviceState(String mac) {
        String str ="NOT_INIT";
        if (mac != null && !TextUtils.isEmpty(mac)) {

            JsonObject jsonObject = new JsonObject();

            jsonObject.addProperty(DVConstants.API_ID, DVRequestID.STATEDEVICE);
            jsonObject.addProperty(DVConstants.COMMAND, DVConstants.DEVICE_STATE);
            jsonObject.addProperty(DVConstants.MAC, mac);


            String strJson = jsonObject.toString();
            String response = MyApplication.mBlNetwork.requestDispatch(strJson);
            JsonParser parser = new JsonParser();
            JsonObject jsonObject1 = parser.parse(response).getAsJsonObject();

            if (jsonObject1.get("status") != null) {
                str =jsonObject1.get("status").getAsString();
            }

        }
        return str;
    }



    /**
     * Lists the devices the SDK has probed. Gson maps each element of the reply's "list" array
     * onto a DeviceInfo by field name.
     */
    public static ArrayList<DeviceInfo> probeList() {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.PROBE_LIST);
        jsonObject.addProperty(DVConstants.COMMAND, DVConstants.PROBE_LIST);
        String strJson = jsonObject.toString();
        String response = MyApplication.mBlNetwork.requestDispatch(strJson);
        JsonParser parser = new JsonParser();
        JsonObject jsonObject1 = parser.parse(response).getAsJsonObject();
        // The reply must hold "code", "msg" and "list". JsonObject.get returns null for a missing
        // key, so the getAs call after it would throw. An error code does not stop parsing of the
        // list.
        int code = jsonObject1.get(DVConstants.CODE).getAsInt();
        String msg = jsonObject1.get(DVConstants.MSG).getAsString();

        JsonArray listArray = jsonObject1.get("list").getAsJsonArray();

        Gson gson = new Gson();
        ArrayList<DeviceInfo> deviceInfoList = gson.fromJson(listArray, new TypeToken<ArrayList<DeviceInfo>>() {
        }.getType());

        return deviceInfoList;
    }

    /**
     * Sends str as the payload with the format marked as string. mac picks the target device; the
     * parsed reply is returned as is.
     */
    public static JsonObject passThrough(String mac, String str) {
        JsonObject jsonObject = new JsonObject();

        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.PASSTHROUGH);
        jsonObject.addProperty(DVConstants.COMMAND, DVConstants.PASSTHROUGH);
        jsonObject.addProperty(DVConstants.MAC, mac);
        jsonObject.addProperty(DVConstants.FORMAT, DVConstants.STRING);
        jsonObject.addProperty(DVConstants.DATA, str);


        String strJson = jsonObject.toString();
        String response = MyApplication.mBlNetwork.requestDispatch(strJson);
        JsonParser parser = new JsonParser();
        return parser.parse(response).getAsJsonObject();
    }


    /**
     * Sends the Wi-Fi ssid and password with a fixed timeout value of 60. broadlinkServer goes
     * under the DST key and broadlinkV2 is passed through unchanged.
     */
    public static JsonObject easyConfig(String ssid, String pwd, String broadlinkServer,int broadlinkV2) {

        JsonObject jsonObject = new JsonObject();


        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.EASYCONFIG);
        jsonObject.addProperty(DVConstants.COMMAND, DVConstants.EASYCONFIG);
        jsonObject.addProperty(DVConstants.SSID, ssid);
        jsonObject.addProperty(DVConstants.PASSWORD, pwd);
        jsonObject.addProperty(DVConstants.BROADLINKV2, broadlinkV2);
        jsonObject.addProperty(DVConstants.TIMEOUT, 60);
        jsonObject.addProperty(DVConstants.DST, broadlinkServer);

        String strJson = jsonObject.toString();
        String response = MyApplication.mBlNetwork.requestDispatch(strJson);
        JsonParser parser = new JsonParser();
        return parser.parse(response).getAsJsonObject();
    }


    /**
     * Takes no arguments because the request holds only its API id and command. The parsed reply
     * is returned.
     */
    public static JsonObject CancelEasyConfig() {
        JsonObject jsonObject = new JsonObject();


        jsonObject.addProperty(DVConstants.API_ID, DVRequestID.CANCELEASYCONFIG);
        jsonObject.addProperty(DVConstants.COMMAND, DVConstants.CANCELEASYCONFIG);

        String strJson = jsonObject.toString();
        String response = MyApplication.mBlNetwork.requestDispatch(strJson);
        JsonParser parser = new JsonParser();


        return parser.parse(response).getAsJsonObject();
    }


}
