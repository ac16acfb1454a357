/*
 * Registers a new account. onMyClick checks connectivity, then username length, password length,
 * that both password entries match, and the email format via UsersDao.testEmail, showing one
 * message for the first failure. isCanRegister then reads the device line number and sends
 * everything, with the R.string.message resource, to UsersDao.queryRegister on an AsyncTask. On
 * success the credentials and an isRegister marker go into the default SharedPreferences, and a
 * new Users object is put into TorneniaSession under "user".
 */
package r001.edu.more.function;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.po.Users;
import r001.edu.main.face.R;

//注册界面
public class RegisterActivity extends Activity{
	
	EditText ed_name;
	EditText ed_pass;	
	EditText ed_passagain;	
	EditText ed_email;
	String email;
	String message;
	String password;
	String passwordagain;
	String username;
	/**
	 * Holds the stored isRegister value read just before it is overwritten with 1; nothing else
	 * here reads it.
	 */
	int isRegister;
	SharedPreferences sp;
	/**
	 * Set from the server reply in onPostExecute, which runs on the UI thread.
	 */
	int flag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_register);
		ed_name = (EditText)findViewById(R.id.editText_register_username);
		ed_pass = (EditText)findViewById(R.id.editText_register_password);
		ed_passagain = (EditText)findViewById(R.id.editText_register_password_again);
		ed_email = (EditText)findViewById(R.id.editText_register_email);
		sp=PreferenceManager.getDefaultSharedPreferences(RegisterActivity.this);
	}
	
	public void onMyClick(View v) throws JSONException, IOException{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(ed_name.getWindowToken(), 0);		
		if(v.getId()==R.id.imageView_more_register_back_icon||v.getId()==R.id.button_register_back){
		    finish();
		}else if(v.getId()==R.id.button_register_yes){
			if(!HttpUtil.isNetworkConnected(this)){
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			}else{
				    // The message resource goes out with every request and is read again on each
				    // click.
				    message = getResources().getString(R.string.message);
				    password = ed_pass.getText().toString();
				    passwordagain = ed_passagain.getText().toString();
					username = ed_name.getText().toString();
					email = ed_email.getText().toString();
					
					// Username and password must each be 4 to 20 characters. For example, username
					// "abc" fails here before the password is looked at. The confirm field is only
					// compared for equality.
					if(username.length()>=4&&username.length()<=20){
						if(password.length()>=4&&password.length()<=20){
						     if(!password.equals(passwordagain)){
							      Toast.makeText(RegisterActivity.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
						     }else{
							       boolean b = UsersDao.testEmail(email);	/** 验证邮箱是否符合规则 **/
							       if(!b){
							    	   Toast.makeText(RegisterActivity.this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
							       }else{
							          isCanRegister(username, password, email, message);
							        }
						     }
						}else{
							 Toast.makeText(RegisterActivity.this, "密码格式不正确", Toast.LENGTH_SHORT).show();
						}
				      }else{
				    	  Toast.makeText(RegisterActivity.this, "用户名格式不正确", Toast.LENGTH_SHORT).show();
				      }
			   }
			}
	}
	
	public void isCanRegister(final String username, final String password,final String email,final String message) throws JSONException, IOException{
		TelephonyManager tm=(TelephonyManager) RegisterActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
		// Read on the UI thread before the task starts; the value, which may be null, is captured
		// for the background request.
		final String phone=tm.getLine1Number();
		System.out.println("手机号:"+phone);
		new AsyncTask<Object, Object, Object>(){
			JSONObject json=null;
			@Override
			protected Object doInBackground(Object... params) {
				try {
					json = UsersDao.queryRegister(username, password, email, message, phone);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				if(json==null){
					Toast.makeText(RegisterActivity.this, "您的网络太不给力了，请检查后再试。", Toast.LENGTH_SHORT).show();
				}else{
					try {
						// Reply codes: 0 means username taken, 1 email taken, 2 server busy, 3
						// success; other values show nothing.
						flag=json.getInt("flag");
						if(flag==0){
							Toast.makeText(RegisterActivity.this, "用户名存在", Toast.LENGTH_SHORT).show();
						}else if(flag==1){
							Toast.makeText(RegisterActivity.this, "邮箱已被注册", Toast.LENGTH_SHORT).show();
						}else if(flag==2){
							Toast.makeText(RegisterActivity.this, "服务器繁忙", Toast.LENGTH_SHORT).show();
						}else if(flag==3){
							Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
							isRegister=sp.getInt("isRegister", 0);
							SharedPreferences.Editor editor=sp.edit();
							// Setting isRegister to 1 and saving the username and password lets
							// the login screen prefill its fields and detect an existing login.
							editor.putInt("isRegister", 1);
							editor.putString("check_save_password", password);
							editor.putString("check_save_username", username);
							editor.commit();
							Users users=new Users();
							users.setUsername(username);
							users.setEmail(email);
							// The local user starts with a zero balance and the registered flag
							// set; no server values are parsed here.
							users.setBalance(0.0f);
							users.setPassword(password);
							users.setRegister(true);
							TorneniaSession.getSession().put("user", users);
							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
		}
		@Override
		protected void onResume() {
			TorneniaSession ys=TorneniaSession.getSession();
			// Records this activity as current_context in the shared session each time it resumes.
			ys.put("current_context",this);
			super.onResume();
		}
	}
