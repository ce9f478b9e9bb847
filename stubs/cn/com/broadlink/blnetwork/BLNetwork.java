package cn.com.broadlink.blnetwork;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * STAND-IN, not the vendor's SDK: the local network library, answering the JSON requests of the
 * app against SimulatedWorld. It never accepts a licence.
 */
public class BLNetwork {
    private static final long EASYCONFIG_MILLIS = 200;
    private static BLNetwork instance;

    /**
     * The files dir and the second argument are not needed by the simulation.
     */
    public static synchronized BLNetwork getInstanceBLNetwork(String filesDir, Object context) {
        if (instance == null) {
            instance = new BLNetwork();
        }
        return instance;
    }

    public String requestDispatch(String json) {
        JsonObject request = JsonParser.parseString(json).getAsJsonObject();
        String command = request.get("command").getAsString();
        SimulatedWorld world = SimulatedWorld.get();
        JsonObject answer;
        switch (command) {
            case "network_init":
                answer = answer(-100, "license invalid");
                break;
            case "probe_list":
                answer = answer(0, "success");
                answer.add("list", world.probe());
                break;
            case "device_add":
                world.add(request.get("mac").getAsString());
                answer = answer(0, "success");
                break;
            case "device_state":
                String state = world.state(request.get("mac").getAsString());
                if (state == null) {
                    answer = answer(-1, "device not added");
                } else {
                    answer = answer(0, "success");
                    answer.addProperty("status", state);
                }
                break;
            case "device_update":
                boolean updated = world.update(request.get("mac").getAsString(),
                        request.get("name").getAsString(), request.get("lock").getAsInt());
                answer = updated ? answer(0, "success") : answer(-1, "device not on the network");
                break;
            case "passthrough":
                answer = world.passthrough(request.get("mac").getAsString(), request.get("data").getAsString());
                break;
            case "easyconfig":
                // A unit takes a moment to pick up the broadcast; the stand-in does not wait for
                // the request's timeout.
                pause(EASYCONFIG_MILLIS);
                boolean joined = world.join(request.get("ssid").getAsString(), request.get("password").getAsString());
                answer = joined ? answer(0, "success") : answer(-2, "easyconfig timeout");
                break;
            case "cancel_easyconfig":
                answer = answer(0, "success");
                break;
            default:
                answer = answer(-99, "unknown command");
                break;
        }
        return answer.toString();
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static JsonObject answer(int code, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("msg", msg);
        return answer;
    }
}
