/*
 * Sends the Wi-Fi name and password the user typed to nearby devices through the SDK's easy-config
 * call. It then decides whether a new device joined by comparing device lists probed before and
 * after the attempt. On start, a background thread fills allProbeListQIAN as a baseline until a
 * 10-second timer or the Start button stops it. Start runs easyConfig on its own thread; on a
 * non-zero SDK code that thread keeps filling allProbeList until a 15-second check on the main
 * thread compares the two lists. Messages 257 and 258 open and close the progress dialog, and
 * closing it always runs Cancel_easyConfig.
 */
package com.dorlalia.ventilationSystem;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dorlalia.ventilationSystem.DVConstants.DVConstants;
import com.dorlalia.ventilationSystem.DVConstants.DVRequestID;
import com.dorlalia.ventilationSystem.ap_config.APConfigActivity;
import com.dorlalia.ventilationSystem.openSdkPackaging.openSdkPackaging;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ConfigDeviceActivity extends Activity {
	private Context mContext=this;
	private RelativeLayout mFinish;
	private RelativeLayout mApConfig;
	private TextView mTitle;
	private Button mBtnEasyConfig;
	private EditText mEtWifiSSIDEditText;
	private EditText mEtWifiPasswordEditText;
	private TextView tv_help;
	private CheckBox mShowPassword;
	private Dialog progressbarDialog;
	private SharedPreferences sp;
	private String gateway;
	/**
	 * Started once per activity instance in onStart; after its loop ends it is not restarted, so
	 * the baseline is gathered only once.
	 */
	MyThread mMyThread;
	/**
	 * Keeps MyThread probing into the baseline list; cleared by the 10-second timer, the Start
	 * button and onDestroy.
	 */
	boolean cycleQIAN=true;
	/**
	 * Keeps the easyConfig worker probing into allProbeList; cleared by the 15-second check and by
	 * Cancel_easyConfig.
	 */
	boolean cycle=true;
	boolean isShowGDPR=false;
	/**
	 * Devices seen before the attempt. After a success it is replaced by the post-attempt list, so
	 * the next attempt compares against that list.
	 */
	ArrayList<DeviceInfo> allProbeListQIAN = new ArrayList<>();
	/**
	 * Devices seen during the attempt; guarded by synchronizing on the list itself, because the
	 * worker writes it while the main-thread check reads and clears it.
	 */
	ArrayList<DeviceInfo> allProbeList = new ArrayList<>();
	/**
	 * Set by the dialog's cancel text and cleared by Start; easyConfig reads it after the SDK call
	 * returns and then skips the result handling.
	 */
	boolean isByUesrCancle=false;
	/**
	 * Created with the activity on the main thread, so the delayed check posted from the worker
	 * runs there and can show toasts.
	 */
	Handler handler2 = new Handler();
	private ArrayList<DeviceInfo> deviceArrayList;

	/**
	 * Messages arrive from worker threads and the main thread alike and are handled on the main
	 * thread: 257 opens the progress dialog, and 258 closes it and restores the Start label.
	 */
	Handler myHandler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 258:
					// The guard also ends a chain: dismissing runs Cancel_easyConfig, which sends
					// 258 again, and the second pass finds the dialog already closed.
					if(progressbarDialog.isShowing()){
						progressbarDialog.dismiss();
					}
					mBtnEasyConfig.setBackgroundResource(R.drawable.start_config);
					mBtnEasyConfig.setText(getString(R.string.start));
					break;
				case 257:
					Toast.makeText(mContext, getString(R.string.config_device_add_waiting), Toast.LENGTH_SHORT).show();
					// A new dialog is built for each attempt, replacing the previous instance.
					creatDialog(getString(R.string.loading_dialog));
					// Whatever closes the dialog, including 258 and the cancel text, also stops
					// the probing and calls the SDK cancel.
					progressbarDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							Cancel_easyConfig();
						}
					});
					progressbarDialog.show();
					mBtnEasyConfig.setBackgroundResource(R.drawable.start_config);
					mBtnEasyConfig.setText(getString(R.string.start_cancel));
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When the activity is being restored from saved state, the whole process is killed, so no
		// restored instance continues.
		if(savedInstanceState!=null)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		//去掉标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.config_device_layout);
		// The "showButton" flag here decides whether the AP config entry is visible; the long
		// presses on the title and on the entry write it.
		sp = getSharedPreferences("apconfig", Context.MODE_PRIVATE);
		findView();
		setListener();
	}

	public void timeout()
	{
		// Bounds the baseline probe to about 10 seconds; each onStart posts another timer, which
		// only clears the flag again.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				cycleQIAN=false;
			}
		},10000);
	}

	@Override
	protected void onStart() {
		timeout();
		// The null check keeps one baseline thread per instance, so later onStart calls do not
		// restart it.
		if (mMyThread==null)
		{
			mMyThread=new MyThread();
			mMyThread.start();
		}
		super.onStart();
	}
	class MyThread extends Thread {
		@Override
		public void run() {
			/**
			 * allProbeListQIAN保存的为之前的设备列表,分开，否则会导致后边分析的时候为当前的列表
			 * allProbeList保存设备列表进行分析
			 * */
			while (cycleQIAN)
			{
				probeListQIAN();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		initView();
	}
	@Override
	protected void onDestroy() {
		// MyThread reads the flag only between probes, so it stops after its current probe.
		cycleQIAN=false;
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Cancel_easyConfig is reached only while the dialog is shown; a non-zero code
			// consumes the key and the screen stays open.
			if (progressbarDialog != null && progressbarDialog.isShowing() && Cancel_easyConfig() != 0) {
				// 不执行父类点击事件
				return true;
			}
		}

		// 继续执行父类其他点击事件
		return super.onKeyDown(keyCode, event);
	}

	public void findView()
	{
		mFinish =(RelativeLayout) findViewById(R.id.finish);
		mApConfig=(RelativeLayout)findViewById(R.id.ap_cofig);
		if(sp.getBoolean("showButton", false))
		{
			mApConfig.setVisibility(View.VISIBLE);
		}else
		{
			mApConfig.setVisibility(View.GONE);
		}
		mTitle=(TextView)findViewById(R.id.title);
		mEtWifiSSIDEditText = (EditText)findViewById(R.id.ssid);
		mEtWifiPasswordEditText = (EditText)findViewById(R.id.password);
		mShowPassword = (CheckBox)findViewById(R.id.pass_show);
		mBtnEasyConfig = (Button)findViewById(R.id.btn_start);
		tv_help = (TextView)findViewById(R.id.tv_help);
	}


	public void initView(){
		 /*适配Android6.0版本定位权限申请*/
		int permission_loaction = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
		int permission_loaction_coarse = ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION);
		// initNet needs both fine and coarse location. Without them the user is asked first, and
		// initNet then runs only from the permission callback.
		if (permission_loaction == PackageManager.PERMISSION_GRANTED&&permission_loaction_coarse == PackageManager.PERMISSION_GRANTED) {
			initNet();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(getString(R.string.apply_for_permission));
			builder.setMessage(getString(R.string.apply_for_permission2));
			builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ActivityCompat.requestPermissions(ConfigDeviceActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION},DVRequestID.REQUESTCODE_PERMISSION_LOCATION);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(mContext,getString(R.string.not_authorized),Toast.LENGTH_SHORT).show();
				}
			});
			builder.show();
		}

	}

	//重写Activity接收回调
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result is checked, which is fine location given the order requested in
		// initView.
		if (requestCode == DVRequestID.REQUESTCODE_PERMISSION_LOCATION) {
			//获取用户授权请求返回状态
			if (grantResults.length > 0&&( grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				//用户同意了权限请求，初始化需要用到对应权限的内容
				initNet();
			} else {
				Toast.makeText(mContext,getString(R.string.not_authorized),Toast.LENGTH_SHORT).show();
			}
		}
	}



	private void initNet() {
		NetworkUtil net=new NetworkUtil(mContext);
		// Prefills the SSID field from the current connection, where the user can still edit it,
		// and stores the gateway for the next easyConfig call.
		String ss = net.getWIFISSID(this);
		net.startScan();
		mEtWifiSSIDEditText.setText(ss);
		tv_help.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
		gateway = net.getGateWay();
	}

	/**
	 * 点击"开始"按钮后开始配网
	 * 配网未成功时，15秒内不断获取列表，
	 * 15秒超时后分析是否有新设备，没有则弹出"配网失败"
	 * */
	public   void easyConfig( String ssid,  String pwd,  String gateway, int timeout )
	{
		// Runs on the worker thread started by Start, which waits here for the SDK result; the
		// caller passes 1 as timeout.
		JsonObject deviceR = openSdkPackaging.easyConfig(ssid, pwd, gateway, timeout);
		int code = deviceR.get(DVConstants.CODE).getAsInt();
		String msg = deviceR.get(DVConstants.MSG).getAsString();
		/*用户手动取消后*/
		if(isByUesrCancle)
		{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, R.string.unconfigure, Toast.LENGTH_SHORT).show();
				}
			});
		}else /*如果没有取消则走以下逻辑*/
		{
			// Code 0 counts as success at once; any other code falls through to the
			// probe-and-compare path.
			if(code==0)
			{
				myHandler.sendEmptyMessage(258);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(mContext, R.string.toast_probe_to_show_new_device, Toast.LENGTH_SHORT).show();
					}});
			}else
			{
				// Keeps this worker thread probing until the delayed check below clears cycle. It is
				// set before the check is posted, so a cancel in between still ends the loop.
				cycle=true;
				handler2.postDelayed(new Runnable() {
					@Override
					public void run() {
						cycle=false;
						myHandler.sendEmptyMessage(258);
						// The worker may still be inside probeList; the two take turns on the list.
						synchronized (allProbeList) {
							// An empty list means no device answered during the attempt, which
							// counts as failure.
							if (allProbeList.isEmpty())
							{
								Log.e("doing","1");
								Toast.makeText(mContext, getString(R.string.config_device_add_fail), Toast.LENGTH_SHORT).show();
							}else
							{
								boolean contained=false;
								for(int a = 0;a<allProbeList.size();a++)
								{
									// A device counts as new when its key matches no baseline
									// entry, even though both lists are merged by MAC.
									boolean contained1=true;
									DeviceInfo data=allProbeList.get(a);
									for (int b=0;b<allProbeListQIAN.size();b++)
									{
										if(data.getKey().equals(allProbeListQIAN.get(b).getKey()))
										{
											contained1=false;
										}
									}
									if(contained1)
									{
										Log.e("doing666","2");
										Toast.makeText(mContext, R.string.toast_probe_to_show_new_device, Toast.LENGTH_SHORT).show();
										contained=true;
										// On a new device the lists roll forward: the baseline
										// takes the current list, and the current list is emptied,
										// which also ends the outer loop. Example: baseline keys
										// A,B and current A,B,C give one success toast and a
										// baseline of A,B,C.
										allProbeListQIAN.clear();
										allProbeListQIAN.addAll(allProbeList);
										allProbeList.clear();
									}
								}
								if(!contained)
								{
									Log.e("doing666","3");
									Toast.makeText(mContext, getString(R.string.config_device_add_fail), Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}, 15000);
				// Polls the SDK on this worker without pause until the check or a cancel clears
				// cycle; easyConfig returns only then.
				while (cycle)
				{
					probeList();
				}
			}
		}


	}
	public Integer Cancel_easyConfig(){
		// Resets the UI before asking the SDK, so the button is restored even if cancelling fails.
		// Callers treat a non-zero code as "stay on screen". A pending 15 s check and the probing
		// end here too, so neither outlives the attempt and meets the next one.
		handler2.removeCallbacksAndMessages(null);
		cycle=false;
		myHandler.sendEmptyMessage(258);
		JsonObject deviceR = openSdkPackaging.CancelEasyConfig();
		int code = deviceR.get(DVConstants.CODE).getAsInt();
		String msg = deviceR.get(DVConstants.MSG).getAsString();
		return code;
	}

	public void setListener(){
		mFinish.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel is attempted only while an attempt's dialog is shown; otherwise the
				// screen closes at once.
				if (progressbarDialog != null && progressbarDialog.isShowing() && Cancel_easyConfig() != 0) {
					return;
				}
				finish();
			}
		});
		// A long press on the title reveals the AP config entry and keeps it visible across
		// launches; a long press on the entry hides it again.
		mTitle.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Editor editor = sp.edit() ;
				editor.putBoolean("showButton", true) ;
				editor.commit(); ;
				mApConfig.setVisibility(View.VISIBLE);
				return true;
			}
		});
		mApConfig.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing here also ends the baseline thread through onDestroy.
				startActivity(new Intent(mContext,APConfigActivity.class));
				finish();
			}
		});
		mApConfig.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Editor editor = sp.edit() ;
				editor.putBoolean("showButton", false) ;
				editor.commit(); ;
				mApConfig.setVisibility(View.GONE);
				return true;
			}
		});
		mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {
				if (isChecked) {
					mEtWifiPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					mEtWifiPasswordEditText.setSelection(mEtWifiPasswordEditText.getText().length());
				} else{
					mEtWifiPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mEtWifiPasswordEditText.setSelection(mEtWifiPasswordEditText.getText().length());
				}
			}
		});

		mBtnEasyConfig.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The baseline probe stops at once, so the device being configured is not counted
				// as already present.
				isByUesrCancle=false;
				cycleQIAN=false;

				// A second press while the dialog is shown does nothing; cancelling goes through
				// the dialog's cancel text.
				if (progressbarDialog != null && progressbarDialog.isShowing()) {
					return;
				} else {
					// The SDK call and the probe loop block, so they run off the main thread; the
					// field values are read inside that thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							final String ssid = mEtWifiSSIDEditText.getText().toString();
							final String pwd = mEtWifiPasswordEditText.getText().toString();
							System.out.println("gateway by tester:"+gateway);
							easyConfig( ssid, pwd, gateway, 1 );
						}
					}).start();
					// The dialog opens right after the thread starts, not after the SDK returns.
					myHandler.sendEmptyMessage(257);
				}
			}

		});
		tv_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(mContext).setTitle(getString(R.string.config_device_check))
						.setMessage(getString(R.string.config_device_help_info))
						.setPositiveButton(getString(R.string.yes), null)
						.create()
						.show();
			}
		});
	}

	public  void probeList()
	{
		Log.e("doing","doing2");
		ArrayList<DeviceInfo> deviceInfoArrayList = openSdkPackaging.probeList();
		// The merge holds the list, so the 15 s check and a second worker wait for it.
		synchronized (allProbeList) {
			// On the first probe of an empty list all results are copied in; the loop below then
			// matches each one to itself by MAC, so none is added twice.
			if (allProbeList.size()==0)
			{
				allProbeList.addAll(deviceInfoArrayList);
			}
			// Merges by MAC: a known device gets its key, name, password, lock, id and subdevice
			// refreshed, and an unknown one is appended. Example: list {m1} and probe {m1', m2}
			// leave m1 updated from m1' and m2 added.
			for (int i=0;i<deviceInfoArrayList.size();i++)
			{
				DeviceInfo dataRefresh = deviceInfoArrayList.get(i);
				boolean refresh = true;
				for(int j = 0 ;j <allProbeList.size();j++)
				{
					if (dataRefresh.getMac().equals(allProbeList.get(j).getMac()))
					{
						allProbeList.get(j).setKey(dataRefresh.getKey());
						allProbeList.get(j).setName(dataRefresh.getName());
						allProbeList.get(j).setPassword(dataRefresh.getPassword());
						allProbeList.get(j).setLock(dataRefresh.getLock());
						allProbeList.get(j).setId(dataRefresh.getId());
						allProbeList.get(j).setSubdevice(dataRefresh.getSubdevice());
						refresh = false;
					}

				}
				if(refresh)
				{
					allProbeList.add(dataRefresh);
				}
			}
		}
	}

	public  void probeListQIAN()
	{
		Log.e("doing","doing");
		ArrayList<DeviceInfo> deviceInfoArrayList = openSdkPackaging.probeList();
		// Unlike probeList, known MACs are not refreshed here, so the baseline keeps each device's
		// first-seen data, including the key the 15-second check compares.
		if (allProbeListQIAN.size()==0)
		{
			allProbeListQIAN.addAll(deviceInfoArrayList);
		}else
		{
			for (int i=0;i<deviceInfoArrayList.size();i++)
			{
				DeviceInfo dataRefresh = deviceInfoArrayList.get(i);
				boolean refresh = true;
				for(int j = 0 ;j <allProbeListQIAN.size();j++)
				{
					if (dataRefresh.getMac().equals(allProbeListQIAN.get(j).getMac()))
					{
						refresh = false;
					}
				}
				if(refresh)
				{
					allProbeListQIAN.add(dataRefresh);
				}
			}
		}
	}
	//弹框
	public void creatDialog(String text) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.loading_dialog_with_cancle, null);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialog_view);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		TextView tv = (TextView) view.findViewById(R.id.tipTextView);
		TextView cancle=(TextView) view.findViewById(R.id.cancle);
		cancle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel is marked manual first, so the worker shows the cancelled toast
				// instead of a result; the dismiss then runs Cancel_easyConfig a second time
				// through the dismiss listener.
				isByUesrCancle=true;
				Cancel_easyConfig();
				progressbarDialog.dismiss();
			}
		});

		img.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.loading_animation));
		tv.setText(text);

		progressbarDialog = new Dialog(mContext,R.style.loading_dialog);
		// Not cancelable, so the dialog closes only through its cancel text or message 258.
		progressbarDialog.setCancelable(false);
		progressbarDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
	}

}
