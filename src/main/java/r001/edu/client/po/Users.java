/*
 * Holds the logged-in user's name, password, email, balance and login flag. parseObjJosnEnter
 * builds it from the "user" object inside the login reply and stores it in TorneniaSession under
 * "user", which is the entry UsersDao.isRegisterEnter checks.
 */
package r001.edu.client.po;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.dao.TorneniaSession;

/**
 * The logged-in user, kept in TorneniaSession under "user".
 */
public class Users {
	private String username;
	private String password;
	private String email;
	private float balance;
	private boolean register;

	/**
	 * Builds the user from the login reply's "user" record and puts it into the session.
	 */
	public static void parseObjJosnEnter(JSONObject json) throws JSONException {
		// getJSONObject and the getters throw JSONException when a key is missing, so a partial
		// reply puts nothing in the session.
		JSONObject obj = json.getJSONObject("user");
		Users user = new Users();
		user.setUsername(obj.getString("username"));
		user.setPassword(obj.getString("password"));
		user.setEmail(obj.getString("email"));
		// The balance is read as a double and narrowed to float.
		user.setBalance((float) obj.getDouble("balance"));
		// Every parsed user is marked true here.
		user.setRegister(true);
		TorneniaSession.getSession().put("user", user);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public float getBalance() {
		return balance;
	}

	public void setBalance(float balance) {
		this.balance = balance;
	}

	public boolean isRegister() {
		return register;
	}

	public void setRegister(boolean register) {
		this.register = register;
	}
}
