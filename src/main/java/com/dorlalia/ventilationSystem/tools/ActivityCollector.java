package com.dorlalia.ventilationSystem.tools;

import android.app.Activity;

import java.util.ArrayList;

/**
 * Keeps the screens of one flow so that they can be closed together.
 */
public class ActivityCollector {
    private static ArrayList<Activity> activities = new ArrayList<Activity>();

    public static void addActivity(Activity activity) {
        activities.add(activity);
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}
