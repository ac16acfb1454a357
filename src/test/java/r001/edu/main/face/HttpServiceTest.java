/*
 * Robolectric tests of HttpService's automatic login loop and of how it restarts the download
 * queue after a failure. Faults are injected by pointing http.proxyPort at a port with nothing
 * listening, at a relay that hangs up on the file host, or at a relay that answers one API call
 * with a network sign-in page. Each failure must show the same toast, leave the failed task at the
 * head of the queue, and after HttpService's retry finish the chapter. The @After method and the
 * relays' close restore the proxy port so that later tests reach the stub again.
 */
package r001.edu.main.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import r001.edu.AppHost;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.database.DownloadRecordHandler;
import r001.edu.client.po.Users;

/** HttpService's automatic login loop and its restart of the download queue. */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
	/** What a network's sign-in page answers in place of the server. */
	public static final String SIGN_IN = "<html><head><title>上网认证</title></head><body>请先登录无线网络</body></html>";

	@After
	public void stubAgain() {
		System.setProperty("http.proxyPort", StartAndTabsTest.PROXY_PORT);
	}

	@Test
	public void autoLoginRetriesUntilCredentialsAreSaved() throws Exception {
		MainActivity main = StartAndTabsTest.main("download");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals(0, sp.getInt("isRegister", -1));
		assertNull(TorneniaSession.getSession().get("user"));

		// Saving credentials alone is enough: within 200 ms the loop logs in and stores the user
		// in the session.
		sp.edit().putString("check_save_username", "demo").putString("check_save_password", "123456").commit();
		AppHost.idleFor(200);
		assertEquals(1, sp.getInt("isRegister", -1));
		assertEquals("demo", ((Users) TorneniaSession.getSession().get("user")).getUsername());
	}

	@Test
	public void downloadQueueHeadRestartsAfterNetworkFailure() throws Exception {
		Application app = AppHost.device();
		StartAndTabsTest.unfinished(app, 3, 301, 48);
		// Opening and closing a server socket yields a free port on which nothing listens.
		try (ServerSocket gone = new ServerSocket(0)) { // nothing answers: the server cannot be reached
			System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
		}
		MainActivity main = StartAndTabsTest.open("download");
		AppHost.idleFor(30000); // the resume offer queues the unfinished chapter and starts it
		// Accepts the offer to start unfinished chapters.
		StartAndTabsTest.press(AlertDialog.BUTTON_POSITIVE);
		List<?> queue = (List<?>) TorneniaSession.getSession().get("downloadList");
		Object failed = queue.get(0);
		assertTrue(AppHost.waitFor(10000,
				() -> "您的网络不给力，下载终止，稍将会重新启动下载……".equals(ShadowToast.getTextOfLatestToast())));
		// The failed task stays first in the queue so that the retry resumes it.
		assertEquals(failed, queue.get(0));

		System.setProperty("http.proxyPort", StartAndTabsTest.PROXY_PORT);
		AppHost.idleFor(5 * 60 * 1000); // HttpService's retry after startDownloadList
		assertTrue(StartAndTabsTest.finished(main, 301));
		assertTrue(queue.isEmpty());
	}

	@Test
	public void chapterWhoseFileHostFailsIsRestartedAndStaysFinished() throws Exception {
		Application app = AppHost.device();
		StartAndTabsTest.unfinished(app, 3, 301, 48);
		MainActivity main;
		try (ServerSocket relay = fileHostDown()) {
			main = StartAndTabsTest.open("download");
			AppHost.idleFor(30000);
			StartAndTabsTest.press(AlertDialog.BUTTON_POSITIVE);
			assertTrue(AppHost.waitFor(10000,
					() -> "您的网络不给力，下载终止，稍将会重新启动下载……".equals(ShadowToast.getTextOfLatestToast())));
		}
		System.setProperty("http.proxyPort", StartAndTabsTest.PROXY_PORT);
		AppHost.idleFor(5 * 60 * 1000);
		assertTrue(StartAndTabsTest.finished(main, 301));
		// Extra idle lets the last progress write land before the record is read.
		AppHost.idleFor(3000);
		DownloadRecordHandler drh = new DownloadRecordHandler(app);
		DownloadRecord record = drh.queryRecordByDetailId(301);
		drh.close();
		// After the restart the record is complete at 48 K, and it stays finished.
		assertEquals(48, record.getVolume());
		assertEquals(48, record.getDownload_volume());
	}

	@Test
	public void chapterWhoseAddressReplyIsNoJsonIsRestarted() throws Exception {
		Application app = AppHost.device();
		StartAndTabsTest.unfinished(app, 3, 301, 48);
		MainActivity main;
		try (ServerSocket page = relay("/loadResourceAddress", SIGN_IN)) {
			main = StartAndTabsTest.open("download");
			AppHost.idleFor(30000);
			StartAndTabsTest.press(AlertDialog.BUTTON_POSITIVE);
			List<?> queue = (List<?>) TorneniaSession.getSession().get("downloadList");
			Object failed = queue.get(0);
			assertTrue(AppHost.waitFor(10000,
					() -> "您的网络不给力，下载终止，稍将会重新启动下载……".equals(ShadowToast.getTextOfLatestToast())));
			assertEquals(failed, queue.get(0));
		}
		AppHost.idleFor(5 * 60 * 1000);
		assertTrue(StartAndTabsTest.finished(main, 301));
	}

	/**
	 * A relay before the stub that answers the API call at path with page. Other requests pass
	 * straight through. Closing it points the app at the stub again.
	 */
	public static ServerSocket relay(String path, String page) throws IOException {
		int stub = DownloadManageTest.Gate.STUB;
		// Overrides close so that closing the relay, e.g. at the end of try-with-resources, points
		// the app back at the stub first.
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()) {
			@Override
			public void close() throws IOException {
				System.setProperty("http.proxyPort", String.valueOf(stub));
				super.close();
			}
		};
		DownloadManageTest.Gate.daemon(() -> {
			try {
				while (true) {
					Socket app = socket.accept();
					DownloadManageTest.Gate.daemon(() -> answer(app, stub, "POST http://edu-server.example" + path + " ", page));
				}
			} catch (IOException closed) {
				// closed after the test
			}
		});
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		return socket;
	}

	static void answer(Socket app, int stub, String request, String page) {
		try {
			InputStream in = app.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			// Reads the head one byte at a time until the blank line, so no body byte is consumed
			// here.
			for (int c; !head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n") && (c = in.read()) >= 0;) {
				head.write(c);
			}
			String text = head.toString(StandardCharsets.ISO_8859_1);
			if (text.startsWith(request)) {
				Matcher length = Pattern.compile("(?i)content-length: *(\\d+)").matcher(text);
				// Drains the request body by its Content-Length, or nothing when there is none,
				// before sending the canned page.
				in.readNBytes(length.find() ? Integer.parseInt(length.group(1)) : 0);
				app.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n"
						+ "Connection: close\r\n\r\n" + page).getBytes(StandardCharsets.UTF_8));
				app.close();
				return;
			}
			// Any other request goes to the stub with the head already read sent first, and the
			// two pumps carry the rest in both directions.
			Socket server = new Socket("127.0.0.1", stub);
			server.getOutputStream().write(head.toByteArray());
			StartAndTabsTest.pump(in, server.getOutputStream(), null);
			StartAndTabsTest.pump(server.getInputStream(), app.getOutputStream(), null);
		} catch (IOException closed) {
			// either side hung up
		}
	}

	/** A relay before the stub that hangs up on each request for the file host, downloads.example. */
	static ServerSocket fileHostDown() throws IOException {
		ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket app = socket.accept();
					byte[] head = new byte[64];
					int n = app.getInputStream().read(head);
					// A proxied request names its host in the request line, so the first read of
					// up to 64 bytes is checked for the file host; an empty read also closes the
					// connection.
					if (n <= 0 || new String(head, 0, n, StandardCharsets.ISO_8859_1).contains("downloads.example")) {
						app.close();
						continue;
					}
					Socket stub = new Socket("127.0.0.1", Integer.parseInt(StartAndTabsTest.PROXY_PORT));
					stub.getOutputStream().write(head, 0, n);
					StartAndTabsTest.pump(app.getInputStream(), stub.getOutputStream(), null);
					StartAndTabsTest.pump(stub.getInputStream(), app.getOutputStream(), null);
				}
			} catch (IOException closed) {
				// closed after the test
			}
		});
		accept.setDaemon(true);
		accept.start();
		// Unlike relay, closing this socket leaves the proxy port unchanged, so the caller resets
		// it.
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		return socket;
	}
}
