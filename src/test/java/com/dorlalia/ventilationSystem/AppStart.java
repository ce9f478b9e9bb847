/*
 * Runs a launch under Robolectric and prints what it shows instead of asserting. It prints the
 * loading screen's version text and the agree button it taps in the popup. It then prints every
 * visible text of the screen that launch starts, and one line per saved unit from the device
 * list's adapter: name, mac, speed, air quality and two icon names.
 */
package com.dorlalia.ventilationSystem;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in its host (README: mvn -q test -Dtest=AppStart): a first launch of
 * LoadingActivity against the stand-in SDK's world, Agree in the permissions popup, then prints
 * what MainActivity shows. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        System.out.println("== " + ((TextView) loading.findViewById(R.id.versionNmae)).getText());
        // Only messages due within one second run; the popup is looked up after that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        System.out.println("== permissions popup: tapping " + ((TextView) popup.findViewById(R.id.agree)).getText());
        popup.findViewById(R.id.agree).performClick();

        // The loading screen's work runs off the main thread, so the loop sleeps, runs what was
        // posted and checks again; it has no time limit.
        Intent next = null;
        while (next == null) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(loading).getNextStartedActivity();
        }
        // Built from the intent the loading screen sent, so its extras reach MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // About one second of sleeps and looper runs lets the screen's reads post their results
        // before printing.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + next.getComponent().getShortClassName() + " shows:");
        print(main.getWindow().getDecorView(), "");
        ListAdapter rows = ((android.widget.ListView) main.findViewById(R.id.device_list_view)).getAdapter();
        System.out.println("== saved units: " + rows.getCount());
        for (int i = 0; i < rows.getCount(); i++) {
            java.util.Map<?, ?> row = (java.util.Map<?, ?>) rows.getItem(i);
            System.out.println("   " + row.get("device_name") + "  " + row.get("device_mac") + "  " + row.get("set_ws2")
                    + "  " + row.get("aq_pv1") + row.get("aq_pv2") + "  " + icon(main, row.get("power_on"))
                    + "  " + icon(main, row.get("device_state")));
        }
    }

    private static String icon(MainActivity main, Object id) {
        // power_on and device_state hold resource ids, so their entry names are printed instead of
        // numbers.
        return main.getResources().getResourceEntryName((Integer) id);
    }

    private static void print(View view, String indent) {
        // Views that are INVISIBLE or GONE are skipped together with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // indent is passed on unchanged, so every printed line has the same prefix.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
