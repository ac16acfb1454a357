/*
 * Bound service that keeps an automatic login refreshed and restarts the head of the shared
 * download queue, both as runnables on a Handler created in onCreate on the main thread. The
 * binder's methods schedule or cancel these runnables. onUnbind and onDestroy set stop, which ends
 * their rescheduling. Login results are recorded as "isRegister" (1 or 0) in default shared
 * preferences.
 */
package r001.edu.main.face;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.List;

import org.json.JSONObject;

import r001.edu.client.dao.DownloadAsyncTask;
import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.database.DownloadRecordHandler;
import r001.edu.client.po.Users;

public class HttpService extends Service {
	private HttpBinder binder = new HttpBinder();
	Handler handler;
	/**
	 * Set when the service is unbound or destroyed; the runnables check it before posting
	 * themselves again.
	 */
	boolean stop;
	TorneniaSession session = TorneniaSession.getSession();
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
		stop = false;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		stop = true;
		return super.onUnbind(intent);
	}
	
	@Override
	public void onDestroy() {
		stop = true;
		super.onDestroy();
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	
	Runnable login = new Runnable() {		
		@Override
		public void run() {
			Context context = getApplicationContext();
			boolean answered = false;
			if (HttpUtil.isNetworkConnected(context)) {
				String message = getResources().getString(R.string.message);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				String password;
				String username;
				// Credentials come from the session user if present, else from saved preferences.
				// If either is missing, isRegister is set to 0.
				if (session.get("user") != null) {
					Users user = (Users)session.get("user");
					password = user.getPassword();
					username = user.getUsername();					
				}else {
					password = sp.getString("check_save_password", null);
					username = sp.getString("check_save_username", null);
				}				
				SharedPreferences.Editor editor = sp.edit();	
				if (password != null && username != null) {
					try {
						answered = isCanRegisterEnter(message, username, password, sp);					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else {
					editor.putInt("isRegister", 0);
				}				
				editor.commit();
			}
			// Retries after 200 ms when no answer came, including when offline, and refreshes
			// every 10 minutes after an answer.
			if (answered && !stop) {
				handler.postDelayed(login, 1000 * 60 * 10);
			}else if(!answered && !stop){
				handler.postDelayed(login, 200);
			}
		}
	};
	
	/**
	 * Queries up to three times until a JSON reply arrives. Flag 2 parses the reply and sets
	 * isRegister to 1, and any other flag sets 0. It returns whether any reply came, not whether
	 * login succeeded; exceptions from getInt reach the caller.
	 */
	public boolean isCanRegisterEnter(String message,String username,String password,SharedPreferences sp) throws Exception{
		JSONObject jsonobj = null;
		int i = 0;
		while (jsonobj == null && i < 3) {
			jsonobj = UsersDao.queryRegisterEnter(message, username, password);
			i++;
		}
		if (jsonobj != null) {
			int flagjson = jsonobj.getInt("flag");
			SharedPreferences.Editor editor = sp.edit();
			if(flagjson==2){		
				Users.parseObjJosnEnter(jsonobj);
				editor.putInt("isRegister", 1);
			}else {
				editor.putInt("isRegister", 0);
			}
			editor.commit();
			return true;
		}
		return false;	
	}
	
	Runnable download = new Runnable() {		
		@Override
		public void run() {
			Context context = (Context) session.get("current_context");
			if (HttpUtil.isNetworkConnected(context) && session.get("downloadList") != null) {
				List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session.get("downloadList");
				if (list.size() > 0) {
					DownloadRecordHandler drh = new DownloadRecordHandler(context);
					DownloadRecord dr = drh.queryRecordByDetailId(list.get(0).getId());
					drh.close();
					
					// The head is rebuilt from its id and the record's local path, because an
					// AsyncTask instance can be executed only once; the new task keeps the old
					// task's adapter.
					DownloadAsyncTask task = new DownloadAsyncTask(context, list.get(0).getId(), dr.getLocal());
					task.setAdapter(list.get(0).getAdapter());
					
					list.remove(0);
					list.add(0, task);
					try {
						list.get(0).execute();
					} catch (Exception e) {
						// a failed start is ignored
					}
				}				
			}else {
				// Reposts every 5 minutes only while offline or while no queue exists. After a
				// restart attempt, or with an empty queue, it does not reschedule itself.
				if (!stop) {
					handler.postDelayed(download, 1000 * 60 * 5);
				}
			}
		}
	};
		
	public class HttpBinder extends Binder {
		public void loginByAuto(){
			handler.post(login);
		}
		
		public void cancelLogin(){
			handler.removeCallbacks(login);
		}
		
		public void startDownloadList() {
			handler.postDelayed(download, 1000 * 60 * 5);
		}
	}
}
