/*
 * Exercises the theme resource list, with its paging footer and its buy flow through registration
 * and a voucher top-up, then the detail screen, its gallery and the GarrleyImageScroll page
 * viewer. Held sits on http.proxyPort as a relay to the Gate.STUB port and holds back the reply to
 * one named call, so a test can check the screen while a request is still on its way. swipe sends
 * a synthetic drag and then steps frames so the viewer's scroll can settle before the asserts.
 */
package r001.edu.main.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import r001.edu.AppHost;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.po.Users;
import r001.edu.client.scroll.GarrleyImageScroll;
import r001.edu.more.function.DetailedInterfaceActivity;

/** Theme resources, the screenshot viewer and the paging rules under them. */
@RunWith(RobolectricTestRunner.class)
public class ThemeListTest {

	@Test
	public void themeListLoadsMoreBuysAndOpensResource() throws Exception {
		Application app = AppHost.device();
		ThemeResourceListActivity a = (ThemeResourceListActivity) AppHost.start(theme(app, 1, 20f));
		ListView list = loaded(a);
		// Four rows plus the footer view, which ListView counts.
		assertEquals(4 + 1, list.getCount()); // first page and the "more" footer
		Button more = (Button) a.button.findViewById(R.id.button_more_look);
		// Holding the reply shows the click returns at once and the button stays disabled until
		// the page lands.
		try (Held held = new Held("/loadResources")) {
			more.performClick(); // returns with the page on its way and the button waiting
			assertFalse(held.replied());
			assertFalse(more.isEnabled());
			held.release();
			assertTrue(AppHost.waitFor(10000, more::isEnabled));
		}
		assertEquals(8 + 1, list.getCount());
		more.performClick();
		// A short third page of 3 rows gives 4 + 4 + 3 = 11 and removes the footer.
		assertTrue(AppHost.waitFor(10000, () -> list.getCount() == 11)); // three pages, the footer gone
		assertEquals(0, list.getFooterViewsCount());

		Button buy = (Button) a.findViewById(R.id.button_theme_buy);
		// The label is built from the price extra of 20f.
		assertEquals("购买主题（需要花费20.0元）", buy.getText().toString());
		buy.performClick();
		assertEquals("您还没有登录，请登录", ShadowToast.getTextOfLatestToast());
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Activity register = AppHost.follow(1000);
		// A name from nanoTime gives each run a fresh account, which starts with a balance of 0.
		String name = "t" + System.nanoTime() % 100000000;
		int[] fields = { R.id.editText_register_username, R.id.editText_register_password,
				R.id.editText_register_password_again, R.id.editText_register_email };
		String[] values = { name, "pass22", "pass22", name + "@edu.example" };
		for (int i = 0; i < 4; i++) {
			((EditText) register.findViewById(fields[i])).setText(values[i]);
		}
		register.findViewById(R.id.button_register_yes).performClick();
		assertTrue(AppHost.waitFor(10000, register::isFinishing));

		buy.performClick(); // balance 0
		// The newest dialog is compared by identity with the login prompt, since it only changes
		// when a new dialog is shown.
		assertTrue(AppHost.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != prompt));
		AlertDialog low = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的余额不足，是否充值？", shadowOf(low).getMessage().toString());
		low.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity centre = AppHost.follow(1000);
		centre.findViewById(R.id.relativelayout_voucher_key).performClick();
		Activity key = AppHost.follow(1000);
		((EditText) key.findViewById(R.id.editText_vorcher_key)).setText("EDUKEY0015");
		key.findViewById(R.id.button_voucher_key).performClick();
		assertTrue(AppHost.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != low));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idleFor(200); // HttpService's login loop logs this user in now, not while the buy is on its way

		try (Held held = new Held("/buyResourceOrTheme")) {
			buy.performClick(); // returns before the server answers
			assertFalse(held.replied());
			held.release();
			assertTrue(AppHost.waitFor(10000, () -> "购买成功".equals(ShadowToast.getTextOfLatestToast())));
		}
		// The voucher brought the balance to 50 and the theme cost 20.
		assertEquals(50f - 20f, ((Users) TorneniaSession.getSession().get("user")).getBalance(), 0.001);
		// Logs out, so the buy on the detail screen below meets a dropped session.
		UsersDao.queryCancleLogOut();

		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity detail = AppHost.follow(1000);
		assertTrue(detail instanceof DetailedInterfaceActivity);
		assertEquals(1, detail.getIntent().getIntExtra("recouseid", 0));
		assertTrue(AppHost.waitFor(10000, () -> AppHost.screen(detail).contains("初中数学：函数入门")));

		// buying there asks the server in the background: 确定 returns before the reply
		ShadowToast.reset();
		confirmBuy(detail).performClick();
		// Runs only the next main-looper task, the confirm listener, to show it posts no toast by
		// itself.
		shadowOf(Looper.getMainLooper()).runOneTask(); // 确定's listener alone
		assertNull(ShadowToast.getTextOfLatestToast());
		assertTrue(AppHost.waitFor(10000, () -> "您已掉线,请从新登陆".equals(ShadowToast.getTextOfLatestToast())));
	}

	/**
	 * Opens the buy dialog, idles so it is shown, and returns its positive button without clicking
	 * it.
	 */
	static Button confirmBuy(Activity detail) {
		detail.findViewById(R.id.imageView_detailed_interface_buy).performClick();
		AppHost.idle();
		return ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void galleryTapOpensViewerOnThatPage() throws Exception {
		Application app = AppHost.device();
		Activity detail = AppHost.start(new Intent(app, DetailedInterfaceActivity.class).putExtra("recouseid", 3));
		Gallery gallery = (Gallery) detail.findViewById(R.id.gallery_detailed_interface);
		assertTrue(AppHost.waitFor(10000, () -> gallery.getChildCount() > 1));
		// Child views are indexed from the first visible position, so position 1 is at child 1
		// minus that offset.
		gallery.performItemClick(gallery.getChildAt(1 - gallery.getFirstVisiblePosition()), 1, 1);
		Activity viewer = AppHost.follow(1000);
		assertTrue(viewer instanceof GarrleyImageScroll);
		View pages = viewer.findViewById(R.id.myImageScrollView);
		int width = pages.getWidth();
		// The viewer opens on page 1, so its scroll is one page width.
		assertEquals(width, pages.getScrollX());
		swipe(pages, 250, 50, 200);
		assertEquals(2 * width, pages.getScrollX());
	}

	/** One page: no footer; a free theme: no buy bar. The viewer stops at its ends; a short slow drag springs back. */
	@Test
	public void pagingRules() throws Exception {
		Application app = AppHost.device();
		Activity a = AppHost.start(theme(app, 2, 0f));
		ListView list = loaded(a);
		// One row and no footer; a price of 0 hides the buy bar.
		assertEquals(2, list.getCount());
		assertEquals(View.GONE, a.findViewById(R.id.linlay_main_theme_buy).getVisibility());

		String pic = "http://files.example/upload/pic/res3_";
		Activity viewer = AppHost.start(new Intent(app, GarrleyImageScroll.class).putExtra("position", 2)
				.putExtra("path", new String[] { pic + "1.png", pic + "2.png", pic + "3.png" }));
		View pages = viewer.findViewById(R.id.myImageScrollView);
		int width = pages.getWidth();
		assertEquals(2 * width, pages.getScrollX());
		// Page 2 is the last page, so a leftward drag stays put.
		swipe(pages, 250, 50, 200);
		assertEquals(2 * width, pages.getScrollX());
		// A slow 60-pixel drag over 1000 ms is too short to turn the page and springs back.
		swipe(pages, 100, 160, 1000);
		assertEquals(2 * width, pages.getScrollX());
		// A quick rightward drag turns back to page 1.
		swipe(pages, 50, 250, 200);
		assertEquals(width, pages.getScrollX());
	}

	static Intent theme(Application app, int id, float price) {
		return new Intent(app, ThemeResourceListActivity.class).putExtra("themeid", id).putExtra("price", price);
	}

	static ListView loaded(Activity a) throws Exception {
		ListView list = (ListView) a.findViewById(R.id.listview_homepage_theme_res);
		assertTrue(AppHost.waitFor(10000, () -> list.getAdapter() != null));
		return list;
	}

	/** A relay before the stub that holds the replies to one server call until released, or for 3 s at the most. */
	static class Held implements AutoCloseable {
		final CountDownLatch released = new CountDownLatch(1);
		final AtomicBoolean replied = new AtomicBoolean();
		/**
		 * Bound in the field initializer, on loopback and on a free port; the constructor then
		 * starts the accept loop.
		 */
		final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

		Held(String call) throws IOException {
			DownloadManageTest.Gate.daemon(() -> {
				try {
					while (true) {
						Socket app = socket.accept(), stub = new Socket("127.0.0.1", DownloadManageTest.Gate.STUB);
						DownloadManageTest.Gate.daemon(() -> relay(app, stub, call));
					}
				} catch (IOException closed) {
					// closed after the hold
				}
			});
			System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		}

		/**
		 * The first read, up to 256 bytes, is searched for the call's path, and the rest of the
		 * request is pumped on. For a matching call, the first reply byte is read, which waits for
		 * the server's answer, then held until release or 3 s before the reply goes on.
		 */
		void relay(Socket app, Socket stub, String call) {
			try {
				byte[] head = new byte[256];
				int n = app.getInputStream().read(head);
				// Math.max turns a -1 end-of-stream count into an empty write.
				stub.getOutputStream().write(head, 0, Math.max(n, 0));
				StartAndTabsTest.pump(app.getInputStream(), stub.getOutputStream(), null);
				InputStream reply = stub.getInputStream();
				if (new String(head, 0, Math.max(n, 0), StandardCharsets.ISO_8859_1).contains(call)) {
					int first = reply.read();
					released.await(3, TimeUnit.SECONDS);
					replied.set(true);
					app.getOutputStream().write(first);
				}
				StartAndTabsTest.pump(reply, app.getOutputStream(), null);
			} catch (Exception closed) {
				// either side hung up
			}
		}

		boolean replied() {
			return replied.get();
		}

		void release() {
			released.countDown();
		}

		@Override
		public void close() throws IOException {
			release();
			System.setProperty("http.proxyPort", "" + DownloadManageTest.Gate.STUB);
			socket.close();
		}
	}

	/** A finger from x1 to x2 in the given time, then the frames the host draws while the page settles. */
	static void swipe(View view, float x1, float x2, int ms) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, 100, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms * i / 4, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, 100, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x2, 100, 0));
		for (int frame = 0; frame < 30; frame++) {
			AppHost.idleFor(16);
			view.computeScroll();
		}
	}
}
