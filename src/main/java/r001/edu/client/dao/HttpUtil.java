/*
 * Checks connectivity, sends UTF-8 form POSTs and downloads pictures. Every POST attaches the
 * cookies held in the shared static map and stores any Set-Cookie values from the reply, so a
 * session set by one call, such as login, goes with all later calls from any thread. The header
 * builder and the cookie saver are both synchronized on the class, so reads and writes of the map
 * don't interleave. A downloaded picture is read fully into memory, written to the cache folder,
 * recorded in the cache table, then decoded.
 */
package r001.edu.client.dao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import r001.edu.client.database.Cache;
import r001.edu.client.database.CacheHandler;

/**
 * Network state, form POSTs that keep the server's session cookie,
 * and picture downloads into the picture cache.
 */
public class HttpUtil {
	// 服务器设置的Cookie（名称 -> 值），每次请求都带回去
	private static Map<String, String> cookies = new LinkedHashMap<String, String>();

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and the null check turns
		// that into false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 以表单（UTF-8）POST请求，返回应答内容；没有应答时返回null
	 */
	public static String postRequest(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			// Each pair becomes key=value with both parts percent-encoded and joined by '&'; a
			// null value leaves just "key=", so {a:"x y", b:null} gives "a=x+y&b=".
			StringBuilder form = new StringBuilder();
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
				if (e.getValue() != null) {
					form.append(URLEncoder.encode(e.getValue(), "UTF-8"));
				}
			}
			byte[] body = form.toString().getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=UTF-8");
			// Null until a cookie has been stored, so the first request goes out with no Cookie
			// header.
			String cookie = getCookieHeader();
			if (cookie != null) {
				conn.setRequestProperty("Cookie", cookie);
			}
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// getInputStream throws on an HTTP error status, which lands in the catch and yields
			// null, so callers can't tell a network failure from a server error.
			InputStream is = conn.getInputStream();
			// Cookies are saved as soon as the response arrives, before the body is read.
			keepCookies(conn.getHeaderFields());
			String result = new String(readAll(is), "UTF-8");
			is.close();
			return result;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure alike, so the connection is always released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static synchronized String getCookieHeader() {
		// Returns null rather than an empty string so the caller can skip the header.
		if (cookies.isEmpty()) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : cookies.entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			// Entries come out in first-set order because the map is a LinkedHashMap; a cookie set
			// again keeps its place with the new value, giving for example "a=1; b=2".
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	private static synchronized void keepCookies(Map<String, List<String>> headers) {
		for (Map.Entry<String, List<String>> h : headers.entrySet()) {
			// Header names are compared ignoring case; the status line's null key never matches,
			// so it is skipped.
			if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) {
				continue;
			}
			for (String c : h.getValue()) {
				// Only the name=value part before the first ';' is kept and attributes are
				// dropped, so "id=42; Path=/" stores id → 42.
				String pair = c.split(";", 2)[0];
				int i = pair.indexOf('=');
				// i > 0 skips entries with no '=' or an empty name; a later value for the same
				// name overwrites the earlier one.
				if (i > 0) {
					cookies.put(pair.substring(0, i).trim(), pair.substring(i + 1).trim());
				}
			}
		}
	}

	/**
	 * 下载网络图片，存到SD卡的cache文件夹并记入缓存表，返回图片；失败时返回null
	 */
	public static Bitmap getHttpBitmap(String picture, Context context) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(picture).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			InputStream is = conn.getInputStream();
			// The whole picture is buffered so the same bytes can be both stored and decoded.
			byte[] data = readAll(is);
			is.close();
			conn.disconnect();
			String local = new FileHandler(context).storeWithExtension("cache",
					new ByteArrayInputStream(data), picture);
			// The cache row is written only when storing returned a path; the bitmap is returned
			// either way.
			if (local != null) {
				Cache cache = new Cache();
				cache.setPicture(picture);
				cache.setLocal(local);
				CacheHandler ch = new CacheHandler(context);
				ch.insert(cache);
				ch.close();
			}
			// decodeByteArray returns null when the bytes are not a decodable image.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads to end of stream in 1 KB chunks. It doesn't close the stream; the callers do that.
	 */
	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		return bos.toByteArray();
	}
}
