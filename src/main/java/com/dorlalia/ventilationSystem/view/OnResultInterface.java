/*
 * Receives the reordered device list once pastList writes the copy back.
 */
package com.dorlalia.ventilationSystem.view;

import java.util.ArrayList;
import java.util.Map;

public interface OnResultInterface {
    public void saveResult(ArrayList<Map<String, Object>> mList);
}
