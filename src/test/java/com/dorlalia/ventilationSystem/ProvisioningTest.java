package com.dorlalia.ventilationSystem;

import static com.dorlalia.ventilationSystem.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dorlalia.ventilationSystem.DVConstants.DVConstants;
import com.dorlalia.ventilationSystem.ap_config.APConfigActivity;
import com.dorlalia.ventilationSystem.ap_config.APConfigActivity2;
import com.dorlalia.ventilationSystem.ap_config.APConfigActivity3;
import com.dorlalia.ventilationSystem.data.FileManager;
import com.dorlalia.ventilationSystem.openSdkPackaging.openSdkPackaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    @Before
    public void setUp() {
        reset();
    }

    /**
     * The config screen probes until 10 s after it started and checks 15 s after a failed attempt.
     * Its threads are then let finish, so that nothing they post reaches the next test.
     */
    @After
    public void stopProbing() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        awaitWorkers();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void phoneOnWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 1 << 24 | 1 << 16 | 168 << 8 | 192;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /**
     * A finger's tap: unlike performClick, it is refused by a view that is not clickable.
     */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean found(String mac) {
        for (DeviceInfo info : openSdkPackaging.probeList()) {
            if (info.getMac().equals(mac)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void probeScreenListsHistoryAndAddsUnitsToTheSavedList() throws Exception {
        DeviceInfo gone = new DeviceInfo();
        gone.mac = "b4:43:0d:ff:ff:ff";
        gone.name = "旧设备";
        ArrayList<DeviceInfo> history = new ArrayList<DeviceInfo>();
        history.add(gone);
        FileManager.writeObjectToFile(DVConstants.HISTORY_KEY, history);

        ProbeDeviceActivity activity = Robolectric.buildActivity(ProbeDeviceActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.device_list_view);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(3, savedFile(DVConstants.HISTORY_KEY).size());

        for (String expected : new String[]{"添加成功", "该设备已在列表中"}) {
            list.performItemClick(null, 1, 1);
            AlertDialog add = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("客厅新风加入设备列表？", shadowOf(add).getMessage().toString());
            press(add, AlertDialog.BUTTON_POSITIVE);
            assertEquals(expected, ShadowToast.getTextOfLatestToast());
        }
        assertEquals(1, savedFile(DVConstants.DEVICE_KEY).size());
        assertEquals(LIVING, savedFile(DVConstants.DEVICE_KEY).get(0).getMac());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(LIVING, savedFile(DVConstants.HISTORY_KEY).get(0).getMac());

        openSdkPackaging.ChangeNameOrLock(BEDROOM, "儿童房", 0);
        activity.findViewById(R.id.btn_refresh).performClick();
        assertEquals("正在刷新设备列表", ShadowToast.getTextOfLatestToast());
        assertEquals("儿童房", savedFile(DVConstants.HISTORY_KEY).get(1).getName());

        activity.findViewById(R.id.btn_clean).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(savedFile(DVConstants.HISTORY_KEY).isEmpty());
        assertEquals(1, savedFile(DVConstants.DEVICE_KEY).size());
    }

    private static ConfigDeviceActivity openConfigWithLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        phoneOnWifi(ROUTER_SSID);
        ConfigDeviceActivity activity = Robolectric.buildActivity(ConfigDeviceActivity.class).setup().get();
        // The units already there are known before provisioning starts.
        waitFor(() -> activity.allProbeListQIAN.size() == 2);
        return activity;
    }

    private static void start(ConfigDeviceActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_start).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void easyConfigWithTheRoutersPasswordAddsTheWaitingUnit() {
        ConfigDeviceActivity activity = openConfigWithLocation();
        EditText ssid = activity.findViewById(R.id.ssid);
        assertEquals(ROUTER_SSID, ssid.getText().toString());

        EditText password = activity.findViewById(R.id.password);
        CheckBox show = activity.findViewById(R.id.pass_show);
        show.setChecked(true);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        show.setChecked(false);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

        start(activity, ROUTER_PASSWORD);
        assertEquals("取消配置", ((Button) activity.findViewById(R.id.btn_start)).getText().toString());
        waitFor(() -> "配置成功，请到发现设备中添加新设备".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("开始配置", ((Button) activity.findViewById(R.id.btn_start)).getText().toString());

        ProbeDeviceActivity probe = Robolectric.buildActivity(ProbeDeviceActivity.class).setup().get();
        assertEquals(3, ((ListView) probe.findViewById(R.id.device_list_view)).getAdapter().getCount());
        assertTrue(found(NEW_UNIT));
    }

    @Test
    public void easyConfigWithAWrongPasswordFailsAfterTheCheckAndCanBeCancelled() {
        ConfigDeviceActivity activity = openConfigWithLocation();
        start(activity, "wrong");
        // The check is scheduled once the unit did not answer; the probing starts after it.
        waitFor(() -> !activity.allProbeList.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> "配置失败，请重试".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(found(NEW_UNIT));

        // Cancelled while it probes: no verdict comes later for it.
        start(activity, "wrong");
        waitFor(() -> activity.cycle);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertEquals("正在配置设备，请稍候", ShadowToast.getTextOfLatestToast());

        start(activity, "wrong");
        ShadowDialog.getLatestDialog().findViewById(R.id.cancle).performClick();
        waitFor(() -> "已取消配置".equals(String.valueOf(ShadowToast.getTextOfLatestToast()))
                || !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("开始配置", ((Button) activity.findViewById(R.id.btn_start)).getText().toString());

        activity.findViewById(R.id.tv_help).performClick();
        assertEquals("配置帮助", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void withoutLocationTheSsidStaysEmpty() {
        phoneOnWifi(ROUTER_SSID);
        ConfigDeviceActivity activity = Robolectric.buildActivity(ConfigDeviceActivity.class).setup().get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("申请权限", shadowOf(ask).getTitle().toString());
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("用户未授权，无法获取 Wi-Fi 名称", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) activity.findViewById(R.id.ssid)).getText().toString());
    }

    @Test
    public void apModeEntryIsRevealedByALongPressAndRemembered() {
        ConfigDeviceActivity activity = openConfigWithLocation();
        View entry = activity.findViewById(R.id.ap_cofig);
        assertEquals(View.GONE, entry.getVisibility());
        activity.findViewById(R.id.title).performLongClick();
        assertEquals(View.VISIBLE, entry.getVisibility());

        ConfigDeviceActivity again = openConfigWithLocation();
        View shown = again.findViewById(R.id.ap_cofig);
        assertEquals(View.VISIBLE, shown.getVisibility());
        shown.performClick();
        assertEquals(APConfigActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
        shown.performLongClick();
        assertEquals(View.GONE, shown.getVisibility());
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("apconfig", Context.MODE_PRIVATE)
                .getBoolean("showButton", true));
    }

    @Test
    public void apModeSetupJoinsTheUnitThroughItsHotspot() {
        APConfigActivity first = Robolectric.buildActivity(APConfigActivity.class).setup().get();
        Button next = first.findViewById(R.id.ap_cofig);
        CheckBox done = first.findViewById(R.id.show_button);
        tap(next);
        assertNull(nextStarted(first));
        done.setChecked(true);
        done.setChecked(false);
        assertFalse(next.isClickable());
        done.setChecked(true);
        tap(next);
        assertEquals(APConfigActivity2.class.getName(), nextStarted(first).getComponent().getClassName());

        phoneOnWifi("OtherWiFi");
        ActivityController<APConfigActivity2> controller = Robolectric.buildActivity(APConfigActivity2.class).setup();
        APConfigActivity2 second = controller.get();
        second.findViewById(R.id.ap_cofig).performClick();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", nextStarted(second).getAction());
        controller.pause().stop().restart().start().resume();
        assertEquals("请连接设备热点 BroadlinkProv", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, second.findViewById(R.id.lin2).getVisibility());

        phoneOnWifi("BroadlinkProv");
        second.findViewById(R.id.ap_cofig).performClick();
        ListView networks = second.findViewById(R.id.listview);
        // The unit is slow to list its networks: the screen does not wait on the UI thread.
        whileUnitsBusy(() -> {
            controller.pause().stop().restart().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, second.findViewById(R.id.lin2).getVisibility());
            assertEquals(0, networks.getAdapter().getCount());
        });
        settle();
        assertEquals(3, networks.getAdapter().getCount());
        second.findViewById(R.id.refresh).performClick();
        settle();
        assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());
        assertEquals(3, networks.getAdapter().getCount());
        shadowOf(networks).populateItems();
        networks.performItemClick(null, 0, 0);
        Intent toStep3 = nextStarted(second);
        assertEquals(APConfigActivity3.class.getName(), toStep3.getComponent().getClassName());
        assertEquals(ROUTER_SSID, toStep3.getStringExtra("ssid"));
        assertEquals(4, toStep3.getIntExtra("type", 0));

        APConfigActivity3 third = Robolectric.buildActivity(APConfigActivity3.class, toStep3).setup().get();
        EditText password = third.findViewById(R.id.wifi_pas);
        third.findViewById(R.id.ap_cofig).performClick();
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        password.setText("wrong");
        // The unit is slow to answer: no verdict until it does, and none from the UI thread.
        whileUnitsBusy(() -> {
            third.findViewById(R.id.ap_cofig).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        });
        settle();
        assertEquals("配置失败，请检查密码后重试", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(found(NEW_UNIT));

        password.setText(ROUTER_PASSWORD);
        third.findViewById(R.id.ap_cofig).performClick();
        settle();
        AlertDialog success = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("设备已连接到HomeWiFi，请返回主页添加设备", shadowOf(success).getMessage().toString());
        assertTrue(found(NEW_UNIT));
        press(success, AlertDialog.BUTTON_POSITIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
        assertTrue(third.isFinishing());
    }
}
