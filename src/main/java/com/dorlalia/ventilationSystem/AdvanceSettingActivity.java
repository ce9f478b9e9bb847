/*
 * Shows and edits a ventilation device's advanced parameters: loop mode, start/stop cycle,
 * purification and freeze flags, motor type, a signed temperature adjustment and a filter warning
 * time. onCreate decodes them from the shared register image MyApplication.ret into static fields,
 * initView (run from onResume) draws them, and the listeners and the value dialog change the
 * fields. Refresh reads the device again on a worker thread and redraws on the main thread. Back
 * or the finish button runs Synchronize on a worker thread, which sends the block write, then the
 * filter time write if the first reply passes its CRC check, and closes the screen once both
 * succeed.
 */
package com.dorlalia.ventilationSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.dorlalia.ventilationSystem.modbus.TimeSchedule;
import com.dorlalia.ventilationSystem.openSdkPackaging.openSdkPackaging;
import com.google.gson.JsonObject;

/**
 * Advanced settings screen for the selected ventilation device. Values are read from the Modbus
 * register image in MyApplication.ret, edited here, and written back when leaving through Back or
 * the finish button. The requests block until the device answers, so they run on worker threads,
 * and dialogs and redraws go back to the main thread.
 */
public class AdvanceSettingActivity extends Activity {
    private Context mContext = this;
    private RelativeLayout mFinish, mRefresh;
    private ToggleButton mTogBtn;
    /**
     * Static, so the values outlive this instance, but onCreate and a successful refresh reload
     * all of them from MyApplication.ret.
     */
    private static int filterWarningTimeLow, adjLow, adjHigh;
    /**
     * isFanModeAirFilterExchange holds 0, 1 or 0x10 depending on who set it; Synchronize only
     * tests it against zero.
     */
    private static int pv,freezeEnable,isFanModeAirFilterExchange,startStopCycle, airFilterEnable, fanType, fanLoopMode;
    private static long filterWarningTime, filterWarningTimeHigh, adj;
    TextView txt_set_temp;
    String set_temps;
    /**
     * set_temp is the dialog's working value in the unit of the field picked by txt_no; it reaches
     * the static field only when the positive button is pressed.
     */
    int set_temp;
    private SeekBar seekbar1;
    private ImageView img_temp_sub, img_temp_add;
    private Spinner spinner_fanType, spinner_freMode;
    /**
     * Selects the field the value dialog edits: 0 start/stop cycle, 1 adjustment, 2 filter warning
     * time. Each click listener sets it before opening the dialog.
     */
    int txt_no;
    static String selectDeviceMac;
    private TextView txt_startStopCycle, txt_filterWarningTime, txt_adj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.advance_setting);

        // Copied here so the worker-thread requests use the device that was selected when the
        // screen opened.
        selectDeviceMac = MyApplication.selectDeviceMac;
        fanLoopMode = MyApplication.ret[7] & 0x03;          //风循环模式
        startStopCycle = MyApplication.ret[8]&0xFF;               //启停周期
        airFilterEnable = MyApplication.ret[9];            //净化设置
        freezeEnable = MyApplication.ret[10] & 0x01;          //防冻开启/关闭
        // Keeps only bit 4 of byte 10, giving 0 or 0x10, while bit 0 of the same byte is the
        // freeze flag.
        isFanModeAirFilterExchange = MyApplication.ret[10] & 0x10 & 0xFF;
        pv = MyApplication.ret[11];                        //PV值
        fanType = MyApplication.ret[12];                   //电机类型
        adjHigh = MyApplication.ret[13];      //调整值
        adjLow = MyApplication.ret[14];
        // The high byte is a signed Java byte, so it is sign-extended before the shift. Example:
        // bytes 0x00, 0x19 give 25, shown as 2.5; bytes 0xFF, 0xFA give -256 + 250 = -6, shown as
        // -0.6.
        adj = ((adjHigh<<8)+(adjLow&0xFF));
        if (adj > 32767) {
            adj = -(65536-adj);
        }

        filterWarningTimeHigh = MyApplication.ret[39];
        filterWarningTimeLow = MyApplication.ret[40];
        // Two bytes combined high then low; example: 0x03, 0xE8 give 1000 hours.
        filterWarningTime = ((filterWarningTimeHigh<<8)+(filterWarningTimeLow&0xFF));

        findView();
        setListener();
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the widgets are redrawn from the fields each time the screen
        // comes back.
        initView();
        super.onResume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {

            // Back is consumed instead of closing the screen; the screen closes only after both
            // writes succeed or Cancel is pressed in the retry dialog.
            case KeyEvent.KEYCODE_BACK:
                synchronizeInBackground();
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    private void findView() {
        mFinish = (RelativeLayout) this.findViewById(R.id.finish);
        mRefresh = (RelativeLayout) this.findViewById(R.id.refresh);
        mTogBtn = (ToggleButton) this.findViewById(R.id.mTogBtn_isFanModeAirFilterExchange);
        spinner_fanType = (Spinner) findViewById(R.id.spinner_fan);
        spinner_freMode = (Spinner) findViewById(R.id.spinner_freeze);
        txt_startStopCycle = (TextView) this.findViewById(R.id.txt_startStopCycle);
        txt_filterWarningTime = (TextView) this.findViewById(R.id.txt_filterWarningTime);
        txt_adj = (TextView) this.findViewById(R.id.txt_adj);
    }

    /**
     * Builds fresh spinner adapters on each call and then selects from the fields, so the
     * positions must stay 0 or 1 to match the two entries.
     */
    private void initView() {

        String[] fre = new String[]{getString(R.string.advance_setting_fre1), getString(R.string.advance_setting_fre2)};
        ArrayAdapter<String> fas = new ArrayAdapter<String>(mContext, R.layout.simple_spinner_item, fre);
        fas.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_freMode.setAdapter(fas);
        spinner_freMode.setSelection(freezeEnable);

        String[] fan = new String[]{getString(R.string.advance_setting_fan1), getString(R.string.advance_setting_fan2)};
        ArrayAdapter<String> fax = new ArrayAdapter<String>(mContext, R.layout.simple_spinner_item, fan);
        fax.setDropDownViewResource(R.layout.simple_spinner_item2);
        spinner_fanType.setAdapter(fax);
        spinner_fanType.setSelection(fanType);

        // Any nonzero bit value turns the exchange on in TimeSchedule; the toggle is then set from
        // TimeSchedule rather than from the field.
        if (isFanModeAirFilterExchange == 0) {
            TimeSchedule.setExchange(false);
        } else {
            TimeSchedule.setExchange(true);
        }
        mTogBtn.setChecked(TimeSchedule.isOn_exchange);

        txt_startStopCycle.setText(startStopCycle + getString(R.string.minute));
        txt_filterWarningTime.setText(filterWarningTime + getString(R.string.hour));
        // adj is in tenths of a degree, so 25 is displayed as 2.5.
        txt_adj.setText(adj / 10.0f + getString(R.string.Centigrade));
    }

    /**
     * Opens a dialog with a seek bar for the field chosen by txt_no. Progress maps linearly to the
     * value, the minus and plus images step it by one within range, and the positive button stores
     * set_temp in the field and updates the text view held in txt_set_temp. Callers must set
     * txt_no, txt_set_temp and set_temps first.
     */
    private void setting_adjAndTemp() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.sv_alertdialog2, null);

        final TextView txt_set_temp2 = (TextView) layout.findViewById(R.id.txt_pv);
        seekbar1 = (SeekBar) layout.findViewById(R.id.seekBar1);
        img_temp_sub = (ImageView) layout.findViewById(R.id.img_temp_sub);
        img_temp_add = (ImageView) layout.findViewById(R.id.img_temp_add);

        switch (txt_no) {
            case 0:
                builder.setTitle(getString(R.string.advance_title_time));
                set_temp = startStopCycle;
                // Progress 0..41 maps to 35 + 5 × progress minutes, so 41 gives 240; a stored 60
                // starts at progress (60 − 35) / 5 = 5.
                seekbar1.setMax(41);            //(35~240，间隔5)
                seekbar1.setProgress((set_temp - 35) / 5);
                txt_set_temp2.setText(set_temps + set_temp + getString(R.string.minute));
                break;

            case 1:
                builder.setTitle(getString(R.string.advance_title_temp));
                set_temp = (int) adj;
                // Progress 0..100 maps to progress − 50 tenths, from −5.0 to 5.0 degrees; an adj
                // of 25 starts at progress 75.
                seekbar1.setMax(100);            //(-50~50)
                seekbar1.setProgress(set_temp + 50);
                txt_set_temp2.setText(set_temps + set_temp / 10.0f + getString(R.string.Centigrade));
                break;

            case 2:
                builder.setTitle(getString(R.string.advance_title_time));
                set_temp = (int) filterWarningTime;
                // Progress 0..98 maps to 100 + 100 × progress hours, so 98 gives 9900; a stored
                // 1000 starts at progress 9.
                seekbar1.setMax(98);            //(100~9900，间隔100)
                seekbar1.setProgress((set_temp - 100) / 100);
                txt_set_temp2.setText(set_temps + set_temp + getString(R.string.hour));
                break;
        }

        builder.setView(layout);
        img_temp_sub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = seekbar1.getProgress();
                // Steps down by one but stops at 0, so the plus and minus images cannot leave the
                // range of the seek bar.
                if (i > 0) {
                    seekbar1.setProgress(--i);
                }
            }
        });
        img_temp_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int i = seekbar1.getProgress();
                if (i < seekbar1.getMax()) {
                    seekbar1.setProgress(++i);
                }
            }
        });
        seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Recomputes set_temp with the same mapping used to position the bar, so dragging
                // and the plus and minus images both update the preview.
                switch (txt_no) {
                    case 0:
                        set_temp = 35 + progress * 5;
                        txt_set_temp2.setText(set_temps + set_temp + getString(R.string.minute));
                        break;
                    case 1:
                        set_temp = progress - 50;
                        txt_set_temp2.setText(set_temps + set_temp / 10.0f + getString(R.string.Centigrade));
                        break;
                    case 2:
                        set_temp = 100 + progress * 100;
                        txt_set_temp2.setText(set_temps + set_temp + getString(R.string.hour));
                        break;
                }
            }

        });
        builder.setPositiveButton(getString(R.string.advance_setting_complete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the field for the current txt_no changes; dismissing the dialog any other
                // way leaves all fields as they were.
                String text = "";
                switch (txt_no) {
                    case 0:
                        startStopCycle = (set_temp)&0xFF;
                        text = (set_temp) + getString(R.string.minute);
                        break;
                    case 1:
                        adj = set_temp;
                        text = (adj/10.0f) + getString(R.string.Centigrade);
                        break;
                    case 2:
                        filterWarningTime = set_temp;
                        text = set_temp + getString(R.string.hour);
                        break;
                }
                // Updates the text view chosen by the click listener, not the dialog's preview.
                txt_set_temp.setText(text);

            }
        });
        builder.create().show();
    }

    /**
     * Runs on a worker thread because passThrough blocks until the device answers. On a reply
     * whose CRC matches, it copies it into MyApplication.ret, decodes the same fields as onCreate
     * and redraws on the main thread; any failure shows the query failure dialog and leaves the
     * fields unchanged.
     */
    private void RefreModesh() {
        //传递参数
        JsonObject jsonObject = openSdkPackaging.passThrough(selectDeviceMac, "01030000001705c4");
        if (jsonObject.get("code").getAsInt() == 0) {
            String sjson = jsonObject.get("data").getAsString();
            // The reply is a hex string, two characters per byte; example: "0A1B" becomes bytes
            // 0x0A and 0x1B.
            byte[] ret = new byte[sjson.length() / 2];
            for (int i = 0; i < sjson.length() / 2; i++) {
                ret[i] = (byte) Integer.parseInt(sjson.substring(i * 2, i * 2 + 2), 16);
            }

            int crc16 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
            // The CRC is carried low byte first in the last two bytes, so the expected value is
            // rebuilt as last byte << 8 | second-to-last byte.
            if (crc16 == ((ret[ret.length - 1] & 0xff) << 8 | ret[ret.length - 2] & 0xff)) {
                System.out.println("校验正确");
                // Overwrites the start of the shared register image with the whole reply, CRC
                // bytes included.
                System.arraycopy(ret, 0, MyApplication.ret, 0, ret.length);
                fanLoopMode = MyApplication.ret[7] & 0x03;          //风循环模式
                startStopCycle = MyApplication.ret[8]&0xFF;               //启停周期
                airFilterEnable = MyApplication.ret[9];            //净化设置
                freezeEnable = MyApplication.ret[10] & 0x01;          //防冻开启/关闭
                isFanModeAirFilterExchange = MyApplication.ret[10] & 0x10;
                pv = MyApplication.ret[11];                        //PV值
                fanType = MyApplication.ret[12];                   //电机类型
                adjHigh = MyApplication.ret[13];      //调整值
                adjLow = MyApplication.ret[14];
                adj = ((adjHigh<<8)+(adjLow&0xFF));
                if(adj > 32767){
                    adj = -(65536-adj);
                }

                filterWarningTimeHigh = MyApplication.ret[39];
                filterWarningTimeLow = MyApplication.ret[40];
                filterWarningTime = ((filterWarningTimeHigh<<8)+(filterWarningTimeLow&0xFF));

                // Widgets may only be touched on the main thread, so the redraw is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initView();
                    }
                });
            } else {
                System.out.println("设备查询失败");
                showQueryFailDialog();
            }

        } else {
            System.out.println("设备查询失败");
            showQueryFailDialog();
        }
    }

    /**
     * The dialog for a failed read, shown on the main thread.
     */
    private void showQueryFailDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder title1 = new AlertDialog.Builder(mContext).setTitle(getString(R.string.advance_setting_query_fail));
                title1.setPositiveButton(getString(R.string.advance_setting_ok), null);
                title1.create().show();
            }
        });
    }

    /**
     * Saves on a worker thread, since the requests block until the device answers.
     */
    private void synchronizeInBackground() {
        // Each press starts a new thread, so repeated presses can send overlapping writes.
        new Thread() {
            public void run() {
                Synchronize();
            }
        }.start();
    }
    /**
     * Builds an 8-byte frame carrying filterWarningTime as two bytes, high then low, followed by
     * the CRC, sends it and checks the reply's CRC. On success it updates ret[39] and ret[40] and
     * closes the screen; otherwise it shows the retry dialog.
     */
    private void writeFilterWarningTime() {
        byte[] cmdio = new byte[8];
        cmdio[0] = 0x01;
        cmdio[1] = 0x06;
        cmdio[2] = 0x00;
        cmdio[3] = 0x12;
        // Only the low 16 bits are sent; example: 1000 becomes 0x03, 0xE8.
        cmdio[4] = (byte) (filterWarningTime >> 8 & 0xFF);
        cmdio[5] = (byte) (filterWarningTime & 0xFF);
        // The CRC covers the first six bytes and is stored low byte first, matching how the
        // replies are checked.
        cmdio[6] = (byte) (MyApplication.Modbus_CRC16(cmdio, cmdio.length - 2) & 0xFF);
        cmdio[7] = (byte) (MyApplication.Modbus_CRC16(cmdio, cmdio.length - 2) >> 8 & 0xFF);
        String cmds = "";
        // Each byte becomes two lowercase hex digits, padded with a leading zero, so 0x06 becomes
        // "06".
        for (int i = 0; i < cmdio.length; i++) {
            String sTmp = Integer.toHexString(cmdio[i] & 0xFF);
            if (sTmp.length() == 1) {
                cmds += "0";
            }
            cmds += sTmp;
        }

        JsonObject jsonObject = openSdkPackaging.passThrough(selectDeviceMac, cmds);
        if (jsonObject.get("code").getAsInt() == 0) {
            System.out.println("参数写入成功");
            String sjson = jsonObject.get("data").getAsString();
            byte[] ret = new byte[sjson.length() / 2];
            for (int i = 0; i < sjson.length() / 2; i++) {
                ret[i] = (byte) Integer.parseInt(sjson.substring(i * 2, i * 2 + 2), 16);
            }

            int crc16 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
            if (crc16 == ((ret[ret.length - 1] & 0xff) << 8 | ret[ret.length - 2] & 0xff)) {
                System.out.println("校验正确");
                // The register image is updated from the sent bytes only after the device's reply
                // checks out.
                MyApplication.ret[39] = cmdio[4];
                MyApplication.ret[40] = cmdio[5];
                // The return skips the retry dialog below, which is reached only when the request
                // or its CRC check fails.
                finish();
                return;
            }
            System.out.println("参数写入失败");
        }
        System.out.println("参数写入失败");
        showRetryDialog();
    }

    /**
     * The dialog for a failed save, shown on the main thread. Retry only dismisses the dialog and
     * the screen stays open; the user must press Back or finish again to resend. Cancel closes the
     * screen.
     */
    private void showRetryDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setTitle(getString(R.string.advance_setting_retry_title));
                builder.setPositiveButton(getString(R.string.advance_setting_retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.setNegativeButton(getString(R.string.advance_setting_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                builder.create().show();
            }
        });
    }

    /**
     * Sends a 17-byte frame whose bytes 7 to 14 mirror ret[7..14], built from the current fields
     * and the motor spinner, with the CRC last. On a reply whose CRC matches, it copies those
     * bytes into MyApplication.ret and goes on to the filter time write; otherwise it shows the
     * retry dialog.
     */
    private void Synchronize() {
        byte[] cmdi = new byte[17];
        cmdi[0] = 0x01;
        cmdi[1] = 0x10;
        cmdi[2] = 0x00;
        cmdi[3] = 0x02;
        cmdi[4] = 0x00;
        cmdi[5] = 0x04;
        cmdi[6] = 0x08;
        cmdi[7] = (byte) (fanLoopMode & 0xFF);
        cmdi[8] = (byte) (startStopCycle & 0xFF);
        cmdi[9] = (byte) (airFilterEnable & 0xFF);
        // Packs the freeze flag into bit 0 and the exchange flag into bit 4; example: freeze on
        // with exchange on gives 0x11.
        cmdi[10] = (byte) ((freezeEnable) | (isFanModeAirFilterExchange != 0 ? 0x10 : 0));
        cmdi[11] = (byte) (pv & 0xFF);
        // The motor type is taken from the spinner's selected item id instead of the fanType
        // field.
        cmdi[12] = (byte) (spinner_fanType.getSelectedItemId() & 0xFF);
        // adj is sent as a 16-bit two's complement value; example: −6 becomes 0xFF, 0xFA, which
        // onCreate decodes back to −6.
        cmdi[13] = (byte) (adj >> 8 & 0xFF);
        cmdi[14] = (byte) (adj & 0xFF);
        cmdi[15] = (byte) (MyApplication.Modbus_CRC16(cmdi, cmdi.length - 2) & 0xFF);
        cmdi[16] = (byte) (MyApplication.Modbus_CRC16(cmdi, cmdi.length - 2) >> 8 & 0xFF);
        String cmds = "";
        for (int i = 0; i < cmdi.length; i++) {
            String sTmp = Integer.toHexString(cmdi[i] & 0xFF);
            if (sTmp.length() == 1) {
                cmds += "0";
            }
            cmds += sTmp;
        }
        //传递参数
        JsonObject jsonObject = openSdkPackaging.passThrough(selectDeviceMac, cmds);
        if (jsonObject.get("code").getAsInt() == 0) {
            String sjson = jsonObject.get("data").getAsString();
            byte[] ret = new byte[sjson.length() / 2];
            for (int i = 0; i < sjson.length() / 2; i++) {
                ret[i] = (byte) Integer.parseInt(sjson.substring(i * 2, i * 2 + 2), 16);
            }
            int crc16 = MyApplication.Modbus_CRC16(ret, ret.length - 2);
            if (crc16 == ((ret[ret.length - 1] & 0xff) << 8 | ret[ret.length - 2] & 0xff)) {
                System.out.println("校验正确");
                MyApplication.ret[7] =cmdi[7];
                MyApplication.ret[8] =cmdi[8];
                MyApplication.ret[9] =cmdi[9];
                MyApplication.ret[10] =cmdi[10];
                MyApplication.ret[11] =cmdi[11];
                MyApplication.ret[12] =cmdi[12];
                MyApplication.ret[13] =cmdi[13];
                MyApplication.ret[14] =cmdi[14];

                // Written only after the block write succeeded. The screen closes once this second
                // write has succeeded too; otherwise it offers the same retry as the block write.
                writeFilterWarningTime();
            } else {
                showRetryDialog();
            }

        } else {
            // A failed request code and a failed CRC check lead to the same retry dialog.
            showRetryDialog();
        }
    }

    /**
     * Wires the widgets to the static fields: the spinners and toggle write their fields directly,
     * the three value text views open the value dialog, and finish and refresh start worker
     * threads.
     */
    private void setListener() {
        mFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchronizeInBackground();
            }

        });

        mRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread() {
                    public void run() {
                        RefreModesh();
                    }
                }.start();
            }

        });
        spinner_freMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 become the freeze bit that Synchronize places in bit 0 of byte
                // 10.
                freezeEnable = (byte)position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        spinner_fanType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fanType = (byte)position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Sets txt_no, the target text view and the dialog's label prefix before opening the
        // dialog, since setting_adjAndTemp reads all three.
        txt_startStopCycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_no = 0;
                txt_set_temp = (TextView) findViewById(R.id.txt_startStopCycle);
                set_temps = getString(R.string.advance_setting_onOffCycleTime_text);
                setting_adjAndTemp();
            }
        });

        txt_adj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_no = 1;
                txt_set_temp = (TextView) findViewById(R.id.txt_adj);
                set_temps = getString(R.string.advance_setting_adj_text);
                setting_adjAndTemp();
            }
        });

        txt_filterWarningTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_no = 2;
                txt_set_temp = (TextView) findViewById(R.id.txt_filterWarningTime);
                set_temps = getString(R.string.advance_setting_filterRunningTime_text);
                setting_adjAndTemp();
            }
        });

        // This listener also runs when initView sets the toggle, so the field may become 1 instead
        // of 0x10; Synchronize sends either as the same bit.
        mTogBtn.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    TimeSchedule.setExchange(true);
                    isFanModeAirFilterExchange = 1;
                } else {
                    TimeSchedule.setExchange(false);
                    isFanModeAirFilterExchange = 0;
                }
            }
        });
    }
}
