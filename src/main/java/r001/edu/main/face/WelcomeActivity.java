/*
 * Shows a splash screen that, when the device is online, sends earlier crash reports, prints
 * device details to standard output and then opens MainActivity on its home page. Before the
 * network check it starts the crash handler and deletes overdue image caches. When offline it
 * instead reveals a panel of download, network-settings and refresh buttons over a no-network
 * background. onStart schedules the jump through interfaceJump. The single Timer field jump lets a
 * later call, or the download button, cancel a jump that is still pending.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.UtilDao;
import r001.edu.client.database.CacheHandler;
import r001.edu.client.exception.CrashHandler;

public class WelcomeActivity extends Activity{

	
	private DisplayMetrics dm;
	/**
	 * Filled only on the online path of onCreate; otherwise both stay 0.
	 */
	private int screenwidth, screenheight;
	
	DownloadManage downloadManage;
	
	Button button_download, button_network, button_refresh;
	LinearLayout linlay;
	RelativeLayout reLayout;
	
	static boolean  flag = false;
	
	String message;
	
	// The pending jump to MainActivity, if any.
	Timer jump;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_welcome);
		button_download = (Button)findViewById(R.id.button_main_welcome_download);
		button_network = (Button)findViewById(R.id.button_main_welcome_network);
		button_refresh = (Button)findViewById(R.id.button_main_welcome_flush);
		linlay = (LinearLayout)findViewById(R.id.linlay_main_welcome);
		reLayout = (RelativeLayout)findViewById(R.id.relativelayout_welcome);
		
		message = getResources().getString(R.string.message);
		// Initialised before the network check so the handler is ready when
		// sendPreviousReportsToServer runs below.
		CrashHandler.getInstance().init(getApplicationContext());
		// 清理三天未用的图片缓存
		CacheHandler cacheHandler = new CacheHandler(this);
		cacheHandler.deleteCachesOverdue();
		// The handler is closed as soon as the deletion returns, so it is not held for the
		// activity's lifetime.
		cacheHandler.close();
		
		
		// Hidden by default; only the offline branch makes the button panel visible.
		linlay.setVisibility(LinearLayout.GONE);
		
		//输出设备信息：IMEI号,手机号,软件版本号,手机型号,屏幕分辨率,IP地址
		if(HttpUtil.isNetworkConnected(WelcomeActivity.this)) {
			CrashHandler.getInstance().sendPreviousReportsToServer();
			//为获取手机IMEI号
			TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			String IMEI = tm.getDeviceId();
			System.out.println("IMEI号:"+IMEI);
			//为获取手机电话号码
			String phonenum = tm.getLine1Number();
			System.out.println("手机号:"+phonenum);
			System.out.println(phonenum == null);
			
			String version = UtilDao.getAppVersionName(WelcomeActivity.this);
			System.out.println("软件版本号:"+version);
			String modeltype = android.os.Build.MODEL;
			System.out.println("手机型号:"+modeltype);
			String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
			System.out.println("android_ID" + androidId);
			
			// 为获取屏幕宽、高  
            dm = new DisplayMetrics();  
            
            getWindowManager().getDefaultDisplay().getMetrics(dm);  
            screenwidth = dm.widthPixels;  
            screenheight = dm.heightPixels;  
            
            System.out.println("屏幕分辨率" + screenwidth + "*" + screenheight);
	        
	         // 使用Wifi获得IP地址，需要相应权限：android.permission.ACCESS_WIFI_STATE  
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);  
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();  
	          
	        int ipAddress = wifiInfo.getIpAddress();  
	        String ip = intToIp(ipAddress);  
	        
	        System.out.println("IP地址：" + ip);
		} else if(!HttpUtil.isNetworkConnected(WelcomeActivity.this)){
			linlay.setVisibility(LinearLayout.VISIBLE);
			reLayout.setBackgroundResource(R.drawable.welcome_no_network);
			button_download.setOnClickListener(new OnClick());
			button_network.setOnClickListener(new OnClick());
			button_refresh.setOnClickListener(new OnClick());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		//联网时延时2秒进入主界面
		interfaceJump(2);
	}
	
	/**
	 * A flag of 1 (the refresh button) jumps at once; any other value waits 2000 ms. A jump still
	 * pending from an earlier call is dropped. With no network it only shows a toast, and the
	 * splash stays on screen.
	 */
	public void interfaceJump(int flag){
		if(!HttpUtil.isNetworkConnected(this)){
			Toast.makeText(WelcomeActivity.this, "请检查网络", Toast.LENGTH_SHORT).show();
			
			
		} else if(HttpUtil.isNetworkConnected(this)){
			if(jump != null){
				jump.cancel();
			}
			final Timer timer = new Timer();
			jump = timer;
			// The task runs on the Timer's own thread, not the UI thread, and ends that thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Intent intent = new Intent();
					
					intent.setClass(WelcomeActivity.this, MainActivity.class);
					intent.putExtra("MainActivity","homepage");
					finish();
					startActivity(intent);
					timer.cancel();
				}
			}, flag==1?0:2000);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the whole process rather than finishing only this activity, which also drops
		// any pending jump.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			System.exit(0);
            return true;
		} else {
			return super.onKeyDown(keyCode, event);  
		}
			
	}
	
	/**
	 * WifiInfo keeps the first octet in the low byte, so bytes are read from the low end up; for
	 * example 0x0100A8C0 gives 192.168.0.1. Shift binds tighter than &, so the mask still applies
	 * after the arithmetic shift of a negative value.
	 */
	public String intToIp(int i) {       
		  
		   return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."   
		   + (i >> 24 & 0xFF);   
	} 
	
	/**
	 * A separate instance is set on each of the three buttons, and onClick tells them apart by
	 * view id.
	 */
	class OnClick implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Download opens MainActivity on its "download" page even when offline, in place of a
			// pending jump. The network button opens wireless settings and keeps this screen open.
			if(v.getId() == R.id.button_main_welcome_download) {
				if(jump != null){
					jump.cancel();
				}
				Intent intent = new Intent();
				intent.setClass(WelcomeActivity.this, MainActivity.class);
				intent.putExtra("MainActivity","download");
				startActivity(intent);
				finish();
			} else if(v.getId() == R.id.button_main_welcome_network) {
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				startActivity(intent);
			} else if(v.getId() == R.id.button_main_welcome_flush) {
				Toast.makeText(WelcomeActivity.this, "正在刷新", Toast.LENGTH_SHORT).show();
				// Flag 1 makes the jump immediate if the network is now up; if it is still down,
				// only the check-network toast appears.
				interfaceJump(1);
			}
			
		}
		
	}
}
