/*
 * Drives the app under Robolectric through the launch splash, the main screen's exit paths, the
 * personal and More tabs, the version check and crash reporting, asserting on toasts, dialogs,
 * started intents and shared preferences. Connectivity is switched through the shadow
 * ConnectivityManager with offline and network. HTTP traffic is observed by pointing the
 * http.proxyPort system property at a loopback relay that wiretap builds from pump threads, which
 * forward to the Gate.STUB port. The @After hook puts that property back and closes the relay, so
 * every test starts on the default port.
 */
package r001.edu.main.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import r001.edu.AppHost;
import r001.edu.client.dao.DownloadAsyncTask;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.database.Download;
import r001.edu.client.database.DownloadHandler;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.exception.CrashHandler;
import r001.edu.client.po.Users;
import r001.edu.client.po.Version;
import r001.edu.more.function.AboutActivity;
import r001.edu.more.function.AlreadyBuyRecourseActivity;
import r001.edu.more.function.AlterEmailActivity;
import r001.edu.more.function.AlterPasswordActivity;
import r001.edu.more.function.RegisterActivity;
import r001.edu.more.function.RegisterEnterActivity;
import r001.edu.more.function.SendEmailActivity;
import r001.edu.more.function.UseTreatyActivity;
import r001.edu.more.function.VoucherCenterActivity;
import r001.edu.more.function.VoucherLogActivity;

/** The splash offline, exit, the personal tab, the More tab, the update check and crash reports. */
@RunWith(RobolectricTestRunner.class)
public class StartAndTabsTest {
	/**
	 * The port every test returns to; wiretap always connects onward to it, so a relay forwards to
	 * the Gate.STUB port and never to another relay.
	 */
	static final String PROXY_PORT = String.valueOf(DownloadManageTest.Gate.STUB);
	static final String APK = "application/vnd.android.package-archive";
	static ServerSocket relay;

	@After
	public void stubAgain() throws IOException {
		// wiretap and the crash test repoint the proxy; @After runs even when a test fails, so the
		// next test is not left routed through a closed relay.
		System.setProperty("http.proxyPort", PROXY_PORT);
		if (relay != null) {
			// Closing makes the pending accept() throw, which ends wiretap's accept thread.
			relay.close();
		}
	}

	/**
	 * Offline: the splash shows its welcome panel, the network button opens wireless settings,
	 * refresh only toasts and keeps the splash, and the download button opens the main screen with
	 * DownloadManage as its first navigation child.
	 */
	@Test
	public void offlineSplashOffersDownloadsSettingsAndRefresh() throws Exception {
		Application app = AppHost.device();
		// The connected NetworkInfo is kept so the second half can restore it.
		NetworkInfo online = offline(app);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = AppHost.start(launcher);
		assertEquals(View.VISIBLE, splash.findViewById(R.id.linlay_main_welcome).getVisibility());
		assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());

		splash.findViewById(R.id.button_main_welcome_network).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		splash.findViewById(R.id.button_main_welcome_flush).performClick();
		assertTrue(ShadowToast.showedToast("正在刷新"));
		assertFalse(splash.isFinishing());
		splash.findViewById(R.id.button_main_welcome_download).performClick();
		Activity main = AppHost.follow(1000);
		assertTrue(splash.isFinishing());
		assertTrue(tab(main) instanceof DownloadManage);

		// the network is back: refresh goes on to the home tab at once
		Activity again = AppHost.start(launcher);
		// The network returns only after this splash has started offline, so refresh must look at
		// connectivity again at click time.
		network(app, online);
		again.findViewById(R.id.button_main_welcome_flush).performClick();
		Intent[] next = new Intent[1];
		// getNextStartedActivity consumes the intent it returns, so the one-element array keeps
		// the intent from the first non-null poll for the asserts below.
		assertTrue(AppHost.waitFor(1000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
		assertEquals("homepage", next[0].getStringExtra("MainActivity"));
		assertTrue(again.isFinishing());
	}

	/** Back from the settings with the network, refresh or download take the place of the pending jump. */
	@Test
	public void backFromSettingsOnlineOpensMainActivityOnce() throws Exception {
		Application app = AppHost.device();
		NetworkInfo online = offline(app);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Each round starts offline again, because the last line of the loop takes the network
		// away.
		for (String tab : new String[] { "homepage", "download" }) {
			ActivityController<WelcomeActivity> splash = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
			splash.get().findViewById(R.id.button_main_welcome_network).performClick();
			assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
			// Pause and stop stand for leaving the splash for the settings screen.
			splash.pause().stop();
			network(app, online);
			splash.restart().resume(); // onRestart, onStart and onResume, as on the way back from the settings
			splash.get().findViewById(tab.equals("homepage") ? R.id.button_main_welcome_flush
					: R.id.button_main_welcome_download).performClick();
			List<String> opened = new ArrayList<String>();
			// The lambda always returns false, so waitFor polls for the full 3000 ms and collects
			// every started activity; a second jump, such as one from onRestart plus one from the
			// click, would appear as a second entry.
			AppHost.waitFor(3000, () -> {
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null) {
					opened.add(next.getStringExtra("MainActivity"));
				}
				return false;
			});
			assertEquals(List.of(tab), opened);
			network(app, null);
		}
	}

	@Test
	public void exitByMenuAsksFirstAndWarnsOfRunningDownloads() throws Exception {
		MainActivity main = main("homepage");
		// The menu is inflated into a RoboMenu; item 1 is the exit entry this test drives.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.getItem(1));
		assertEquals("您确定要退出天天课堂吗？", message());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		// A non-empty downloadList in the session switches the exit question to the
		// running-downloads warning.
		TorneniaSession.getSession().put("downloadList", queue(main));
		main.onOptionsItemSelected(menu.getItem(1));
		assertEquals("退出天天课堂则停止正在下载的课件，确定要退出吗？", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backTwiceWithinTwoSecondsExitsAndLogsOut() throws Exception {
		MainActivity main = main("homepage");
		Supplier<String> heard = wiretap();
		back(main);
		assertEquals("再按一次退出天天课堂……", ShadowToast.getTextOfLatestToast());
		// A first press starts a two-second window, and only a press inside it exits.
		long hint = System.currentTimeMillis(); // the app reads the wall clock, which Robolectric leaves alone
		// Waiting past 2000 ms makes the next press a first press again, now with a download
		// queued, so it shows the longer hint and sends no logout.
		AppHost.waitFor(3000, () -> System.currentTimeMillis() - hint > 2000);
		TorneniaSession.getSession().put("downloadList", queue(main));
		back(main);
		assertEquals("再按一次退出天天课堂，退出则停止正在下载的课件……", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		assertFalse(heard.get().contains("/logout"));

		// A third press inside the window exits, logs out over HTTP and resets isRegister; the -1
		// default tells a stored 0 from a missing key.
		back(main);
		assertEquals("已退出天天课堂", ShadowToast.getTextOfLatestToast());
		assertTrue(main.isFinishing());
		assertTrue(heard.get().contains("POST http://edu-server.example/logout"));
		assertEquals(0, PreferenceManager.getDefaultSharedPreferences(main).getInt("isRegister", -1));
	}

	@Test
	public void personalTabLoggedOutThenInThenLogout() throws Exception {
		MainActivity main = main("homepage");
		// This image switches to the personal tab.
		main.findViewById(R.id.imageView_courriculumcentre).performClick();
		assertTrue(AppHost.screen(main).contains("您还没有登录"));
		assertEquals(List.of(RegisterEnterActivity.class, RegisterActivity.class),
				opened(main, R.id.login_button_7503, R.id.register_button_7504));

		// Logs in through UsersDao so the tab redraws with the account, its balance of 50.00 and
		// the account rows.
		Users.parseObjJosnEnter(UsersDao.queryRegisterEnter("android_phone", "demo", "123456"));
		main.findViewById(R.id.imageView_courriculumcentre).performClick();
		String screen = AppHost.screen(main);
		assertTrue(screen, screen.contains("demo\n余额：\n50.00元"));
		assertEquals(List.of(VoucherCenterActivity.class, AlreadyBuyRecourseActivity.class,
				VoucherLogActivity.class, AlterPasswordActivity.class, AlterEmailActivity.class),
				opened(main, R.id.relativelayout_more_personal_voucher, R.id.relativelayout_more_personal_buy_resourse,
						R.id.relativelayout_more_personal_vorcher_record, R.id.relativelayout_more_personal_alter_password,
						R.id.relativelayout_more_personal_alter_email));

		// Saved credentials are planted so the test can show that logout removes them.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("check_save_username", "demo")
				.putString("check_save_password", "123456").commit();
		Supplier<String> heard = wiretap();
		main.findViewById(R.id.relativelayout_more_personal_cancel).performClick();
		assertEquals("确定要注销吗？", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(TorneniaSession.getSession().get("user"));
		assertNull(PreferenceManager.getDefaultSharedPreferences(main).getString("check_save_username", null));
		assertTrue(heard.get().contains("/logout"));
		assertTrue(AppHost.screen(main).contains("您还没有登录"));

		// offline, the rows open nothing
		offline(main);
		assertEquals(List.of(), opened(main, R.id.login_button_7503));
		assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreTabRowsAndCompanionInstall() throws Exception {
		MainActivity main = main("homepage");
		main.findViewById(R.id.imageView_more).performClick();
		main.findViewById(R.id.relayout_more_function_set_network).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals(List.of(UseTreatyActivity.class, SendEmailActivity.class, AboutActivity.class),
				opened(main, R.id.relayout_more_function_use_treaty, R.id.relayout_more_function_send_email,
						R.id.relayout_more_function_about));

		// The banner offers to install the APK bundled in assets: confirming copies it into the
		// cache directory as rw-r--r--, so the installer can read it, and starts ACTION_VIEW on
		// its file URI with the APK type.
		main.findViewById(R.id.ad_tornenia_client).performClick();
		assertTrue(message().startsWith("您确定要安装青禾学习商城吗？"));
		press(AlertDialog.BUTTON_POSITIVE);
		File copy = new File(main.getCacheDir(), "tornenia_client.apk");
		try (InputStream asset = main.getAssets().open("tornenia_client.apk")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		assertEquals(PosixFilePermissions.fromString("rw-r--r--"), Files.getPosixFilePermissions(copy.toPath()));
		Intent installer = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("file://" + copy.getAbsolutePath(), installer.getDataString());
		assertEquals(APK, installer.getType());

		// Once a package with that name is installed, the same banner answers with the
		// already-installed message instead.
		PackageInfo companion = new PackageInfo();
		companion.packageName = "tornenia.edu.main.face";
		shadowOf(main.getPackageManager()).installPackage(companion);
		main.findViewById(R.id.ad_tornenia_client).performClick();
		assertTrue(message().startsWith("您已经安装过青禾学习商城"));
	}

	@Test
	public void olderVersionIsOfferedThenUnfinishedDownloadsAfter30s() throws Exception {
		Application app = AppHost.device();
		// Lowering the installed versionName to 0.9 makes the check at start offer an update.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		// Resource 3, chapter 301 and 48 KB, left unfinished so the later prompt has something to
		// resume.
		unfinished(app, 3, 301, 48);
		MainActivity main = open("download");
		assertTrue(AppHost.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals("版本更新", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("正在下载新版本，请稍等……", ShadowToast.getTextOfLatestToast());
		Intent[] next = new Intent[1];
		assertTrue(AppHost.waitFor(10000, () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null));
		assertEquals(APK, next[0].getType());
		assertTrue(new File(next[0].getData().getPath()).length() > 0);
		assertEquals("rw-r--r--", // the installer may read the update; no other app may write it
				PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(next[0].getData().getPath()).toPath())));
		assertTrue(next[0].getData().getPath().endsWith("/tornenia/天天课堂.apk"));

		// The unfinished-downloads prompt only appears once 30 s of looper time have passed.
		AppHost.idleFor(30000);
		assertEquals("您的下载列表中有未下载完的课件，是否全部开始下载？", message());
		press(AlertDialog.BUTTON_POSITIVE);
		// Confirming starts the downloads; finished polls until chapter 301 is listed as
		// downloaded.
		assertTrue(finished(main, 301));
	}

	@Test
	public void currentVersionAndNoUnfinishedDownloadShowNothing() throws Exception {
		// A non-null address that the check's reply replaces, so waiting for null proves the reply
		// arrived.
		new Version().setAddress("unchecked"); // the check's reply sets it: null when current
		MainActivity main = main("download");
		assertTrue(AppHost.waitFor(10000, () -> Version.getAddress() == null));
		AppHost.idleFor(30000);
		assertEquals(List.of(), TorneniaSession.getSession().get("downloads"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(main.isFinishing());
	}

	@Test
	public void crashIsStoredAndSentOnTheNextStart() throws Exception {
		Application app = AppHost.device();
		// Cleared first, so the next assertion proves the app's start installs CrashHandler.
		Thread.setDefaultUncaughtExceptionHandler(null);
		NetworkInfo online = offline(app);
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		AppHost.start(launcher);
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		// The handler is called on a worker thread, and join waits until the report has been
		// stored in preferences.
		Thread worker = new Thread(() -> CrashHandler.getInstance().uncaughtException(Thread.currentThread(),
				new IllegalStateException("课件表损坏", new IOException("disk gone"))));
		worker.start();
		worker.join();
		String report = PreferenceManager.getDefaultSharedPreferences(app).getString("error", "");
		assertTrue(report, report.contains("java.lang.IllegalStateException: 课件表损坏")
				&& report.contains("Caused by : </font>java.io.IOException: disk gone"));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		network(app, online);
		// The port is bound and released at once, so nothing listens on it and the app's send is
		// refused.
		try (ServerSocket gone = new ServerSocket(0)) { // the server does not answer
			System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
		}
		AppHost.start(launcher);
		// A failed send keeps the report for the next start.
		assertEquals(report, PreferenceManager.getDefaultSharedPreferences(app).getString("error", null));
		Supplier<String> heard = wiretap();
		AppHost.start(launcher);
		assertTrue(heard.get().contains("POST http://edu-server.example/sendEmail"));
		// The decoded request body carries the report verbatim; once it is sent, the key is
		// removed and the splash goes on to the main screen.
		assertTrue(heard.get().contains("content=" + report));
		assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("error", null));
		assertTrue(AppHost.follow(5000) instanceof MainActivity);
	}

	// ---------------------------------------------------------------- helpers

	static MainActivity main(String tab) throws Exception {
		AppHost.device();
		return open(tab);
	}

	/** MainActivity on a tab, started as the splash starts it. */
	static MainActivity open(String tab) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		return (MainActivity) AppHost.start(new Intent(app, MainActivity.class).putExtra("MainActivity", tab));
	}

	/**
	 * The first child of the navigation container is the view of the tab now shown.
	 */
	static View tab(Activity main) {
		return ((ViewGroup) main.findViewById(R.id.LinLay_main_navigation)).getChildAt(0);
	}

	/** Takes the network away and returns it, for {@link #network}. */
	static NetworkInfo offline(Context context) {
		NetworkInfo online = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		network(context, null);
		return online;
	}

	static void network(Context context, NetworkInfo info) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Clicks a button of the dialog in front; the dialog hands the click on through the looper. */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppHost.idle();
	}

	static void back(Activity activity) {
		// Only ACTION_DOWN is sent; the exit logic reacts to that single event.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * A single task for resource 101; the tests only need the list to be non-empty.
	 */
	static List<DownloadAsyncTask> queue(Context context) {
		List<DownloadAsyncTask> list = new ArrayList<DownloadAsyncTask>();
		list.add(new DownloadAsyncTask(context, 101, ""));
		return list;
	}

	/** Clicks each view and lists the screens it opened. */
	static List<Class<?>> opened(Activity activity, int... views) throws Exception {
		List<Class<?>> screens = new ArrayList<Class<?>>();
		for (int id : views) {
			activity.findViewById(id).performClick();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				screens.add(Class.forName(next.getComponent().getClassName()));
			}
		}
		return screens;
	}

	/** A chapter left unfinished by an earlier run, recorded as the chapter picker records it. */
	static void unfinished(Context context, int resource, int chapter, long kb) {
		Download download = new Download();
		download.setResource(resource);
		download.setResourcename("课件" + resource);
		download.setPicture("http://files.example/upload/pic/res" + resource + ".png");
		download.setCategory("视频");
		download.setCount(1);
		DownloadRecord record = new DownloadRecord();
		record.setDownload(download);
		record.setDetail_id(chapter);
		record.setNum(1);
		record.setLocal("");
		record.setVolume(kb);
		download.add(record);
		DownloadHandler dh = new DownloadHandler(context);
		dh.insert(download);
		dh.close();
	}

	/** Moves the clock second by second until the chapter's record shows as finished. */
	static boolean finished(Context context, int chapter) throws Exception {
		// Each poll first advances the looper by 1000 ms, then reads the downloaded list; it is
		// true only when exactly one download is listed and its first record is that chapter.
		return AppHost.waitFor(20000, () -> {
			AppHost.idleFor(1000);
			DownloadHandler dh = new DownloadHandler(context);
			List<Download> done = dh.queryDownloaded();
			dh.close();
			return done.size() == 1 && done.get(0).getDownloadRecords().get(0).getDetail_id() == chapter;
		});
	}

	/** Puts a relay before the stub that keeps, decoded, what the app sends it. */
	static Supplier<String> wiretap() throws IOException {
		// StringBuffer is synchronized, since pump threads append while the test thread reads.
		StringBuffer raw = new StringBuffer();
		// Port 0 lets the system pick a free port, on loopback only.
		ServerSocket socket = relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					// Every app connection gets its own connection to PROXY_PORT and two pumps,
					// one per direction; only the app-to-server bytes are recorded.
					Socket app = socket.accept(), stub = new Socket("127.0.0.1", Integer.parseInt(PROXY_PORT));
					pump(app.getInputStream(), stub.getOutputStream(), raw);
					pump(stub.getInputStream(), app.getOutputStream(), null);
				}
			} catch (IOException closed) {
				// closed after the test
			}
		});
		accept.setDaemon(true);
		accept.start();
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		// The bytes were kept as ISO_8859_1, one char per byte, so percent escapes survive intact
		// and URLDecoder turns them back into UTF-8 text, with '+' read as a space.
		return () -> URLDecoder.decode(raw.toString(), StandardCharsets.UTF_8);
	}

	/**
	 * Copies on a daemon thread until end of stream or an error, then closes both streams, which
	 * also closes their sockets and ends the pair's other direction.
	 */
	static void pump(InputStream in, OutputStream out, StringBuffer raw) {
		Thread t = new Thread(() -> {
			byte[] b = new byte[8192];
			try (in; out) {
				for (int n; (n = in.read(b)) > 0;) {
					out.write(b, 0, n);
					if (raw != null) {
						// ISO_8859_1 maps each byte to one char, so a multi-byte character split
						// across two reads is not lost.
						raw.append(new String(b, 0, n, StandardCharsets.ISO_8859_1));
					}
				}
			} catch (IOException closed) {
				// either side hung up
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
