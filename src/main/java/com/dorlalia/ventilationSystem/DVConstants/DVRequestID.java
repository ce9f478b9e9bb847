/*
 * Gathers integer codes used with the key names in DVConstants: request ids, the three server
 * ports and two permission request codes. Only the two permission codes are final; every other
 * field can be reassigned at runtime.
 */
package com.dorlalia.ventilationSystem.DVConstants;

public class DVRequestID {
    public static int NETWORK_INIT = 1;
    public static int DEVICE_ADD = 12;
    public static int DEVICE_UPDATE = 13;
    public static int STATEDEVICE = 16;
    public static int PROBE_LIST = 11;
    public static int MESSAGE = 123;
    public static int LOGLEVEL = 0;
    public static int BACKUP_UDP_PORT = 1812;//备用端口
    public static int MAIN_UDP_PORT = 16384;//UDP端口
    public static int MAIN_TCP_PORT = 80;//TCP端口
    public static int EASYCONFIG = 10000;
    public static int CANCELEASYCONFIG = 10001;
    public static int PASSTHROUGH = 9000;

    public static final int REQUESTCODE_PERMISSION_READ_PHONE_STATE = 9527;
    public static final int REQUESTCODE_PERMISSION_LOCATION = 9528;
}
