/*
 * Posts request parameters to the order endpoint and parses the reply as JSON, with helpers that
 * read its "flag" and "out_trade_no" fields.
 */
package r001.edu.client.dao;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RechargeDao {
	/**
	 * 获得请求返回的json对象
	 * 
	 * @param map
	 *            (请求参数)
	 */
	public static JSONObject getRechargeJson(Map<String, String> map) {
		String url = "https://api.example/getAlipayOrderID";
		JSONObject jsonObject = null;
		try {
			String jsonStr = HttpUtil.postRequest(url, map);
			// A null body and a body that fails to parse both give null.
			if (jsonStr == null) {
				return null;
			}
			jsonObject = new JSONObject(jsonStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

	/**
	 * 获得值标识
	 */
	public static int getRechargeFlag(JSONObject jsonObject) {
		// Returns -1 when "flag" is missing or not an int; a null object is not handled.
		int flag = -1;
		try {
			flag = jsonObject.getInt("flag");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 获得值
	 */
	public static String getRechargeValue(JSONObject jsonObject) {
		// Returns null when "out_trade_no" is missing.
		String value = null;
		try {
			value = jsonObject.getString("out_trade_no");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
}
