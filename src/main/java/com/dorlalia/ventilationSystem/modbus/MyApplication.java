package com.dorlalia.ventilationSystem.modbus;

import android.app.Application;
import android.content.Context;

import com.dorlalia.ventilationSystem.DeviceInfo;

import java.util.ArrayList;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.com.broadlink.smarthome.BLSmartHomeAPI;

/**
 * The application: holds the SDK handles, the saved devices, the selected device and the shared
 * Modbus reply buffer that every screen reads.
 */
public class MyApplication extends Application {
    public static BLNetwork mBlNetwork;
    public static BLSmartHomeAPI ConfigNetwork;
    public static ArrayList<DeviceInfo> DeviceList;
    public static String selectDeviceMac;
    public static String selectDeviceName;
    /**
     * Reply to the 23-register read: address, function, byte count, 46 data bytes and the CRC.
     */
    public static byte[] ret = new byte[51];
    /**
     * The application context, through which FileManager finds the private files dir.
     */
    public static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }

    /**
     * Modbus CRC-16 (init 0xFFFF, polynomial 0xA001) over the first len bytes. The frame carries
     * it low byte first: 01 03 00 00 00 17 gives 0xC405, sent as 05 c4.
     */
    public static int Modbus_CRC16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc;
    }
}
