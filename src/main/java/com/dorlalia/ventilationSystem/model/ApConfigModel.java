/*
 * Holds one APInfo value behind a getter and setter; it is null until set.
 */
package com.dorlalia.ventilationSystem.model;

public class ApConfigModel {

    APInfo APInfo;

    public APInfo getAPInfo() {
        return APInfo;
    }

    public void setAPInfo(APInfo APInfo) {
        this.APInfo = APInfo;
    }

}
