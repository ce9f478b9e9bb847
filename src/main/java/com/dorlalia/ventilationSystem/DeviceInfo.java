/*
 * Holds one unit's record as public fields with getters and setters, filled by gson from the probe
 * reply and stored inside the saved list through Java serialization. Every field except mac has a
 * setter, so mac changes only through the field itself.
 */
package com.dorlalia.ventilationSystem;

import java.io.Serializable;

/**
 * One unit as the SDK's probe lists it. Saved lists are written with Java serialization, and gson
 * fills it from the probe reply by field name.
 */
public class DeviceInfo implements Serializable {
    /**
     * Fixed at 1 so that lists saved earlier still deserialize while the fields stay compatible;
     * changing it makes reading an old file fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    public String mac;
    public String name;
    public int type;
    public int lock;
    public int password;
    public int id;
    public int subdevice;
    public String key;

    public String getMac() {
        return mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getLock() {
        return lock;
    }

    public void setLock(int lock) {
        this.lock = lock;
    }

    public int getPassword() {
        return password;
    }

    public void setPassword(int password) {
        this.password = password;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getSubdevice() {
        return subdevice;
    }

    public void setSubdevice(int subdevice) {
        this.subdevice = subdevice;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
