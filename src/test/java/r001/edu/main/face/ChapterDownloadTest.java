/*
 * Builds on HomepageTest's helpers. Each test logs in with its own key, buys resource 1 through
 * ResourceDao and opens the home tab. It then limits free space with room(), ticks chapters in the
 * picker dialog and presses its buttons. Results are read from the dialog or toast that answers,
 * from queue() (the list of DownloadAsyncTask, null while nothing was ever queued), and from
 * DownloadRecordHandler's rows and the files on disk.
 */
package r001.edu.main.face;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static r001.edu.main.face.HomepageTest.home;
import static r001.edu.main.face.HomepageTest.loaded;
import static r001.edu.main.face.HomepageTest.login;
import static r001.edu.main.face.HomepageTest.pick;
import static r001.edu.main.face.HomepageTest.picker;
import static r001.edu.main.face.HomepageTest.press;
import static r001.edu.main.face.HomepageTest.queue;
import static r001.edu.main.face.HomepageTest.room;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import r001.edu.AppHost;
import r001.edu.client.dao.DownloadAsyncTask;
import r001.edu.client.dao.ResourceDao;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.database.DownloadRecordHandler;
import r001.edu.more.function.DetailedInterfaceActivity;

/** The rules chapter downloads rest on: the queue, the storage choice, progress in the records. */
@RunWith(RobolectricTestRunner.class)
public class ChapterDownloadTest {
	/**
	 * The toast shown once the picked chapters are queued.
	 */
	static final String QUEUED = "您所选择的课件已经加入到下载列表……";

	@Test
	public void queueRunsOneChapterAtATimeInListOrderAndTicksStoreProgress() throws Exception {
		MainActivity main = boughtHome("EDUKEY0002");
		room(Environment.getExternalStorageDirectory(), 1000);
		AlertDialog picker = picker(main);
		// Ticked out of order, 2, 0, 1; the queue still comes back as 101, 102, 103, list order
		// rather than tick order.
		pick(picker, 2);
		pick(picker, 0);
		pick(picker, 1);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// step runs one looper message at a time, so the queue is caught while its first task runs
		// and the rest are pending.
		step(() -> queue() != null);
		List<DownloadAsyncTask> queue = queue();
		assertEquals(List.of(101, 102, 103), queue.stream().map(DownloadAsyncTask::getId).toList());
		assertEquals(List.of(AsyncTask.Status.RUNNING, AsyncTask.Status.PENDING, AsyncTask.Status.PENDING),
				queue.stream().map(AsyncTask::getStatus).toList());
		// The record exists from the start, with 0 KB downloaded and the full volume of 60 already
		// filled in.
		assertEquals(0, record(main, 101).getDownload_volume());
		assertEquals(60, record(main, 101).getVolume());

		// The first task leaves the list when it finishes and the next starts; only one ever runs.
		step(() -> queue.size() == 2);
		assertEquals(102, queue.get(0).getId());
		assertEquals(List.of(AsyncTask.Status.RUNNING, AsyncTask.Status.PENDING),
				queue.stream().map(AsyncTask::getStatus).toList());
		assertTrue(AppHost.waitFor(30000, queue::isEmpty));
		AppHost.idleFor(1000);
		for (int id = 101; id <= 103; id++) {
			DownloadRecord r = record(main, id);
			long size = new File(AppHost.sdCard(), "tornenia/resource/" + r.getLocal()).length();
			assertTrue(size > 0);
			// The volume is in KB, rounded down: a 61,500-byte file counts as 60.
			assertEquals(size / 1024, r.getDownload_volume());
			assertEquals(r.getVolume(), r.getDownload_volume());
		}
	}

	@Test
	public void pickerChoosesStorageByFreeSpace() throws Exception {
		MainActivity main = boughtHome("EDUKEY0003");
		// Before any room() call neither store has enough free space, and the SD card refusal
		// shows.
		assertEquals("SD卡内存不足，请清理后再下载！", refusal(main));
		room(Environment.getDataDirectory(), 1000);
		// With room on the phone only, the app offers to download there instead.
		assertEquals("SD卡空间不足，是否下载到手机上？", refusal(main));
		// With the SD card unmounted the phone is the only store, and 10 is too little there.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		room(Environment.getDataDirectory(), 10);
		assertEquals("手机内存不足，请清理后再下载！", refusal(main));
		// No refusal queues anything or writes a record.
		assertNull(queue());
		assertNull(record(main, 101));

		room(Environment.getDataDirectory(), 1000);
		AlertDialog picker = picker(main);
		pick(picker, 0);
		press(picker, AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppHost.waitFor(30000, queue()::isEmpty));
		DownloadRecord r = record(main, 101);
		// Site 1 marks a chapter stored on the phone, under the app's files directory.
		assertEquals(1, r.getSite());
		assertTrue(new File(main.getFilesDir(), "resource/" + r.getLocal()).length() > 0);
	}

	@Test
	public void sdCardLowAsksAndYesQueuesThePickedChaptersOnThePhone() throws Exception {
		MainActivity main = boughtHome("EDUKEY0006");
		room(Environment.getExternalStorageDirectory(), 1);
		room(Environment.getDataDirectory(), 1000);
		AlertDialog ask = refusal(main, 0, 2);
		// The negative answer queues nothing and writes no record.
		press(ask, AlertDialog.BUTTON_NEGATIVE);
		assertNull(queue());
		assertNull(record(main, 101));

		ask = refusal(main, 0, 2);
		assertEquals("SD卡空间不足，是否下载到手机上？", shadowOf(ask).getMessage().toString());
		// The queued toast only comes after yes, so it must not be showing yet.
		assertNotEquals(QUEUED, ShadowToast.getTextOfLatestToast());
		press(ask, AlertDialog.BUTTON_POSITIVE);
		assertEquals(QUEUED, ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.waitFor(30000, queue()::isEmpty));
		AppHost.idleFor(1000);
		// Rows 0 and 2 are chapters 101 and 103; each stored file must match the server's bytes.
		for (String chapter : List.of("101.mp4", "103.yun2")) {
			// The chapter id is the first three digits of the file name.
			DownloadRecord r = record(main, Integer.parseInt(chapter.substring(0, 3)));
			assertEquals(1, r.getSite());
			try (InputStream served = new URL("http://downloads.example/upload/course/1/" + chapter).openStream()) {
				assertArrayEquals(served.readAllBytes(),
						Files.readAllBytes(new File(main.getFilesDir(), "resource/" + r.getLocal()).toPath()));
			}
		}
		// Chapter 102, row 1, was never picked.
		assertNull(record(main, 102));
	}

	/** 全选 twice clears the pick on the home tab's picker and on the detail screen's. */
	@Test
	public void selectAllTwiceLeavesNothingToDownload() throws Exception {
		MainActivity main = boughtHome("EDUKEY0017");
		room(Environment.getExternalStorageDirectory(), 1000);
		// The detail screen of resource 1 offers the same picker, so both are checked in one loop.
		Activity detail = loaded(AppHost.start(new Intent(main, DetailedInterfaceActivity.class).putExtra("recouseid", 1)));
		for (Activity screen : List.of(main, detail)) {
			AlertDialog picker = picker(screen);
			press(picker, AlertDialog.BUTTON_NEUTRAL);
			press(picker, AlertDialog.BUTTON_NEUTRAL);
			press(picker, AlertDialog.BUTTON_POSITIVE);
			// Confirming with no row ticked answers with a toast, not a dialog, and queues
			// nothing.
			assertEquals("您没有选择需要下载的课件", ShadowToast.getTextOfLatestToast());
		}
		assertNull(queue());
		assertNull(record(main, 101));
	}

	/** A fresh user who bought the home resource (id 1), on the home tab. */
	static MainActivity boughtHome(String key) throws Exception {
		AppHost.device();
		login(key);
		// Bought straight through the DAO, which uses the session cookie that login left.
		ResourceDao.queryBuyResource(1, 0);
		return loaded(home());
	}

	/** Picks the first chapter and presses 下载; the message of the dialog that answers. */
	static String refusal(MainActivity main) {
		// Picks row 0 only.
		return shadowOf(refusal(main, 0)).getMessage().toString();
	}

	/** Picks the rows and presses 下载; the dialog that answers. */
	static AlertDialog refusal(MainActivity main, int... rows) {
		AlertDialog picker = picker(main);
		for (int row : rows) {
			pick(picker, row);
		}
		press(picker, AlertDialog.BUTTON_POSITIVE);
		// The latest dialog is the one that answered the press of 下载.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static DownloadRecord record(Context context, int chapter) {
		// Opens and closes its own handler on each call; null when no row exists for that chapter.
		DownloadRecordHandler drh = new DownloadRecordHandler(context);
		DownloadRecord record = drh.queryRecordByDetailId(chapter);
		drh.close();
		return record;
	}

	/** Runs the main looper one message at a time until the condition holds. */
	static void step(BooleanSupplier done) throws InterruptedException {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 30000;
		// The condition is checked before each message, so it is caught between tasks. An idle
		// looper waits 10 ms for background threads to post more, and the test fails after 30 s.
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end);
			if (looper.isIdle()) {
				Thread.sleep(10);
			} else {
				looper.runOneTask();
			}
		}
	}
}
