/*
 * Robolectric tests of the home tab's resource detail view: its fields and intro toggle, the
 * offline refresh, buying with and without a login or balance, and downloading every chapter
 * through the chapter picker. The static helpers below are shared with ChapterDownloadTest: they
 * open the home tab, treat a non-empty title as loaded, register a fresh user on the server and
 * put it in the session, and read picker rows by building their views from the adapter. Every
 * click helper idles the main looper afterwards, so dialogs, toasts and started activities are in
 * place before the assertions run.
 */
package r001.edu.main.face;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import r001.edu.AppHost;
import r001.edu.client.dao.DownloadAsyncTask;
import r001.edu.client.dao.ResourceDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.database.Download;
import r001.edu.client.database.DownloadHandler;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.po.ImageResource;
import r001.edu.client.po.Users;
import r001.edu.more.function.DetailedInterfaceActivity;
import r001.edu.more.function.RegisterEnterActivity;
import r001.edu.more.function.VoucherCenterActivity;

/** The home tab's details, buying and downloading chapters from it. */
@RunWith(RobolectricTestRunner.class)
public class HomepageTest {

	@Test
	public void homeTabShowsResourceDetailsAndIntroToggles() throws Exception {
		AppHost.device();
		MainActivity main = loaded(home());
		assertEquals("初中数学：函数入门", text(main, R.id.textView_detailed_interface_title));
		assertEquals("视频", text(main, R.id.textView_detailed_interface_type));
		assertEquals("218K", text(main, R.id.textView_detailed_interface_bigandsmall));
		assertEquals(4.5f, ((RatingBar) main.findViewById(R.id.ratingBar_detailed_interface)).getRating(), 0);
		// Only the format, digits in parentheses, is checked.
		assertTrue(text(main, R.id.textView_detailed_interface_download_num).matches("\\(\\d+\\)"));
		assertEquals("12.00元", text(main, R.id.textView_detailed_interface_money_before));
		assertEquals("10.00元", text(main, R.id.textView_detailed_interface_money_now));
		// With a discounted price shown, the free badge is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.imageView_detailed_interface_money).getVisibility());

		TextView intro = main.findViewById(R.id.textView_detailed_interface_info);
		assertTrue(intro.getText().toString().startsWith("本课程从变量讲起"));
		// The toggle expands the intro to WRAP_CONTENT; a click on the intro collapses it back to
		// 60 pixels.
		click(main, R.id.textView_detailed_interface_openclose);
		assertEquals("收起", text(main, R.id.textView_detailed_interface_openclose));
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, intro.getLayoutParams().height);
		intro.performClick();
		assertEquals("展开", text(main, R.id.textView_detailed_interface_openclose));
		assertEquals(60, intro.getLayoutParams().height);
	}

	@Test
	public void offlineShowsRefreshAndRefreshLoadsOnceOnline() throws Exception {
		ConnectivityManager cm = AppHost.device().getSystemService(ConnectivityManager.class);
		// Kept so the network can be restored after the offline screen has been checked.
		NetworkInfo online = cm.getActiveNetworkInfo();
		// A null active network makes the app treat the device as offline.
		shadowOf(cm).setActiveNetworkInfo(null);
		MainActivity main = home();
		assertEquals("请检查网络连接", ShadowToast.getTextOfLatestToast());
		assertEquals("请检查网络连接", text(main, R.id.textView_refresh_detailed_interface));
		assertEquals(View.VISIBLE, main.findViewById(R.id.button_refresh_detailed_interface).getVisibility());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.linLay_detailed_interface_resource).getVisibility());

		shadowOf(cm).setActiveNetworkInfo(online);
		click(main, R.id.button_refresh_detailed_interface);
		loaded(main);
		assertFalse(AppHost.screen(main).contains("正在加载……")); // one layout, not a second one below
		assertEquals("初中数学：函数入门", text(main, R.id.textView_detailed_interface_title));
		assertEquals(View.VISIBLE, main.findViewById(R.id.linLay_detailed_interface_resource).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.textView_refresh_detailed_interface).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.button_refresh_detailed_interface).getVisibility());
	}

	@Test
	public void buyAsksLoginThenOffersVoucherThenBuysOnce() throws Exception {
		AppHost.device();
		MainActivity main = loaded(home());
		click(main, R.id.imageView_detailed_interface_buy);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// With no one logged in, buying asks to log in first, and yes opens RegisterEnterActivity.
		assertEquals("请先登录或注册", shadowOf(prompt).getMessage());
		press(prompt, AlertDialog.BUTTON_POSITIVE);
		assertEquals(RegisterEnterActivity.class.getName(), started());

		// A user with no credit gets the 10.00 confirmation; after yes, the next dialog, one that
		// is not the confirmation itself, offers a top-up.
		login(null);
		AlertDialog confirm = buy(main);
		assertEquals("购买此课件需要花费10.00元", shadowOf(confirm).getMessage());
		press(confirm, AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppHost.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != confirm));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您的余额不足，是否充值？", shadowOf(offer).getTitle());
		press(offer, AlertDialog.BUTTON_POSITIVE);
		assertEquals(VoucherCenterActivity.class.getName(), started());

		// This key credits 10, exactly the price, so the purchase leaves 0.
		assertEquals(10f, login("EDUKEY0004").getBalance(), 0.001);
		AppHost.idleFor(200); // HttpService's login loop logs this user in now, not while the buy is on its way
		try (ThemeListTest.Held held = new ThemeListTest.Held("/buyResourceOrTheme")) {
			press(buy(main), AlertDialog.BUTTON_POSITIVE); // returns before the server answers
			assertFalse(held.replied());
			held.release();
			assertTrue(AppHost.waitFor(10000, () -> "购买成功".equals(ShadowToast.getTextOfLatestToast())));
		}
		assertEquals(0f, user().getBalance(), 0.001);
		// A second buy is refused by the server and the balance stays at 0.
		press(buy(main), AlertDialog.BUTTON_POSITIVE);
		assertTrue(AppHost.waitFor(10000,
				() -> "您已经购买过此内容或包含此内容的套餐".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(0f, user().getBalance(), 0.001);

		// Resource 3 is free: the badge shows, the current price is hidden, and buying only shows
		// a toast.
		Activity free = AppHost.start(new Intent(main, DetailedInterfaceActivity.class).putExtra("recouseid", 3));
		loaded(free);
		assertEquals(R.drawable.button_money_free_all, shadowOf(free.findViewById(
				R.id.imageView_detailed_interface_money).getBackground()).getCreatedFromResId());
		assertEquals(View.GONE, free.findViewById(R.id.textView_detailed_interface_money_now).getVisibility());
		click(free, R.id.imageView_detailed_interface_buy);
		assertEquals("此课件免费，无需购买！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAllChaptersWritesFilesAndFinishedRecords() throws Exception {
		AppHost.device();
		// 1000 blocks of 4 KB gives about 4 MB of free space for the three chapters.
		room(Environment.getExternalStorageDirectory(), 1000);
		login("EDUKEY0001");
		// The credited user buys resource 1 on the server before the tab loads, so its chapters
		// can be downloaded.
		ResourceDao.queryBuyResource(1, 0);
		MainActivity main = loaded(home());

		AlertDialog picker = picker(main);
		assertEquals("1. 第一课 变量与函数", row(picker, 0, R.id.select_black_7531));
		assertEquals("(60K)", row(picker, 0, R.id.select_volume_7534));
		// Neutral ticks all three rows.
		press(picker, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(List.of(mark(R.drawable.selected_true), mark(R.drawable.selected_true),
				mark(R.drawable.selected_true)), marks(picker));
		// Clicked without idling; ChapterDownloadTest.step then drives execution until the session
		// holds a queue.
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ChapterDownloadTest.step(() -> queue() != null);
		assertEquals("您所选择的课件已经加入到下载列表……", ShadowToast.getTextOfLatestToast());
		List<DownloadAsyncTask> queue = queue();
		assertEquals(3, queue.size());
		assertTrue(AppHost.waitFor(30000, queue::isEmpty));
		// One more second for the tasks' last progress writes, as in DownloadManageTest.settle.
		AppHost.idleFor(1000);

		DownloadHandler dh = new DownloadHandler(main);
		List<Download> done = dh.queryDownloaded();
		dh.close();
		assertEquals(1, done.size());
		assertEquals(3, done.get(0).getDownloadRecords().size());
		for (DownloadRecord r : done.get(0).getDownloadRecords()) {
			File file = new File(AppHost.sdCard(), "tornenia/resource/" + r.getLocal());
			assertEquals(0, r.getSite());
			assertTrue(file.length() > 0);
			// Stored progress is the file length in whole KB by integer division, e.g. 61440 bytes
			// gives 60.
			assertEquals(file.length() / 1024, r.getDownload_volume());
		}
		// Reopened after the downloads, the picker marks every chapter as already downloaded.
		assertEquals(List.of(mark(R.drawable.selected_aready), mark(R.drawable.selected_aready),
				mark(R.drawable.selected_aready)), marks(picker(main)));
	}

	// ---- shared with ChapterDownloadTest ----

	static MainActivity home() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		return (MainActivity) AppHost.start(intent.putExtra("MainActivity", "homepage"));
	}

	static <A extends Activity> A loaded(A activity) throws Exception {
		assertTrue(AppHost.waitFor(10000,
				() -> text(activity, R.id.textView_detailed_interface_title).length() > 0));
		return activity;
	}

	/** A fresh user, logged in on the server and in the app, credited with the key when given. */
	static Users login(String key) throws Exception {
		// nanoTime modulo 10^8 keeps names unique across runs; the key, when given, is redeemed
		// before the login is parsed into the session.
		String name = "h" + System.nanoTime() % 100000000;
		UsersDao.queryRegister(name, "123456", name + "@home.example", "android_phone", "");
		if (key != null) {
			UsersDao.queryVoucherKey(key);
		}
		Users.parseObjJosnEnter(UsersDao.queryRegisterEnter("android_phone", name, "123456"));
		// isRegister = 1 is the preference the app reads as logged in.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("isRegister", 1).commit();
		return user();
	}

	static Users user() {
		return (Users) TorneniaSession.getSession().get("user");
	}

	/** Free space of 4 KB blocks where StatFs looks. */
	static void room(File path, int blocks) {
		// The same count is used for total, free and available blocks.
		ShadowStatFs.registerStats(path, blocks, blocks, blocks);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		AppHost.idle();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppHost.idle();
	}

	static String started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent()
				.getClassName();
	}

	static AlertDialog buy(Activity activity) {
		click(activity, R.id.imageView_detailed_interface_buy);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static AlertDialog picker(Activity activity) {
		click(activity, R.id.imageView_detailed_interface_download);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("请选择要下载的课件", shadowOf(picker).getTitle());
		return picker;
	}

	static void pick(AlertDialog picker, int row) {
		ListView list = picker.getListView();
		list.performItemClick(null, row, row);
	}

	static View rowView(AlertDialog picker, int row) {
		ListView list = picker.getListView();
		// A fresh row view from the adapter reflects the adapter's current state even when no row
		// has been laid out.
		return list.getAdapter().getView(row, null, list);
	}

	static String row(AlertDialog picker, int row, int id) {
		return ((TextView) rowView(picker, row).findViewById(id)).getText().toString();
	}

	static List<Drawable> marks(AlertDialog picker) {
		List<Drawable> marks = new ArrayList<>();
		for (int i = 0; i < picker.getListView().getAdapter().getCount(); i++) {
			marks.add(((ImageView) rowView(picker, i).findViewById(R.id.select_checkBox_7533)).getDrawable());
		}
		return marks;
	}

	static Drawable mark(int drawable) {
		// Drawable does not override equals, so the marks compare equal only because ImageResource
		// hands back the same instance for a resource id.
		return ImageResource.getImageResource().getDrawable(RuntimeEnvironment.getApplication().getResources(),
				drawable);
	}

	@SuppressWarnings("unchecked")
	static List<DownloadAsyncTask> queue() {
		return (List<DownloadAsyncTask>) TorneniaSession.getSession().get("downloadList");
	}
}
