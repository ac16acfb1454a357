package r001.edu.more.function;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import r001.edu.AppHost;
import r001.edu.client.dao.DownloadAPKAsyncTask;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.database.DownloadRecordHandler;
import r001.edu.main.face.DownloadManageTest.Gate;
import r001.edu.main.face.HttpServiceTest;
import r001.edu.main.face.R;

/** App download: the app resource 5 (one apk of 48 KB, limited-time free) downloaded from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class AppDownloadTest {
	Application app;
	DetailedInterfaceActivity d;
	Gate gate;

	@Before
	public void openDetail() throws Exception {
		app = AppHost.device();
		ShadowStatFs.registerStats(AppHost.sdCard(), 1000, 1000, 1000);
		d = open();
	}

	@After
	public void openGate() throws Exception {
		if (gate != null) {
			gate.open();
		}
	}

	DetailedInterfaceActivity open() throws Exception {
		DetailedInterfaceActivity a = (DetailedInterfaceActivity) AppHost.start(
				new Intent(app, DetailedInterfaceActivity.class).putExtra("recouseid", 5));
		assertTrue(AppHost.waitFor(10000, () -> AppHost.screen(a).contains("单词记忆助手")));
		return a;
	}

	String text(int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	void click(int id) {
		d.findViewById(id).performClick();
	}

	File[] files() {
		File[] all = new File(AppHost.sdCard(), "tornenia/resource").listFiles();
		return all == null ? new File[0] : all;
	}

	DownloadRecord record() {
		DownloadRecordHandler drh = new DownloadRecordHandler(app);
		DownloadRecord r = drh.queryRecordByDetailId(501);
		drh.close();
		return r;
	}

	/** Starts the download behind a closed gate; the screen and the record show the part received. */
	DownloadAPKAsyncTask startHeld() throws Exception {
		gate = new Gate();
		click(R.id.linearLayout_detailed_interface_download);
		assertEquals("下载中", text(R.id.textView_detailed_interface_station));
		Gate.held(() -> files()[0]);
		AppHost.idleFor(500);
		assertEquals("34%", text(R.id.textView_detailed_interface_progress));
		assertEquals(16896, record().getDownload_volume());
		@SuppressWarnings("unchecked")
		List<DownloadAPKAsyncTask> queue = (List<DownloadAPKAsyncTask>) TorneniaSession.getSession().get("downloadApkList");
		return queue.get(0);
	}

	AlertDialog offer() throws Exception {
		assertTrue(AppHost.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("单词记忆助手 下载完毕，是否开始安装？", shadowOf(offer).getMessage().toString());
		return offer;
	}

	@Test
	public void downloadsWithProgressPauseResumeAndOffersInstall() throws Exception {
		assertTrue(offering());
		assertEquals("下载", text(R.id.linearLayout_detailed_interface_download_text));
		DownloadAPKAsyncTask task = startHeld();
		click(R.id.imageView_detailed_interface_playorwait);
		assertEquals("已停止", text(R.id.textView_detailed_interface_station));
		gate.open();
		assertTrue(AppHost.waitFor(10000, () -> task.getStatus() == AsyncTask.Status.FINISHED));
		AppHost.idle();
		assertTrue(record().getDownload_volume() < 49152);

		click(R.id.imageView_detailed_interface_playorwait);
		assertEquals("下载中", text(R.id.textView_detailed_interface_station));
		AlertDialog offer = offer();
		assertEquals(1, files().length);
		assertEquals(49152, files()[0].length());
		assertEquals(49152, record().getDownload_volume());
		Path apk = files()[0].toPath();
		Files.setPosixFilePermissions(apk, PosixFilePermissions.fromString("rw-------")); // as Android makes an app's files

		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(files()[0].getPath(), install.getData().getPath());
		// the installer may read the package; no other app may write it
		assertTrue(AppHost.waitFor(5000, () -> {
			try {
				return "rw-r--r--".equals(PosixFilePermissions.toString(Files.getPosixFilePermissions(apk)));
			} catch (Exception gone) {
				return false;
			}
		}));
		assertEquals("已安装", text(R.id.linearLayout_detailed_interface_download_text));
		d = open();
		assertEquals("已安装", text(R.id.linearLayout_detailed_interface_download_text));
		assertEquals(0, files().length);
	}

	@Test
	public void deleteAndStorageRefusal() throws Exception {
		ShadowStatFs.registerStats(AppHost.sdCard(), 1000, 10, 10);
		click(R.id.linearLayout_detailed_interface_download);
		assertEquals("内存不足，请清理后再下载！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(record());
		ShadowStatFs.registerStats(AppHost.sdCard(), 1000, 1000, 1000);

		DownloadAPKAsyncTask task = startHeld();
		click(R.id.imageView_detailed_interface_delect);
		assertTrue(offering());
		assertNull(record());
		assertEquals(0, files().length);
		assertTrue(task.isCancelled());
		gate.open();

		ShadowAlertDialog.reset();
		click(R.id.linearLayout_detailed_interface_download);
		assertFalse(offering());
		AlertDialog offer = offer();
		File apk = new File(files()[0].getParent(), record().getLocal());
		assertTrue(apk.exists());
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertTrue(offering());
		assertNull(record());
		assertFalse(apk.exists());
	}

	/** An address reply that is no JSON, as a network's sign-in page answers, ends the download as a network failure. */
	@Test
	public void addressReplyThatIsNoJsonEndsAsNetworkFailure() throws Exception {
		try (ServerSocket page = HttpServiceTest.relay("/loadResourceAddress", HttpServiceTest.SIGN_IN)) {
			click(R.id.linearLayout_detailed_interface_download);
			assertTrue(AppHost.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		}
		assertEquals("您的网络不给力，下载终止，请稍后再试！", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(((List<?>) TorneniaSession.getSession().get("downloadApkList")).isEmpty());
	}

	/** The "下载" button is shown, not the progress bar. */
	boolean offering() {
		return d.findViewById(R.id.linearLayout_detailed_interface_download).isShown()
				&& !d.findViewById(R.id.linearLayout_detailed_interface_play).isShown();
	}
}
