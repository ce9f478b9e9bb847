/*
 * Loads the device's loop mode and eight timers from fixed offsets of the shared buffer
 * MyApplication.ret into static fields, shows them as hour:minute labels and toggles, and lets the
 * user edit them. Time pickers change only the static hour and minute fields, and toggles change
 * only TimeSchedule's flags and loopEnable; nothing reaches the device until Synchronize runs from
 * Back or the finish button. Synchronize writes the eight timer registers and, only if that
 * succeeds, calls writeLoop for the loop register, whose success closes the screen. Refresh
 * reloads the buffer from the device and must update, in order, the buffer, the static fields,
 * TimeSchedule's flags and then the views, the same order onCreate and onResume follow.
 */
package com.dorlalia.ventilationSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import cn.com.broadlink.blnetwork.BLNetwork;

import com.dorlalia.ventilationSystem.DVConstants.DVRequestID;
import com.dorlalia.ventilationSystem.modbus.MyApplication;
import com.dorlalia.ventilationSystem.modbus.TimeSchedule;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Screen for the device's loop mode and eight on/off timers. Values are read from the shared reply
 * buffer MyApplication.ret, edited locally, and written back as Modbus frames through BLNetwork
 * passthrough requests. The requests block until the device answers, so they run on worker
 * threads, and dialogs and redraws go back to the main thread.
 */
public class TimeScheduleSettingActivity extends Activity {

	private BLNetwork mBlNetwork;
	private RelativeLayout mFinish;
	private RelativeLayout mRefresh;
	private Spinner spinner;
	private TextView txt_timer1;
	private TextView txt_timer2;
	private TextView txt_timer3;
	private TextView txt_timer4;
	private TextView txt_timer5;
	private TextView txt_timer6;
	private TextView txt_timer7;
	private TextView txt_timer8;
	private String api_id = "api_id";
	private String command = "command";
	private String CODE = "code";
	private String MSG = "msg";
	private static final String COLON = ":";
	
	/**
	 * Copied from MyApplication in onCreate and sent as the "mac" field of every passthrough
	 * request this screen makes.
	 */
	static String selectDeviceMac;
	
	/**
	 * loopMode mirrors ret[17] and only seeds the spinner; writeLoop sends the spinner's selection
	 * instead. loopEnable mirrors ret[18], is set to 0 or 1 by the switch toggle, and is sent as
	 * the second data byte of the loop register.
	 */
	private static int loopMode;
	private static int loopEnable;
	
	/**
	 * Timer hours are kept without their enable bit, so they hold 0..31 after reading; minutes are
	 * kept as read. The fields are static, so they outlive one instance, and onCreate reloads them
	 * from ret every time the screen opens. The Enable fields hold 0 or 1 from bit 7 of each hour
	 * byte.
	 */
	private static int workdayTimerHour1;
	private static int workdayTimerMinute1;
	private static int workdayTimer1Enable;
	private static int workdayTimerHour2;
	private static int workdayTimerMinute2;
	private static int workdayTimer2Enable;
	private static int workdayTimerHour3;
	private static int workdayTimerMinute3;
	private static int workdayTimer3Enable;
	private static int workdayTimerHour4;
	private static int workdayTimerMinute4;
	private static int workdayTimer4Enable;
	
	private static int weekendTimerHour1;
	private static int weekendTimerMinute1;
	private static int weekendTimer1Enable;
	private static int weekendTimerHour2;
	private static int weekendTimerMinute2;
	private static int weekendTimer2Enable;
	private static int weekendTimerHour3;
	private static int weekendTimerMinute3;
	private static int weekendTimer3Enable;
	private static int weekendTimerHour4;
	private static int weekendTimerMinute4;
	private static int weekendTimer4Enable;
	
	
 /**
  * Spinner labels; a label's index is the loop mode number that writeLoop sends, and the spinner
  * listener compares selections against these strings.
  */
 private	String[] loop_mode;

	private Context context = this;
	AlertDialog.Builder builder;
	ToggleButton mTogBtn_switch;
	ToggleButton mTogBtn_workdayEntry1;
	ToggleButton mTogBtn_workdayOutOf1;
	ToggleButton mTogBtn_workdayEntry2;
	ToggleButton mTogBtn_workdayOutOf2;
	ToggleButton mTogBtn_weekendEntry1;
	ToggleButton mTogBtn_weekendOutOf1;
	ToggleButton mTogBtn_weekendEntry2;
	ToggleButton mTogBtn_weekendOutOf2;
	/**
	 * Label that the open time picker writes into; each timer's click handler points it at its own
	 * label before showing the dialog.
	 */
	TextView txt_timer;
	
	int set_temp;
	String set_temps;
	int txt_no;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When Android re-creates this screen from saved state, the whole process is ended
		// instead, so the screen is not rebuilt from restored state.
		if (savedInstanceState != null) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.time_schedule_setting);

		mBlNetwork = MyApplication.mBlNetwork;
		selectDeviceMac = MyApplication.selectDeviceMac;
		
		// Bytes 17 and 18 are the same two bytes that writeLoop sends to register 7 and mirrors
		// back after a successful write.
		loopMode = MyApplication.ret[17];
		loopEnable = MyApplication.ret[18];
		System.out.println("=====loopMode====="+loopMode);
		System.out.println("=====loopEnable====="+loopEnable);
		
		// Masking with 31 keeps the low five bits and drops the enable flag in bit 7: a stored
		// hour byte 0x88 gives hour 8. Minutes are taken as the raw byte.
		workdayTimerHour1 = MyApplication.ret[23]&31;
		workdayTimerMinute1 = MyApplication.ret[24];

		workdayTimerHour2 = MyApplication.ret[25]&31;
		workdayTimerMinute2 = MyApplication.ret[26];
		
		workdayTimerHour3 = MyApplication.ret[27]&31;
		workdayTimerMinute3 = MyApplication.ret[28];
		
		workdayTimerHour4 = MyApplication.ret[29]&31;
		workdayTimerMinute4 = MyApplication.ret[30];
		
		weekendTimerHour1 = MyApplication.ret[31]&31;
		weekendTimerMinute1 = MyApplication.ret[32];
		
		weekendTimerHour2 = MyApplication.ret[33]&31;
		weekendTimerMinute2 = MyApplication.ret[34];
		
		weekendTimerHour3 = MyApplication.ret[35]&31;
		weekendTimerMinute3 = MyApplication.ret[36];
		
		weekendTimerHour4 = MyApplication.ret[37]&31;
		weekendTimerMinute4 = MyApplication.ret[38];
		
		// Must run after ret is final and before initView in onResume, so the toggles show the
		// enable bits the device reported.
		loadTimerFlags();
		
		findView();

		try {
			// Four modes, so spinner positions 0..3 are the only loop mode values writeLoop can
			// send.
			loop_mode = new String[] {"当天","12345+67","123456+7","1234567"};
			ArrayAdapter ad = new ArrayAdapter(this, R.layout.simple_spinner_item, loop_mode);
			if (!ad.isEmpty()) {
				ad.setDropDownViewResource(R.layout.simple_spinner_item2);
				spinner.setAdapter(ad);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		setListener();
	}
	@Override
    protected void onResume() {
		// Redraws from the static fields each time the screen comes to the front, so picker edits
		// made before going to the background are still shown.
		initView();
        super.onResume();
 
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not close the screen by itself; it tries to save. The screen then closes only
		// once writeLoop has succeeded or from the cancel button of the retry dialog.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			synchronizeInBackground();
			return true;
		}
		}
		return super.onKeyDown(keyCode, event);
	}

	private void findView() {
		mFinish = (RelativeLayout) findViewById(R.id.finish);
		mRefresh = (RelativeLayout) findViewById(R.id.refresh);
		spinner = (Spinner) findViewById(R.id.spinner1);
		
		txt_timer1 = (TextView) findViewById(R.id.txt_timer1);
		txt_timer2 = (TextView) findViewById(R.id.txt_timer2);
		txt_timer3 = (TextView) findViewById(R.id.txt_timer3);
		txt_timer4 = (TextView) findViewById(R.id.txt_timer4);
		txt_timer5 = (TextView) findViewById(R.id.txt_timer5);
		txt_timer6 = (TextView) findViewById(R.id.txt_timer6);
		txt_timer7 = (TextView) findViewById(R.id.txt_timer7);
		txt_timer8 = (TextView) findViewById(R.id.txt_timer8);

		mTogBtn_switch = (ToggleButton) findViewById(R.id.mTogBtn_switch);
		mTogBtn_workdayEntry1 = (ToggleButton) findViewById(R.id.mTogBtn1);
		mTogBtn_workdayOutOf1 = (ToggleButton) findViewById(R.id.mTogBtn2);
		mTogBtn_workdayEntry2 = (ToggleButton) findViewById(R.id.mTogBtn3);
		mTogBtn_workdayOutOf2 = (ToggleButton) findViewById(R.id.mTogBtn4);
		mTogBtn_weekendEntry1 = (ToggleButton) findViewById(R.id.mTogBtn5);
		mTogBtn_weekendOutOf1 = (ToggleButton) findViewById(R.id.mTogBtn6);
		mTogBtn_weekendEntry2 = (ToggleButton) findViewById(R.id.mTogBtn7);
		mTogBtn_weekendOutOf2 = (ToggleButton) findViewById(R.id.mTogBtn8);
	}
	private void initView() {

		try {
			spinner.setSelection(loopMode);	
		} catch (Exception ex) {
			 ex.printStackTrace();		
		}
		
		// Only the value 1 turns the switch on; any other value is shown as off.
		if(loopEnable == 1){
			TimeSchedule.setSwitch(true);
		}else{
			TimeSchedule.setSwitch(false);
		}
		
		String show_time;
		String timer11;
		String timer12;
		String timer13;
		String timer14;
		String timer15;
		String timer16;
		String timer17;
		String timer18;
		
		
		//00
		show_time = Integer.toString(workdayTimerMinute1);
		// Single-digit minutes get a leading zero: hour 7 and minute 5 show as 7:05. The hour
		// itself is not padded here.
		if (show_time.length() == 1) {
			show_time = "0" + show_time;
		}
		// The hour is at most 31 here, so masking with 255 leaves it unchanged and both branches
		// give the same text; each branch only sets TimeSchedule's flag to the value it already
		// has.
		if (TimeSchedule.isOn_open1) {
			timer11 = ((Integer.toString((workdayTimerHour1&255)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen1(true);
		} else {
			timer11 = (((Integer.toString(workdayTimerHour1)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen1(false);
		}
		
		//01
		show_time = Integer.toString(workdayTimerMinute2);
		if (show_time.length() == 1) {
			show_time = "0" + show_time;
		}	
		if (TimeSchedule.isOn_open2) {
			timer12 = ((Integer.toString((workdayTimerHour2&255)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen2(true);
		}else{
			timer12 = (((Integer.toString(workdayTimerHour2)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen2(false);
		}
		
		//02
        show_time = Integer.toString(workdayTimerMinute3);
		if (show_time.length() == 1) {
			show_time = "0" + show_time;
		}	
		if (TimeSchedule.isOn_open3) {
			timer13 = ((Integer.toString((workdayTimerHour3&255)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen3(true);	
		}else{
			timer13 = (((Integer.toString(workdayTimerHour3)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen3(false);
		}
    	
		//03
		show_time = Integer.toString(workdayTimerMinute4);
		if (show_time.length() == 1) {
			show_time = "0" + show_time;
		}
		if (TimeSchedule.isOn_open4) {
			timer14 = ((Integer.toString((workdayTimerHour4&255)).concat(COLON)).concat(show_time));	
			TimeSchedule.setOpen4(true);
		}else{
			timer14 = (((Integer.toString(workdayTimerHour4)).concat(COLON)).concat(show_time));	
			TimeSchedule.setOpen4(false);
		}
		
		//04
		show_time = Integer.toString(weekendTimerMinute1);
		if (show_time.length() == 1) {
			show_time = "0" + show_time;
		}
		if (TimeSchedule.isOn_open5) {
			timer15 = ((Integer.toString((weekendTimerHour1&255)).concat(COLON)).concat(show_time));	
			TimeSchedule.setOpen5(true);	
		}else{
			timer15 = (((Integer.toString(weekendTimerHour1)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen5(false);;
		}
		
		//05
		show_time = Integer.toString(weekendTimerMinute2);
		if (show_time.length() == 1) {
			show_time = "0" + show_time;
		}
		if (TimeSchedule.isOn_open6) {
			timer16 = ((Integer.toString((weekendTimerHour2&255)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen6(true);
		}else{
			timer16 = (((Integer.toString(weekendTimerHour2)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen6(false);
		}
		
		//06
		show_time = Integer.toString(weekendTimerMinute3);
		if (show_time.length() == 1) {
			show_time = "0" + show_time;
		}
		if (TimeSchedule.isOn_open7) {
			timer17 = ((Integer.toString((weekendTimerHour3&255)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen7(true);
		}else{
			timer17 = (((Integer.toString(weekendTimerHour3)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen7(false);
		}

		//07
		show_time = Integer.toString(weekendTimerMinute4);
		if (show_time.length() == 1) {
			show_time = "0" + show_time;
		}
		if (TimeSchedule.isOn_open8) {
			timer18 = ((Integer.toString((weekendTimerHour4&255)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen8(true);
		} else {
			timer18 = (((Integer.toString(weekendTimerHour4)).concat(COLON)).concat(show_time));
			TimeSchedule.setOpen8(false);
		}
		
		txt_timer1.setText(timer11);
		txt_timer2.setText(timer12);
		txt_timer3.setText(timer13);
		txt_timer4.setText(timer14);
		txt_timer5.setText(timer15);
		txt_timer6.setText(timer16);
		txt_timer7.setText(timer17);
		txt_timer8.setText(timer18);
		
		// setChecked fires each toggle's change listener from setListener when the state changes,
		// which writes the same flag back to TimeSchedule and, for the switch, sets loopEnable to
		// match; the switch flag was set from loopEnable above, so the two agree.
		mTogBtn_switch.setChecked(TimeSchedule.isOn_switch);
		mTogBtn_workdayEntry1.setChecked(TimeSchedule.isOn_open1);
		mTogBtn_workdayOutOf1.setChecked(TimeSchedule.isOn_open2);
		mTogBtn_workdayEntry2.setChecked(TimeSchedule.isOn_open3);
		mTogBtn_workdayOutOf2.setChecked(TimeSchedule.isOn_open4);
		mTogBtn_weekendEntry1.setChecked(TimeSchedule.isOn_open5);
		mTogBtn_weekendOutOf1.setChecked(TimeSchedule.isOn_open6);
		mTogBtn_weekendEntry2.setChecked(TimeSchedule.isOn_open7);
		mTogBtn_weekendOutOf2.setChecked(TimeSchedule.isOn_open8);
		
		System.out.println("time refresh");
	}
	
	/**
	 * Runs on a worker thread from the refresh button. Only a reply with code 0 and a matching CRC
	 * overwrites the start of MyApplication.ret and the static fields; any other result shows the
	 * query-fail dialog and leaves local edits in place.
	 */
	private void Refresh(){
		JsonObject jsonSendObj = new JsonObject();
		JsonObject jsonObj;

		jsonSendObj.addProperty(api_id, DVRequestID.PASSTHROUGH);
		jsonSendObj.addProperty(command, "passthrough");
		jsonSendObj.addProperty("mac", selectDeviceMac);
		jsonSendObj.addProperty("format", "string");
		String data = "01030000001705c4";
		jsonSendObj.addProperty("data", data);

		String request = jsonSendObj.toString();
        // Blocks until the device answers, which is why Refresh is never called on the main
        // thread.
        String net_return = mBlNetwork.requestDispatch(request);
        
        jsonObj = new JsonParser().parse(net_return).getAsJsonObject();

		// Code 0 means the passthrough reached the device and returned data; any other code is
		// treated as a failed read.
		int code = jsonObj.get(CODE).getAsInt();
		if (code == 0) {
			System.out.println("设备查询成功");
			String outMsg = jsonObj.get("data").getAsString();
			
			// Two hex characters make one byte: "c4" parses to 196 and casts to byte -60. Integer
			// division drops a trailing odd character.
			byte[] ret = new byte[outMsg.length()/2];
			for(int j=0;j<(outMsg.length()/2);j++){
				ret[j] =	(byte)Integer.parseInt(outMsg.substring(2*j, 2*j+2), 16);
			}
			
			// The CRC covers all but the last two bytes, which carry it low byte first: a CRC of
			// 0x1234 matches when the reply ends in 0x34, 0x12.
			int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
			int high = ret[ret.length-1]&0xff;
			int low = ret[ret.length-2]&0xff;
			if (crc == ((high<<8)|low)) {
				System.out.println("校验正确");
				// Overwrites ret from index 0 for the reply's length only; any bytes past that
				// keep their earlier values.
				System.arraycopy(ret, 0, MyApplication.ret, 0, ret.length);
				loopMode = MyApplication.ret[17];
				loopEnable = MyApplication.ret[18];
				
				// Same decoding as onCreate, so a refresh discards any unsaved picker edits.
				workdayTimerHour1 = MyApplication.ret[23]&31;
				workdayTimerMinute1 = MyApplication.ret[24];

				workdayTimerHour2 = MyApplication.ret[25]&31;
				workdayTimerMinute2 = MyApplication.ret[26];
				
				workdayTimerHour3 = MyApplication.ret[27]&31;
				workdayTimerMinute3 = MyApplication.ret[28];
				
				workdayTimerHour4 = MyApplication.ret[29]&31;
				workdayTimerMinute4 = MyApplication.ret[30];
				
				weekendTimerHour1 = MyApplication.ret[31]&31;
				weekendTimerMinute1 = MyApplication.ret[32];
				
				weekendTimerHour2 = MyApplication.ret[33]&31;
				weekendTimerMinute2 = MyApplication.ret[34];
				
				weekendTimerHour3 = MyApplication.ret[35]&31;
				weekendTimerMinute3 = MyApplication.ret[36];
				
				weekendTimerHour4 = MyApplication.ret[37]&31;
				weekendTimerMinute4 = MyApplication.ret[38];
				
				// Flags are reloaded before the redraw so the toggles match the new enable bits.
				loadTimerFlags();
				// Views may only be changed on the main thread, and Refresh runs on a worker
				// thread, so the redraw is posted there.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						initView();
					}
				});
			}else {
				System.out.println("设备查询失败");
				showQueryFailDialog();
			}
		} else {
			System.out.println("设备查询失败");
			showQueryFailDialog();
		}
	}

	/**
	 * Bit 7 of each timer's hour byte in MyApplication.ret is that timer's enable flag; the flags
	 * also go to TimeSchedule, which initView and Synchronize read.
	 */
	private void loadTimerFlags() {
		// Masking with 0xFF first makes the shift work on 0..255: byte 0x88 gives 136 >> 7 = 1,
		// whereas the signed byte -120 shifted by 7 would give -1 and never equal 1.
		workdayTimer1Enable = (MyApplication.ret[23]&0xFF)>>7;
		workdayTimer2Enable = (MyApplication.ret[25]&0xFF)>>7;
		workdayTimer3Enable = (MyApplication.ret[27]&0xFF)>>7;
		workdayTimer4Enable = (MyApplication.ret[29]&0xFF)>>7;
		weekendTimer1Enable = (MyApplication.ret[31]&0xFF)>>7;
		weekendTimer2Enable = (MyApplication.ret[33]&0xFF)>>7;
		weekendTimer3Enable = (MyApplication.ret[35]&0xFF)>>7;
		weekendTimer4Enable = (MyApplication.ret[37]&0xFF)>>7;
		TimeSchedule.setOpen1(workdayTimer1Enable == 1);
		TimeSchedule.setOpen2(workdayTimer2Enable == 1);
		TimeSchedule.setOpen3(workdayTimer3Enable == 1);
		TimeSchedule.setOpen4(workdayTimer4Enable == 1);
		TimeSchedule.setOpen5(weekendTimer1Enable == 1);
		TimeSchedule.setOpen6(weekendTimer2Enable == 1);
		TimeSchedule.setOpen7(weekendTimer3Enable == 1);
		TimeSchedule.setOpen8(weekendTimer4Enable == 1);
	}

	/**
	 * The dialog for a failed read, shown on the main thread.
	 */
	private void showQueryFailDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context)
						.setTitle(R.string.control_device_query_fail);
				builder.setPositiveButton(getString(R.string.yes), null);
				builder.create().show();
			}
		});
	}

	/**
	 * Saves on a worker thread, since the requests block until the device answers.
	 */
	private void synchronizeInBackground() {
		new Thread() {
			public void run() {
				Synchronize();
			}
		}.start();
	}
/**
 * Writes loop mode and loop enable to register 7 and, on a valid reply, copies them into bytes 17
 * and 18 of MyApplication.ret and closes the screen. On a failed request or CRC mismatch it shows
 * the retry dialog.
 */
private void writeLoop(){
	
	// Modbus frame: device address 0x01, function 0x06 (write single register), register 0x0007,
	// two data bytes, then a two-byte CRC, eight bytes in all.
	byte[] sendCommand = new byte[8];
	sendCommand[0] = 0x01;
	sendCommand[1] = 0x06;
	//开始寄存器地址低八位
	sendCommand[2] = 0x00;
	sendCommand[3] = 0x07;

	// ArrayAdapter item ids are positions, so the high data byte is the spinner index 0..3 and the
	// low byte is loopEnable.
	sendCommand[4] = (byte)(spinner.getSelectedItemId()&0xff);
	sendCommand[5] = (byte)(loopEnable&0xff);
	
	// The CRC covers the first six bytes and is stored low byte first: 0x1234 puts 0x34 in byte 6
	// and 0x12 in byte 7. Both calls get the same input, so they return the same value.
	sendCommand[6] = (byte)(MyApplication.Modbus_CRC16(sendCommand, sendCommand.length-2)&0xff);
	sendCommand[7] = (byte)((MyApplication.Modbus_CRC16(sendCommand, sendCommand.length-2)>>8)&0xff);

	// Each byte becomes two lowercase hex digits, with a leading zero for values under 16: 0x06
	// gives "06", so eight bytes make 16 characters.
	String sendCommand_str = "";
	for(int j=0;j<sendCommand.length;j++){
		String temp = Integer.toHexString(sendCommand[j]&0xff);
		if (temp.length()==1) {
			sendCommand_str +="0";
		}
		sendCommand_str += temp;	
	}
	System.out.println(sendCommand_str);
	
	JsonObject jsonSendObj = new JsonObject();
	JsonObject jsonObj;

	jsonSendObj.addProperty(api_id, DVRequestID.PASSTHROUGH);
	jsonSendObj.addProperty(command, "passthrough");
	jsonSendObj.addProperty("mac", selectDeviceMac);
	jsonSendObj.addProperty("format", "string");
	jsonSendObj.addProperty("data", sendCommand_str);

	String request = jsonSendObj.toString();
	// Blocks until the device answers; writeLoop is only reached from Synchronize on a worker
	// thread.
	String net_return = mBlNetwork.requestDispatch(request);
   
   jsonObj = new JsonParser().parse(net_return).getAsJsonObject();
    System.out.println(jsonObj.toString());

	int code = jsonObj.get(CODE).getAsInt();
	if (code == 0) {
		System.out.println("参数写入成功");
		String outMsg = jsonObj.get("data").getAsString();
		
		// Same hex decoding and CRC check as Refresh, applied to the write's echo reply.
		byte[] ret = new byte[outMsg.length()/2];
		for(int j=0;j<(outMsg.length()/2);j++){
			ret[j] =	(byte)Integer.parseInt(outMsg.substring(2*j, 2*j+2), 16);
		}
		
		int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
		int high = ret[ret.length-1]&0xff;
		int low = ret[ret.length-2]&0xff;
		
		if (crc == ((high<<8)|low)) {
			System.out.println("校验正确");
			// The buffer is updated only after a verified reply, so a later onCreate or Refresh
			// sees the mode and enable the device accepted.
			MyApplication.ret[17] = sendCommand[4];
			MyApplication.ret[18] = sendCommand[5];		
			// Success ends the screen here, and the return keeps the failure path below from
			// running.
			finish();
			return;
		}
		System.out.println("参数写入失败");
	}
	System.out.println("参数写入失败");
	// Reached on a non-zero code or a CRC mismatch; the buffer keeps its old loop bytes.
	showRetryDialog();
	
}	

/**
 * The dialog for a failed save, shown on the main thread: retry only closes it, so the next Back
 * or finish sends again, and cancel closes the screen.
 */
private void showRetryDialog(){
	runOnUiThread(new Runnable() {
		@Override
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(getString(R.string.advance_setting_retry_title));
			builder.setPositiveButton(
					getString(R.string.advance_setting_retry),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			builder.setNegativeButton(
					getString(R.string.advance_setting_cancel),
					new DialogInterface.OnClickListener() {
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
	 * Sends all eight timers to the device and, on a valid reply, mirrors them into
	 * MyApplication.ret. It then writes the loop register, which closes the screen. On a failed
	 * request or CRC mismatch it shows the retry dialog, as writeLoop does.
	 */
	private void Synchronize(){
		// Modbus frame: address 0x01, function 0x10 (write multiple registers), start register
		// 0x000A, 8 registers, 16 data bytes, eight hour/minute pairs, then the CRC: 7 + 16 + 2 =
		// 25 bytes.
		byte[] sendCommand = new byte[25];
		sendCommand[0] = 0x01;
		sendCommand[1] = 0x10;
		//开始寄存器地址低八位
		sendCommand[2] = 0x00;
		sendCommand[3] = 0x0A;
        //寄存器的数量即数据长度,单位为word
        sendCommand[4] = 0x00;
        sendCommand[5] = 0x08;
        //数据字节数，下面是传输的数据
        sendCommand[6] = 0x10;
        // The enable flag goes back into bit 7 of the hour byte, the inverse of the reads with 31
        // and >> 7: hour 8 enabled gives 0x88, disabled gives 0x08.
        if (TimeSchedule.isOn_open1) {
            sendCommand[7] = (byte)(workdayTimerHour1|0x80);
		} else {
		    sendCommand[7] = (byte)(workdayTimerHour1);
		}
		sendCommand[8] = (byte)(workdayTimerMinute1&0xff);
		if (TimeSchedule.isOn_open2) {
            sendCommand[9] = (byte)(workdayTimerHour2|0x80);
		} else {
		    sendCommand[9] = (byte)(workdayTimerHour2);
		}
		sendCommand[10] = (byte)(workdayTimerMinute2&0xff);
		
		if (TimeSchedule.isOn_open3) {
            sendCommand[11] = (byte)(workdayTimerHour3|0x80);
		} else {
		    sendCommand[11] = (byte)(workdayTimerHour3);
		}
		sendCommand[12] = (byte)(workdayTimerMinute3&0xff);
		
		if (TimeSchedule.isOn_open4) {
            sendCommand[13] = (byte)(workdayTimerHour4|0x80);
		} else {
		    sendCommand[13] = (byte)(workdayTimerHour4);
		}
		sendCommand[14] = (byte)(workdayTimerMinute4&0xff);
		
		if (TimeSchedule.isOn_open5) {
            sendCommand[15] = (byte)(weekendTimerHour1|0x80);
		} else {
		    sendCommand[15] = (byte)(weekendTimerHour1);
		}
		sendCommand[16] = (byte)(weekendTimerMinute1&0xff);
		
		if (TimeSchedule.isOn_open6) {
            sendCommand[17] = (byte)(weekendTimerHour2|0x80);
		} else {
		    sendCommand[17] = (byte)(weekendTimerHour2);
        }
        sendCommand[18] = (byte)(weekendTimerMinute2&0xff);
		
		if (TimeSchedule.isOn_open7) {
            sendCommand[19] = (byte)(weekendTimerHour3|0x80);
		} else {
		    sendCommand[19] = (byte)(weekendTimerHour3);
		}
		sendCommand[20] = (byte)(weekendTimerMinute3&0xff);
		
		if (TimeSchedule.isOn_open8) {
            sendCommand[21] = (byte)(weekendTimerHour4|0x80);
		} else {
            sendCommand[21] = (byte)(weekendTimerHour4);
		}
		sendCommand[22] = (byte)(weekendTimerMinute4&0xff);
        //CRC校验
        sendCommand[23] = (byte)(MyApplication.Modbus_CRC16(sendCommand, sendCommand.length-2)&0xff);
		sendCommand[24] = (byte)((MyApplication.Modbus_CRC16(sendCommand, sendCommand.length-2)>>8)&0xff);

		// Hex encoding with zero padding, giving 50 characters for the 25 bytes.
		String sendCommand_str = "";
		for(int j=0;j<sendCommand.length;j++){
			String temp = Integer.toHexString(sendCommand[j]&0xff);
			if (temp.length()==1) {
				sendCommand_str +="0";
			}
			sendCommand_str += temp;	
		}
		System.out.println(sendCommand_str);
		
		JsonObject jsonSendObj = new JsonObject();
		JsonObject jsonObj;

		jsonSendObj.addProperty(api_id, DVRequestID.PASSTHROUGH);
		jsonSendObj.addProperty(command, "passthrough");
		jsonSendObj.addProperty("mac", selectDeviceMac);
		jsonSendObj.addProperty("format", "string");
		jsonSendObj.addProperty("data", sendCommand_str);

		String request = jsonSendObj.toString();
        String net_return = mBlNetwork.requestDispatch(request);
        
        jsonObj = new JsonParser().parse(net_return).getAsJsonObject();
        System.out.println(jsonObj.toString());

		int code = jsonObj.get(CODE).getAsInt();
		// Same success test as writeLoop: code 0 and then a matching CRC on the decoded reply.
		if (code == 0) {
			System.out.println("参数写入成功");
			String outMsg = jsonObj.get("data").getAsString();
			
			byte[] ret = new byte[outMsg.length()/2];
			for(int j=0;j<(outMsg.length()/2);j++){
				ret[j] =	(byte)Integer.parseInt(outMsg.substring(2*j, 2*j+2), 16);
			}
			
			int crc = MyApplication.Modbus_CRC16(ret, ret.length-2);
			int high = ret[ret.length-1]&0xff;
			int low = ret[ret.length-2]&0xff;
			
			if (crc == ((high<<8)|low)) {
				System.out.println("校验正确");
				
				// Frame bytes 7..22 go to ret[23..38] unchanged, so each hour byte keeps its
				// enable bit in the layout that loadTimerFlags and the hour masking expect.
				MyApplication.ret[23] = sendCommand[7];
				MyApplication.ret[24] = sendCommand[8];
				
				MyApplication.ret[25] = sendCommand[9];
				MyApplication.ret[26] = sendCommand[10];
				
				MyApplication.ret[27] = sendCommand[11];
				MyApplication.ret[28] = sendCommand[12];
				
				MyApplication.ret[29] = sendCommand[13];
				MyApplication.ret[30] = sendCommand[14];
				
				MyApplication.ret[31] = sendCommand[15];
				MyApplication.ret[32] = sendCommand[16];
				
				MyApplication.ret[33] = sendCommand[17];
				MyApplication.ret[34] = sendCommand[18];
				
				MyApplication.ret[35] = sendCommand[19];
				MyApplication.ret[36] = sendCommand[20];
				
				MyApplication.ret[37] = sendCommand[21];
				MyApplication.ret[38] = sendCommand[22];
				
				// The loop register is written only after the timer block has succeeded, and the
				// screen closes once that write has succeeded too.
				writeLoop();
				return;
			}
			System.out.println("参数写入失败");
		}
		System.out.println("参数写入失败");
		// On failure writeLoop is not called, so the loop register and ret[17..18] stay as they
		// were.
		showRetryDialog();
	}

	/**
	 * Every handler runs on the main thread; the two that talk to the device start worker threads
	 * because requestDispatch blocks.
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
				// A new thread for each press; Refresh posts its redraw back to the main thread.
				new Thread() {
					public void run() {
						Refresh();
					}
				}.start();
				
			}
		});
		
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	// Positions 0 and 3 hide the weekend row and 1 and 2 show it, matched by label
		    	// text. INVISIBLE keeps the row's space, and Synchronize still sends the four
		    	// weekend timers whatever mode is chosen.
		    	LinearLayout weekend =(LinearLayout) findViewById(R.id.txt_weekend);
		    String selected = parent.getItemAtPosition(position).toString(); 
		    if ((selected.equalsIgnoreCase(loop_mode[0]))||(selected.equalsIgnoreCase(loop_mode[3]))) {
				weekend.setVisibility(View.INVISIBLE);
			} else {
				if((selected.equalsIgnoreCase(loop_mode[1]))||(selected.equalsIgnoreCase(loop_mode[2]))){
					weekend.setVisibility(View.VISIBLE);
				}
			}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
		
		txt_timer1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// The shared target is set before the dialog opens, and the callback writes
					// into it; this resolves to the same view as txt_timer1.
					txt_timer = (TextView) findViewById(R.id.txt_timer1);
					TimePickerDialog x = new TimePickerDialog(TimeScheduleSettingActivity.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									// The 24-hour picker gives hours 0..23, which fit below the
									// enable bit; the enable flag is not touched, and nothing is
									// sent until Synchronize. Picking 14:05 shows "14:05".
									workdayTimerHour1 = hourOfDay;
									workdayTimerMinute1 = minute;
									String show_minute = Integer.toString(workdayTimerMinute1);
									if (show_minute.length() == 1) {
										show_minute = "0" + show_minute;
									}
									String show_hour = Integer.toString((workdayTimerHour1));									
									txt_timer.setText((show_hour.concat(COLON)).concat(show_minute));
								}
							}, workdayTimerHour1, workdayTimerMinute1, true);
					x.show();
			}
		});
		
		txt_timer2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Workday timer 2, which Synchronize sends in frame bytes 9 and 10 and mirrors
					// to ret[25] and ret[26].
					txt_timer = (TextView) findViewById(R.id.txt_timer2);
					TimePickerDialog x = new TimePickerDialog(TimeScheduleSettingActivity.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									workdayTimerHour2 = hourOfDay;
									workdayTimerMinute2 = minute;
									String show_minute = Integer.toString(workdayTimerMinute2);
									if (show_minute.length() == 1) {
										show_minute = "0" + show_minute;
									}
									String show_hour = Integer.toString((workdayTimerHour2));
									
									txt_timer.setText((show_hour.concat(COLON)).concat(show_minute));
								}
							}, workdayTimerHour2, workdayTimerMinute2, true);
					x.show();
			}
		});
		
		txt_timer3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Workday timer 3, frame bytes 11 and 12, mirrored to ret[27] and ret[28].
					txt_timer = (TextView) findViewById(R.id.txt_timer3);
					TimePickerDialog x = new TimePickerDialog(TimeScheduleSettingActivity.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									workdayTimerHour3 = hourOfDay;
									workdayTimerMinute3 = minute;
									String show_minute = Integer.toString(workdayTimerMinute3);
									if (show_minute.length() == 1) {
										show_minute = "0" + show_minute;
									}
									String show_hour = Integer.toString((workdayTimerHour3));
									
									txt_timer.setText((show_hour.concat(COLON)).concat(show_minute));
								}
							}, workdayTimerHour3, workdayTimerMinute3, true);
					x.show();
			}
		});
		
		txt_timer4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Workday timer 4, frame bytes 13 and 14, mirrored to ret[29] and ret[30].
					txt_timer = (TextView) findViewById(R.id.txt_timer4);
					TimePickerDialog x = new TimePickerDialog(TimeScheduleSettingActivity.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									workdayTimerHour4 = hourOfDay;
									workdayTimerMinute4 = minute;
									String show_minute = Integer.toString(workdayTimerMinute4);
									if (show_minute.length() == 1) {
										show_minute = "0" + show_minute;
									}
									String show_hour = Integer.toString((workdayTimerHour4));
									
									txt_timer.setText((show_hour.concat(COLON)).concat(show_minute));
								}
							}, workdayTimerHour4, workdayTimerMinute4, true);
					x.show();
			}
		});
		
		txt_timer5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Weekend timer 1, frame bytes 15 and 16, mirrored to ret[31] and ret[32].
					txt_timer = (TextView) findViewById(R.id.txt_timer5);
					TimePickerDialog x = new TimePickerDialog(TimeScheduleSettingActivity.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									weekendTimerHour1 = hourOfDay;
									weekendTimerMinute1 = minute;
									String show_minute = Integer.toString(weekendTimerMinute1);
									if (show_minute.length() == 1) {
										show_minute = "0" + show_minute;
									}
									String show_hour = Integer.toString((weekendTimerHour1));
									
									txt_timer.setText((show_hour.concat(COLON)).concat(show_minute));
								}
							}, weekendTimerHour1, weekendTimerMinute1, true);
					x.show();
			}
		});
		
		txt_timer6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Weekend timer 2, frame bytes 17 and 18, mirrored to ret[33] and ret[34].
					txt_timer = (TextView) findViewById(R.id.txt_timer6);
					TimePickerDialog x = new TimePickerDialog(TimeScheduleSettingActivity.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									weekendTimerHour2 = hourOfDay;
									weekendTimerMinute2 = minute;
									String show_minute = Integer.toString(weekendTimerMinute2);
									if (show_minute.length() == 1) {
										show_minute = "0" + show_minute;
									}
									String show_hour = Integer.toString((weekendTimerHour2));
									txt_timer.setText((show_hour.concat(COLON)).concat(show_minute));
								}
							}, weekendTimerHour2, weekendTimerMinute2, true);
					x.show();
			}
		});
		
		txt_timer7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Weekend timer 3, frame bytes 19 and 20, mirrored to ret[35] and ret[36].
					txt_timer = (TextView) findViewById(R.id.txt_timer7);
					TimePickerDialog x = new TimePickerDialog(TimeScheduleSettingActivity.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									weekendTimerHour3 = hourOfDay;
									weekendTimerMinute3 = minute;
									String show_minute = Integer.toString(weekendTimerMinute3);
									if (show_minute.length() == 1) {
										show_minute = "0" + show_minute;
									}
									String show_hour = Integer.toString((weekendTimerHour3));
									
									txt_timer.setText((show_hour.concat(COLON)).concat(show_minute));
								}
							}, weekendTimerHour3, weekendTimerMinute3, true);
					x.show();
			}
		});
		
		txt_timer8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Weekend timer 4, frame bytes 21 and 22, mirrored to ret[37] and ret[38].
					txt_timer = (TextView) findViewById(R.id.txt_timer8);
					TimePickerDialog x = new TimePickerDialog(TimeScheduleSettingActivity.this,
							new TimePickerDialog.OnTimeSetListener() {
								@Override
								public void onTimeSet(TimePicker view,
										int hourOfDay, int minute) {
									weekendTimerHour4 = hourOfDay;
									weekendTimerMinute4 = minute;
									String show_minute = Integer.toString(weekendTimerMinute4);
									if (show_minute.length() == 1) {
										show_minute = "0" + show_minute;
									}
									String show_hour = Integer.toString((weekendTimerHour4));
									txt_timer.setText((show_hour.concat(COLON)).concat(show_minute));
								}
							}, weekendTimerHour4, weekendTimerMinute4, true);
					x.show();
			}
		});
		
		// loopEnable set here becomes the low data byte of the loop register in writeLoop;
		// TimeSchedule's switch flag is kept in step with it.
		mTogBtn_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					TimeSchedule.setSwitch(true);
					loopEnable = 1;
				} else {	
					TimeSchedule.setSwitch(false);
					loopEnable = 0;
				}
			}
		});
		
		// Toggles change only TimeSchedule's flags; Synchronize reads them to set or clear bit 7
		// of each hour byte. This one controls workday timer 1 (txt_timer1).
		mTogBtn_workdayEntry1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					TimeSchedule.setOpen1(true);
				} else {	
					TimeSchedule.setOpen1(false);
				}
			}
		});
		
		// Flag 2 controls workday timer 2 (txt_timer2).
		mTogBtn_workdayOutOf1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					TimeSchedule.setOpen2(true);
				} else {	
					TimeSchedule.setOpen2(false);
				}
			}
		});
		
		// Flag 3 controls workday timer 3 (txt_timer3).
		mTogBtn_workdayEntry2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					TimeSchedule.setOpen3(true);
				} else {	
					TimeSchedule.setOpen3(false);
				}
			}
		});
		
		// Flag 4 controls workday timer 4 (txt_timer4).
		mTogBtn_workdayOutOf2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					TimeSchedule.setOpen4(true);
				} else {	
					TimeSchedule.setOpen4(false);
				}
			}
		});
		
		// Flag 5 controls weekend timer 1 (txt_timer5).
		mTogBtn_weekendEntry1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					TimeSchedule.setOpen5(true);
				} else {	
					TimeSchedule.setOpen5(false);
				}
			}
		});
		
		// Flag 6 controls weekend timer 2 (txt_timer6).
		mTogBtn_weekendOutOf1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					TimeSchedule.setOpen6(true);
				} else {	
					TimeSchedule.setOpen6(false);
				}
			}
		});
		
		// Flag 7 controls weekend timer 3 (txt_timer7).
		mTogBtn_weekendEntry2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					TimeSchedule.setOpen7(true);
				} else {	
					TimeSchedule.setOpen7(false);
				}
			}
		});
		
		// Flag 8 controls weekend timer 4 (txt_timer8).
		mTogBtn_weekendOutOf2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					TimeSchedule.setOpen8(true);
				} else {	
					TimeSchedule.setOpen8(false);
				}
			}
		});
	}
}
