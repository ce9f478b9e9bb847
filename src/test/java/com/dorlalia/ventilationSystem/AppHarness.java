package com.dorlalia.ventilationSystem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorlalia.ventilationSystem.DVConstants.DVConstants;
import com.dorlalia.ventilationSystem.data.FileManager;
import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.dorlalia.ventilationSystem.openSdkPackaging.openSdkPackaging;
import com.dorlalia.ventilationSystem.view.DragListView;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.com.broadlink.blnetwork.SimulatedWorld;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;

/**
 * Test helper: a fresh simulated world and app state per test, the SDK set up as LoadingActivity
 * does it, and waiting for the app's worker threads.
 */
final class AppHarness {
    static final String LIVING = "b4:43:0d:a1:00:01";   // on, AQ 2, middle speed, fan type 1
    static final String BEDROOM = "b4:43:0d:a1:00:02";  // off, AQ 0, low speed, fan type 0
    static final String STUDY = "b4:43:0d:a1:00:03";    // provisioned, offline
    static final String NEW_UNIT = "b4:43:0d:a1:00:04"; // waiting for provisioning
    static final String ROUTER_SSID = "HomeWiFi";
    static final String ROUTER_PASSWORD = "home1234";
    private static Set<Thread> threadsBefore = new HashSet<Thread>();

    /**
     * The default world from stubs/.
     */
    static void reset() {
        threadsBefore = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        System.clearProperty(SimulatedWorld.WORLD_PROPERTY);
        SimulatedWorld.reset();
        MyApplication.DeviceList = null;
        MyApplication.selectDeviceMac = null;
        MyApplication.selectDeviceName = null;
        MyApplication.ret = new byte[51];
        DragListView.FLAG = false;
        Context context = RuntimeEnvironment.getApplication();
        MyApplication.mBlNetwork = BLNetwork.getInstanceBLNetwork(context.getFilesDir().toString(), null);
        MyApplication.ConfigNetwork = BLSmartHomeAPI.getInstanceBLNetwork(context);
    }

    /**
     * Saves the units with these macs as the saved list, as the probe screen does, and registers
     * them with the SDK, as the launch does; a mac that the probe does not find is saved with only
     * its mac and name.
     */
    static ArrayList<DeviceInfo> saveDevices(String... macs) {
        ArrayList<DeviceInfo> found = openSdkPackaging.probeList();
        ArrayList<DeviceInfo> saved = new ArrayList<DeviceInfo>();
        for (String mac : macs) {
            DeviceInfo device = null;
            for (DeviceInfo info : found) {
                if (info.getMac().equals(mac)) {
                    device = info;
                }
            }
            if (device == null) {
                device = new DeviceInfo();
                device.mac = mac;
                device.name = "unit " + mac;
            }
            saved.add(device);
            openSdkPackaging.addDevice(device);
        }
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, saved);
        return saved;
    }

    @SuppressWarnings("unchecked")
    static ArrayList<DeviceInfo> savedFile(String key) throws IOException {
        return (ArrayList<DeviceInfo>) FileManager.readObjectFromFile(key);
    }

    /**
     * Runs the main looper until the condition holds, giving worker threads time to post.
     */
    static void waitFor(BooleanSupplier condition) {
        eventually(() -> assertTrue("condition not reached", condition.getAsBoolean()));
    }

    /**
     * Runs the main looper until the checks pass; after 15 s their last failure stands.
     */
    static void eventually(Runnable checks) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                checks.run();
                return;
            } catch (AssertionError e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Presses a dialog button; the dialog handles it through the main looper.
     */
    static void press(android.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the worker threads started since reset() have ended and what
     * they posted, with the threads that starts in turn, has run: an action and its reads are done.
     */
    static void settle() {
        waitFor(() -> {
            if (workersRunning()) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            return !workersRunning();
        });
    }

    /**
     * Waits for the worker threads started since reset() to end without running the main looper,
     * so that what they posted is still queued.
     */
    static void awaitWorkers() {
        long end = System.currentTimeMillis() + 15000;
        while (workersRunning()) {
            assertTrue("workers still running", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs the checks while the simulated units are busy: a request from a worker thread waits
     * until the checks end. A request from the main thread still goes through, so what the checks
     * see tells whether the screen asked on the UI thread.
     */
    static void whileUnitsBusy(Runnable checks) {
        synchronized (SimulatedWorld.get()) {
            checks.run();
        }
    }

    private static boolean workersRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread) && thread.getName().matches("Thread-\\d+")) {
                return true;
            }
        }
        return false;
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The unit's 23 holding registers, read through the SDK as the app reads them.
     */
    static int[] registers(String mac) {
        JsonObject reply = openSdkPackaging.passThrough(mac, "01030000001705c4");
        String data = reply.get("data").getAsString();
        int[] registers = new int[23];
        for (int i = 0; i < 23; i++) {
            registers[i] = Integer.parseInt(data.substring(6 + 4 * i, 10 + 4 * i), 16);
        }
        return registers;
    }

    /**
     * Writes one register through the SDK (function 0x06).
     */
    static void writeRegister(String mac, int register, int value) {
        byte[] frame = {0x01, 0x06, 0, (byte) register, (byte) (value >> 8), (byte) value, 0, 0};
        int crc = MyApplication.Modbus_CRC16(frame, 6);
        frame[6] = (byte) crc;
        frame[7] = (byte) (crc >> 8);
        StringBuilder hex = new StringBuilder();
        for (byte b : frame) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        openSdkPackaging.passThrough(mac, hex.toString());
    }
}
