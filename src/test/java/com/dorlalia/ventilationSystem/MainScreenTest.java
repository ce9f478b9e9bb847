/*
 * Exercises the unit list on the main screen against the simulated SDK. The tests cover live
 * status in each row, names and keys taken from the probe, rename, lock and delete from the
 * long-press menu, drag reordering, opening a unit, and the quit and settings paths. Rows are read
 * back as the adapter's maps, keyed by names such as device_name and set_ws2, and saved state is
 * checked in the device and history files. Status arrives in the background, so the tests poll
 * with waitFor before asserting.
 */
package com.dorlalia.ventilationSystem;

import static com.dorlalia.ventilationSystem.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dorlalia.ventilationSystem.DVConstants.DVConstants;
import com.dorlalia.ventilationSystem.agreement.PrivacyPolicy;
import com.dorlalia.ventilationSystem.agreement.UserLicenseAgreement;
import com.dorlalia.ventilationSystem.data.FileManager;
import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.dorlalia.ventilationSystem.openSdkPackaging.openSdkPackaging;
import com.dorlalia.ventilationSystem.view.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * A mac the simulated SDK does not know: it is saved like the other units, but a rename of it
     * fails.
     */
    private static final String UNKNOWN = "b4:43:0d:ff:ff:ff";

    @Before
    public void setUp() {
        reset();
    }

    private static ActivityController<MainActivity> open() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> row(MainActivity activity, int position) {
        DragListView list = activity.findViewById(R.id.device_list_view);
        return (Map<String, Object>) list.getAdapter().getItem(position);
    }

    private static int rows(MainActivity activity) {
        return ((DragListView) activity.findViewById(R.id.device_list_view)).getAdapter().getCount();
    }

    /**
     * Waits until no row's speed still shows the "--" placeholder. A list that holds an offline
     * unit never meets this, because that unit keeps its placeholder.
     */
    private static void waitForLiveRows(MainActivity activity) {
        waitFor(() -> {
            for (int i = 0; i < rows(activity); i++) {
                if (row(activity, i).get("set_ws2").equals("--")) {
                    return false;
                }
            }
            return true;
        });
    }

    /**
     * Calls the long-click listener directly, with a null view and the position as id, and then
     * clicks a menu entry: 0 renames, 1 locks or unlocks, and 2 deletes. Returns the dialog that
     * the entry opened.
     */
    private static AlertDialog longPress(MainActivity activity, int position, int item) {
        DragListView list = activity.findViewById(R.id.device_list_view);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Presses the positive button and lets the work it starts finish.
     */
    private static void confirm(AlertDialog dialog) {
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        settle();
    }

    @Test
    public void savedUnitsShowTheirLiveStatus() {
        saveDevices(LIVING, BEDROOM, STUDY);
        MainActivity activity = open().get();
        // The wait covers both kinds of row: live text in the first two rows and the offline badge
        // in the third.
        waitFor(() -> !row(activity, 0).get("set_ws2").equals("--") && !row(activity, 1).get("set_ws2").equals("--")
                && row(activity, 2).get("device_state").equals(R.drawable.s_off_line));
        Map<String, Object> living = row(activity, 0);
        assertEquals("客厅新风", living.get("device_name"));
        assertEquals(LIVING, living.get("device_mac"));
        assertEquals("中风", living.get("set_ws2"));
        assertEquals("AQ  ", living.get("aq_pv1"));
        assertEquals("良", living.get("aq_pv2"));
        assertEquals(R.drawable.power_on_off, living.get("power_on"));
        assertEquals(R.drawable.s_local, living.get("device_state"));
        assertEquals(R.drawable.device_icon, living.get("device_icon"));
        Map<String, Object> bedroom = row(activity, 1);
        assertEquals("低风", bedroom.get("set_ws2"));
        assertEquals("PV  ", bedroom.get("aq_pv1"));
        assertEquals("21.0°C", bedroom.get("aq_pv2"));
        // BEDROOM is switched off, so its power image is the gray one.
        assertEquals(R.drawable.power_on_off_gray, bedroom.get("power_on"));
        assertEquals(R.drawable.device_icon2, bedroom.get("device_icon"));
        // The offline unit keeps its placeholders.
        assertEquals("--", row(activity, 2).get("set_ws2"));
    }

    @Test
    public void refreshAndPullToRefreshTakeNamesAndKeysFromTheProbe() throws Exception {
        // The saved file is rewritten with an old name and key, so the checks below show that the
        // probe's values replace them.
        ArrayList<DeviceInfo> saved = saveDevices(LIVING);
        saved.get(0).setName("旧名字");
        saved.get(0).setKey("old");
        FileManager.writeObjectToFile(DVConstants.DEVICE_KEY, saved);
        MainActivity activity = open().get();
        waitForLiveRows(activity);
        assertEquals("客厅新风", row(activity, 0).get("device_name"));
        assertEquals("6b1e2d0c8a4f4e21a1b2c3d4e5f60718", savedFile(DVConstants.DEVICE_KEY).get(0).getKey());

        // The unit is renamed only inside the simulated SDK; the screen shows the new name only
        // after a refresh.
        openSdkPackaging.ChangeNameOrLock(LIVING, "客厅", 0);
        activity.findViewById(R.id.txt_refresh).performClick();
        waitForLiveRows(activity);
        assertEquals("客厅", row(activity, 0).get("device_name"));
        assertEquals("客厅", savedFile(DVConstants.DEVICE_KEY).get(0).getName());
        assertEquals(2, savedFile(DVConstants.HISTORY_KEY).size());

        openSdkPackaging.ChangeNameOrLock(LIVING, "大客厅", 0);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is simulated by showing the spinner and calling onRefresh() directly;
        // the refresh ends by hiding the spinner, which the wait checks for.
        swipe.setRefreshing(true);
        activity.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
        waitForLiveRows(activity);
        assertEquals("大客厅", row(activity, 0).get("device_name"));
        assertEquals("大客厅", savedFile(DVConstants.HISTORY_KEY).get(0).getName());
    }

    @Test
    public void renameChangesNamesOnlyWhenTheUnitAccepts() throws Exception {
        saveDevices(LIVING, UNKNOWN);
        MainActivity activity = open().get();
        waitFor(() -> rows(activity) == 2);

        // Menu entry 0 opens the rename dialog with its name field.
        AlertDialog rename = longPress(activity, 0, 0);
        ((EditText) rename.findViewById(R.id.name)).setText("主卧新风");
        // The unit is slow to answer: the row keeps its name, and the UI thread does not wait.
        whileUnitsBusy(() -> {
            press(rename, AlertDialog.BUTTON_POSITIVE);
            assertEquals("客厅新风", row(activity, 0).get("device_name"));
        });
        settle();
        // Once the unit answers, the new name reaches the row, the history file and the SDK's
        // probe list.
        assertEquals("主卧新风", row(activity, 0).get("device_name"));
        assertEquals("主卧新风", savedFile(DVConstants.HISTORY_KEY).get(0).getName());
        assertEquals("主卧新风", openSdkPackaging.probeList().get(0).getName());

        // UNKNOWN does not accept the rename, so a toast is shown and the row keeps its saved
        // name.
        AlertDialog refused = longPress(activity, 1, 0);
        ((EditText) refused.findViewById(R.id.name)).setText("无效");
        confirm(refused);
        assertEquals("修改名称失败", ShadowToast.getTextOfLatestToast());
        assertEquals("unit " + UNKNOWN, row(activity, 1).get("device_name"));
    }

    @Test
    public void lockTogglesTheIconAndDeleteRemovesTheUnit() throws Exception {
        saveDevices(LIVING, BEDROOM);
        MainActivity activity = open().get();
        waitFor(() -> rows(activity) == 2);

        // Each lock toggle swaps the row's icon and the SDK's lock flag, and the second toggle
        // brings device_icon back.
        confirm(longPress(activity, 0, 1));
        assertEquals(R.drawable.device_icon2, row(activity, 0).get("device_icon"));
        assertEquals(1, openSdkPackaging.probeList().get(0).getLock());
        confirm(longPress(activity, 0, 1));
        assertEquals(R.drawable.device_icon, row(activity, 0).get("device_icon"));

        // Deleting row 0 removes LIVING from the list and from the saved device file, which leaves
        // BEDROOM first.
        confirm(longPress(activity, 0, 2));
        assertEquals(1, rows(activity));
        assertEquals(BEDROOM, row(activity, 0).get("device_mac"));
        assertEquals(1, savedFile(DVConstants.DEVICE_KEY).size());
        assertEquals(BEDROOM, savedFile(DVConstants.DEVICE_KEY).get(0).getMac());
    }

    private static void touch(View view, int action, View row) {
        // Each event is placed at x 20 and at the row's vertical middle, so it lands inside that
        // row.
        float y = row.getTop() + row.getHeight() / 2f;
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 20, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragModeReordersTheUnitsAndTheOrderIsSaved() throws Exception {
        saveDevices(LIVING, STUDY, UNKNOWN);
        ActivityController<MainActivity> controller = open();
        MainActivity activity = controller.get();
        waitFor(() -> rows(activity) == 3);
        TextView dragMenu = activity.findViewById(R.id.txt_drag_menu);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);

        // The first click turns drag mode on, relabels the menu and disables pull-to-refresh.
        dragMenu.performClick();
        assertTrue(DragListView.FLAG);
        assertEquals("完成", dragMenu.getText().toString());
        assertFalse(swipe.isEnabled());

        DragListView list = activity.findViewById(R.id.device_list_view);
        // The drag reads positions from laid-out rows, so all three child views must exist first.
        waitFor(() -> list.getChildCount() == 3);
        // Pressing row 0 and moving through rows 1 and 2 carries LIVING to the end, so LIVING,
        // STUDY, UNKNOWN becomes STUDY, UNKNOWN, LIVING.
        touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(2));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(2));
        assertEquals(STUDY, MyApplication.DeviceList.get(0).getMac());
        assertEquals(UNKNOWN, MyApplication.DeviceList.get(1).getMac());
        assertEquals(LIVING, MyApplication.DeviceList.get(2).getMac());

        // A second click ends drag mode and restores the menu label and pull-to-refresh.
        dragMenu.performClick();
        assertFalse(DragListView.FLAG);
        assertEquals("排序", dragMenu.getText().toString());
        assertTrue(swipe.isEnabled());

        // Android resumes the probe screen before it stops this one; a unit added there keeps
        // the new order.
        controller.pause();
        // The probe screen is set up between pause() and stop() to follow that order.
        ProbeDeviceActivity probe = Robolectric.buildActivity(ProbeDeviceActivity.class).setup().get();
        controller.stop();
        ((ListView) probe.findViewById(R.id.device_list_view)).performItemClick(null, 1, 1);
        AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
        // Row 1 of the probe list is BEDROOM, and its confirm dialog names the unit.
        assertEquals("卧室新风加入设备列表？", shadowOf(add).getMessage().toString());
        press(add, AlertDialog.BUTTON_POSITIVE);
        // A new main screen reads the saved list: the dragged order is kept, and BEDROOM is added
        // at index 3.
        MainActivity restarted = open().get();
        waitFor(() -> rows(restarted) == 4);
        assertEquals(STUDY, row(restarted, 0).get("device_mac"));
        assertEquals(LIVING, row(restarted, 2).get("device_mac"));
        assertEquals(BEDROOM, row(restarted, 3).get("device_mac"));
    }

    @Test
    public void tappingAUnitOpensControlOrShowsWhyNot() {
        saveDevices(LIVING, STUDY);
        MainActivity activity = open().get();
        waitFor(() -> rows(activity) == 2);
        DragListView list = activity.findViewById(R.id.device_list_view);

        // Row 1 is STUDY, which is offline, so a dialog says why and no screen is started.
        list.performItemClick(null, 1, 1);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("设备离线", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // getNextStartedActivity also takes the intent off the queue, so the later check sees only
        // the start caused by row 0.
        assertNull(shadowOf(activity).getNextStartedActivity());

        list.performItemClick(null, 0, 0);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(ControlDeviceActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals(LIVING, MyApplication.selectDeviceMac);
        assertEquals("客厅新风", MyApplication.selectDeviceName);
        // Bytes 3 and 4 of the shared response buffer are joined high byte first into one 16-bit
        // value.
        assertEquals(0x0215, (MyApplication.ret[3] & 0xFF) << 8 | (MyApplication.ret[4] & 0xFF));
    }

    @Test
    public void backAsksToQuitAndSettingsOpenTheAgreementPages() {
        MainActivity activity = open().get();
        // Back asks for confirmation instead of leaving at once.
        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(quit.isShowing());
        assertEquals("确定退出程序吗？", shadowOf(quit).getMessage().toString());

        activity.findViewById(R.id.main_setting).performClick();
        assertEquals(SettingActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The settings screen is built directly, because the click only records its start.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("V1.0", ((TextView) settings.findViewById(R.id.versionName)).getText().toString());
        settings.findViewById(R.id.agreement).performClick();
        assertEquals(UserLicenseAgreement.class.getName(), nextStarted(settings).getComponent().getClassName());
        settings.findViewById(R.id.privacy).performClick();
        assertEquals(PrivacyPolicy.class.getName(), nextStarted(settings).getComponent().getClassName());
        // The agreement screen's back button finishes that screen.
        UserLicenseAgreement agreement = Robolectric.buildActivity(UserLicenseAgreement.class).setup().get();
        agreement.findViewById(R.id.back).performClick();
        assertTrue(agreement.isFinishing());
    }
}
