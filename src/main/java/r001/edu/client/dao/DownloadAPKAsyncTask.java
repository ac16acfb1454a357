/*
 * Runs one resource download in the background. It asks the server for the file's address and a
 * status flag, works out a local file name and folder from the stored download record, then
 * fetches the file on the worker thread. A Handler-driven runnable polls the downloader every 500
 * ms and writes progress to the record and to any attached bar and text. When the task finishes,
 * onPostExecute shows a dialog or toast chosen by the server flag or the downloader's flag,
 * removes the task from the session's "downloadApkList" and starts the task at the head of that
 * list, so queued tasks run one after another.
 */
package r001.edu.client.dao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.database.DownloadRecord;
import r001.edu.client.database.DownloadRecordHandler;
import r001.edu.client.po.Resource;
import r001.edu.client.po.Users;
import r001.edu.main.face.R;
import r001.edu.more.function.DetailedInterfaceActivity;

/**
 * 文件下载异步任务类
 */
public class DownloadAPKAsyncTask extends AsyncTask<Object, Object, Object> {

	Resource resource;// 要下载的应用资源

	int id;// 下载资源id

	String savepath;// 文件保存名称

	ProgressBar bar;

	TextView text;

	DownloadRecord record;

	/**
	 * Holds the flag from the server reply, or 8 when the address query fails or returns null;
	 * onPostExecute branches on it before looking at the downloader.
	 */
	int flag;// 下载标记

	/**
	 * Stays null until doInBackground reaches the download step; update_ui, stop and onPostExecute
	 * check it for null.
	 */
	FileDownloadThread fdt = null;

	TorneniaSession session = TorneniaSession.getSession();// 会话

	/**
	 * Created in the constructor with the no-argument Handler, so the task must be built on a
	 * thread that has a Looper, normally the UI thread.
	 */
	Handler handler;// 刷新下载进度条及进度数值

	/**
	 * savepath may be null or empty; doInBackground then generates a name and saves it into the
	 * record.
	 */
	public DownloadAPKAsyncTask(int id, String savepath, Resource resource) {
		this.resource = resource;
		this.id = id;
		this.savepath = savepath;
		handler = new Handler();
	}

	@Override
	protected Object doInBackground(Object... object) {

		String path = null;
		record = null;
		// The session must hold "current_context" before the task runs; onPostExecute later casts
		// the same entry to Activity.
		Context context = (Context) session.get("current_context");
		try {
			// 查询资源下载地址
			JSONObject jo = ResourceDao.queryDetailResourceAddress(context.getResources().getString(R.string.message), id, 1);
			if (jo == null) {
				flag = 8;
				return null;
			} else {
				flag = jo.getInt("flag");
			}
			// 未登录、未购买或已下架时不下载
			if (0 == flag || 1 == flag || 3 == flag) {
				return null;
			} else {
				path = jo.getString("message");
				// The server's message is a relative name, which is appended to the fixed base
				// address.
				path = "http://downloads.example/upload/" + path;
				// 获取下载资源对象属性，查找下载资源数据库
				DownloadRecordHandler drh = new DownloadRecordHandler(context);
				record = drh.queryRecordByDetailId(id);
				// 修改应用下载临时本地名称（截取URL扩展名）
				if (savepath == null || savepath.equals("")) {
					// The extension is taken from the last dot of the full URL, e.g. a path ending
					// in "game.apk" gives the generated code followed by ".apk".
					savepath = StringHandle.getcode() + path.substring(path.lastIndexOf("."));
					record.setLocal(savepath);
					drh.update(record);
				}
				drh.close();
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
			flag = 8;
			return null;
		} catch (IOException e1) {
			e1.printStackTrace();
			flag = 8;
			return null;
		}
		// 判断资源保存位置
		String dowloadDir;
		// When the SD card is not mounted, the download falls back to phone storage and the record
		// is switched to site 1, so the install dialog later rebuilds the same folder.
		if (record.getSite() == 0) {// 资源保存到SD卡
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				dowloadDir = StringHandle.getSDAddress() + "resource/";
			} else {// 资源保存到手机
				dowloadDir = StringHandle.getRAMAddress(context) + "resource/";
				DownloadRecordHandler drh = new DownloadRecordHandler(context);
				record.setSite(1);
				drh.update(record);
				drh.close();
			}
		} else {// 资源保存到手机
			dowloadDir = StringHandle.getRAMAddress(context) + "resource/";
		}
		// 建立下载文件目录（如果不存在就新建）
		File file = new File(dowloadDir);
		if (!file.exists())
			file.mkdirs();
		// 建立空文件
		File file1 = new File(dowloadDir + savepath);
		System.out.println("下载地址：" + dowloadDir + savepath);
		if (!file1.exists()) {
			try {
				file1.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 下载应用
		fdt = new FileDownloadThread(path, file1);
		// publishProgress runs onProgressUpdate on the UI thread, which starts the polling loop
		// before the blocking download begins.
		publishProgress();
		// run() is called directly rather than start(), so the download runs on this worker thread
		// and doInBackground returns only when it ends.
		fdt.run();
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		final Activity context = (Activity) session.get("current_context");
		// Server flags are checked first; the 0, 1, 3 and 8 branches never reach the downloader's
		// own flag.
		if (flag == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message = "下载此内容需要登录，您尚未登录或已掉线！";
			builder.setTitle("下载提示").setMessage(message).setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		} else if (1 == flag) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message = "下载" + resource.getResourcename() + "需要购买，您尚未购买或订单已过期！";
			builder.setTitle("下载提示").setMessage(message).setPositiveButton("购买", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 提示购买
					if (!HttpUtil.isNetworkConnected(context)) {
						Toast.makeText(context, "网络连接中断，请稍后再试……", Toast.LENGTH_SHORT).show();
					} else {
						// 确认后用余额购买
						new AlertDialog.Builder(context).setTitle("购买提示").setMessage("您确定要购买应用 " + resource.getResourcename() + " 吗？（需要花费 "+StringHandle.getPrice((int)(record.getNum() / 100.0))+" 元）")
								.setNegativeButton("取消", new OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										// The charge is passed as num / 100 as a float, e.g. num
										// 1250 gives 12.5, while the confirmation text above casts
										// to int and shows getPrice(12).
										isBuySucceed(context, record.getNum() / 100.0F, resource.getId());
									}
								}).create().show();
					}
				}

			}).setNegativeButton("取消", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The record is looked up again by id, because the field is null for this
					// flag.
					DownloadRecordHandler drh = new DownloadRecordHandler(context);
					DownloadRecord record = drh.queryRecordByDetailId(id);
					drh.delete(record);// 删除资源下载记录
					drh.close();
					dialog.dismiss();
				}
			}).create().show();
		} else if (3 == flag) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message = null;
			if (record != null) {
				message = "应用《" + record.getDownload().getResourcename() + "》已下架或已过期，不能继续下载，系统将删除此下载临时文件……";
			} else {
				message = "正在下载的应用已下架或已过期，不能继续下载，系统将删除此下载临时文件……";
			}
			builder.setTitle("下载提示").setMessage(message).setNegativeButton("确定", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					DownloadRecordHandler drh = new DownloadRecordHandler(context);
					DownloadRecord record = drh.queryRecordByDetailId(id);
					drh.delete(record);// 删除资源下载记录
					drh.close();
					dialog.dismiss();
				}
			}).create().show();
		} else if (8 == flag) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message = "您的网络不给力，下载终止，请稍后再试！";
			builder.setTitle("下载提示").setMessage(message).setPositiveButton("确定", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		} else if (1 == fdt.getFlag()) {
			String message = null;
			if (record.getSite() == 0) {// 资源保存到SD卡
				if (record != null) {
					message = resource.getResourcename()+ "下载终止，请检查SD卡后再下载";
				} else {
					message = "有文件下载终止，请检查SD卡后再下载";
				}
			} else {
				message = "下载发生错误，可能是内存不足，请清理内存后再下载";
			}
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		} else if (2 == fdt.getFlag()) {
			String message = resource.getResourcename() + "下载终止，空间不足，请清理后再下载";
			if (record != null) {
				if (record.getSite() == 0) {// 资源保存到SD卡
					// The free blocks reported by StringHandle are compared with a fixed threshold
					// to choose a storage-specific message; otherwise the generic space message is
					// kept.
					if (StringHandle.getSDCardAvailableBlocks() < 1048576) {
						message = resource.getResourcename() + "下载终止，SD卡空间不足，请清理后再下载";
					}
				} else {
					if (StringHandle.getRAMCardAvailableBlocks() < 1048576) {
						message = resource.getResourcename() + "下载终止，手机空间不足，请清理后再下载";
					}
				}
			}
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}

		// The list must already be in the session. This task is removed first, so index 0 is the
		// next waiting task; calling execute on a task that has already run throws, and that
		// exception is swallowed.
		List<DownloadAPKAsyncTask> downloadApkList = (List<DownloadAPKAsyncTask>) session
				.get("downloadApkList");
		// 下载完成，移除
		downloadApkList.remove(this);
		// 如果有下载资源在等待，则执行下一下载
		if (downloadApkList.size() > 0) {
			try {
				downloadApkList.get(0).execute();
			} catch(Exception ex){
				// 忽略
			}
		}
		// 刷新下载进度
		handler.post(update_ui);
		// The install prompt appears only when the downloaded size equals the file size; the
		// server-flag branches leave fdt null and skip it.
		if (fdt != null && fdt.getDownloadSize() == fdt.getFileSize()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			String message = resource.getResourcename() + " 下载完毕，是否开始安装？";
			builder.setTitle("下载提示").setMessage(message).setPositiveButton("安装", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String dowloadDir;
					// The folder is rebuilt from the record's site, which doInBackground set to 1
					// after a fallback, so it matches where the file was written.
					if (record.getSite() == 0) {// 资源保存到SD卡
						dowloadDir = StringHandle.getSDAddress() + "resource/";
					} else {// 资源保存到手机
						dowloadDir = StringHandle.getRAMAddress(context) + "resource/";
					}
					System.out.println("安装地址：" + dowloadDir + savepath);
					// InstallAPK is posted to the handler, so it runs on the UI thread after the
					// click handler returns.
					handler.post(new InstallAPK(context, dowloadDir + savepath));
					dialog.dismiss();
					// 在详细页中更新下载按钮（记录已安装）
					if (context instanceof DetailedInterfaceActivity) {
						((DetailedInterfaceActivity) context).installed();
					}
				}
			}).setNegativeButton("删除", new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// 在详细页中更新下载按钮（记录需要下载）
					if (context instanceof DetailedInterfaceActivity) {
						((DetailedInterfaceActivity) context).needDownload();
					}
					// Delete removes the download record through DownloadRecordHandler after the
					// detail page is told to show the download button again.
					DownloadRecordHandler drh = new DownloadRecordHandler(context);
					drh.delete(record);// 删除资源下载记录
					drh.close();
				}
			}).create().show();
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// The first refresh comes after 500 ms; update_ui then schedules itself again.
		handler.postDelayed(update_ui, 500);
		super.onProgressUpdate(values);
	}

	Runnable update_ui = new Runnable() {
		@Override
		public void run() {
			Context context = (Context) session.get("current_context");
			// The defaults give 0% before the downloader exists, and a file size of 0 is replaced
			// by 1 so the division never divides by zero.
			long down = 0;
			long file = 1;
			if (fdt != null) {
				down = fdt.getDownloadSize();
				file = fdt.getFileSize();
				if (0 == file)
					file = 1;
			}

			// e.g. 3,500,000 bytes downloaded of 7,000,000 gives 50.
			int n = Double.valueOf(down * 1.0 / file * 100).intValue();
			if (record != null) {
				// Each tick saves both volumes to the database, so the stored progress follows the
				// download.
				record.setDownload_volume(down);
				record.setVolume(file);
				DownloadRecordHandler drh = new DownloadRecordHandler(context);
				drh.update(record);
				drh.close();
			}
			if (bar != null)
				bar.setProgress(n);
			if (text != null)
				text.setText(n + "%");
			// Rescheduling stops at 100%, or when the downloader is absent or stopped.
			if (100 != n && fdt != null && !fdt.isStop()) {
				handler.postDelayed(update_ui, 500);
			}
		}
	};

	public int getId() {
		return id;
	}

	/**
	 * Stops the downloader if it exists, detaches the views so later ticks do not touch them, and
	 * removes any pending refresh.
	 */
	public void stop() {
		if (fdt != null) {
			fdt.stop();
		}
		bar = null;
		text = null;
		handler.removeCallbacks(update_ui);
	}

	public void setBar(ProgressBar bar) {
		this.bar = bar;
	}

	public void setText(TextView text) {
		this.text = text;
	}

	class InstallAPK implements Runnable {
		Context context;
		String path;

		public InstallAPK(Context context, String path) {
			this.context = context;
			this.path = path;
		}

		@Override
		public void run() {
			try {
				// chmod 644 makes the file readable by other apps such as the system installer;
				// the process is started but never waited on.
				String[] command = { "chmod", "644", path };
				Runtime runtime = Runtime.getRuntime();
				runtime.exec(command);
			} catch (IOException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// A file URI with the package-archive type opens the installer; FLAG_ACTIVITY_NEW_TASK
			// allows starting it from any Context.
			intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
			context.startActivity(intent);
			// 安装打开后删除安装文件
			DownloadRecordHandler drh = new DownloadRecordHandler(context);
			// startActivity returns without waiting for the installer, and the record is then
			// handed to deleteApkFile.
			drh.deleteApkFile(record);// 删除下载的安装apk文件
			drh.close();
		}
	}
	
	/**
	 * 用用户余额购买资源，并提示购买结果
	 * 
	 * @param context
	 * @param price
	 * @param id
	 */
	public void isBuySucceed(final Context context, final float price, final int id) {
		// The purchase query runs off the UI thread; json stays null after any exception, and that
		// case is reported as a lost connection.
		new AsyncTask<Object, Object, Object>() {
			JSONObject json = null;

			@Override
			protected Object doInBackground(Object... params) {
				try {
					json = ResourceDao.queryBuyResource(id, 0);// 查询是否可以购买
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				try {
					if (json != null) {
						int flag = json.getInt("flag");
						if (flag == 0) {// 用户没有登陆
							Toast.makeText(context, "您已掉线,请从新登陆……", Toast.LENGTH_SHORT).show();
						} else if (flag == 1) {// 用户要下载的资源不存在
							Toast.makeText(context, "您购买的内容不存在或已下架……", Toast.LENGTH_SHORT).show();
						} else if (flag == 2) {// 用户要下载的资源免费，无需购买
							Toast.makeText(context, "此内容免费，无需购买……", Toast.LENGTH_SHORT).show();
						} else if (flag == 3) {// 用户要购买资源，余额不足
							Toast.makeText(context, "您的余额不足，请充值后再购买……", Toast.LENGTH_SHORT).show();
						} else if (flag == 4) {// 用户已购买该资源或包含该资源的套餐
							Toast.makeText(context, "您已经购买过此内容或包含此内容的套餐……", Toast.LENGTH_SHORT).show();
						} else if (flag == 5) {// 用户购买资源（余额）成功
							Toast.makeText(context, "购买成功", Toast.LENGTH_SHORT).show();
							Users users = (Users) TorneniaSession.getSession().get("user");
							// Only flag 5 changes the session user's balance, subtracting the
							// price locally without asking the server again.
							users.setBalance(users.getBalance() - price);
						}
					} else {
						Toast.makeText(context, "网络连接中断，请稍后再试……", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}
}
