/*
 * Sends each user action as a form POST to a fixed server path through HttpUtil, so the session
 * cookie from login goes with later calls. query turns the reply text into a JSONObject: no reply
 * gives null, and text that isn't JSON throws JSONException to the caller. The login check reads a
 * stored preference flag and the session's user together, and the email check is a local pattern
 * match.
 */
package r001.edu.client.dao;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user calls to the server (login, register, logout, password,
 * email, vouchers). Each returns the reply as a JSONObject, or null when there is no reply.
 */
public class UsersDao {

	private static JSONObject query(String path, Map<String, String> map)
			throws JSONException, IOException {
		JSONObject json = null;
		// postRequest returns null on any IO failure or HTTP error status, which becomes a null
		// result here.
		String result = HttpUtil.postRequest("http://edu-server.example/" + path, map);
		if (result != null) {
			json = new JSONObject(result);
		}
		return json;
	}

	/** 登录 */
	public static JSONObject queryRegisterEnter(String message, String username, String password)
			throws JSONException, IOException {
		Map<String, String> map = new HashMap<String, String>();
		// Keys are the form field names; because the map is a HashMap, field order in the body is
		// not fixed.
		map.put("message", message);
		map.put("username", username);
		map.put("password", password);
		return query("login", map);
	}

	/** 注册 */
	public static JSONObject queryRegister(String username, String password, String email,
			String message, String phone) throws JSONException, IOException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", username);
		map.put("password", password);
		map.put("email", email);
		map.put("message", message);
		map.put("phone", phone);
		return query("register", map);
	}

	/** 注销 */
	public static JSONObject queryCancleLogOut() throws JSONException, IOException {
		// Sends an empty form; only the stored cookie goes with it.
		return query("logout", new HashMap<String, String>());
	}

	/** 找回密码 */
	public static JSONObject queryRetrievePassword(String email) throws JSONException, IOException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("email", email);
		return query("retrievePassword", map);
	}

	/** 意见反馈、错误报告 */
	public static JSONObject querySendEmail(String email, String content, String message)
			throws JSONException, IOException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("email", email);
		map.put("content", content);
		map.put("message", message);
		return query("sendEmail", map);
	}

	/** flag 0：旧密码、新密码；flag 1：密码、新邮箱 */
	public static JSONObject queryAlterPassword(String oldValue, String newValue, int flag)
			throws JSONException, IOException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("old", oldValue);
		map.put("new", newValue);
		// Numbers go as decimal text, so 1 is sent as "1".
		map.put("flag", flag + "");
		return query("alterPassword", map);
	}

	/** 激活码充值 */
	public static JSONObject queryVoucherKey(String key) throws JSONException, IOException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("key", key);
		return query("voucherKey", map);
	}

	/** 电话卡充值（flag：卡类型 0-2，balance：面值，money：金额，分） */
	public static JSONObject queryVoucherCard(int flag, String number, String password,
			String balance, int money) throws JSONException, IOException {
		Map<String, String> map = new HashMap<String, String>();
		map.put("flag", flag + "");
		map.put("number", number);
		map.put("password", password);
		map.put("balance", balance);
		// money is sent as a plain integer string, for example "1000".
		map.put("money", money + "");
		return query("voucherCard", map);
	}

	/** 当前是否已登录 */
	public static boolean isRegisterEnter(Context context) {
		// Both must hold: the saved flag equals 1 and a user object is in the session. The session
		// lives only in process memory, so after a restart the flag alone reads as logged out
		// until login runs again.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("isRegister", 0) == 1
				&& TorneniaSession.getSession().get("user") != null;
	}

	/** 是否是邮箱地址 */
	public static boolean testEmail(String email) {
		return email != null && email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}
}
