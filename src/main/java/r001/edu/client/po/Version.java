/*
 * A serializable value object for app version data. Only message and address are static, so
 * parseObjJosn writes them to class-wide state through a temporary instance, and readers use the
 * static getters. Parsing never fills the per-instance fields.
 */
package r001.edu.client.po;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Version implements Serializable {
	private int id;
	private String versionname;
	private String typenum;
	private String versionnum;
	private String resalution;
	private Date updatetime;
	private int button;
	/**
	 * Static, so every instance shares it, and setMessage on any instance overwrites the one
	 * value.
	 */
	private static String message;
	private static String address;


	public static void parseObjJosn(JSONObject json) {
		JSONObject version;
		try {
			version = json.getJSONObject("version");
			// getJSONObject throws when the key is missing instead of returning null, so a reply
			// without "version" goes to the catch and leaves both static fields unchanged.
			if (version != null) {
				Version v = new Version();
				// The literal text "null" from the reply is mapped to a Java null, so callers can
				// test getAddress() == null.
				if (version.getString("address").equals("null")) {
					v.setAddress(null);
				} else {
					v.setAddress(version.getString("address"));
				}
					// This is reached only if reading "address" did not throw; otherwise message
					// keeps its old value.
					v.setMessage(version.getString("message"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getVersionname() {
		return versionname;
	}

	public void setVersionname(String versionname) {
		this.versionname = versionname;
	}

	public String getTypenum() {
		return typenum;
	}

	public void setTypenum(String typenum) {
		this.typenum = typenum;
	}

	public String getVersionnum() {
		return versionnum;
	}

	public void setVersionnum(String versionnum) {
		this.versionnum = versionnum;
	}

	public String getResalution() {
		return resalution;
	}

	public void setResalution(String resalution) {
		this.resalution = resalution;
	}

	public Date getUpdatetime() {
		return updatetime;
	}

	public void setUpdatetime(Date updatetime) {
		this.updatetime = updatetime;
	}

	public int getButton() {
		return button;
	}

	public void setButton(int button) {
		this.button = button;
	}
	
	public static String getMessage() {
		return message;
	}
	
	public void setMessage(String message) {
		Version.message = message;
	}
	
	public static String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		Version.address = address;
	}
}
