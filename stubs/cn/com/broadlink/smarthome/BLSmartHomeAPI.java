package cn.com.broadlink.smarthome;

import android.content.Context;

import cn.com.broadlink.blnetwork.SimulatedWorld;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * STAND-IN, not the vendor's SDK: the provisioning library, answering against SimulatedWorld. It
 * never accepts a licence.
 */
public class BLSmartHomeAPI {
    private static BLSmartHomeAPI instance;

    public static synchronized BLSmartHomeAPI getInstanceBLNetwork(Context context) {
        if (instance == null) {
            instance = new BLSmartHomeAPI();
        }
        return instance;
    }

    public String sdkInit(String json) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", -100);
        answer.addProperty("msg", "license invalid");
        return answer.toString();
    }

    /**
     * ScanAPList: the networks the unit in AP mode sees. APConfig: the unit joins the network in
     * APInfo when its SSID and password are the router's; status 0 then.
     */
    public String deviceAPConfig(String method, String json) {
        JsonObject request = JsonParser.parseString(json).getAsJsonObject();
        JsonObject answer = new JsonObject();
        if (method.equals("ScanAPList")) {
            JsonArray list = SimulatedWorld.get().scan();
            answer.addProperty("status", list != null ? 0 : -1);
            answer.add("list", list != null ? list : new JsonArray());
        } else if (method.equals("APConfig")) {
            JsonObject info = request.getAsJsonObject("APInfo");
            boolean joined = SimulatedWorld.get().join(info.get("ssid").getAsString(), info.get("password").getAsString());
            answer.addProperty("status", joined ? 0 : -1);
        } else {
            answer.addProperty("status", -1);
            answer.addProperty("msg", "unknown method");
        }
        return answer.toString();
    }
}
