/*
 * Installs itself as the process-wide default handler for uncaught exceptions. On a crash it shows
 * a toast from a helper thread, builds an HTML report of the exception, its first cause and their
 * stack frames, and saves it in the default SharedPreferences under "error". It then waits a
 * second and kills the process. On a later run, sendPreviousReportsToServer reads that saved
 * report and sends it through UsersDao. init must be called first, because both paths read the
 * stored context.
 */
package r001.edu.client.exception;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.IOException;
import java.util.Date;

import org.json.JSONException;

import r001.edu.client.dao.UsersDao;
import r001.edu.main.face.R;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler INSTANCE = null; // CrashHandler实例
	private Context context;

	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		if (INSTANCE == null)
			INSTANCE = new CrashHandler();
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		// Any previously set default handler is replaced and not kept, so crashes no longer reach
		// it.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会转入该重写的方法来处理
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
		// A toast needs a thread with a prepared Looper, so a new thread prepares one and loops,
		// letting the toast show during the one-second sleep below.
		new Thread() {
			@Override
			public void run() {
				Looper.prepare();
				Toast.makeText(context, "系统发生错误，正在处理中……", Toast.LENGTH_LONG).show();
				Looper.loop();
			}
		}.start();
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The report is HTML: each entry starts with "\r\n<br/>", and the red font opened here
		// stays open over all the frames until it is closed after the loops.
		String error = "\r\n<br/><font color='#0000FF'>客户端发生错误</font>（手机型号   <font color='#FF0066'>" + Build.MODEL + "</font>）"
				+ "\r\n<br/><font color='#0088FF'>报错时间  " + new Date() + "</font>"
				+ "\r\n<br/><font color='#FF0000'>" + ex.toString();
		StackTraceElement[] elements = ex.getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			error += "\r\n<br/>" + elements[i].getClassName() + "."
					+ elements[i].getMethodName() + "()" + ":"
					+ elements[i].getLineNumber();
		}
		Throwable cause = ex.getCause();
		// Only the direct cause is appended; causes nested deeper than that are not walked.
		if (cause != null) {
			error += "\r\n<br/><font color='#0000FF'>Caused by : </font>"
					+ cause.toString();
			elements = cause.getStackTrace();
			for (int i = 0; i < elements.length; i++) {
				error += "\r\n<br/>" + elements[i].getClassName() + "."
						+ elements[i].getMethodName() + "()" + ":"
						+ elements[i].getLineNumber();
			}
		}
		error += "</font>";
		SharedPreferences.Editor editor = share.edit();
		editor.putString("error", error);
		// commit writes synchronously, so the report is on disk before the process is killed a
		// moment later.
		editor.commit();
		try {
			// The pause gives the toast time to appear before the process ends.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/** 发送先前发生的错误信息到服务器 */
	public void sendPreviousReportsToServer() {
		SharedPreferences share = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Null when no crash report has been stored since the last successful send.
		String error = share.getString("error", null);
		try {
			// The report is cleared only once the server replied. When no reply comes (null) or
			// sending throws, it stays for the next call.
			if(error!=null
					&&UsersDao.querySendEmail("", error, context.getResources().getString(R.string.message))!=null)
			{
				SharedPreferences.Editor editor = share.edit();
				editor.putString("error", null);
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
