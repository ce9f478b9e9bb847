/*
 * Drives the single-unit control screen and its two settings screens against simulated units whose
 * registers the harness presets with writeRegister and reads back with registers. Each test opens
 * the screen through open(), which keeps the controller in a shared field. It then clicks rows,
 * picks items from the bottom sheet or from dialogs, and checks both what is shown and the
 * register words the app wrote. Expected words are built as high byte << 8 | low byte, so each
 * assertion pins both bytes of one 16-bit register. Checks inside whileUnitsBusy look at the
 * screen before the unit answers, and the checks after it look at the screen once it has.
 */
package com.dorlalia.ventilationSystem;

import static com.dorlalia.ventilationSystem.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Looper;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorlalia.ventilationSystem.DVConstants.DVConstants;
import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.dorlalia.ventilationSystem.modbus.TimeSchedule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ControlScreenTest {

    /**
     * Controller of the most recently opened screen, kept so a test can drive its lifecycle, as
     * the pause and resume in openingShowsTheUnitsState do. It is static, so each open() replaces
     * it.
     */
    private static ActivityController<ControlDeviceActivity> opened;

    @Before
    public void setUp() throws Exception {
        reset();
    }

    /**
     * Opens the control screen for a saved unit, with the selection the main screen hands on.
     */
    private static ControlDeviceActivity open(String mac) throws Exception {
        // All three units are saved on every open, so the device list and the name strip hold
        // LIVING, BEDROOM and STUDY in that order.
        saveDevices(LIVING, BEDROOM, STUDY);
        MyApplication.DeviceList = savedFile(DVConstants.DEVICE_KEY);
        // The selection is set only for a matching mac; a mac missing from the list would leave
        // the selection an earlier open() made.
        for (DeviceInfo info : MyApplication.DeviceList) {
            if (info.getMac().equals(mac)) {
                MyApplication.selectDeviceMac = mac;
                MyApplication.selectDeviceName = info.getName();
            }
        }
        // setup() runs create, start and resume, and settle() then lets the first read of the unit
        // finish before anything is checked.
        opened = Robolectric.buildActivity(ControlDeviceActivity.class).setup();
        settle();
        return opened.get();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int alpha(android.app.Activity activity, int id) {
        return ((ImageView) activity.findViewById(id)).getImageAlpha();
    }

    private static int icon(android.app.Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Returns the item container of the latest dialog and fails at once if that dialog is not
     * showing, so a click that opened no sheet is caught here.
     */
    private static ViewGroup sheetItems() {
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet.findViewById(R.id.lLayout_content);
    }

    /**
     * Item numbers are 1-based, so choose(..., 2) clicks the sheet's child at index 1.
     */
    private static void choose(android.app.Activity activity, int row, int item) {
        activity.findViewById(row).performClick();
        sheetItems().getChildAt(item - 1).performClick();
        settle();
    }

    private static void act(android.app.Activity activity, int row) {
        activity.findViewById(row).performClick();
        settle();
    }

    @Test
    public void openingShowsTheUnitsState() throws Exception {
        ControlDeviceActivity activity = open(LIVING);
        assertEquals("客厅新风", text(activity, R.id.title));
        assertEquals("14:30", text(activity, R.id.txt_time));
        assertEquals("星期三", text(activity, R.id.txt_week));
        assertEquals("22.5℃", text(activity, R.id.txt_roomTemp));
        assertEquals("良", text(activity, R.id.txt_airQulity));
        assertEquals("300小时", text(activity, R.id.txt_fanFilterTimeValue1));
        assertEquals("1000小时", text(activity, R.id.txt_fanFilterTimeValue2));
        assertEquals("200分钟", text(activity, R.id.txt_fanRunningTimeValue));
        assertEquals("中风", text(activity, R.id.txt_speed));
        assertEquals(R.drawable.control_middlewind_selector, icon(activity, R.id.img_speed));
        assertEquals(R.drawable.control_ventilationmode_selector, icon(activity, R.id.img_fanMode));
        assertEquals(R.drawable.control_open15minutes_selector, icon(activity, R.id.img_fanLoopMode));
        // Alpha 255 marks an icon as on and 100 as off in all of these checks.
        assertEquals(255, alpha(activity, R.id.img_fanFilter));
        assertEquals(255, alpha(activity, R.id.img_power));
        assertEquals(255, alpha(activity, R.id.img_timerOnOff));
        // Loop mode 1 on a Wednesday: the workday timers, 1 and 3 on.
        assertEquals(255, alpha(activity, R.id.img_timer1));
        assertEquals(100, alpha(activity, R.id.img_timer2));
        assertEquals(255, alpha(activity, R.id.img_timer3));
        assertTrue(activity.findViewById(R.id.ll_fanMode).isEnabled());

        // A high byte of 50 in register 4 is expected to show as 25.0℃ after the refresh, and 46
        // further down as 23.0℃; both readings are half the high byte.
        writeRegister(LIVING, 4, 50 << 8 | 1);
        act(activity, R.id.refresh);
        eventually(() -> assertEquals("25.0℃", text(activity, R.id.txt_roomTemp)));

        // Back from a settings screen while the unit is slow to answer: the screen waits with its
        // spinner instead of on the UI thread, then shows the new reading.
        writeRegister(LIVING, 4, 46 << 8 | 1);
        whileUnitsBusy(() -> {
            opened.pause().resume();
            eventually(() -> assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility()));
            // The held-back read has not answered yet, so the old reading stays on screen.
            assertEquals("25.0℃", text(activity, R.id.txt_roomTemp));
        });
        // Once the block ends, the unit answers and the new reading replaces the old one.
        eventually(() -> assertEquals("23.0℃", text(activity, R.id.txt_roomTemp)));
    }

    @Test
    public void aUnitSwitchedOffOrOfflineShowsItsState() throws Exception {
        ControlDeviceActivity off = open(BEDROOM);
        // For a unit that is switched off, the temperature field shows the off text instead of a
        // temperature.
        assertEquals("关机", text(off, R.id.txt_roomTemp));
        assertEquals(100, alpha(off, R.id.img_power));
        assertFalse(off.findViewById(R.id.ll_fanMode).isEnabled());
        assertEquals(View.GONE, off.findViewById(R.id.ll_fanRunningTime).getVisibility());
        // The power row stays enabled so the unit can be switched on again while the mode row is
        // disabled.
        assertTrue(off.findViewById(R.id.ll_power).isEnabled());

        // The cache still holds a unit that is on.
        open(LIVING);
        // STUDY does not answer, so the read fails: the screen shows the offline text, disables
        // the rows and raises the failed-refresh toast.
        ControlDeviceActivity offline = open(STUDY);
        assertEquals("离线", text(offline, R.id.txt_roomTemp));
        assertFalse(offline.findViewById(R.id.ll_speed).isEnabled());
        assertEquals("刷新失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theFilterDialogShowsWhenFilterTimePassesTheWarning() throws Exception {
        // Filter time 300 h past a warning at 250 h; the running time, 200 minutes, is not.
        writeRegister(LIVING, 18, 250);
        // Register 18 is the warning threshold. Opening the screen compares the unit's 300 h of
        // filter time against it and raises the dialog without any click.
        ControlDeviceActivity activity = open(LIVING);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("请您更换滤网，谢谢！", shadowOf(dialog).getMessage().toString());

        // Left while the unit is still answering a read: the closed screen shows nothing more.
        dialog.dismiss();
        // The refresh starts a read that the busy unit holds back, and the screen finishes before
        // that read completes.
        whileUnitsBusy(() -> {
            activity.findViewById(R.id.refresh).performClick();
            activity.finish();
        });
        settle();
        // The latest alert is still the dismissed one, so the late answer raised no second dialog
        // on the finished screen.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void powerModeLoopAndScheduleActionsReachTheRegisters() throws Exception {
        ControlDeviceActivity activity = open(LIVING);
        act(activity, R.id.ll_power);
        // Register 0's low byte goes from 1 to 0 when power is toggled off and back to 1 when it
        // is toggled on; the high byte 2 stays as it is.
        eventually(() -> assertEquals(0x0200, registers(LIVING)[0]));
        eventually(() -> assertEquals("关机", text(activity, R.id.txt_roomTemp)));
        act(activity, R.id.ll_power);
        eventually(() -> assertEquals(0x0201, registers(LIVING)[0]));

        // Item 2 of the mode sheet puts 2 in register 1's high byte and keeps the speed, 2, in the
        // low byte.
        choose(activity, R.id.ll_fanMode, 2);
        eventually(() -> assertEquals(0x0202, registers(LIVING)[1]));
        eventually(() -> assertEquals(R.drawable.control_energymode_selector, icon(activity, R.id.img_fanMode)));

        choose(activity, R.id.ll_fanLoopMode, 3);
        // Loop-mode item 3 is expected as high byte 2 and low byte 120 in register 2.
        eventually(() -> assertEquals(2 << 8 | 120, registers(LIVING)[2]));

        act(activity, R.id.ll_timerOnOff);
        // Register 7's low byte follows the schedule switch, so toggling gives 0x0100 and then
        // 0x0101 again, and the icon's alpha drops to 100 while the switch is off.
        eventually(() -> assertEquals(0x0100, registers(LIVING)[7]));
        eventually(() -> assertEquals(100, alpha(activity, R.id.img_timerOnOff)));
        act(activity, R.id.ll_timerOnOff);
        eventually(() -> assertEquals(0x0101, registers(LIVING)[7]));
    }

    @Test
    public void fanSpeedOffersThreeChoicesForFanType0AndFourOtherwise() throws Exception {
        ControlDeviceActivity living = open(LIVING);
        living.findViewById(R.id.ll_speed).performClick();
        // LIVING's register 0 has high byte 2, so four speeds are offered, and the child at index
        // 2 writes speed 3 into register 1's low byte.
        assertEquals(4, sheetItems().getChildCount());
        sheetItems().getChildAt(2).performClick();
        settle();
        eventually(() -> assertEquals(0x0103, registers(LIVING)[1]));
        eventually(() -> assertEquals("高风", text(living, R.id.txt_speed)));

        // High byte 0 makes BEDROOM a fan type 0 unit, and low byte 1 switches it on so that its
        // speed row can be used.
        writeRegister(BEDROOM, 0, 0x0001);
        ControlDeviceActivity bedroom = open(BEDROOM);
        bedroom.findViewById(R.id.ll_speed).performClick();
        // With three choices, the same speed text sits at child index 1 and still writes low byte
        // 3.
        assertEquals(3, sheetItems().getChildCount());
        assertEquals("高风", ((TextView) sheetItems().getChildAt(1)).getText().toString());
        sheetItems().getChildAt(1).performClick();
        settle();
        eventually(() -> assertEquals(0x0203, registers(BEDROOM)[1]));
    }

    @Test
    public void purificationKeepsTheExchangeSettingAndTheMode() throws Exception {
        ControlDeviceActivity activity = open(LIVING);
        // The child at index 1 of the filter sheet is the purification choice. awaitWorkers lets
        // its write finish before the speed is changed.
        activity.findViewById(R.id.ll_fanFilter).performClick();
        sheetItems().getChildAt(1).performClick();
        // High speed chosen before the unit has been read again still sends the ventilation mode.
        awaitWorkers();
        choose(activity, R.id.ll_speed, 3);
        // Register 1's mode byte is still 1 even though the unit was not read again after the
        // filter write.
        eventually(() -> assertEquals(0x0010, registers(LIVING)[3]));
        assertEquals(0x0103, registers(LIVING)[1]);
        eventually(() -> assertEquals(100, alpha(activity, R.id.img_fanFilter)));
        // Item 1 of the filter sheet switches back, and register 3 then reads 0x0110 instead of
        // 0x0010.
        choose(activity, R.id.ll_fanFilter, 1);
        eventually(() -> assertEquals(0x0110, registers(LIVING)[3]));
    }

    @Test
    public void clockSyncAndClearingTheFilterTimeReachTheRegisters() throws Exception {
        ControlDeviceActivity activity = open(LIVING);
        // The app reads the time the host gives it: move the host's clock to 9:41.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9 * 60 + 41));
        Time now = new Time();
        now.setToNow();
        Calendar today = Calendar.getInstance();
        // Calendar numbers Sunday as 1 and Saturday as 7; this line maps them to Monday 1 through
        // Sunday 7, so Wednesday (4) becomes 3 and Sunday becomes 7.
        int weekday = today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY ? 7 : today.get(Calendar.DAY_OF_WEEK) - 1;
        // The unit's clock says another day.
        writeRegister(LIVING, 9, weekday % 7 + 1);
        act(activity, R.id.ll_time);
        // Register 8 is expected as hour << 8 | minute and register 9 as second << 8 | weekday,
        // both from the host time read above.
        eventually(() -> assertEquals(now.hour << 8 | now.minute, registers(LIVING)[8]));
        eventually(() -> assertEquals(now.second << 8 | weekday, registers(LIVING)[9]));
        eventually(() -> assertEquals("时钟同步成功", ShadowToast.getTextOfLatestToast()));
        int[] days = {R.string.week_mon, R.string.week_tue, R.string.week_wed, R.string.week_thu,
                R.string.week_fri, R.string.week_sat, R.string.week_sun};
        // days is indexed from 0, so weekday 1 (Monday) uses days[0].
        assertEquals(activity.getString(days[weekday - 1]), text(activity, R.id.txt_week));

        activity.findViewById(R.id.ll_fanFilterTime).performClick();
        // The negative button leaves register 6 at 300; only the positive button below clears it
        // to 0 and updates the filter time shown.
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        settle();
        eventually(() -> assertEquals(300, registers(LIVING)[6]));
        activity.findViewById(R.id.ll_fanFilterTime).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        settle();
        eventually(() -> assertEquals(0, registers(LIVING)[6]));
        eventually(() -> assertEquals("0小时", text(activity, R.id.txt_fanFilterTimeValue1)));
    }

    @Test
    public void theNameStripSwitchesToAnotherUnit() throws Exception {
        ControlDeviceActivity activity = open(LIVING);
        RadioGroup tabs = activity.findViewById(R.id.rg_nav_content);
        // The strip has one button per saved unit, in saved order, so BEDROOM is the child at
        // index 1.
        assertEquals(3, tabs.getChildCount());
        assertEquals("卧室新风", ((TextView) tabs.getChildAt(1)).getText().toString());
        // The unit is slow to answer: the screen waits with its spinner, not on the UI thread.
        whileUnitsBusy(() -> {
            tabs.getChildAt(1).performClick();
            eventually(() -> assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility()));
            assertEquals("客厅新风", text(activity, R.id.title));
        });
        // The selected mac changes at once, before the unit answers; the title and the power state
        // follow once the read completes.
        assertEquals(BEDROOM, MyApplication.selectDeviceMac);
        eventually(() -> {
            assertEquals("卧室新风", text(activity, R.id.title));
            assertEquals("关机", text(activity, R.id.txt_roomTemp));
        });
    }

    @Test
    public void scheduleSettingsGoToTheRegistersOnBack() throws Exception {
        ControlDeviceActivity control = open(LIVING);
        // A long click, not a plain click, opens the schedule screen. Robolectric only records the
        // start, so the test builds that activity itself.
        control.findViewById(R.id.ll_time_schedule).performLongClick();
        assertEquals(TimeScheduleSettingActivity.class.getName(), nextStarted(control).getComponent().getClassName());
        // The shared flags still hold another unit's schedule, as after a failed read: the
        // screen takes the switch and the timers' flags from the registers.
        TimeSchedule.setSwitch(false);
        TimeSchedule.setOpen1(false);
        TimeScheduleSettingActivity activity = Robolectric.buildActivity(TimeScheduleSettingActivity.class).setup().get();
        settle();
        // Spinner position 1 matches the high byte 1 that register 7 holds on LIVING.
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals("7:00", text(activity, R.id.txt_timer1));
        assertEquals("18:00", text(activity, R.id.txt_timer3));
        assertTrue(((ToggleButton) activity.findViewById(R.id.mTogBtn1)).isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.mTogBtn_switch)).isChecked());

        // The unit changed: schedule off, timer 2 on, timer 3 off at 21:05.
        writeRegister(LIVING, 7, 0x0100);
        // The high byte 0x88 carries the 0x80 flag that the assertions at the end expect for an
        // enabled timer. Register 12 has no flag, so timer 3 is off at 21:05.
        writeRegister(LIVING, 11, 0x881E);
        writeRegister(LIVING, 12, 21 << 8 | 5);
        // The unit is slow to answer: the screen keeps what it shows instead of waiting on the UI
        // thread.
        whileUnitsBusy(() -> {
            // idle() runs only the main looper; the busy unit has not answered, so 18:00 is still
            // shown.
            activity.findViewById(R.id.refresh).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("18:00", text(activity, R.id.txt_timer3));
        });
        settle();
        assertEquals("21:05", text(activity, R.id.txt_timer3));
        assertFalse(((ToggleButton) activity.findViewById(R.id.mTogBtn_switch)).isChecked());
        assertTrue(((ToggleButton) activity.findViewById(R.id.mTogBtn2)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.mTogBtn3)).isChecked());

        ((Spinner) activity.findViewById(R.id.spinner1)).setSelection(2);
        ((ToggleButton) activity.findViewById(R.id.mTogBtn1)).setChecked(false);
        activity.findViewById(R.id.txt_timer2).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 45);
        // The picker's positive button sets timer 2's text to 9:45, with no leading zero on the
        // hour.
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("9:45", text(activity, R.id.txt_timer2));

        // The back key, not finish(), writes the settings before the screen closes.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        int[] registers = registers(LIVING);
        // Timer 1 is now off at 7:00: hour 7 in the high byte without the 0x80 flag, and minute 0
        // in the low byte.
        assertEquals(0x0700, registers[10]);
        // Timer 2 is on at 9:45: the 0x80 flag joined with hour 9 in the high byte, and 45 in the
        // low byte.
        assertEquals(0x80 | 9, registers[11] >> 8);
        assertEquals(45, registers[11] & 0xFF);
        // 0x1505 is 21 << 8 | 5, so timer 3 goes back unchanged.
        assertEquals(0x1505, registers[12]);
        // Spinner position 2 is in the high byte, and the schedule switch, off since the unit's
        // change, is in the low byte.
        assertEquals(0x0200, registers[7]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScheduleTheUnitDoesNotTakeOffersRetryOrCancel() throws Exception {
        open(LIVING);
        // The unit has dropped off the network since its last read.
        MyApplication.selectDeviceMac = STUDY;
        TimeScheduleSettingActivity activity = Robolectric.buildActivity(TimeScheduleSettingActivity.class).setup().get();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        settle();
        // The failed write raises a dialog instead of closing the screen.
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("参数写入失败", shadowOf(retry).getTitle().toString());
        // The positive button retries and keeps the screen open. The next back key raises the
        // dialog again, and its negative button gives up and finishes the screen.
        press(retry, AlertDialog.BUTTON_POSITIVE);
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        settle();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void advancedSettingsGoToTheRegistersOnFinish() throws Exception {
        ControlDeviceActivity control = open(LIVING);
        control.findViewById(R.id.ll_setting).performLongClick();
        assertEquals(AdvanceSettingActivity.class.getName(), nextStarted(control).getComponent().getClassName());
        // Built by the test, because the long click above is only recorded.
        AdvanceSettingActivity activity = Robolectric.buildActivity(AdvanceSettingActivity.class).setup().get();
        settle();
        // These values come from LIVING's registers, read during setup.
        assertEquals("120分钟", text(activity, R.id.txt_startStopCycle));
        assertEquals("-1.0℃", text(activity, R.id.txt_adj));
        assertEquals("1000小时", text(activity, R.id.txt_filterWarningTime));
        assertEquals(1, ((Spinner) activity.findViewById(R.id.spinner_fan)).getSelectedItemPosition());
        assertTrue(((ToggleButton) activity.findViewById(R.id.mTogBtn_isFanModeAirFilterExchange)).isChecked());

        // Register 18 holds the filter warning time. The refresh inside the block is held back, so
        // 1000 h stays on screen until settle().
        writeRegister(LIVING, 18, 2000);
        whileUnitsBusy(() -> {
            activity.findViewById(R.id.refresh).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("1000小时", text(activity, R.id.txt_filterWarningTime));
        });
        settle();
        assertEquals("2000小时", text(activity, R.id.txt_filterWarningTime));

        ((Spinner) activity.findViewById(R.id.spinner_freeze)).setSelection(1);
        ((Spinner) activity.findViewById(R.id.spinner_fan)).setSelection(0);
        // settle() lets the spinners' selection callbacks run before the toggle and the dialogs
        // are used.
        settle();
        ((ToggleButton) activity.findViewById(R.id.mTogBtn_isFanModeAirFilterExchange)).setChecked(false);
        // Each adjust call presses one step button once: the add step takes the cycle from 120 to
        // 125 minutes, and the subtract step below takes the warning time from 2000 to 1900 hours.
        adjust(activity, R.id.txt_startStopCycle, R.id.img_temp_add);
        adjust(activity, R.id.txt_filterWarningTime, R.id.img_temp_sub);
        activity.findViewById(R.id.txt_adj).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(0);
        // With seek-bar progress 0, the correction reads -5.0℃.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("125分钟", text(activity, R.id.txt_startStopCycle));
        assertEquals("-5.0℃", text(activity, R.id.txt_adj));
        assertEquals("1900小时", text(activity, R.id.txt_filterWarningTime));

        activity.findViewById(R.id.finish).performClick();
        settle();
        int[] registers = registers(LIVING);
        // Register 2 gets the 125-minute cycle with a high byte of 0.
        assertEquals(125, registers[2]);
        assertEquals(0x0101, registers[3]);
        assertEquals(45 << 8, registers[4]);
        // 0xFFCE is -50 as a 16-bit two's complement word, which matches the -5.0℃ shown.
        assertEquals(0xFFCE, registers[5]);
        assertEquals(1900, registers[18]);
        assertTrue(activity.isFinishing());
    }

    /**
     * Opens the given row's dialog, clicks one of its step buttons once and confirms with the
     * positive button.
     */
    private static void adjust(AdvanceSettingActivity activity, int row, int button) {
        activity.findViewById(row).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(button).performClick();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }
}
