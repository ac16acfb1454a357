/*
 * Fetches catalogue and account data from a remote server and turns the JSON replies into the
 * client's model objects. Each public "query" method posts a string map through HttpUtil, retries
 * while the reply is null, and parses the text into a JSONObject. The matching "get" method checks
 * connectivity first, calls its query method, copies the fields into Resource, Theme, Level,
 * Subject, RechargeRecord or Orders objects, and returns them in a loosely typed map keyed by
 * name. The status "flag" and "countpage" values from the reply are also stored in static fields,
 * so concurrent or later calls overwrite what an earlier call left there.
 */
package r001.edu.client.dao;

import android.app.Activity;
import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.po.Category;
import r001.edu.client.po.DetailResource;
import r001.edu.client.po.Level;
import r001.edu.client.po.Orders;
import r001.edu.client.po.RechargeRecord;
import r001.edu.client.po.RechargeType;
import r001.edu.client.po.Resource;
import r001.edu.client.po.Subject;
import r001.edu.client.po.Theme;

public class ResourceDao {
	/**
	 * Static and shared by every call: each successful parse overwrites flag, and the paged
	 * lookups also overwrite countpage, so they always hold the values from the most recent reply
	 * rather than one tied to a caller.
	 */
	static int flag,countpage,count;
	int attempts = 0;

	/**
	 * Builds the request form for a resource page and delegates to getResourcesList, so it returns
	 * null under the same conditions. Numeric ids are sent as decimal strings, for example page 2
	 * becomes "2".
	 */
	public static Map<Object, Object> sendResourceList(Activity ac,
			String message, int category_id, int level_id,int subject_id,int theme_id,String theme_name,int page)
			throws JSONException, IOException {

		Map<String, String> map = new HashMap<String, String>();
		map.put("message", message);
		map.put("category_id", category_id + "");
		map.put("level_id", level_id + "");
		map.put("subject_id", subject_id + "");
		map.put("theme_id", theme_id + "");
		map.put("theme_name", theme_name);
		map.put("page", page + "");
		System.out.println("homepagenew------------>3");
		return getResourcesList(ac, map);
	}

	/**
	 * Returns null when offline, when every request attempt yields no body, or when any
	 * JSONException or IOException is caught, so callers must null-check. On success the map holds
	 * "flag" and "countpage" as Integer and "resourcelist" as a List of Resource, in reply order.
	 */
	public static Map<Object, Object> getResourcesList(Context cxt,
			Map<String, String> map) {
		Map<Object, Object> mapback = null;
		List<Resource> resourcelist = new ArrayList<Resource>();
		JSONObject jsonflag = null;
		// The connectivity check comes before any request, so offline callers get null without a
		// network attempt.
		if (HttpUtil.isNetworkConnected(cxt)) {
			try {
				jsonflag = queryResourceList(map);
				if (jsonflag != null) {
					// Every element must carry a "category" object with "categoryname" plus all
					// the fields read below. One missing key throws, and the catch then drops the
					// whole page, not just that item.
					flag = jsonflag.getInt("flag");
					countpage = jsonflag.getInt("countpage");
					JSONArray array = jsonflag.getJSONArray("resources");
					Resource resource = null;
					Category category = null;
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						category = new Category();
						String categoryname = obj.getJSONObject("category")
								.getString("categoryname");
						category.setCategoryname(categoryname);
						resource = new Resource();

						System.out.println(i);
						resource.setCategory(category);
						resource.setId(obj.getInt("id"));
						resource.setPicture(obj.getString("picture"));
						resource.setResourcename(obj.getString("resourcename"));
						System.out.println("resourcename:"
								+ obj.getString("resourcename"));

						resource.setSequence(obj.getInt("sequence"));
						resource.setCountdownload(obj.getInt("countdownload"));
						// JSON numbers arrive as double and are narrowed to float, so a score such
						// as 4.5 is kept exactly but long fractions lose precision.
						resource.setScore((float) obj.getDouble("score"));
						resourcelist.add(resource);
					}
					// The result map is only created after every element parses, so a partly
					// parsed page is never returned.
					mapback = new HashMap<Object, Object>();
					mapback.put("flag", flag);
					mapback.put("countpage", countpage);
					mapback.put("resourcelist", resourcelist);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();

			}

		}

		return mapback;
	}

	/**
	 * Shared retry pattern: one request, then up to three retries while the result is null. The
	 * counter takes the values 0, 1 and 2, so at most four requests are made. If all of them
	 * return null, this method returns null and no JSON parsing is tried. Malformed text throws
	 * JSONException to the caller.
	 */
	public static JSONObject queryResourceList(Map<String, String> map)
			throws JSONException, IOException {
		String path = "http://edu-server.example/loadResources";
		JSONObject json = null;
		String result = null;
		result = HttpUtil.postRequest(path, map);
		int i = 0;
		while (result == null && i <= 2) {
			result = HttpUtil.postRequest(path, map);
			i++;
		}
		if (result != null) {
			json = new JSONObject(result);
		}
		return json;
	}

	/**
	 * Unlike getResourcesList, a JSONException from reading "flag" or "countpage", and IOException
	 * from the request, propagate to the caller, because those reads sit outside the try block.
	 */
	public static Map<Object, Object> getThemesList(Context cxt,
			Map<String, String> map) throws JSONException, IOException {
		Map<Object, Object> mapback = null;
		List<Theme> themeslist = null;
		JSONObject jsonflag = null;
		if (HttpUtil.isNetworkConnected(cxt)) {
			jsonflag = queryThemeList(map);
			if (jsonflag != null) {
				flag = jsonflag.getInt("flag");
				countpage = jsonflag.getInt("countpage");
				try {
					// Themes are parsed only when the server flag is 3. For any other flag the map
					// is still returned with "flag" and "countpage", but "themeslist" maps to
					// null, so callers must test the flag or the list before using it.
					if (3 == flag) {
						themeslist = new ArrayList<Theme>();
						JSONArray array = jsonflag.getJSONArray("themes");
						Theme theme = null;
						for (int i = 0; i < array.length(); i++) {
							JSONObject obj = array.getJSONObject(i);
							
							theme = new Theme();

							System.out.println(i);
							theme.setId(obj.getInt("id"));
							theme.setPicture(obj.getString("picture"));
							theme.setThemename(obj.getString("themename"));
							theme.setPrice((float) obj.getDouble("price"));
							theme.setIntroduction(obj.getString("introduction"));
							themeslist.add(theme);
						}
					}
					// Reached for any flag value, so a non-null map does not mean themes were
					// found.
					mapback = new HashMap<Object, Object>();
					mapback.put("flag", flag);
					mapback.put("countpage", countpage);
					mapback.put("themeslist", themeslist);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return mapback;
	}

	public static JSONObject queryThemeList(Map<String, String> map)
			throws JSONException, IOException {
		String path = "http://edu-server.example/loadThemes";
		JSONObject json = null;
		String result = null;
		result = HttpUtil.postRequest(path, map);
		int i = 0;
		while (result == null && i <= 2) {
			result = HttpUtil.postRequest(path, map);
			i++;
		}
		if (result != null) {
			json = new JSONObject(result);
		}
		return json;
	}
	/**
	 * Returns only "flag" and "levelslist". No page count is read here, and countpage keeps
	 * whatever value the last paged call stored. Errors while reading "flag" propagate; errors
	 * inside the array are caught and give null.
	 */
	public static Map<Object, Object> getLevelsList(Context cxt,
			Map<String, String> map) throws JSONException, IOException {
		Map<Object, Object> mapback = null;
		List<Level> levelslist = new ArrayList<Level>();
		JSONObject jsonflag = null;
		if (HttpUtil.isNetworkConnected(cxt)) {
			jsonflag = queryLevelList(map);
			if (jsonflag != null) {
				// Writes the shared static flag before the array is parsed. A later parse failure
				// therefore still leaves the field changed even though null is returned.
				flag = jsonflag.getInt("flag");
				try {
					JSONArray array = jsonflag.getJSONArray("levels");
					Level level = null;
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						level = new Level();
						System.out.println(i);
						level.setId(obj.getInt("id"));
						level.setPicture(obj.getString("picture"));
						level.setLevelname(obj.getString("levelname"));

						System.out.println("levelname:"
								+ obj.getString("levelname"));
						levelslist.add(level);
					}
					mapback = new HashMap<Object, Object>();
					mapback.put("flag", flag);
					mapback.put("levelslist", levelslist);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return mapback;
	}


	public static JSONObject queryLevelList(Map<String, String> map)
			throws JSONException, IOException {
		String path = "http://edu-server.example/loadLevels";
		JSONObject json = null;
		String result = null;
		result = HttpUtil.postRequest(path, map);
		int i = 0;
		while (result == null && i <= 2) {
			result = HttpUtil.postRequest(path, map);
			i++;
		}
		if (result != null) {
			json = new JSONObject(result);
		}

		return json;
	}
	/**
	 * Same structure as getLevelsList, but each subject also carries "sequence". An empty
	 * "subjects" array gives an empty list, not null.
	 */
	public static Map<Object, Object> getSubjectsList(Context cxt,
			Map<String, String> map) throws JSONException, IOException {
		Map<Object, Object> mapback = null;
		List<Subject> subjectslist = new ArrayList<Subject>();
		JSONObject jsonflag = null;
		if (HttpUtil.isNetworkConnected(cxt)) {
			jsonflag = querySubjectList(map);
			if (jsonflag != null) {
				flag = jsonflag.getInt("flag");
				try {
					JSONArray array = jsonflag.getJSONArray("subjects");
					Subject subject = null;
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						subject = new Subject();
						System.out.println(i);
						subject.setId(obj.getInt("id"));
						subject.setPicture(obj.getString("picture"));
						subject.setSubjectname(obj.getString("subjectname"));
						
						System.out.println("subjectname:"
								+ obj.getString("subjectname"));
						subject.setSequence(obj.getInt("sequence"));
						subjectslist.add(subject);
					}
					mapback = new HashMap<Object, Object>();
					mapback.put("flag", flag);
					mapback.put("subjectslist", subjectslist);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return mapback;
	}


	public static JSONObject querySubjectList(Map<String, String> map)
			throws JSONException, IOException {
		String path = "http://edu-server.example/loadSubjects";
		JSONObject json = null;
		String result = null;
		result = HttpUtil.postRequest(path, map);
		int i = 0;
		while (result == null && i <= 2) {
			result = HttpUtil.postRequest(path, map);
			i++;
		}
		if (result != null) {
			json = new JSONObject(result);
		}
		return json;
	}
	/**
	 * Both exceptions from the query are caught here, and json stays null, so a failed request
	 * ends with a null return instead of an exception.
	 */
	public static Map<Object, Object> getDetailResource(Context cxt,
			String message, int id) {
		Map<Object, Object> mapback = null;
		Resource resource = new Resource();
		List<DetailResource> detailedreslist = new ArrayList<DetailResource>();
		JSONObject json = null;
		if (HttpUtil.isNetworkConnected(cxt)) {
			try {
				json = queryDetailResource(message, id);
			} catch (JSONException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			System.out.println("json---->" + json);
			if (json != null) {
				try {
					// The flag is read as a double and truncated to int, so a reply value of 3 or
					// 3.0 both give 3. It is stored on the Resource rather than in the static
					// field.
					resource.setFlag((int) json.getDouble("flag"));

					JSONObject obj = json.getJSONObject("resource");

					Category category = new Category();
					String categoryname = obj.getJSONObject("category")
							.getString("categoryname");
					category.setCategoryname(categoryname);
					resource.setCategory(category);
					resource.setId(obj.getInt("id"));
					System.out
							.println("id---------->" + obj.getInt("id") + "");

					resource.setPicture(obj.getString("picture"));
					resource.setResourcename(obj.getString("resourcename"));
					System.out.println("resourcename:"
							+ obj.getString("resourcename"));

					resource.setSupport(obj.getInt("support"));
					resource.setSequence(obj.getInt("sequence"));
					resource.setCountdownload(obj.getInt("countdownload"));
					resource.setScore((float) obj.getDouble("score"));
					resource.setIntroduction(obj.getString("introduction"));
					resource.setValidity(obj.getInt("validity"));
					resource.setFree(obj.getString("free"));
					resource.setScreenshot(obj.getString("screenshot"));
					resource.setNeedregister(obj.getInt("needregister"));
					resource.setPrice((float) obj.getDouble("price"));
					resource.setCost((float) obj.getDouble("cost"));
					// The map is created only after all resource fields parse. If the
					// "detailResources" array then fails, the map still holds "resource" but has
					// no "detailedreslist" key.
					mapback = new HashMap<Object, Object>();
					mapback.put("resource", resource);
					// Each detail item needs "id", "volume" and "oldname". An empty array yields
					// an empty list under "detailedreslist".
					JSONArray detailarr = json.getJSONArray("detailResources");
					DetailResource detailres = null;
					for (int i = 0; i < detailarr.length(); i++) {
						detailres = new DetailResource();
						detailres.setId(detailarr.getJSONObject(i).getInt("id"));
						detailres.setVolume(detailarr.getJSONObject(i)
								.getInt("volume"));
						detailres.setOldname(detailarr.getJSONObject(i)
								.getString("oldname"));
						detailedreslist.add(detailres);
					}
					mapback.put("detailedreslist", detailedreslist);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		return mapback;
	}

	/**
	 * Builds its own form from the message and id, then uses the same four-attempt retry as the
	 * other query methods.
	 */
	public static JSONObject queryDetailResource(String message, int res_id)
			throws JSONException, IOException {
		String path = "http://edu-server.example/loadDetailResource";
		Map<String, String> map = new HashMap<String, String>();
		map.put("message", message);
		map.put("id", res_id + "");
		JSONObject json = null;
		String result = null;
		result = HttpUtil.postRequest(path, map);
		int i = 0;
		while (result == null && i <= 2) {
			result = HttpUtil.postRequest(path, map);
			i++;
		}
		if (result != null) {
			json = new JSONObject(result);
		}
		return json;
	}

	/**
	 * Returns the raw reply without interpretation, and the caller must read its fields. The flag
	 * parameter hides the static field of the same name, so that field is not touched here.
	 */
	public static JSONObject queryDetailResourceAddress(String message,
			int id, int flag) throws JSONException, IOException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", id + "");
		map.put("flag", flag + "");
		map.put("message", message);
		JSONObject json = null;
		String path = "http://edu-server.example/loadResourceAddress";
		String result = HttpUtil.postRequest(path, map);
		int i = 0;
		while (result == null && i <= 2) {
			result = HttpUtil.postRequest(path, map);
			i++;
		}
		if (result != null) {
			json = new JSONObject(result);
		}
		return json;
	}

	/**
	 * Posts only id and flag, with no message entry, and leaves the reply unparsed beyond JSON.
	 * The four-attempt retry means a request whose reply was lost is posted again.
	 */
	public static JSONObject queryBuyResource(int id, int flag)
			throws JSONException, IOException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("id", id + "");
		map.put("flag", flag + "");
		JSONObject json = null;
		String path = "http://edu-server.example/buyResourceOrTheme";
		String result = HttpUtil.postRequest(path, map);
		int i = 0;
		while (result == null && i <= 2) {
			result = HttpUtil.postRequest(path, map);
			i++;
		}
		if (result != null) {
			json = new JSONObject(result);
		}
		return json;
	}
	/**
	 * Unlike the other getters, this starts from an empty map, so offline, no-reply and
	 * parse-failure cases return an empty map instead of null. Callers should check for the "flag"
	 * key. A JSONException from reading "flag" itself propagates.
	 */
	public static Map<Object, Object> getVorcherLogList(Context cxt) throws JSONException,
	IOException {
	Map<Object, Object> mapback = new HashMap<Object, Object>();
	List<RechargeRecord> vorcherslist = new ArrayList<RechargeRecord>();
	JSONObject jsonflag = null;
	if (HttpUtil.isNetworkConnected(cxt)) {
		jsonflag = queryVorcherLogList();
		if (jsonflag != null) {
			// Each record needs a nested "rechargeType" object with "typename", plus
			// "rechargetime" and "balance".
			flag = jsonflag.getInt("flag");
			try {
				JSONArray array = jsonflag.getJSONArray("records");
				System.out.println(array);
				RechargeRecord record = null;
				for (int i = 0; i < array.length(); i++) {
					JSONObject obj = array.getJSONObject(i);
					RechargeType rechargeType = new RechargeType();
					String reType = obj.getJSONObject("rechargeType")
							.getString("typename");
					rechargeType.setTypename(reType);
					String datetime=obj.getString("rechargetime");
					System.out.println(datetime);
					
					// Swaps the ISO date-time separator for a space, so a value shaped like
					// yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm:ss. Only that one character
					// changes, and there is no reformatting or timezone handling.
					String timedate = datetime.replace('T',' ');
					System.out.println(timedate);
					record = new RechargeRecord();
					System.out.println(i);
					record.setBalance((float) obj.getDouble("balance"));
					record.setRechargeType(rechargeType);
					record.setRechargetime(timedate);
					
					vorcherslist.add(record);
				}
				// Note the key is spelled "voucherslist" even though the method and variable use
				// "vorcher". Callers must use this exact key.
				mapback.put("flag", flag);
				mapback.put("voucherslist", vorcherslist);
				return mapback;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	return mapback;
}

/**
 * Sends an empty form, so which records come back is decided entirely by the server side of the
 * request.
 */
public static JSONObject queryVorcherLogList() throws JSONException,
IOException {
	Map<String, String> map = new HashMap<String, String>();
	String path = "http://edu-server.example/getRechargeRecords";
	JSONObject json = null;
	String result = null;
	result = HttpUtil.postRequest(path, map);
	int i = 0;
	while (result == null && i <= 2) {
		result = HttpUtil.postRequest(path, map);
		i++;
	}
	if (result != null) {
		json = new JSONObject(result);
	}

	return json;
}
/**
 * No try block: any missing or mistyped key throws out of the method. The map is empty when
 * offline or when no reply arrives.
 */
public static Map<Object, Object> getBuyResourceList(Context cxt)
		throws JSONException, IOException {
	Map<Object, Object> mapback = new HashMap<Object, Object>();
	List<Orders> orderslist = new ArrayList<Orders>();
	JSONObject jsonflag = null;
	if (HttpUtil.isNetworkConnected(cxt)) {
		jsonflag = queryBuyResourceList();
		if (jsonflag != null) {
			flag = jsonflag.getInt("flag");
			JSONArray array = jsonflag.getJSONArray("orders");
			Orders order = null;
			System.out.println("resource------>" + array);
			for (int i = 0; i < array.length(); i++) {
				System.out.println(i);
				JSONObject obj = array.getJSONObject(i);
				order = new Orders();
				String buytime = obj.getString("buytime");
				String oldtime = obj.getString("limittime");
				// Both timestamps get the same separator swap as the recharge records, and
				// "limittime" must be present as a string.
				String timebuy = buytime.replace('T', ' ');
				String timeold=oldtime.replace('T', ' ');
				order.setBuytime(timebuy);
				order.setLimittime(timeold);
				float price = (float) obj.getDouble("pay");
				order.setPay(price);
				// org.json represents a JSON null with JSONObject.NULL, whose equals(null) is
				// true, so an explicit null "theme" marks the order as a resource purchase. An
				// absent "theme" key makes get throw instead. Exactly one of resource or theme is
				// set on each order and the other is set to null.
				if (obj.get("theme").equals(null)) {
					Resource resource = new Resource();
					String resname = obj.getJSONObject("resource").getString(
							"resourcename");
					int resid = obj.getJSONObject("resource").getInt("id");
					resource.setId(resid);
					resource.setResourcename(resname);
					order.setResource(resource);
					order.setTheme(null);
				} else {
					Theme theme = new Theme();
					String themename = obj.getJSONObject("theme").getString(
							"themename");
					int themeid = obj.getJSONObject("theme").getInt("id");
					theme.setId(themeid);
					theme.setThemename(themename);
					order.setResource(null);
					order.setTheme(theme);
				}
				orderslist.add(order);
				System.out.println("order:" + order);
			}
			mapback.put("flag", flag);
			mapback.put("orderslist", orderslist);
		}
	}
	return mapback;
}

/**
 * Also posts an empty form and returns the parsed reply, or null after four empty attempts.
 */
public static JSONObject queryBuyResourceList() throws JSONException,
		IOException {
	Map<String, String> map = new HashMap<String, String>();
	JSONObject json = null;
	String path = "http://edu-server.example/getConsumptionRecords";
	String result = HttpUtil.postRequest(path, map);
	int i = 0;
	while (result == null && i <= 2) {
		result = HttpUtil.postRequest(path, map);
		i++;
	}
	if (result != null) {
		json = new JSONObject(result);
	}
	return json;
}
}
