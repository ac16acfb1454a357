/*
 * Calls the DAO layer straight against the stub server with no screen, and checks the disk cache
 * for list pictures. Every test starts from AppHost.device(), so the session, cookies and binding
 * are fresh. The picture test drives ThemeResourceListActivity twice and a launch once, then reads
 * the cache table through CacheHandler and the files under tornenia on the SD card to see what was
 * stored, reused and deleted.
 */
package r001.edu.client.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import r001.edu.AppHost;
import r001.edu.client.database.CacheHandler;
import r001.edu.client.po.ImageResource;
import r001.edu.client.po.Level;
import r001.edu.client.po.Subject;
import r001.edu.client.po.Theme;
import r001.edu.main.face.R;
import r001.edu.main.face.ThemeResourceListActivity;

/** The picture cache and the public calls with no screen; the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class DaoRulesTest {
	/**
	 * Base URL of the list pictures. The cache table is looked up by the full URL, so picture
	 * names are appended to this.
	 */
	static final String PIC = "http://files.example/upload/pic/";

	/**
	 * The DAOs return maps of Object, so each list is cast to its element type.
	 */
	@SuppressWarnings("unchecked")
	@Test
	public void publicListsAndBillingOrder() throws Exception {
		Application app = AppHost.device();
		Map<String, String> form = new HashMap<String, String>();
		form.put("message", "android_phone");
		form.put("page", "1");
		// The flag and the list come back together in one map, with the list under "themeslist".
		Map<Object, Object> themes = ResourceDao.getThemesList(app, form);
		assertEquals(3, themes.get("flag"));
		List<Theme> list = (List<Theme>) themes.get("themeslist");
		assertEquals("初中数学专题", list.get(0).getThemename());
		assertEquals(20f, list.get(0).getPrice(), 0.001);
		assertEquals(2, list.size());
		List<Level> levels = (List<Level>) ResourceDao.getLevelsList(app, form).get("levelslist");
		assertEquals(Arrays.asList("小学", "初中", "高中"),
				Arrays.asList(levels.get(0).getLevelname(), levels.get(1).getLevelname(), levels.get(2).getLevelname()));
		List<Subject> subjects = (List<Subject>) ResourceDao.getSubjectsList(app, form).get("subjectslist");
		assertEquals(4, subjects.size());
		assertEquals("数学", subjects.get(1).getSubjectname());

		Map<String, String> pay = new HashMap<String, String>();
		pay.put("total_fee", "20.00");
		JSONObject order = RechargeDao.getRechargeJson(pay); // over HTTPS
		// The flag and the order number are both read from the same JSON object; the number starts
		// with EDU.
		assertEquals(1, RechargeDao.getRechargeFlag(order));
		assertTrue(RechargeDao.getRechargeValue(order).startsWith("EDU"));
		assertEquals(2, order.length()); // an order number only, never a payment
	}

	/** The server knows the user only by the session cookie HttpUtil keeps. */
	@Test
	public void sessionCookieIsSentBack() throws Exception {
		AppHost.device();
		// nanoTime mod 10^8 gives a name unlikely to match one registered in an earlier run, so
		// registration does not fail on a duplicate.
		String name = "c" + System.nanoTime() % 100000000;
		assertEquals(3, UsersDao.queryRegister(name, "pass1", name + "@edu.example", "android_phone", "").getInt("flag"));
		assertEquals(1, ResourceDao.queryBuyResourceList().getInt("flag")); // logged in, nothing bought
		UsersDao.queryCancleLogOut();
		// After logout the same call gets flag 0, so the server identified the user only by the
		// cookie that logout ended.
		assertEquals(0, ResourceDao.queryBuyResourceList().getInt("flag"));
	}

	@Test
	public void emailRule() {
		for (String good : new String[] { "demo@edu.example", "a.b+c@mail.school-x.cn" }) {
			assertTrue(good, UsersDao.testEmail(good));
		}
		// The bad cases cover a missing @, a domain with no dot, an empty label after @ or after
		// the last dot, an empty local part, a space, and the empty string.
		for (String bad : new String[] { "demo", "a@b", "a@.cn", "@edu.example", "a b@edu.example", "a@edu.", "" }) {
			assertFalse(bad, UsersDao.testEmail(bad));
		}
	}

	/**
	 * The theme list's pictures are fetched once and stored; on the next start they are read
	 * from the cache (nothing fetched again); a start after three days cleans the overdue ones.
	 */
	@Test
	public void picturesCachedAndOverdueCleaned() throws Exception {
		Application app = AppHost.device();
		// Cache files sit under tornenia/cache. The table's local column is relative to tornenia,
		// as the existence checks below join it.
		File folder = new File(AppHost.sdCard(), "tornenia/cache");
		Activity list = showThemeRows(app);
		// File names after the first run, sorted so the later comparison ignores listing order.
		Set<String> stored = new TreeSet<String>(Arrays.asList(folder.list()));
		list.finish();
		for (String picture : new String[] { PIC + "res2.png", PIC + "res3.png" }) {
			assertTrue(new File(AppHost.sdCard(), "tornenia/" + cached(app, picture)).exists());
		}
		// showThemeRows emptied memory first, so unchanged file names show no new picture was
		// written on the second start.
		showThemeRows(app);
		assertEquals(stored, new TreeSet<String>(Arrays.asList(folder.list())));

		String res2 = cached(app, PIC + "res2.png"), res3 = cached(app, PIC + "res3.png");
		SQLiteDatabase db = new CacheHandler(app).getWritableDatabase();
		// Four days back, 4 * 86,400,000 = 345,600,000 ms, is past the three-day limit. It is
		// written as yyyy-MM-dd HH:mm:ss text.
		String old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 4 * 86400000L));
		db.execSQL("update cache set update_time=? where picture=?", new Object[] { old, PIC + "res2.png" });
		db.close();
		// With no active network the launch cannot fetch anything, so only the cleanup done on
		// start is observed.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppHost.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// res2's row and file are gone, while res3, still fresh, keeps its file.
		assertNull(cached(app, PIC + "res2.png"));
		assertFalse(new File(AppHost.sdCard(), "tornenia/" + res2).exists());
		assertTrue(new File(AppHost.sdCard(), "tornenia/" + res3).exists());
	}

	/** A start of theme 2's list (two rows), once both rows show their pictures and the fetches are over. */
	static Activity showThemeRows(Application app) throws Exception {
		// The shared pool that device() made AsyncTask's default executor.
		ThreadPoolExecutor fetches = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// fetches an earlier test left running would put these pictures in memory again
		AppHost.waitFor(20000, () -> fetches.getActiveCount() == 0 && fetches.getQueue().isEmpty());
		AtomicInteger running = new AtomicInteger(); // this start's tasks, counted from their execute
		// The new default executor counts this start's tasks from submission to end. The finally
		// keeps the count right even when a task throws.
		AsyncTask.setDefaultExecutor(task -> {
			running.incrementAndGet();
			fetches.execute(() -> {
				try {
					task.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
		ImageResource.getImageResource().removeBitmap(PIC + "res2.png"); // a new process: nothing in memory
		ImageResource.getImageResource().removeBitmap(PIC + "res3.png");
		Activity a = AppHost.start(new Intent(app, ThemeResourceListActivity.class).putExtra("themeid", 2).putExtra("price", 0f));
		ListView list = (ListView) a.findViewById(R.id.listview_homepage_theme_res);
		// Two rows with pictures drawn. The second wait makes sure every fetch has finished
		// writing before any file is listed.
		assertTrue(AppHost.waitFor(10000, () -> list.getChildCount() == 2 && picture(list, 0) && picture(list, 1)));
		assertTrue(AppHost.waitFor(20000, () -> running.get() == 0));
		return a;
	}

	static boolean picture(ListView list, int row) {
		// A row counts as showing its picture once its ImageView holds any drawable.
		return ((ImageView) list.getChildAt(row).findViewById(R.id.imageView_list_homepage_theme_res_png)).getDrawable() != null;
	}

	static String cached(Context context, String picture) {
		CacheHandler ch = new CacheHandler(context);
		try {
			// Queries twice, once to test for a row and once to read its local path. Null means
			// there is no row for that URL, and the handler is closed either way.
			return ch.queryByPicture(picture) == null ? null : ch.queryByPicture(picture).getLocal();
		} finally {
			ch.close();
		}
	}
}
