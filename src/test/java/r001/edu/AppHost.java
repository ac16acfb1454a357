/*
 * Stands in for the Android system under Robolectric. Each test calls device() first, because the
 * session, the cookies and the service binding are static and would otherwise carry over from the
 * previous test. launch() and start() then drive activities to resumed. follow() picks up whatever
 * the app started next. idle, idleFor and waitFor pump the main looper so posted work and
 * AsyncTask results arrive. screen() turns visible text into lines for asserts and printing.
 */
package r001.edu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.main.face.HttpService;

/**
 * The host the app runs in here, doing only what Android does for it: start the stub server the
 * app's host names are proxied to, grant the manifest's permissions, create HttpService and hand its
 * binder to bindService, follow each startActivity, and run the main looper.
 */
public final class AppHost {
	/**
	 * Read from the stub.port system property, with 18080 as the default; the probe and the
	 * launched stub both use it.
	 */
	static final int PORT = Integer.getInteger("stub.port", 18080);
	/**
	 * Every key device() removes from the session, so no activity, binder or user from an earlier
	 * test reaches the next; a key left off this list survives between tests.
	 */
	static final String[] SESSION_KEYS = { "user", "downloadList", "downloadApkList", "downloads",
			"current_context", "mainActivity", "http_binder", "refresh", "VoucherCenterActivity" };

	private AppHost() {
	}

	/** Starts stubs/EduServer.java once for the whole test run, unless it is already listening. */
	public static synchronized void startStub() throws Exception {
		// A successful connect means a stub already listens, whether from an earlier test or
		// started outside the run. The method returns without starting another, and
		// try-with-resources closes the probe socket.
		try (Socket s = new Socket("127.0.0.1", PORT)) {
			return;
		} catch (Exception notYet) {
			// starts below
		}
		// The keystore path, defaulting to target/stub.p12, goes to the stub as its second
		// argument after the port.
		String keystore = System.getProperty("stub.keystore", "target/stub.p12");
		// Runs the single-file source with the same JVM as the tests; stderr is merged into stdout
		// so one reader sees both.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/EduServer.java", String.valueOf(PORT), keystore).redirectErrorStream(true).start();
		// The stub is started once and shared by every test, so it is only killed when the test
		// JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line;
		// Blocks until the stub prints a line containing "listening", echoing the lines before it.
		// If the process ends first, readLine returns null and the method returns without a
		// listening stub.
		while ((line = out.readLine()) != null && !line.contains("listening")) {
			System.out.println(line);
		}
		// Keeps draining the stub's output on its own thread so the child never blocks on a full
		// pipe and its log stays visible.
		new Thread(() -> out.lines().forEach(System.out::println)).start();
	}

	/** A fresh device: the stub is up, permissions granted, an SD card mounted, no session left. */
	public static Application device() throws Exception {
		startStub();
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS);
		// Grants every permission the manifest requests, so no permission check in the app fails.
		shadowOf(app).grantPermissions(info.requestedPermissions);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Android runs the AsyncTasks of an app that targets SDK 12 or lower side by side.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// The session is reached statically through getSession, so its entries outlive each test
		// unless removed here.
		for (String key : SESSION_KEYS) {
			TorneniaSession.getSession().remove(key);
		}
		// A new process holds no session cookie from the server.
		Field cookies = HttpUtil.class.getDeclaredField("cookies");
		// The field is private and static: setAccessible opens it and get(null) reads it without
		// an instance. Clearing the map means the next request carries no cookie.
		cookies.setAccessible(true);
		((Map<?, ?>) cookies.get(null)).clear();
		// The service is created outside any binding. Its onBind result is then registered for the
		// action intent, so a bindService with that action receives this binder.
		HttpService service = Robolectric.buildService(HttpService.class).create().get();
		Intent bind = new Intent("r001.edu.main.face.HTTP_SERVICE");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(app, HttpService.class), service.onBind(bind));
		return app;
	}

	/** Starts the activity the manifest names MAIN/LAUNCHER, as the launcher does. */
	public static Activity launch() throws Exception {
		Application app = device();
		Intent main = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return start(main);
	}

	/** Creates, starts and resumes the activity an intent names. */
	public static Activity start(Intent intent) throws Exception {
		// The explicit component's class is loaded and narrowed to Activity. An intent without a
		// component would throw here, which is why follow() filters those out.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup() runs create, start, postCreate, resume and visible. The idle after it runs what
		// those callbacks posted.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	/** Follows the next startActivity of the app within the time given; null when none comes. */
	public static Activity follow(long millis) throws Exception {
		// A one-element array lets the lambda hand the found intent back out.
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each started activity is
		// followed at most once.
		waitFor(millis, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity()) != null);
		// Returns null both on timeout and for an intent with no component, such as an implicit
		// one to another app.
		return next[0] == null || next[0].getComponent() == null ? null : start(next[0]);
	}

	public static void idle() {
		// Runs every task already due on the main looper without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the device clock on, running what the app posted for that time. */
	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds or the time is up. */
	public static boolean waitFor(long millis, BooleanSupplier condition) throws InterruptedException {
		// The deadline is wall-clock time, not looper time, because the awaited work runs on real
		// background threads. The condition is checked at least once even for zero millis, with an
		// idle before each check and 20 ms of sleep between checks.
		long end = System.currentTimeMillis() + millis;
		do {
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The texts a screen shows, one line each, in layout order. */
	public static String screen(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		return text.toString();
	}

	static void collect(View view, StringBuilder text) {
		// A hidden or gone view is skipped together with its whole subtree, so only what a user
		// could see is reported.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts add no blank lines. Children are visited by index, depth first, which gives
		// layout order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Where the app keeps its files on the SD card. */
	public static File sdCard() {
		return Environment.getExternalStorageDirectory();
	}
}
