/*
 * Plays the Flash content at the intent's "address" in a FlashView after checking the installed
 * Flash player package. Its versionCode is compared with a threshold from string resources, and a
 * different threshold applies from API 15 upward. An outdated player gets a dialog that offers to
 * update or to play anyway, a current one plays at once, and a missing one gets an error view.
 * onDestroy stops the view, and onResume records the activity as "current_context".
 */
package r001.edu.client.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import r001.edu.client.dao.TorneniaSession;
import r001.edu.main.face.R;

@SuppressLint("NewApi")
public class FlashActivity extends Activity {
	// 播放flash
	FlashView flash;
	/**
	 * Stays null when the player package is not installed; that null chooses the error branch
	 * below.
	 */
	PackageInfo flashInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.flash_play_main);

		// 播放flash
		flash = (FlashView) this.findViewById(R.id.flash);

		// 判断当前手机是否安装flash插件及其版本，版本过低则提示用户更新
		List<PackageInfo> packagelist = getPackageManager()
				.getInstalledPackages(PackageManager.GET_SERVICES);
		// Package names are unique, so at most one entry can match.
		for (PackageInfo pak : packagelist) {
			if ("com.adobe.flashplayer".equals(pak.packageName)) {
				flashInfo = pak;
			}
		}
		int flash_code;
		// Build.VERSION.SDK is the API level as a string, and ICE_CREAM_SANDWICH_MR1 is level 15;
		// both thresholds must be integer strings, or parseInt throws.
		if (Integer.parseInt(Build.VERSION.SDK)>=Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			flash_code = Integer.parseInt(this.getResources().getString(R.string.flash_code_4));
		}else{//适应<4.0的flash播放
			flash_code = Integer.parseInt(this.getResources()
					.getString(R.string.flash_code));
		}
		
		if (flashInfo != null&&flashInfo.versionCode<flash_code) {
			InputStream is = null;
			try {
				is = getAssets().open(
						this.getResources().getString(R.string.flash_player));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Used only to choose the wording: with a bundled installer asset the prompt says
			// update, and without one it says download and update.
			boolean have_page = is != null;
			String message;
			if (have_page) {
				message = "您的flash插件并非最新版本，为了能够更好的播放课件，建议您安装最新版本，是否现在就更新？";
			} else {
				message = "您的flash插件并非最新版本，为了能够更好的播放课件，建议您安装最新版本，是否现在就下载更新？";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(FlashActivity.this).setTitle("播放提示").setMessage(
					message);
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancel still plays the content with the outdated plugin.
					String address = FlashActivity.this.getIntent().getExtras().getString("address");
					flash.setFlashPath(address);			
					flash.start();//开始播放
				}
			});
			builder.setPositiveButton("安装", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// Install starts the update instead of playing, so nothing plays from this
					// dialog path.
					flash.updateFlashPlayer();
				}
			});
			Dialog updateFlashPlayerDialog = builder.create();
			updateFlashPlayerDialog.show();
		} else if(flashInfo != null) {
			String address = this.getIntent().getExtras().getString("address");
			flash.setFlashPath(address);			
			flash.start();//开始播放
		}else{
			// No Flash player is installed, so an error is shown and nothing is played.
			flash.showError();
		}
	}

	@Override
	protected void onDestroy() {
		flash.stop();//释放flash插件资源
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		TorneniaSession.getSession().put("current_context",this);
		super.onResume();
	}
}
