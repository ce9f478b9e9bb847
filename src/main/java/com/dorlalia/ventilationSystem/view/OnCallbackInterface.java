/*
 * Callback that asks the receiver to refresh for a selected group index.
 */
package com.dorlalia.ventilationSystem.view;

public interface OnCallbackInterface {
    public void callRefresh(int selectedGroup);
}
