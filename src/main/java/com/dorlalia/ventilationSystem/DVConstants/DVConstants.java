/*
 * Holds shared strings as public static fields: most are JSON key or command names, and the rest
 * are values meant to go with some of those keys. No field in the class is final, so any code can
 * reassign one, and every later reader then sees the new value.
 */
package com.dorlalia.ventilationSystem.DVConstants;

public class DVConstants {
    public static String API_ID = "api_id";
    public static String FORMAT = "format";
    public static String TYPE = "type";
    public static String LICENSE = "license";
    public static String TYPE_LICENSE = "type_license";
    /**
     * The field names and values differ here: DEVICE_KEY holds "device_list" and HISTORY_KEY holds
     * "find_device_list", so search by value when tracing where JSON uses them.
     */
    public static String DEVICE_KEY = "device_list";
    public static String HISTORY_KEY = "find_device_list";
    public static String CANCELEASYCONFIG = "cancel_easyconfig";
    public static String EASYCONFIG = "easyconfig";
    public static String NETWORK_INIT = "network_init";
    public static String PASSTHROUGH = "passthrough";
    public static String BROADLINKV2 = "broadlinkv2";
    public static String STRING = "string";
    public static String DATA = "data";
    public static String MAC = "mac";
    public static String NAME = "name";
    public static String SUBDEVICE = "subdevice";
    public static String ID = "id";
    public static String LOGLEVEL = "loglevel";
    public static String PROBE_LIST = "probe_list";
    public static String COMMAND = "command";
    public static String SSID = "ssid";
    public static String PASSWORD = "password";
    public static String TIMEOUT = "timeout";
    public static String LOCK = "lock";
    public static String MAIN_UDP_SER = "main_udp_ser";
    public static String MAIN_UDP_PORT = "main_udp_port";
    public static String BACKUP_UDP_SER = "backup_udp_ser";
    public static String BACKUP_UDP_PORT = "backup_udp_port";
    public static String MAIN_TCP_SER = "main_tcp_ser";
    public static String MAIN_TCP_PORT = "main_tcp_port";
    public static String DEVICE_ADD = "device_add";
    public static String DEVICE_UPDATE = "device_update";
    public static String DEVICE_STATE = "device_state";
    public static String KEY = "key";
    public static String DST = "dst";
    public static String CODE = "code";
    public static String MSG = "msg";

    /**
     * Values meant to be sent under the LICENSE and TYPE_LICENSE keys above.
     */
    public static String LICENSEVALUE="YOUR_LICENSE_HERE";
    public static String TYPE_LICENSE_VALUE="YOUR_TYPE_LICENSE_HERE";

    /**
     * Host names for the MAIN_UDP_SER, BACKUP_UDP_SER and MAIN_TCP_SER keys, in that order; the
     * group below has the same three roles in the same order, so the two groups can be swapped as
     * a set.
     */
    public static String MAIN_UDP_SER_VALUE_EN = "141main.broadlink.com.cn";
    public static String BACKUP_UDP_SER_VALUE_EN = "141backup.broadlink.com.cn";
    public static String MAIN_TCP_SER_VALUE_EN = "141tcp.broadlink.com.cn";


    public static String MAIN_UDP_SER_VALUE_CN = "966main.broadlink.com.cn";
    public static String BACKUP_UDP_SER_VALUE_CN = "966backup.broadlink.com.cn";
    public static String MAIN_TCP_SER_VALUE_CN = "966tcp.broadlink.com.cn";
}
