/*
 * Formats sizes, prices, counts and times for display, builds folder paths on the SD card and in
 * internal storage, and chooses where a download should go by comparing free space with the space
 * needed. getMemoryCondition adds the space that unfinished download records still need, read
 * through DownloadRecordHandler, so queued downloads count against the same free space as the new
 * one.
 */
package r001.edu.client.dao;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import r001.edu.client.database.DownloadRecord;
import r001.edu.client.database.DownloadRecordHandler;

/**
 * Text formats, storage paths and free-space checks.
 */
public class StringHandle {

	/** 大小（KB）转文字，如 "1.50M"、"300K" */
	public static String getVolume(int kb) {
		// For example, 1536 gives "1.50M" and 300 gives "300K"; the decimal separator follows the
		// default locale.
		if (kb >= 1024) {
			return String.format("%.2fM", kb / 1024f);
		}
		return kb + "K";
	}

	/** 大小（字节）转文字 */
	public static String getVolume(long bytes) {
		// Truncates to whole KB, so 1023 bytes gives "0K".
		return getVolume((int) (bytes / 1024));
	}

	/** 价格，两位小数 */
	public static String getPrice(float price) {
		return String.format("%.2f", price);
	}

	/** 下载次数 */
	public static String getDownloadNum(int num) {
		if (num >= 10000) {
			// For example, 12345 gives "1.2万".
			return String.format("%.1f万", num / 10000f);
		}
		return num + "";
	}

	/** 毫秒转 "mm:ss" */
	public static String getTime(int ms) {
		// Partial seconds are dropped and minutes aren't capped, so 3,725,000 ms gives "62:05".
		int s = ms / 1000;
		return String.format("%02d:%02d", s / 60, s % 60);
	}

	/** 唯一的文件名（不含扩展名） */
	public static String getcode() {
		// 32 hex characters taken from a random UUID with the dashes removed.
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static String formatDate(Date date) {
		// A new formatter on each call means no SimpleDateFormat state is shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	/** SD卡上的文件夹，以 "/" 结尾 */
	public static String getSDAddress() {
		return Environment.getExternalStorageDirectory().getPath() + FileHandler.Path;
	}

	/** 手机内部存储的文件夹，以 "/" 结尾 */
	public static String getRAMAddress(Context context) {
		return context.getFilesDir().getPath() + "/";
	}

	/** 下载记录的完整文件路径 */
	public static String getLocalAddress(Context context, DownloadRecord record) {
		// Site 0 is the SD card; any other value resolves to internal storage.
		if (record.getSite() == 0) {
			return getSDAddress() + "resource/" + record.getLocal();
		}
		return getRAMAddress(context) + "resource/" + record.getLocal();
	}

	/** SD卡可用字节数 */
	public static long getSDCardAvailableBlocks() {
		StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Free blocks times block size, in bytes.
		return sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
	}

	/** 手机内部存储可用字节数 */
	public static long getRAMCardAvailableBlocks() {
		StatFs sf = new StatFs(Environment.getDataDirectory().getPath());
		return sf.getAvailableBlocksLong() * sf.getBlockSizeLong();
	}

	/**
	 * 课件下载的存储位置（kb：要下载的大小，KB；未完成的记录仍需的空间也算在内）：
	 * 0 无SD卡且手机空间不足，1 存到手机，2 SD卡空间不足但手机有空间，3 存到SD卡，4 SD卡和手机空间都不足
	 */
	public static int getMemoryCondition(Context context, int kb) {
		DownloadRecordHandler drh = new DownloadRecordHandler(context);
		// Pending KB is added to the request, then the sum is scaled to bytes as a long; a 500 KB
		// request with 300 KB pending needs 819,200 bytes.
		long sdNeed = (kb + drh.countSDNeed()) * 1024L;
		long ramNeed = (kb + drh.countRAMNeed()) * 1024L;
		drh.close();
		// Phone space is checked up front because both branches use it.
		boolean ramRoom = getRAMCardAvailableBlocks() > ramNeed;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (getSDCardAvailableBlocks() > sdNeed) {
				return 3;
			}
			// SD card mounted but short of room: fall back to the phone (2), or report both full
			// (4).
			return ramRoom ? 2 : 4;
		}
		return ramRoom ? 1 : 0;
	}

	/**
	 * 应用下载的存储位置（bytes：字节）：1 存到手机，2 存到SD卡，3 无SD卡且手机空间不足，4 SD卡和手机空间都不足
	 */
	public static int getMemoryConditionApk(Context context, int bytes) {
		boolean hasSD = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// Compares raw bytes; the SD card wins when it is mounted and has room.
		if (hasSD && getSDCardAvailableBlocks() > bytes) {
			return 2;
		}
		if (getRAMCardAvailableBlocks() > bytes) {
			return 1;
		}
		// 4 when the SD card was mounted but full, 3 when there is no SD card.
		return hasSD ? 4 : 3;
	}

	/** 使嵌套的ListView显示全部行 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Sum of the rows plus one divider between each pair, so three 100 px rows with 2 px
		// dividers give 304.
		params.height = totalHeight + listView.getDividerHeight() * (adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}
}
