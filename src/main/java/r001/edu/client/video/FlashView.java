/*
 * Plays SWF content inside a WebView that loads a local HTML page and drives it through the page's
 * JavaScript functions loadSWF, Play, Pause and showcount. Play, pause and stop buttons sit beside
 * a volume seek bar bound to the music stream and a progress bar that the page updates through an
 * injected Java object. One Handler runs two polling runnables: update_progress asks the page for
 * progress each second, and update refreshes the download text every 500 ms. A phone listener
 * pauses and mutes on ringing and restores on idle. When the plugin is missing, showError or
 * updateFlashPlayer swap in an install panel that copies the plugin package from assets or
 * downloads it, then launches the installer; the install button's label acts as the state that
 * picks the next click's action.
 */
package r001.edu.client.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import r001.edu.client.alipay.BaseHelper;
import r001.edu.client.dao.FileDownloadThread;
import r001.edu.client.dao.StringHandle;
import r001.edu.main.face.R;

public class FlashView extends RelativeLayout 
{
	/**
	 * Plugin package file name chosen by SDK level in onCreate; serves as the asset name, the
	 * cache file name and the download URL suffix.
	 */
	String apk;
	private ImageButton play;
	private ImageButton stop;
	private ProgressBar play_progress;
	private WebView flash_view;
	private AudioManager audioManager;
	private SeekBar sound_progress;
	private String app_name;
	private String flashPath;
	
	// 安装
	private TextView install_text;
	private Button install_button; 
	private LinearLayout install;
	
	private TelephonyManager manager;
	private PhoneStateListener listener = new MyPhoneStateListener();
	private Handler handler;
	/**
	 * Written on the AsyncTask background thread in retrieveApkFromHTTP and read on the UI thread
	 * by update, stop and the click handlers.
	 */
	private volatile FileDownloadThread fdt;
	/**
	 * True from start until pause; the ringing handler sets it back to true after pausing so the
	 * idle state knows to resume.
	 */
	private boolean playing; 
	/**
	 * Whether the plugin package could be opened from assets; it decides between copying and
	 * downloading.
	 */
	private boolean have_page;
	/**
	 * Zero means no volume is saved, so a volume that was already zero before a call is never
	 * restored.
	 */
	private int sound;// 电话静音时保存音量 
	private int width;
	private int height;
	/**
	 * Height of the stop drawable, used as the control bar height; the WebView and the SWF get the
	 * screen height minus this.
	 */
	private int bottom_height; 
	
	/**
	 * Both constructors run onCreate, which casts the context to Activity, so this view needs an
	 * Activity context.
	 */
	public FlashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onCreate();
	} 
	public FlashView(Context context) {
		super(context);
		onCreate();
	}
	// 初始化
	public void onCreate ()
	{  
		LayoutInflater inflater=(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.flash_view, this);
		app_name = getResources().getString(R.string.app_name);
		// 取得窗口属性
		width  = ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getWidth(); 
		height = ((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getHeight();
		// The drawable is decoded only to read its height.
		bottom_height = BitmapFactory.decodeResource(this.getResources(), R.drawable.stop).getHeight();
		// Picks the plugin package meant for API level 15 and above, or the other one for older
		// systems.
		if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
		{
			apk = this.getResources().getString(R.string.flash_player_4);
		}
		else
		{
			apk = this.getResources().getString(R.string.flash_player);
		}
		// 播放按钮事件
		play = (ImageButton) this.findViewById(R.id.flash_button_play_7495);
		// One button toggles on the playing flag instead of on its icon.
		play.setOnClickListener(new OnClickListener() 
		{ 
			@Override
			public void onClick(View v) 
			{ 
				if(!playing) 
				{
					// 播放
					start(); 
				}
				else 
				{
					// 暂停
					pause(); 
				}
			}
		});
		// 准备flash
		flash_view = (WebView) this.findViewById(R.id.flash_web_view_7488); 
		flash_view.getSettings().setJavaScriptEnabled(true);
		flash_view.getSettings().setBuiltInZoomControls(true);
		flash_view.getSettings().setPluginState(WebSettings.PluginState.ON); 
		flash_view.setWebChromeClient(new WebChromeClient()); 
		flash_view.getSettings().setAllowFileAccess(true);
		flash_view.getSettings().setPluginsEnabled(true);
		flash_view.getSettings().setSupportZoom(true);
		flash_view.getSettings().setAppCacheEnabled(true);
		// Exposes CallJava to the page as window.CallJava so its script can report progress
		// through consoleFlashProgress.
		flash_view.addJavascriptInterface(new CallJava(), "CallJava");// 向js中注入类
		// For example, an 800 pixel screen and an 80 pixel stop drawable leave 720 pixels for the
		// page.
		flash_view.getLayoutParams().height = height - bottom_height;
		// This local page defines the JavaScript functions that start, pause and update_progress
		// call.
		flash_view.loadUrl("file:///android_asset/index.html"); 
		
		// 播放进度条
		play_progress = (ProgressBar) this.findViewById(R.id.flash_play_progress_7491);
		// For example, a 480 pixel wide screen gives a 160 pixel bar.
		play_progress.getLayoutParams().width = width / 3;
		// 音量
		sound_progress = (SeekBar) this.findViewById(R.id.flash_sound_progress_7492);
		audioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
		// The bar's range equals the stream's maximum index, so each progress step is one volume
		// step.
		sound_progress.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		sound_progress.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
		sound_progress.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener() 
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) 
				{
				}      

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) 
				{ 
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
				{
					// 传进的方法值，代表当前音量大小   
					if(fromUser)
					{ 
						// Only drags by the user change the volume; the setProgress call in
						// onCreate is ignored here.
						audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, -2);
					}
				} 
			}
		);
		// 按钮操作
		stop = (ImageButton) this.findViewById(R.id.flash_button_stop_7494);
		stop.setOnClickListener(
			new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{
					// 停止播放
					stop();
				}
			}
		);
		// 定时器
		handler = new Handler(); 
		// 电话监听
		manager = (TelephonyManager) this.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		// 注册只监听通话状态的监听器
		manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);  
		// 安装文件
		install = (LinearLayout) this.findViewById(R.id.flash_install_7496);
		install_text = (TextView) this.findViewById(R.id.flash_install_text_7497);
		install_button = (Button) this.findViewById(R.id.flash_install_button_7498);
	}   
	
	// 播放flash
	public void start()
	{
		// 播放
		if(flashPath != null)
		{
			// Nothing happens while flashPath is null, so setFlashPath must come first; the page
			// is paused, given the SWF path and size, then told to play.
			play.setImageResource(R.drawable.pause);
			// 加载之前先停止
			flash_view.loadUrl("javascript:Pause()"); 
			// 播放flash
			flash_view.loadUrl("javascript:loadSWF(\"" + flashPath + "\", \"" + width + "\", \"" + (height - bottom_height) + "\")"); 
			// 启动播放
			flash_view.loadUrl("javascript:Play()"); 
			// 刷新进度条，从js获取进度再调用java方法
			handler.post(update_progress);   
			playing = true;
		}
	}
	
	// 暂停flash
	public void pause()
	{
		// 暂停
		if(flashPath != null)
		{
			// Also needs flashPath; removing update_progress stops the once-a-second progress
			// requests.
			flash_view.loadUrl("javascript:Pause()");
			handler.removeCallbacks(update_progress);
			play.setImageResource(R.drawable.play);
			playing = false;
		} 
	}
	
	// 停止flash播放
	public void stop()
	{
		// 清空加载
		flash_view.loadData("", "text/html", "UTF-8");
		// 停止下载
		if(fdt != null)
		{
			// Ends a running download and the text polling that would otherwise keep reading fdt.
			fdt.stop();
			handler.removeCallbacks(update);
		} 
		((Activity) getContext()).finish(); 
		// 删除缓存
		String dowloadDir = getContext().getCacheDir().getAbsolutePath() + "/" + apk;
		// Same cache path used for copying and downloading, so any fetched plugin package is
		// removed on stop.
		File file = new File(dowloadDir); 
		if(file.exists())
		{
			file.delete();
		}
		// Stops polling and unregisters the listener so no callbacks reach a finished Activity.
		handler.removeCallbacks(update_progress);
		// 注销电话监听
		manager.listen(listener, PhoneStateListener.LISTEN_NONE);
	}
	
	// 播放flash时失败，检测是否安装
	public void showError()
	{
		flash_view.setVisibility(View.GONE); 
		install.setVisibility(View.VISIBLE);
		InputStream is = null;
		try 
		{
			is = ((Activity)getContext()).getAssets().open(apk);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}  
		// open throws when the asset is absent, leaving is null, so this is true only when the
		// asset exists.
		have_page = (is != null);
		try 
		{
			if(have_page) is.close();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// 根据安装包的有无，选择不同的提示
		if(have_page)
		{
			// Here the button keeps its layout label, so its first click reaches the final branch
			// and copies the package.
			install_text.setText("缺少支持flash播放的插件，请安装后再播放……");
		}
		else
		{
			install_text.setText("缺少支持flash播放的插件，请下载安装后再播放……");
			install_button.setText("下载安装");
		}
		// 操作
		install_button.setOnClickListener(
			new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{  
					// 刷新
					if(install_button.getText().toString().equals("刷新")) 
					{ 
						// Scans the installed packages for one fixed package name; finding it
						// means the install went through.
						List<PackageInfo> pinfo = getContext().getPackageManager().getInstalledPackages(PackageManager.GET_SERVICES);
						PackageInfo find = null;
						Iterator<PackageInfo> iterator = pinfo.iterator();
						while(iterator.hasNext()) 
						{
							PackageInfo packageInfo = iterator.next();
							// 与flash有关
							if("com.adobe.flashplayer".equals(packageInfo.packageName))
							{ 
								find = packageInfo; 
							}
						}
						// 找到
						if(find != null)
						{
							// 显示flash
							flash_view.setVisibility(View.VISIBLE); 
							install.setVisibility(View.GONE);
							// 继续播放
							Bundle b = ((Activity)getContext()).getIntent().getExtras();
							// Playback restarts from the "address" extra of the Activity's intent,
							// so that extra bundle must exist.
							String address = b.getString("address");
							// 设置播放url的地址
							setFlashPath(address);
							// 启动播放
							start();
						}
						else
						{
							if(have_page)
							{
								install_text.setText("支持flash播放的插件并未安装成功，请安装后再播放……");
								install_button.setText("安装");
							}
							else
							{
								install_text.setText("支持flash播放的插件并未安装成功，请下载安装后再播放……");
								install_button.setText("下载安装");
							}
						} 
					} 
					else if(install_button.getText().toString().equals("停止下载")) 
					{
						// 停止下载
						if(fdt != null) fdt.stop();
						handler.removeCallbacks(update);
						install_text.setText("支持flash播放的插件并未安装成功，请下载安装后再播放……");
						install_button.setText("下载安装");
					}
					else
					{
						// A fresh asset stream is opened because the one from showError has been
						// closed.
						String dowloadDir = getContext().getCacheDir().getAbsolutePath() + "/" + apk;
						// 安装flash插件文件
						if(have_page)
						{
							InputStream nis = null;
							try 
							{
								nis = ((Activity)getContext()).getAssets().open(apk);
							} 
							catch (IOException e) 
							{
								e.printStackTrace();
							}  
							// The installer starts only after a complete copy, but the label moves
							// to refresh either way so the user can recheck.
							if(retrieveApkFromAssets(nis, dowloadDir))
							{
								// 修改下载的文件权限
								BaseHelper.chmod("644", dowloadDir);
								// 启动安装
								Intent intent = new Intent(); 
								intent.setAction(android.content.Intent.ACTION_VIEW);  
								Uri uri = Uri.parse("file://" + dowloadDir); 
								intent.setDataAndType(uri, "application/vnd.android.package-archive");  
								((Activity)getContext()).startActivity(intent);
							}
							install_button.setText("刷新");
							install_text.setText("如果您已经安装过flash插件，请点击刷新开始播放flash……\n（如果安装成功，刷新后不能正常播放，请重启" + app_name + "即可正常播放）");
						}
						else
						{
							// The label changes before the download starts, so the next click
							// cancels it.
							install_button.setText("停止下载");
							// 从服务器获得flash插件文件 
							retrieveApkFromHTTP(dowloadDir);
						}
					}
				}
			}
		); 
	}
	
	// 更新插件
	public void updateFlashPlayer()
	{
		// Unlike showError, installation begins at once instead of on a click, and refresh resumes
		// without checking installed packages.
		flash_view.setVisibility(View.GONE); 
		install.setVisibility(View.VISIBLE);
		InputStream is = null;
		try 
		{
			is = ((Activity)getContext()).getAssets().open(apk);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}  
		// This stream stays open and is handed to retrieveApkFromAssets below, which closes it.
		have_page = (is != null);
		// 操作
		install_button.setOnClickListener(
			new OnClickListener() 
			{
				@Override
				public void onClick(View v) 
				{  
					// 刷新
					if(install_button.getText().toString().equals("刷新")) 
					{ 
						// 显示flash
						flash_view.setVisibility(View.VISIBLE); 
						install.setVisibility(View.GONE);
						// 继续播放
						Bundle b = ((Activity)getContext()).getIntent().getExtras();
						String address = b.getString("address");
						// 设置播放url的地址
						setFlashPath(address);
						// 启动播放
						start(); 
					} 
					else if(install_button.getText().toString().equals("停止下载")) 
					{
						// 停止下载
						if(fdt != null) fdt.stop();
						handler.removeCallbacks(update);
						install_text.setText("支持flash播放的插件并未更新成功，请下载更新后再播放……");
						// This label matches neither check above, so the next click falls to the
						// final branch and downloads again.
						install_button.setText("继续下载");
					}
					else
					{
						String dowloadDir = getContext().getCacheDir().getAbsolutePath() + "/" + apk;
						install_button.setText("停止下载");
						install_text.setText("正在准备下载flash插件……"); 
						// 从服务器获得flash插件文件 
						retrieveApkFromHTTP(dowloadDir);
					}
				}
			}
		); 
		
		String dowloadDir = getContext().getCacheDir().getAbsolutePath() + "/" + apk;
		// 安装flash插件文件
		if(have_page)
		{
			if(retrieveApkFromAssets(is, dowloadDir))
			{
				// 修改下载的文件权限
				BaseHelper.chmod("644", dowloadDir);
				// 启动安装
				Intent intent = new Intent(); 
				intent.setAction(android.content.Intent.ACTION_VIEW);  
				Uri uri = Uri.parse("file://" + dowloadDir); 
				intent.setDataAndType(uri, "application/vnd.android.package-archive");  
				((Activity)getContext()).startActivity(intent);
			}
			install_button.setText("刷新");
			install_text.setText("如果您已经更新过flash插件，请点击刷新开始播放flash……\n（如果更新成功，刷新后不能正常播放，请重启" + app_name + "即可正常播放）"); 
		}
		else
		{
			install_button.setText("停止下载");
			install_text.setText("正在准备下载flash插件……");
			// 从服务器获得flash插件文件 
			retrieveApkFromHTTP(dowloadDir);
		} 
	}
	
	// 获取flash地址
	public String getFlashPath() {
		return flashPath;
	}
	// 设置flash地址
	public void setFlashPath(String flashPath) {
		this.flashPath = flashPath;
	}
	//--------------------------------------------实时监听---------------------------------------------------
	// 刷新flash时的进度条
	public void showFlashProgress(float progressSize)
	{
		// The float is truncated, so 42.9 becomes 42.
		play_progress.setProgress((int) progressSize);
	}
	
	private final class CallJava 
	{
		/**
		 * Called by the page's script; passes the value straight on to showFlashProgress.
		 */
		public void consoleFlashProgress(float progressSize)
		{
			showFlashProgress(progressSize);  
		}  
	}
	
	//------------------------------------------------线程-----------------------------------------------------------
	Runnable update_progress = new Runnable() 
	{
		@SuppressWarnings("deprecation")
		public void run() 
		{   
			// 获取进度（计算播放百分比）
			flash_view.loadUrl("javascript:showcount()");
			// Reschedules itself every second until pause or stop removes it.
			handler.postDelayed(update_progress, 1000);  
			// 电话挂断后恢复音量
			if(sound != 0 && sound != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC))
			{
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sound, -2);
				sound = 0;
			}
		}
	}; 
	
	/**
	 * 更新下载进度
	 */
	Runnable update = new Runnable() 
	{
		public void run() 
		{
			// The percent uses long arithmetic: 3,000,000 of 6,000,000 bytes gives 300,000,000 /
			// 6,000,000 = 50.
			if(fdt != null && !fdt.isFinished() && !fdt.isStop())
			{
				install_text.setText("正在下载flash插件，下载进度：" + StringHandle.getVolume(fdt.getDownloadSize()) + "/" + StringHandle.getVolume(fdt.getFileSize()) + "(" + (fdt.getDownloadSize() * 100L / fdt.getFileSize()) + "%)……");
				// Polls every 500 ms while the download runs.
				handler.postDelayed(update, 500);
			}
			else if(fdt.isFinished() || fdt.isStop())
			{
				handler.removeCallbacks(update);
			}
		}
	}; 
	// 电话状态监听
	class MyPhoneStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Only idle and ringing are handled; answering a call leaves playback paused and the
			// stream muted until idle.
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// 闲置自动播放
				if(playing && sound != 0)
				{
					// Resumes only if playback was running when the call came in and a volume was
					// saved.
					start();
				}
				// 恢复音量
				if(sound != 0)
				{
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, sound, -2);
					sound = 0;
				}
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				// 来电暂停播放
				if(playing)
				{
					pause();
					// pause clears playing; setting it back lets the idle branch resume playback.
					playing = true;
				}
				// Saves the current volume before muting so idle, or the next update_progress
				// tick, can restore it.
				sound = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
				// 静音
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, -2);
				break;

			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		} 
	}
	
	//-----------------------------------------------flash插件下载与安装---------------------------------------------------------
	public boolean retrieveApkFromAssets(InputStream is, String path) 
	{ 
		// Returns true only after the whole stream is copied and both streams are closed.
		boolean bRet = false; 
		FileOutputStream fos = null;
		try 
		{ 
			File file = new File(path); 
			if(file.exists())
			{
				// 删除旧版本
				file.delete();
			} 
			// Any older file is deleted first so the copy always starts from an empty file.
			file.createNewFile();
			// 写入文件 
			fos = new FileOutputStream(file); 
			byte[] temp = new byte[1024]; 
			int i = 0; 
			// read returns -1 at end of stream, which ends the loop; data goes out in 1 KB chunks.
			while ((i = is.read(temp)) > 0) 
			{
				fos.write(temp, 0, i); 
			}  
			fos.close(); 
			is.close();   
			bRet = true; 
		} 
		catch (IOException e) 
		{ 
			e.printStackTrace(); 
			try 
			{
				if(fos != null) fos.close();
				if(is != null) is.close();
			} 
			catch (IOException e1) 
			{
				e1.printStackTrace();
			}
		} 
		return bRet; 
	}
	 
	/**
	 * The file is created and fdt is built in the background thread; publishProgress then starts
	 * UI polling before run is called directly, so onPostExecute follows once run returns.
	 */
	public void retrieveApkFromHTTP(final String path) 
	{
		new AsyncTask<Integer, Integer, String>() 
		{
			protected String doInBackground(Integer... params) 
			{  
				// 路径 
				String url = "http://edu.example/upload/tool/" + apk;  
				File file = new File(path); 
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
				fdt = new FileDownloadThread(url, file);
				// 显示进度
				publishProgress();
				// 下载
				fdt.run(); 
				return null; 
			}  
			
			protected void onProgressUpdate(Integer... progress)
			{  
				// 开始刷新下载进度 
				handler.post(update); 
				super.onProgressUpdate(progress);
			} 
			
			protected void onPostExecute (String result)
			{   
				// 完成
				if(fdt.isFinished())
				{
					// 修改下载的文件权限
					BaseHelper.chmod("644", path); 
					// 启动安装
					Intent intent = new Intent(); 
					intent.setAction(android.content.Intent.ACTION_VIEW);  
					Uri uri = Uri.parse("file://" + path); 
					intent.setDataAndType(uri, "application/vnd.android.package-archive");  
					((Activity)getContext()).startActivity(intent);
					install_button.setText("刷新");
					install_text.setText("如果您已经安装过flash插件，请点击刷新开始播放flash……\n（如果安装成功，刷新后不能正常播放，请重启" + app_name + "即可正常播放）");
				} 
				// Polling is removed whether the download finished or stopped.
				handler.removeCallbacks(update);
				super.onPostExecute(result);
			} 
		}.execute();
	} 
}
