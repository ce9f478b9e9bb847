package com.dorlalia.ventilationSystem.model;

/**
 * The network a unit in AP mode is to join; gson writes it inside ApConfigModel.
 */
public class APInfo {
    String ssid;
    String password;
    int type;
    int timeout;

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
