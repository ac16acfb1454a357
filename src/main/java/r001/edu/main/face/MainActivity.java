/*
 * Runs the app's main screen: a bottom bar of four image tabs whose click handler rebuilds one of
 * four pages (Homepage, CurriculumCentre, DownloadManage, MoreFunction) and swaps it into the
 * middle LinearLayout. On creation it binds the HTTP service. When that service connects, its
 * binder is published in the shared TorneniaSession and an automatic login starts. It also posts a
 * version check that, 30 seconds later, offers to resume unfinished downloads read from the local
 * database. The session singleton is the shared state: it holds the user, the running
 * DownloadAsyncTask list, the stored downloads and the refresh hints that onResume and onRestart
 * read. The options menu and the back key both lead to exit, and onDestroy ends the process.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.dao.DownloadAsyncTask;
import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.dao.VersionDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.database.Download;
import r001.edu.client.database.DownloadHandler;
import r001.edu.client.po.ImageResource;
import r001.edu.client.po.Users;

public class MainActivity extends Activity {
	/**
	 * Time of the last back press that showed the exit toast; a second press within 2000 ms of it
	 * exits instead.
	 */
	private long exitTime = 0;
	/**
	 * True only while the download tab is selected through the tab handler; the options menu reads
	 * it to show or hide the delete item.
	 */
	boolean flag = false;
	
	/**
	 * Guards the one-time setup in onCreate and is incremented once that setup has run.
	 */
	int created = 0;

	int update;
	String message;
	SharedPreferences sp;
	JSONObject jsonObject;
	ImageView img_home;
	ImageView img_cou;
	ImageView img_down;
	ImageView img_more;
	Homepage homepage;
	CurriculumCentre curriculumCentre;
	DownloadManage downloadManage;
	MoreFunction moreFunction;

	ImageResource ir = ImageResource.getImageResource();
	Handler handler;
	private LinearLayout li_middle;
	/**
	 * Names the first page to show, read from the "MainActivity" extra of the starting intent;
	 * "homepage" and "download" are handled.
	 */
	String jump ;

	TorneniaSession session = TorneniaSession.getSession();
	HttpService.HttpBinder binder;

	ThemeResourceListActivity htrList;

	private ServiceConnection conn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			binder = (HttpService.HttpBinder) service;
			// Stored under "http_binder" so other screens can reach the service through the
			// session; the automatic login starts right after.
			session.put("http_binder", binder);
			binder.loginByAuto();

		}
	};
	
	MenuItem delete;
	String app_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_navigation);

		app_name = getResources().getString(R.string.app_name);

		handler = new Handler();
		// Runs the version check on the main thread, and that runnable in turn schedules the
		// unfinished-download check.
		handler.post(versionUpdateRannable);

		if (created == 0) {

			li_middle = (LinearLayout) findViewById(R.id.LinLay_main_navigation);

			message = getResources().getString(R.string.message);
			sp = PreferenceManager.getDefaultSharedPreferences(this);

			Intent intent = new Intent();
			intent.setAction("r001.edu.main.face.HTTP_SERVICE");
			// Binds by the custom action, not by class; BIND_AUTO_CREATE starts the service if it
			// is not running, and onDestroy unbinds it.
			bindService(intent, conn, Service.BIND_AUTO_CREATE);

			img_home = (ImageView) findViewById(R.id.imageView_homepage);
			img_cou = (ImageView) findViewById(R.id.imageView_courriculumcentre);
			img_down = (ImageView) findViewById(R.id.imageView_downloadmanage);
			img_more = (ImageView) findViewById(R.id.imageView_more);
			
			jump = getIntent().getStringExtra("MainActivity");

			// All four pages are constructed here against this activity, but each fills its layout
			// only when its own onCreate is called.
			homepage = new Homepage(this);
			curriculumCentre = new CurriculumCentre(this);
			downloadManage = new DownloadManage(this);
			moreFunction = new MoreFunction(this);

			if(jump.equals("homepage")){
				homepage.onCreate();
				// The view swap is posted, so it runs on the main looper after onCreate has
				// returned.
				handler.post(new Runnable() {

					@Override
					public void run() {
						li_middle.removeAllViews();
						li_middle.addView(homepage);

					}
				});
			}else if(jump.equals("download")){
				downloadManage.onCreate();
				handler.post(new Runnable() {

					@Override
					public void run() {
						li_middle.removeAllViews();
						li_middle.addView(downloadManage);
					}
				});
				// Opening on the download page also shows the home icon unselected and the
				// download icon selected.
				img_home.setImageDrawable(ir.getDrawable(getResources(), R.drawable.title_down_homepage));
				img_down.setImageDrawable(ir.getDrawable(getResources(), R.drawable.title_down_download_manage2));
			}

			created++;
		}
		session.put("mainActivity", this);
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		TorneniaSession.getSession().put("current_context", this);
		if (TorneniaSession.getSession().get("user") != null) {
			Users user = (Users) TorneniaSession.getSession().get("user");
			// With a logged-in user in the session, the course page is rebuilt on every resume so
			// it reflects that user.
			curriculumCentre.setUser(user);
			curriculumCentre.onCreate();
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected void onRestart() {
		// The session's "refresh" value picks which download sub-page to rebuild on return:
		// "DownloadManageNow" or "DownloadManageBefore"; any other value rebuilds neither.
		if (TorneniaSession.getSession().get("refresh") != null) {

			if (TorneniaSession.getSession().get("refresh")
					.equals("DownloadManageNow")) {
				DownloadManageNow downloadManageNow = downloadManage
						.getDownloadManageNow();
				downloadManageNow.onCreate();
			} else if (TorneniaSession.getSession().get("refresh")
					.equals("DownloadManageBefore")) {
				DownloadManageBefore downloadManageBefore = downloadManage
						.getDownloadManageBefore();
				downloadManageBefore.onCreate();
			}
		}
		super.onRestart();
	}

	/**
	 * Sends the login to the server and records the result in the default preferences. A reply
	 * "flag" of 2 parses the user and stores isRegister 1; any other flag stores 0. JSON and
	 * network errors propagate to the caller.
	 */
	public void isCanRegisterEnter(String message, String name, String password)
			throws Exception {
		JSONObject json = UsersDao.queryRegisterEnter(message, name, password);

		if (!json.equals("")) {
			int flagjson = json.getInt("flag");
			SharedPreferences.Editor editor = sp.edit();
			if (flagjson == 2) {
				Users.parseObjJosnEnter(json);
				editor.putInt("isRegister", 1);
			} else {
				editor.putInt("isRegister", 0);
			}
			editor.commit();
		}

	}

	/**
	 * Click handler for the four tab images. Each branch shows its own icon in the selected ("2")
	 * form and the other three unselected. It then rebuilds its page and makes that page the only
	 * child of the middle layout.
	 */
	public void titleDownOnClickListen(View v) {
		
		// Cleared first so that only the download branch leaves it true, which keeps the delete
		// menu item hidden on the other tabs.
		flag = false;
		
		if (v.getId() == R.id.imageView_homepage) {
			img_home.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_homepage2));
			img_down.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_download_manage));
			img_cou.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_coursecenter));
			img_more.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_more));

			homepage.onCreate();
			li_middle.removeAllViews();
			li_middle.addView(homepage);
		}

		if (v.getId() == R.id.imageView_courriculumcentre) {

			img_home.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_homepage));
			img_down.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_download_manage));
			img_cou.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_coursecenter2));
			img_more.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_more));

			if (TorneniaSession.getSession().get("user") != null) {
				Users user = (Users) TorneniaSession.getSession().get("user");
				curriculumCentre.setUser(user);
			}
			curriculumCentre.onCreate();
			li_middle.removeAllViews();
			li_middle.addView(curriculumCentre);
		}

		if (v.getId() == R.id.imageView_downloadmanage) {

			img_home.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_homepage));
			img_down.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_download_manage2));
			img_cou.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_coursecenter));
			img_more.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_more));

			downloadManage.onCreate();
			li_middle.removeAllViews();
			li_middle.addView(downloadManage);
			flag = true;
		}

		if (v.getId() == R.id.imageView_more) {

			img_home.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_homepage));
			img_down.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_download_manage));
			img_cou.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_coursecenter));
			img_more.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.title_down_more2));

			moreFunction.onCreate();
			li_middle.removeAllViews();
			li_middle.addView(moreFunction);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// onOptionsItemSelected matches items by title, so these titles must stay equal to the
		// ones checked there.
		delete = menu.add("删除");
		delete.setIcon(R.drawable.menu_delete_icon);
		delete.setVisible(flag);
		menu.add("退出").setIcon(R.drawable.menu_out_icon);

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Runs each time the menu opens, so the delete item follows the current tab rather than
		// the tab shown at creation.
		delete.setVisible(flag);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		
		if (item.getTitle().equals("退出")) {

			String message = "";
			// The exit prompt warns that downloads will stop only when the session holds a
			// non-empty task list.
			if (session.get("downloadList") != null) {
				List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session
						.get("downloadList");
				if (list.size() > 0) {
					message += "退出" + app_name + "则停止正在下载的课件，确定要退出吗？";
				} else {
					message += "您确定要退出" + app_name + "吗？";
				}
			} else {
				message += "您确定要退出" + app_name + "吗？";
			}

			new AlertDialog.Builder(this).setTitle("退出提示").setMessage(message)
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							MainActivity.this.finish();
						}
					}).create().show();


		}else if(item.getTitle().equals("删除")){
			
			// The download page's current flag is passed to the delete screen in the "flag" extra.
			int flag = downloadManage.getFlag();
			
			Bundle data = new Bundle();
			data.putInt("flag",flag);
			Intent intent = new Intent();
			intent.putExtras(data);
			intent.setClass(this, DownloadRecordDelete.class);
			startActivity(intent);
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)	&& (event.getAction() == KeyEvent.ACTION_DOWN)) {

			// Example: a press at time t shows the toast and sets exitTime to t. A press at t+1500
			// then exits, while one at t+2500 only shows the toast again.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				String message = "";
				if (session.get("downloadList") != null) {
					List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session
							.get("downloadList");
					if (list.size() > 0) {
						message += "再按一次退出" + app_name + "，退出则停止正在下载的课件……";
					} else {
						message += "再按一次退出" + app_name + "……";
					}
				} else {
					message += "再按一次退出" + app_name + "……";
				}

				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {

				// Exit clears the isRegister preference. It asks the server to log out only when a
				// network is connected; a failure there is printed and the exit goes on.
				SharedPreferences.Editor editor = sp.edit();
				editor.putInt("isRegister", 0);
				editor.commit();
				Toast.makeText(this, "已退出" + app_name, Toast.LENGTH_SHORT).show();

				try {
					if (HttpUtil.isNetworkConnected(this)) {
						UsersDao.queryCancleLogOut();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				this.finish();

			}
			// The back key is consumed in both branches, so the default handling, which would
			// finish the activity at once, never runs.
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onDestroy() {
		// The service is unbound before the process is ended below, and any download tasks still
		// running end with the process.
		unbindService(conn);
		super.onDestroy();
		System.exit(0);// 然后退出程序
	}

	/**
	 * Checks for a newer app package named app_name plus ".apk", then schedules the
	 * unfinished-download check 30000 ms later on the same handler.
	 */
	Runnable versionUpdateRannable = new Runnable() {

		@Override
		public void run() {
			String apk_name = getResources().getString(R.string.app_name)
					+ ".apk";
			VersionDao.versionUpdate(message, MainActivity.this, 0,
					apk_name);
			
			handler.postDelayed(download, 30000);
			
		}
	};

	Runnable download = new Runnable() {

		@Override
		public void run() {
			DownloadHandler dh = new DownloadHandler(MainActivity.this);
			final List<Download> downloads = dh.queryDownloading();
			dh.close();

			// have_task becomes true in two cases. One is when the session has no task list or
			// there are no stored downloads. The other is when a running task's id equals the
			// detail id of any stored record; the three loops stop at the first such match.
			boolean have_task = false;
			if (session.get("downloadList") == null || downloads == null
					|| downloads.size() <= 0) {
				have_task = true;
			} else {

				List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session
						.get("downloadList");

				for (int i = 0, length = downloads.size(); i < length; i++) {// 已下载课件
					for (int j = 0, len = downloads.get(i)
							.getDownloadRecords().size(); j < len; j++) {// 课件对应章节
						for (int k = 0, l = list.size(); k < l; k++) {// 正在下载的线程相关章节
							if (list.get(k).getId() == downloads.get(i)
									.getDownloadRecords().get(j).getDetail_id()) {
								have_task = true;
								break;
							}
						}
						if (have_task) {
							break;
						}
					}
					if (have_task) {
						break;
					}
				}
			}
			
			
			// Stored even when empty. A list the session already holds is refilled in place, so
			// a page that draws it keeps seeing the rows the download tasks refresh.
			if (session.get("downloads") != null) {
				List<Download> held = (List<Download>) session.get("downloads");
				held.removeAll(held);
				held.addAll(downloads);
			} else {
				session.put("downloads", downloads);
			}
			

			// The dialog needs a connection and a non-empty stored list as well, so a true
			// have_task alone does not show it.
			if (have_task && HttpUtil.isNetworkConnected(MainActivity.this)
					&& downloads != null && downloads.size() > 0) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle("下载提示")
						.setMessage("您的下载列表中有未下载完的课件，是否全部开始下载？")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Execution starts here only for a new or empty task list.
										// Tasks appended to a list that already has entries are
										// not executed by this handler.
										boolean startAll = false;
										List<DownloadAsyncTask> list;
										if (session.get("downloadList") != null) {
											list = (List<DownloadAsyncTask>) session
													.get("downloadList");
											if (list.size() == 0) {
												startAll = true;
											}

										} else {
											list = new ArrayList<DownloadAsyncTask>();// 初始化一个现在号的存储队列
											startAll = true;
										}

										for (int i = 0, length = downloads
												.size(); i < length; i++) {// 已下载课件
											for (int j = 0, len = downloads.get(
													i).getDownloadRecords()
													.size(); j < len; j++) {// 课件对应章节
												// One task is created per stored record, with that
												// record's detail id and local path. Example: two
												// downloads with 3 and 1 records append four tasks.
												DownloadAsyncTask dat = new DownloadAsyncTask(
														MainActivity.this,
														downloads.get(i)
																.getDownloadRecords()
																.get(j)
																.getDetail_id(),
														downloads.get(i)
																.getDownloadRecords()
																.get(j).getLocal());
												list.add(dat);
											}

										}
										session.put("downloadList", list);
										if (startAll) {
											// Only the first task in the list is executed here.
											list.get(0).execute();
										}

									}
								}).create().show();

			}

		}
	};

}
