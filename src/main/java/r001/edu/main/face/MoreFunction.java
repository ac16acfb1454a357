/*
 * Builds the "more" page, a LinearLayout that fills itself from the main_more_function layout when
 * onCreate is called and then wires its rows. One row opens the system wireless settings, three
 * open in-app screens, and an image offers to install a bundled APK. The install path first scans
 * the installed packages for a fixed package name. If that package is absent, it copies the APK
 * from the assets into the cache directory with retrieveApkFromAssets and hands the file to the
 * package installer.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import r001.edu.client.alipay.BaseHelper;
import r001.edu.more.function.AboutActivity;
import r001.edu.more.function.SendEmailActivity;
import r001.edu.more.function.UseTreatyActivity;

public class MoreFunction extends LinearLayout {
	
	int initCount=0;
	
	RelativeLayout relayout_set_network;
	RelativeLayout relayout_use_treaty;
	RelativeLayout relayout_send_email;
	RelativeLayout relayout_about;
	
	ImageView ad_install;
	
	/**
	 * Host activity used to start screens and build dialogs; both constructors cast the context,
	 * so this view must be created from an Activity.
	 */
	Activity activity;
	
	public MoreFunction(Context context,AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
	}
	
	public  MoreFunction(Context context) {
		super(context);
		activity = (Activity) context;
	}
	
	/**
	 * Must run before the page is shown: the rows and the image exist only after this inflation,
	 * and their listeners are attached here.
	 */
	public void onCreate() {
		
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.main_more_function, this);

		relayout_set_network=(RelativeLayout) findViewById(R.id.relayout_more_function_set_network);
		relayout_use_treaty=(RelativeLayout) findViewById(R.id.relayout_more_function_use_treaty);
		relayout_send_email=(RelativeLayout) findViewById(R.id.relayout_more_function_send_email);
		relayout_about=(RelativeLayout) findViewById(R.id.relayout_more_function_about);
		ad_install = (ImageView) findViewById(R.id.ad_tornenia_client);
		
		relayout_set_network.setOnClickListener(new OnMyClickLayout());
		relayout_use_treaty.setOnClickListener(new OnMyClickLayoutIntent());
		relayout_send_email.setOnClickListener(new OnMyClickLayoutIntent());
		relayout_about.setOnClickListener(new OnMyClickLayoutIntent());
		ad_install.setOnClickListener(install);
		
	}
		
	OnClickListener install = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			PackageManager pm = activity.getPackageManager();
			PackageInfo tornenia_init=null;
			// Scans every installed package for a name match; only the presence of the match is
			// used afterwards.
			List<PackageInfo> list = pm.getInstalledPackages(PackageManager.GET_SERVICES); 
			for(PackageInfo psi : list) {
				String s = psi.packageName;
				if("tornenia.edu.main.face".equals(s)){
					tornenia_init=psi;
				}
			} 
			
			// When the package is already present, a one-button notice is shown; otherwise a
			// confirm dialog offers to copy and install it.
			if(tornenia_init!=null){
				new AlertDialog.Builder(activity).setTitle("安装提示")
				.setMessage("您已经安装过青禾学习商城，不需要再次安装。\n（提示：您在此应用中注册的账号，可以在青禾学习商城中使用。）")
					.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).show();
			}else{

				new AlertDialog.Builder(activity).setTitle("安装提示")
				.setMessage("您确定要安装青禾学习商城吗？\n（提示：您在此应用中注册的账号，可以在青禾学习商城中使用。）")
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								
								InputStream is = null;
								String apk = getResources().getString(R.string.tornenia_client);
								try {
									is = getContext().getAssets().open(apk);
								} catch (IOException e) {
									e.printStackTrace();
								}
								// The asset named by the tornenia_client string is copied into the
								// cache directory under the same name.
								String dowloadDir = getContext().getCacheDir().getAbsolutePath() + "/" + apk;
								
								// The installer is launched only when the copy reported success.
								if(retrieveApkFromAssets(is,dowloadDir)){
									// The copy's permissions are set to 644 (the owner writes,
									// others, the installer too, only read) before it is handed
									// to the installer.
									BaseHelper.chmod("644", dowloadDir);
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setDataAndType(Uri.parse("file://" + dowloadDir), "application/vnd.android.package-archive");
									getContext().startActivity(intent);
								}
								
							}
						}).show();
				
			}
			

		}
	};
	
	/**
	 * Copies the stream to path, replacing any existing file. It returns true only when the copy
	 * completes; both streams are closed on failure too.
	 */
	public boolean retrieveApkFromAssets(InputStream is,String path) {
		boolean bRet = false;
		FileOutputStream fos = null;

		try {
			File file = new File(path);
			if (file.exists()) {
				// Any existing file is deleted first, so no bytes from an earlier copy remain.
				file.delete();
			}
			file.createNewFile();

			fos = new FileOutputStream(file);

			byte[] temp = new byte[1024];
			int i = 0;
			// Copies in 1024-byte chunks; read returns -1 at the end of the stream, which ends the
			// loop.
			while ((i = is.read(temp)) > 0) {
				fos.write(temp, 0, i);
			}
			fos.close();
			is.close();

			bRet = true;
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (fos != null) fos.close();
				if (is != null) is.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		return bRet;
	}


	
	/**
	 * Handles the network row only, opening the system wireless settings screen.
	 */
	private class OnMyClickLayout implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() ==relayout_set_network.getId()) {
				
				Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
				activity.startActivity(intent);
			} 
		}
	}
	
	private class OnMyClickLayoutIntent implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			// The clicked row's id picks the target: UseTreatyActivity, SendEmailActivity or
			// AboutActivity.
			if (v.getId() ==relayout_use_treaty.getId()) {
				intent.setClass(activity, UseTreatyActivity.class);
			} else if (v.getId() ==relayout_send_email.getId()) {
				intent.setClass(activity, SendEmailActivity.class);
			} else if (v.getId() ==relayout_about.getId()) {
				intent.setClass(activity, AboutActivity.class);
			}
			activity.startActivity(intent);
		}
	}

}
