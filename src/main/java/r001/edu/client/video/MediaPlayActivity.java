/*
 * Full-screen player that plays a local audio or video file given in the intent's "address" extra,
 * with the title taken from "course". play() picks the data source by file extension through
 * getFlag: files ending in yun1 or yun2 are opened through Juan, skipping its padding. Runnables
 * on one Handler drive the work: update_progress refreshes the 0–500 seek bar every 500 ms,
 * hide_controller hides the overlays after 5 s, and start_vedio restarts playback on resume. The
 * field position carries the playback time across pause, incoming calls and surface recreation.
 * onDestroy unregisters the phone listener and releases both the player and the Juan stream.
 */
package r001.edu.client.video;

import android.app.Activity;
import android.app.Service;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.io.IOException;

import r001.edu.client.dao.StringHandle;
import r001.edu.main.face.R;

public class MediaPlayActivity extends Activity {
	private SurfaceView surfaceView;

	private ImageButton play;
	private ImageButton stop;
	private TextView time;
	
	private LinearLayout controller;
	TelephonyManager manager;
	PhoneStateListener listener; // 电话监听器

	private SeekBar play_progress;
	private SeekBar sound_progress;
	private int top_height;
	private int bottom_height;
	

	/**
	 * Last known playback time in ms. When it is greater than 0, a press on play resumes instead
	 * of restarting, and resume or surface creation seeks back to it.
	 */
	int position;
	/**
	 * Toggled by the play button only after a successful start or pause, so it tracks what the
	 * button icon shows.
	 */
	private boolean playing;
	private MediaPlayer mPlayer;
	int controller_time = 5000;
	private String address;
	Handler handler;
	AudioManager audioManager; // 音频控制器
	boolean controller_shown = true;
	private LinearLayout top_layout;
private int width; // 屏幕宽度
private int height;//屏幕高度

	/* 创建活动 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.media_player);
		
		//得到控制控件
		play  = (ImageButton) this.findViewById(R.id.vedio_button_play_7513);
		stop  = (ImageButton) this.findViewById(R.id.vedio_button_stop_7512);
		play_progress = (SeekBar) findViewById(R.id.vedio_play_progress_7514);
		sound_progress = (SeekBar) findViewById(R.id.vedio_sound_progress_7515);
		surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView_7510);
		controller = (LinearLayout) this.findViewById(R.id.vedio_layout_7511);
		top_layout = (LinearLayout) findViewById(R.id.title_layout_7516);
		title = (TextView) findViewById(R.id.vedio_title_7517);//得到视频标题
		time = (TextView) findViewById(R.id.vedio_time_7518);//得到视频时间

		width  = getWindowManager().getDefaultDisplay().getWidth(); // 屏幕的宽度
		height  = getWindowManager().getDefaultDisplay().getHeight(); //屏幕高度
		// The seek bar always has a maximum of 500, so its precision does not depend on this
		// width.
		play_progress.getLayoutParams().width = width / 3; // 设置播放进度条长度为屏幕宽度的1/3
		handler = new Handler(); // 用于定时控制隐藏播放层,及跟新播放进度

		/* 给播放控制按钮添加监听器 */
		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {														// 播放按钮
				if (playing) {// 当前正在播放,暂停
					if (mPlayer.isPlaying()) {
						mPlayer.pause();
						position = mPlayer.getCurrentPosition();
						// Maps time to the 0–500 bar: 30000 ms of 120000 ms gives 500 × 30000 /
						// 120000 = 125. The long literal keeps the product from overflowing int.
						play_progress.setProgress((int) (500L * position / mPlayer.getDuration()));	//设置播放进度
						time.setText(StringHandle.getTime(position)+"/"+StringHandle.getTime(mPlayer.getDuration()));
					}
					handler.removeCallbacks(update_progress);	// 停止跟新进度条
					play.setImageResource(R.drawable.play);		// 设置播放按钮图标
				} else {
					// A paused player keeps its prepared state, so start() continues it. From
					// position 0, play() rebuilds the whole source.
					if (position > 0) { 						// 播放中间
						mPlayer.start();
					} else {									// 重新播放
						try {
							play();
						} catch (IOException e) {
							e.printStackTrace();
							// Returning skips the toggle below, so playing stays false after a
							// failed start.
							return;								// 播放失败,仍为停止状态
						}
					}
					handler.post(update_progress);				// 启动播放进度条
					play.setImageResource(R.drawable.pause);	// 设置播放按钮图标
				}
				playing = !playing; 
			}
		});
		stop.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {	// 停止按钮
				finish();
			}
		});
		// 给音频控制条添加监听器 seekBar
		audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		// The volume bar uses the music stream's own scale, so progress values pass straight to
		// setStreamVolume.
		sound_progress.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		sound_progress.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

		sound_progress.setOnSeekBarChangeListener( 
				new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Ignores the programmatic setProgress above, so only user drags change the
				// volume.
				if (fromUser) {
					// 第三个参数为音频调节标志
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							progress, -2);
				}
			}
		});
		// 给播放进度条添加监听器
		play_progress
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						if (fromUser) {
							// At the far right, seeks 500 ms before the end: for a 60000 ms clip
							// that is 60000 × 500 / 500 − 500 = 59500, instead of the exact end.
							if (progress == 500) {
								mPlayer.seekTo((int) (mPlayer.getDuration() * (long) progress
										/ 500 - 500));
							} else {
								mPlayer.seekTo((int) (mPlayer.getDuration() * (long) progress
										/ 500));
							}
						}
					}
				});

		mPlayer = new MediaPlayer(); // 实例化播放器
		surfaceView.setBackgroundResource(R.drawable.back_ground_pic);
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 
		surfaceView.getHolder().setKeepScreenOn(true);
		surfaceView.getHolder().addCallback(new SurfaceListener());

		surfaceView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (controller_shown) {
					float y = event.getY();
					// A tap between the title bar and the control bar hides both. A tap on either
					// bar only restarts the 5 s timer. Both heights stay 0 until play() measures
					// them.
					if (y > top_height && y < height - bottom_height) {

						handler.removeCallbacks(hide_controller); // 暂时取消定时线程
						controller.setVisibility(View.GONE);
						top_layout.setVisibility(View.GONE);
						controller_shown = false;
					} else {
						handler.removeCallbacks(hide_controller); // 暂时取消定时线程
						handler.postDelayed(hide_controller, controller_time); // 添加隐藏控制器任务
					}
				} else {
					handler.removeCallbacks(hide_controller); // 暂时取消定时线程
					controller.setVisibility(View.VISIBLE);
					top_layout.setVisibility(View.VISIBLE);
					handler.postDelayed(hide_controller, controller_time); // 添加隐藏控制器任务
					controller_shown = true;
				}
				// Returning false leaves the event unconsumed.
				return false;
			}
		});
		// Schedules the first auto-hide, so the controls disappear 5 s after launch unless the
		// user touches the screen.
		handler.postDelayed(hide_controller, controller_time); // 添加隐藏控制器任务

		Bundle data = this.getIntent().getExtras(); // 获得传递过来的参数包
		address = data.getString("address"); // 得到路径地址
		course = data.getString("course"); // 视频标题
		title.setText(course); // 设置视频标题
		manager = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		listener = new MyPhoneStateListener();
		// Only ringing is acted on, in MyPhoneStateListener.
		manager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	private String course; // 视频课程
	private TextView title; 
	
	private void play() throws IOException {					// 播放方法
		top_height = top_layout.getHeight();					// 得到顶部视图高度
		bottom_height = controller.getHeight();					// 得到底部控制视图高度
		// 0 = .mp3, 1 = .mp4, 2 = .yun1, 3 = .yun2, −1 = other. Odd values are video, and values
		// of 2 or more use the padded layout.
		final int flag = getFlag(address);						// 得到文件的编码标识符
		if (1 == flag%2 ) {										// 只有视频才需要背景
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	//保持屏幕长亮
			surfaceView.setBackgroundResource(R.drawable.vedio_back);				//设置视频背景
		}
		mPlayer.reset();										// 恢复到初始状态
		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);	// 设置音频流类型
		// Each Juan holds an open input stream, so the previous one is closed before a new one
		// replaces it.
		if( juan != null ) juan.release();						// 释放上一个缠绕器的输入流
		juan = new Juan();										// 实例化缠绕器
		juan.setPath(address);									// 设置源文件地址
		// With 31 blocks of 1241 bytes, playback skips the first 38471 bytes, and 32 toggles leave
		// the first data block plain.
		juan.setDeep(31);										// 设置缠绕深度
		
		if(2 > flag)											// 未加密
			mPlayer.setDataSource(juan.getDescriptor());		// 设置数据源为原文件
		else													// +2为加密文件
			mPlayer.setDataSource( juan.getDescriptor(), juan.getStart(), juan.getLength());	//设置数据源为缠绕加密文件
		
		mPlayer.setDisplay(surfaceView.getHolder()); 			// 将media播放器与surface绑定在一起
		mPlayer.setOnCompletionListener(new OnCompletionListener() {				// 播放完事件
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (  1 == flag % 2  ) {										// 只有视频才需要背景
					surfaceView.setBackgroundResource(R.drawable.vedio_back);	/*设置视频背景图片*/
				}
			}
		});
		
		// prepare blocks until the source is ready, so the UI thread waits for it.
		mPlayer.prepare();							// 准备
		mPlayer.start(); 							// 开始
	}

	@Override
	protected void onPause() {
		int flag = getFlag(address);				// 获得文件编码
		// Only video is stopped. Audio keeps playing while the activity is in the background.
		if (1 == flag %2 ) {						// 视频
			if (mPlayer.isPlaying()) {	/*当前位置*/
				position = mPlayer.getCurrentPosition();
				mPlayer.stop();
			}
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The 100 ms delay runs start_vedio after the resume completes. It rebuilds the player,
		// because onPause may have stopped it.
		handler.postDelayed(start_vedio, 100);
	}

	@Override
	protected void onDestroy() {
		// Stops progress callbacks first, so none runs against the released player.
		handler.removeCallbacks(update_progress);			// 移除更新线程
		manager.listen(listener, PhoneStateListener.LISTEN_NONE);	// 注销电话监听
		if (mPlayer.isPlaying()) {/* 如果正在播放 */
			mPlayer.stop();	/* 停止播放 */
		}
		mPlayer.release();/* 释放Media对象 */
		if( juan != null ) juan.release();
		super.onDestroy();
	}

	/**
	 * 更新播放进度
	 */
	Runnable update_progress = new Runnable() { 
		public void run() {
			position = mPlayer.getCurrentPosition();// 得到当前位置
			// Within the last 500 ms of playback, it stops rescheduling and closes the activity
			// after 500 ms.
			if (position + 500 > mPlayer.getDuration()) {// 当让进度为总时间时
				handler.postDelayed(exit, 500);// 播放完成
			} else {
				play_progress.setProgress((int) (500L * position // 设置进度
						/ mPlayer.getDuration()));
				time.setText(StringHandle.getTime(position)+"/"+StringHandle.getTime(mPlayer.getDuration()));
				// Reposts itself every 500 ms until the end check or a removeCallbacks stops it.
				handler.postDelayed(update_progress, 500);
			}
		}
	};

	/*隐藏界面*/
	Runnable hide_controller = new Runnable() {
		public void run() {
			handler.removeCallbacks(hide_controller); // 暂时取消定时线程
			controller.setVisibility(View.GONE);
			top_layout.setVisibility(View.GONE);
			controller_shown = false;
		}
	};
	/*开始视频任务*/
	Runnable start_vedio = new Runnable() {
		public void run() {
			try {
				play();											// 播放
				// On first launch position is 0, so playback starts at the beginning. After a
				// pause it returns to the saved time.
				mPlayer.seekTo(position); 						// 设置播放位置
			} catch (IOException e) {
				e.printStackTrace();
				return;											// 播放失败,不跟新进度
			}
			handler.post(update_progress);						// 跟新进度条
			play.setImageResource(R.drawable.pause);			// 播放暂停设置
			playing = true;
		}
	};
	/*退出界面*/
	Runnable exit = new Runnable() {
		public void run() {
			finish();
		}
	};
	 Juan juan;					// 缠绕器
	/**
	 * 获得文件编码标识
	 * 
	 * @param address 文件路径
	 */
	public int getFlag(String address) {
		int flag = -1;
		// Takes the suffix from the last dot, so "a.b.yun2" gives ".yun2". Any unmatched suffix
		// yields −1, and since −1 % 2 is −1 in Java, such a file is treated as plain audio.
		String str = address.substring(address.lastIndexOf("."),address.length() );
		if (str.equals(".mp3")) {
			flag = 0;
		} else if (str.equals(".mp4") ) {
			flag = 1;
		} else if (str.equals(".yun1")) {
			flag = 2;
		} else if (str.equals(".yun2")) {
			flag = 3;
		}
		return flag;
	}
	private class SurfaceListener implements SurfaceHolder.Callback {

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Rebinds the player to a new surface only when playback had already progressed. A
			// fresh start is left to start_vedio.
			if (position > 0) {
				try {
					play();
					mPlayer.seekTo(position);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}
	}

	class MyPhoneStateListener extends PhoneStateListener { // 内部类---电话监听器

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				// 当该手机有来电的时候
				if (playing) {
					mPlayer.pause();
					position = mPlayer.getCurrentPosition();	// 得到当前位置
					handler.removeCallbacks(update_progress);	// 暂停进度条
				}
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}
}
