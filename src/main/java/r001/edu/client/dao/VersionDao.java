/*
 * Runs the check and the download on AsyncTask background threads and touches the Activity only in
 * onPostExecute on the main thread. Version's static parse and getters carry the check reply to
 * the dialog. The download step clears any old file, fetches synchronously with FileDownloadThread
 * on the task thread, and only on reported success sets the file mode and fires the install
 * intent.
 */
package r001.edu.client.dao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.alipay.BaseHelper;
import r001.edu.client.po.Version;

/**
 * The start-up update check. Asks /checkVersion with the installed
 * version name; when the reply carries an address, offers the update and, if accepted, downloads
 * the apk to external storage and hands it to the package installer.
 */
public class VersionDao {

	/**
	 * flag: the only caller (MainActivity at start-up) passes 0. Nothing shows when the app is
	 * current or the server does not answer.
	 */
	public static void versionUpdate(final String message, final Activity activity, int flag,
			final String apkName) {
		new AsyncTask<Object, Object, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Object... params) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("message", message);
				// An empty name is sent when the version lookup fails.
				map.put("version", UtilDao.getAppVersionName(activity));
				String result = HttpUtil.postRequest("http://edu-server.example/checkVersion", map);
				JSONObject json = null;
				if (result != null) {
					try {
						json = new JSONObject(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Null when there is no reply or the text doesn't parse; onPostExecute then does
				// nothing.
				return json;
			}

			@Override
			protected void onPostExecute(JSONObject json) {
				if (json == null) {
					return;
				}
				// Parsing and the getters are static calls on Version, so getAddress and
				// getMessage read what this reply set.
				Version.parseObjJosn(json);
				final String address = Version.getAddress();
				// A null address means no dialog is shown.
				if (address != null) {
					new AlertDialog.Builder(activity).setTitle("版本更新")
							.setMessage(Version.getMessage())
							.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									downloadApk(activity, address, apkName);
								}
							}).setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
			}
		}.execute();
	}

	private static void downloadApk(final Activity activity, final String address,
			final String apkName) {
		Toast.makeText(activity, "正在下载新版本，请稍等……", Toast.LENGTH_SHORT).show();
		new AsyncTask<Object, Object, Boolean>() {
			// Built when the task object is created and shared by both callbacks.
			String path = StringHandle.getSDAddress() + apkName;

			@Override
			protected Boolean doInBackground(Object... params) {
				// Creates the whole folder chain so createNewFile doesn't fail on a missing
				// parent.
				new File(StringHandle.getSDAddress()).mkdirs();
				File file = new File(path);
				if (file.exists()) {
					// An earlier file of the same name is removed so the download starts from an
					// empty file.
					file.delete();
				}
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}
				FileDownloadThread fdt = new FileDownloadThread(address, file);
				// run() is called directly, so the download executes on this task thread and
				// blocks until done; isFinished is read afterwards.
				fdt.run();
				return fdt.isFinished();
			}

			@Override
			protected void onPostExecute(Boolean finished) {
				if (finished) {
					// 修改下载的文件权限，启动安装
					BaseHelper.chmod("644", path);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// A file: URI with the apk MIME type asks the system package installer to open
					// the file.
					intent.setDataAndType(Uri.parse("file://" + path),
							"application/vnd.android.package-archive");
					activity.startActivity(intent);
				} else {
					// Any failure, whether in folder setup, file creation or the download, ends
					// with this one message.
					Toast.makeText(activity, "新版本下载失败，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute();
	}
}
