/*
 * Robolectric tests that drive the download manager's in-progress and finished pages, the delete
 * screen and the asynchronous download queue against a local stub server that is reached through
 * the http.proxyPort property. Helpers start screens through AppHost, read each chapter's record
 * back from the database by its id, and click rows of nested ListViews, idling the main looper
 * after each click so that work posted by the click runs before the assertions. The Gate proxy
 * stalls every reply partway, so a chapter stays unfinished while a test inspects it. Progress
 * checks wait for the session's "downloadList" queue to empty and then idle one more second.
 */
package r001.edu.main.face;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import r001.edu.AppHost;
import r001.edu.client.dao.DownloadAsyncTask;
import r001.edu.client.dao.StringHandle;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.database.Download;
import r001.edu.client.database.DownloadHandler;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.database.DownloadRecordHandler;
import r001.edu.client.po.Users;
import r001.edu.client.video.FlashActivity;
import r001.edu.client.video.MediaPlayActivity;
import r001.edu.more.function.DetailedInterfaceActivity;

/**
 * The download manager's two pages and the delete screen, with the chapters of the free
 * audio resource 2 (201 Hello Song, 39 KB; 202 ABC Song, 73 KB) downloaded from its detail screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManageTest {
	/**
	 * The Robolectric application returned by AppHost.device(), shared by every helper that opens
	 * a database handler or builds an intent.
	 */
	Application app;
	Gate gate;

	@Before
	public void device() throws Exception {
		app = AppHost.device();
		// Gives the sd card 1000 blocks each for total, free and available space, so free-space
		// checks before a download pass.
		ShadowStatFs.registerStats(AppHost.sdCard(), 1000, 1000, 1000);
	}

	@After
	public void openGate() throws Exception {
		// Opening releases any reply held at LIMIT and points http.proxyPort back at the stub, so
		// the next test does not route through this gate.
		if (gate != null) {
			gate.open();
		}
	}

	/** The detail screen's download button, then 全选 and 下载 in the chapter picker. */
	void pickAll(int resource) throws Exception {
		// The extra key "recouseid" is kept exactly as the activity reads it.
		Activity d = AppHost.start(new Intent(app, DetailedInterfaceActivity.class).putExtra("recouseid", resource));
		// The resource section is shown only after the details have loaded, and the download
		// button needs them.
		assertTrue(AppHost.waitFor(10000, () -> d.findViewById(R.id.linLay_detailed_interface_resource).isShown()));
		d.findViewById(R.id.imageView_detailed_interface_download).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// Neutral ticks every chapter and positive queues the ticked ones, so both chapters of the
		// resource are queued.
		picker.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	/** Waits for the queue to be done, then one more second: a task stores its progress each second. */
	void settle() throws Exception {
		// The session's list holds the queued DownloadAsyncTask objects; an empty list means no
		// chapter is still queued or running.
		assertTrue(AppHost.waitFor(20000, () -> ((List<?>) TorneniaSession.getSession().get("downloadList")).isEmpty()));
		AppHost.idleFor(1000);
	}

	Activity downloadTab() throws Exception {
		return AppHost.start(new Intent(app, MainActivity.class).putExtra("MainActivity", "download"));
	}

	/**
	 * Opens and closes a handler on each call, so every read sees the row as currently stored; the
	 * result is null once the record has been deleted.
	 */
	DownloadRecord record(int chapter) {
		DownloadRecordHandler drh = new DownloadRecordHandler(app);
		DownloadRecord r = drh.queryRecordByDetailId(chapter);
		drh.close();
		return r;
	}

	File file(int chapter) {
		// Needs the chapter's record, so it must be called before the record is deleted; the
		// delete tests capture the File first for this reason.
		return new File(StringHandle.getLocalAddress(app, record(chapter)));
	}

	/** Row i of a page's list, or of the chapter list inside an expanded row. */
	static View row(View list, int i) {
		return ((ListView) list).getChildAt(i);
	}

	static View chapter(Activity page, int listId, int row, int i) {
		// An expanded row of the outer list holds its own list_view_download_record, and i indexes
		// that inner list.
		return row(row(page.findViewById(listId), row).findViewById(R.id.list_view_download_record), i);
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * which is one of the AlertDialog.BUTTON_ constants; idling afterwards runs what the button
	 * posted.
	 */
	static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		AppHost.idle();
	}

	static void click(View v) {
		v.performClick();
		AppHost.idle();
	}

	@Test
	public void nowPageShowsProgressPausesAndResumes() throws Exception {
		// The gate is created before the chapters are picked so that their downloads go through
		// the proxy from the first request.
		gate = new Gate();
		pickAll(2);
		Activity main = downloadTab();
		click(main.findViewById(R.id.iV_download_now));
		// Waits until Hello Song's file holds exactly 16896 bytes, the gate's LIMIT.
		Gate.held(() -> file(201));
		AppHost.idleFor(1000);
		click(row(main.findViewById(R.id.listview_downoadmanage_now), 0));
		// 16896 bytes / 1024 = 16.5, stored as 16 K of the 39 K chapter; 16 / 39 gives the 41%
		// shown on the screen.
		assertEquals(16, record(201).getDownload_volume());
		assertEquals(39, record(201).getVolume());
		assertTrue(AppHost.screen(main).contains("2. ABC Song\n0K/74K\n0%\n1. Hello Song\n16K/39K\n41%"));
		// After 30 idle seconds the page offers to start all unfinished chapters.
		AppHost.idleFor(30000);
		assertEquals("您的下载列表中有未下载完的课件，是否全部开始下载？", message());

		// The inner list shows ABC Song first, so index 1 is Hello Song, which is paused while ABC
		// Song is left to finish once the gate opens.
		click(chapter(main, R.id.listview_downoadmanage_now, 0, 1).findViewById(R.id.imageView_list_download_now_pauseorbegin));
		gate.open();
		settle();
		assertEquals(73, record(202).getDownload_volume());
		assertTrue(record(201).getDownload_volume() < 39);
		// A finished chapter leaves the in-progress page.
		assertFalse(AppHost.screen(main).contains("ABC Song"));

		// With ABC Song gone, Hello Song is now index 0, and this click resumes it.
		click(chapter(main, R.id.listview_downoadmanage_now, 0, 0).findViewById(R.id.imageView_list_download_now_pauseorbegin));
		settle();
		assertEquals(39, record(201).getDownload_volume());
		// The resumed file must match the stub's bytes exactly, so pausing and resuming neither
		// dropped nor duplicated any data.
		try (InputStream served = new URL("http://downloads.example/upload/course/2/201.mp3").openStream()) {
			assertArrayEquals(served.readAllBytes(), Files.readAllBytes(file(201).toPath()));
		}
		// Exactly two entries in the folder: one per chapter, with no stray partial file left
		// behind.
		assertEquals(2, file(201).getParentFile().list().length);
		assertFalse(AppHost.screen(main).contains("小学英语儿歌"));
	}

	@Test
	public void beforePagePlaysFinishedChaptersAndOffersRedownload() throws Exception {
		// No gate here: both chapters download straight through to the finished page.
		pickAll(2);
		settle();
		Activity main = downloadTab();
		View list = main.findViewById(R.id.listview_downloadmanage_before);
		click(row(list, 0));
		assertTrue(AppHost.screen(main).contains("小学英语儿歌\n音频\n共2课时\n2. ABC Song\n73K\n1. Hello Song\n39K"));
		// Inner index 1 is Hello Song (201); its play button starts MediaPlayActivity with the
		// file path and a "resource  chapter" title.
		click(chapter(main, R.id.listview_downloadmanage_before, 0, 1).findViewById(R.id.imageView_list_download_now_pauseorbegin2));
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaPlayActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(file(201).getPath(), play.getStringExtra("address"));
		assertEquals("小学英语儿歌  1. Hello Song", play.getStringExtra("course"));

		// With the file gone, the play button asks to download the chapter again; yes queues it
		// with a progress of 0 but does not start it.
		assertTrue(file(202).delete());
		click(chapter(main, R.id.listview_downloadmanage_before, 0, 0).findViewById(R.id.imageView_list_download_now_pauseorbegin2));
		assertEquals("此文件已经不存在或已经删除，是否重新下载？", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("已经加入下载列表，请到下载列表中启动下载。", ShadowToast.getTextOfLatestToast());
		assertEquals(0, record(202).getDownload_volume());

		// No on the same prompt deletes Hello Song's record, so ABC Song appears once on the
		// screen and the split yields two parts.
		File hello = file(201);
		assertTrue(hello.delete());
		click(chapter(main, R.id.listview_downloadmanage_before, 0, 1).findViewById(R.id.imageView_list_download_now_pauseorbegin2));
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(record(201));
		assertEquals(2, AppHost.screen(main).split("ABC Song").length);
	}

	@Test
	public void deleteScreenFromTheMenuDeletesSelectedChapters() throws Exception {
		pickAll(2);
		settle();
		MainActivity main = (MainActivity) downloadTab();
		// Switches the main screen to the manager page, where the menu offers delete.
		click(main.findViewById(R.id.imageView_downloadmanage));
		// The menu callbacks are invoked directly on a RoboMenu so that the delete item can be
		// read and selected.
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);
		MenuItem delete = menu.getItem(0);
		assertEquals("删除", delete.getTitle());
		assertTrue(delete.isVisible());
		main.onOptionsItemSelected(delete);
		Activity del = AppHost.follow(1000);
		// Flag 2 is what the finished page passes; the delete screen then lists finished chapters.
		assertEquals(2, del.getIntent().getIntExtra("flag", 0));
		assertTrue(AppHost.waitFor(10000, () -> AppHost.screen(del).contains("小学英语儿歌")));
		File hello = file(201), abc = file(202);
		// Select ticks every chapter, so the confirmation lists both, second lesson first.
		click(del.findViewById(R.id.button_download_select));
		click(del.findViewById(R.id.button_download_delete));
		assertEquals("您确定要删除以下课件吗？\n1. 小学英语儿歌 第2课\n2. 小学英语儿歌 第1课", message());
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(record(201));
		assertNull(record(202));
		// Confirming removes both the records and the files.
		assertFalse(hello.exists() || abc.exists());
		assertFalse(AppHost.screen(del).contains("小学英语儿歌"));
	}

	@Test
	public void deleteSelectionFollowsTicksAndStopsTheRunningChapter() throws Exception {
		// With nothing downloaded, select and delete on either tab show no dialog, only the tab's
		// empty text; iV_download_before switches to the finished tab for the second pass.
		Activity empty = AppHost.start(new Intent(app, DownloadRecordDelete.class).putExtra("flag", 1));
		for (String tab : new String[] { "暂无正在下载的课件", "暂无已下载的课件" }) {
			click(empty.findViewById(R.id.button_download_select));
			click(empty.findViewById(R.id.button_download_delete));
			assertTrue(AppHost.waitFor(10000, () -> AppHost.screen(empty).contains(tab)));
			click(empty.findViewById(R.id.iV_download_before));
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		gate = new Gate();
		pickAll(2);
		// Holding Hello Song at LIMIT keeps it running while the delete screen opens.
		Gate.held(() -> file(201)); // the first chapter is running when it is deleted
		Activity del = AppHost.start(new Intent(app, DownloadRecordDelete.class).putExtra("flag", 1));
		assertTrue(AppHost.waitFor(10000, () -> AppHost.screen(del).contains("小学英语儿歌")));
		View select = del.findViewById(R.id.button_download_select), delete = del.findViewById(R.id.button_download_delete);
		click(delete);
		// Pressing delete with no ticks only warns.
		assertEquals("您还没有选择要删除的选项！", message());
		click(row(del.findViewById(R.id.listview_downoadmanage_now), 0));
		// Ticking Hello Song and then pressing select ticks all, so both chapters are listed.
		click(chapter(del, R.id.listview_downoadmanage_now, 0, 1));
		click(select);
		click(delete);
		assertEquals("您确定要删除以下课件吗？\n1. 小学英语儿歌 第2课\n2. 小学英语儿歌 第1课", message());
		press(AlertDialog.BUTTON_NEGATIVE);
		// A second press of select clears every tick, so re-ticking Hello Song alone leaves a
		// single chapter in the confirmation.
		click(select);
		click(chapter(del, R.id.listview_downoadmanage_now, 0, 1));
		click(delete);
		assertEquals("您确定要删除以下课件吗？\n1. 小学英语儿歌 第1课", message());
		// Captured before the delete, because file() needs the record.
		File hello = file(201);
		press(AlertDialog.BUTTON_POSITIVE);
		assertNull(record(201));
		assertFalse(hello.exists());
		// Releasing the stalled reply must not recreate the deleted file, while ABC Song still
		// downloads in full.
		gate.open();
		settle();
		assertEquals(73, record(202).getDownload_volume());
		assertFalse(hello.exists());
	}

	@Test
	public void deleteScreenShowsAQueuedChapterOfNoSizeYet() throws Exception {
		StartAndTabsTest.unfinished(app, 3, 301, 0);
		Activity del = AppHost.start(new Intent(app, DownloadRecordDelete.class).putExtra("flag", 1));
		assertTrue(AppHost.waitFor(10000, () -> AppHost.screen(del).contains("课件3")));
		click(row(del.findViewById(R.id.listview_downoadmanage_now), 0));
		// A chapter with no size yet must still render 0K/0K and 0% rather than fail; the screen
		// text is the failure message.
		assertTrue(AppHost.screen(del), AppHost.screen(del).contains("0K/0K\n0%"));
	}

	/** Records one chapter as the detail screen does, then runs it as the manager's queue does. */
	void download(int resource, String name, String category, float price, int chapter) throws Exception {
		// Builds a one-chapter resource with an empty local path and stores it, as the detail
		// screen would, before running that chapter.
		Download d = new Download();
		d.setResource(resource);
		d.setResourcename(name);
		d.setCategory(category);
		d.setPicture("http://files.example/upload/pic/res" + resource + ".png");
		d.setCount(1);
		d.setPrice(price);
		DownloadRecord r = new DownloadRecord();
		r.setDetail_id(chapter);
		r.setNum(1);
		r.setLocal("");
		r.setTitle(name);
		d.add(r);
		DownloadHandler dh = new DownloadHandler(app);
		dh.insert(d);
		dh.close();
		run(chapter);
	}

	void run(int chapter) throws Exception {
		// Clears earlier dialogs so that message() reads only a dialog raised by this run.
		ShadowAlertDialog.reset();
		List<DownloadAsyncTask> queue = new ArrayList<DownloadAsyncTask>();
		// A one-task queue is put in the session under "downloadList" before the task executes,
		// matching what settle() waits on.
		queue.add(new DownloadAsyncTask(app, chapter, record(chapter).getLocal()));
		TorneniaSession.getSession().put("downloadList", queue);
		queue.get(0).execute();
		settle();
	}

	@Test
	public void pricedFlashNeedsLoginAndPurchaseThenPlaysInFlashActivity() throws Exception {
		Activity main = downloadTab();
		// Chapter 999 is one the server refuses, so the task offers deletion and no removes the
		// record.
		download(4, "趣味数学动画：分数", "flash", 6, 999);
		assertEquals("资源《趣味数学动画：分数》第1课已下架或已过期，不能继续下载，系统将删除此下载临时文件……", message());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertNull(record(999));

		download(4, "趣味数学动画：分数", "flash", 6, 401);
		assertEquals("下载 趣味数学动画：分数 第1课 需要登录，请登录后到下载管理中继续下载。", message());
		// A name made from nanoTime modulo 10^8 keeps each run's registration unique; a flag of 3
		// is what a successful registration and voucher top-up return.
		String name = "d" + System.nanoTime() % 100000000, msg = app.getString(R.string.message);
		try {
			assertEquals(3, UsersDao.queryRegister(name, "123456", name + "@edu.example", msg, "").getInt("flag"));
			Users.parseObjJosnEnter(UsersDao.queryRegisterEnter(msg, name, "123456"));
			assertEquals(3, UsersDao.queryVoucherKey("EDUKEY0005").getInt("flag"));
			// Logged in and credited, the chapter now fails on purchase; yes leads to a buy
			// confirmation priced 6.00.
			run(401);
			assertEquals("下载 《趣味数学动画：分数》第1课需要购买，您尚未购买或订单已过期，删除此下载记录，还是立即购买再继续下载？", message());
			press(AlertDialog.BUTTON_POSITIVE);
			assertEquals("您确定要购买课件 趣味数学动画：分数 吗？（需要花费 6.00 元）", message());
			// The server's buy reply is held, proving that the press returns before the purchase
			// completes and the toast arrives only after release.
			try (ThemeListTest.Held held = new ThemeListTest.Held("/buyResourceOrTheme")) {
				press(AlertDialog.BUTTON_POSITIVE); // returns while the server's reply is still held
				assertFalse(held.replied());
				held.release();
				assertTrue(AppHost.waitFor(10000, () -> "购买成功".equals(ShadowToast.getTextOfLatestToast())));
			}
			run(401);
		} finally {
			// Logs out even on failure, so later tests start without a user.
			UsersDao.queryCancleLogOut();
		}
		click(main.findViewById(R.id.iV_download_before));
		click(row(main.findViewById(R.id.listview_downloadmanage_before), 0));
		click(chapter(main, R.id.listview_downloadmanage_before, 0, 0).findViewById(R.id.imageView_list_download_now_pauseorbegin2));
		Intent play = shadowOf(app).getNextStartedActivity();
		// The resource's category is "flash", so playback opens FlashActivity instead of
		// MediaPlayActivity.
		assertEquals(FlashActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(file(401).getPath(), play.getStringExtra("address"));
	}

	/**
	 * A proxy put in front of the stub while a download must stay unfinished: each reply passes its
	 * head and the first LIMIT bytes of its body (16.5 KB), the rest once the gate is opened.
	 */
	public static class Gate {
		/**
		 * STUB comes from the stub.port property (default 18080); LIMIT is 16896 bytes, 16.5 KB of
		 * body.
		 */
		static final int STUB = Integer.getInteger("stub.port", 18080), LIMIT = 16896;
		/**
		 * A single countDown releases every pipe waiting at LIMIT.
		 */
		final CountDownLatch opened = new CountDownLatch(1);

		public Gate() throws Exception {
			// Listens on an ephemeral loopback port; each accepted connection is paired with a new
			// connection to the stub, with the request passed through untouched and the reply
			// held.
			ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			daemon(() -> {
				try {
					while (true) {
						Socket app = server.accept(), stub = new Socket("127.0.0.1", STUB);
						pipe(app, stub, false);
						pipe(stub, app, true);
					}
				} catch (Exception closed) {
				}
			});
			// New HTTP connections now reach the stub through this server.
			System.setProperty("http.proxyPort", "" + server.getLocalPort());
		}

		static void daemon(Runnable run) {
			Thread t = new Thread(run);
			t.setDaemon(true);
			t.start();
		}

		void pipe(Socket from, Socket to, boolean hold) {
			daemon(() -> {
				try (from; to; InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
					// Copies the reply head byte by byte; crlf counts matches of CR, LF, CR, LF in
					// turn (even counts expect CR, odd expect LF) and resets on any other byte,
					// stopping after the blank line, so LIMIT counts body bytes only.
					for (int c, crlf = 0; hold && crlf < 4 && (c = in.read()) >= 0; crlf = c == "\r\n".charAt(crlf % 2) ? crlf + 1 : 0) {
						out.write(c);
					}
					byte[] buf = new byte[1024];
					// Read sizes are capped so the body stops exactly at LIMIT: after 16 full
					// reads body is 16384, so the next read is capped at 512, reaching 16896 and
					// waiting; once opened, reads are 1024 again.
					for (int body = 0, n; (n = in.read(buf, 0, hold && body < LIMIT ? Math.min(1024, LIMIT - body) : 1024)) > 0;) {
						out.write(buf, 0, n);
						if ((body += n) == LIMIT && hold) {
							opened.await();
						}
					}
				} catch (Exception closed) {
				}
			});
		}

		public void open() {
			// The port is reset before release so that connections made after this point skip the
			// gate.
			System.setProperty("http.proxyPort", "" + STUB);
			opened.countDown();
		}

		/** Waits until a download's file holds all the gate lets through, then runs what the task posted. */
		public static void held(Supplier<File> file) throws Exception {
			assertTrue(AppHost.waitFor(10000, () -> {
				try {
					// The file or its record may not exist yet; a throw then counts as not yet.
					return file.get().length() == LIMIT;
				} catch (Exception notYet) {
					return false;
				}
			}));
			// Runs the progress updates the task posted while its bytes were arriving.
			AppHost.idle();
		}
	}
}
