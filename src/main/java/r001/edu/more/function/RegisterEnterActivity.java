/*
 * Logs in an existing account. onCreate prefills the fields from check_save_username and
 * check_save_password. isRegister offers to drop an existing login when both the session user and
 * the stored isRegister marker show one is active. A confirm click sends the typed name and
 * password, with the R.string.message resource, to UsersDao.queryRegisterEnter on an AsyncTask. On
 * success Users.parseObjJosnEnter reads the reply, the credentials are saved or cleared according
 * to the check box, and isRegister is set to 1. Other buttons open RegisterActivity or
 * PasswordRetrieve.
 */
package r001.edu.more.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.po.Users;
import r001.edu.main.face.R;

public class RegisterEnterActivity  extends Activity{
	   EditText editText_password;
	   EditText editText_username;
	   CheckBox checkBox;
	   String username;
	   String password;
	   String message;
	   SharedPreferences sp;
	   Float balance;
	   int flag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_register_entre);
		editText_password=(EditText)findViewById(R.id.editText_more_register_enter_password);
		editText_username=(EditText)findViewById(R.id.editText_more_register_enter_username);
		checkBox =(CheckBox)findViewById(R.id.checkBox_save_password);
		// Saving credentials is on by default every time the screen is created.
		checkBox.setChecked(true);
		message=getResources().getString(R.string.message);
		sp=PreferenceManager.getDefaultSharedPreferences(this);
		// show does not block, so checkSavePassword still fills the fields from storage behind the
		// dialog; choosing to continue then clears them.
		this.isRegister();
		this.checkSavePassword();
	}

	
	   public void isRegister(){
		   int isRegister = sp.getInt("isRegister", 0);
		   TorneniaSession ys=TorneniaSession.getSession();
		   Users user=(Users)ys.get("user");
		   if(user!=null){
			   // The dialog appears only when both hold: a session user flagged as registered and
			   // the stored marker at 1. Either one alone is not enough.
			   if(user.isRegister()==true&&isRegister==1){
				   new AlertDialog.Builder(RegisterEnterActivity.this).setTitle("已有帐号登陆，继续登陆将注销已登录帐号")
						 .setNegativeButton("取消", new DialogInterface.OnClickListener() {		
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cancel leaves the screen without changing anything.
										finish();
									}
								}).setPositiveButton("确定", new DialogInterface.OnClickListener() {		
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										editText_password.setText(null);
										editText_username.setText(null);
										checkBox.setChecked(true);
										SharedPreferences.Editor editor=sp.edit();
										// Confirm resets only the stored marker and the fields;
										// the session user is left in place.
										editor.putInt("isRegister", 0);
										editor.commit();
								}
							
						}).show();
			   }
		   }
	   }
	   
	   public void checkSavePassword(){
		   String password=sp.getString("check_save_password", null);
		   String username=sp.getString("check_save_username", null);
		   // The fields are filled only when both values are stored; a null for either one leaves
		   // both empty.
		   if (password!=null&&username!=null) {
			   editText_password.setText(password);
			   editText_username.setText(username);
		   }
	   }
	   
	public void onMyClick(View v) throws Exception{
		InputMethodManager imm=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText_password.getWindowToken(), 0);
		Intent intent=new Intent();
		if(v.getId()==R.id.imageView_more_register_entre_back_icon){	
			finish();
		}else if(v.getId()==R.id.button_more_register_enter_yes){
			if(!HttpUtil.isNetworkConnected(this)){
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			}else{
				  password=editText_password.getText().toString();
				  username=editText_username.getText().toString();
				  this.isCanRegisterEnter(message, username, password);
			}
		}else if(v.getId()==R.id.button_more_register_enter_register){
			// This screen closes before RegisterActivity opens, so backing out of registration
			// does not return here. The isfinish extra is set to 0.
			finish();
			intent.setClass(this,RegisterActivity.class);
			Bundle bundle=new Bundle();
			bundle.putInt("isfinish",0);
			intent.putExtras(bundle);
			this.startActivity(intent);
		}else if(v.getId()==R.id.button_more_register_enter_password_retrieve){
			// The retrieve screen opens on top, so this screen stays underneath to return to.
			intent.setClass(this,PasswordRetrieve.class);
			startActivity(intent);
		}
	}
	
	public void isCanRegisterEnter(final String message,final String name,final String password) throws Exception{
		new AsyncTask<Object, Object, Object>(){
			Toast toast;
			JSONObject json=null;
			@Override
			protected void onPreExecute() {
				 toast=Toast.makeText(RegisterEnterActivity.this, "正在提交数据，请稍等……", Toast.LENGTH_SHORT);
		         toast.show();
		         super.onPreExecute();
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				try {
					json = UsersDao.queryRegisterEnter(message, name, password);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				  if(json==null){
					  Toast.makeText(RegisterEnterActivity.this, "您的网络太不给力了，请检查后再试！",Toast.LENGTH_SHORT).show();
				  }else{
					  try {
						  // Reply codes: 0 means unknown username, 1 wrong username or password, 2
						  // success; other values show nothing.
						  int flag=json.getInt("flag");
						  if(flag==0){
							  Toast.makeText(RegisterEnterActivity.this, "用户名不存在", Toast.LENGTH_SHORT).show();
						  }else if(flag==1){
							  Toast.makeText(RegisterEnterActivity.this, "用户名或密码错误", Toast.LENGTH_SHORT).show();
						  }else if(flag==2){
							    Users.parseObjJosnEnter(json);
							    SharedPreferences.Editor editor=sp.edit();
							    if(checkBox.isChecked()){
							    	editor.putString("check_save_password", password);
							    	editor.putString("check_save_username", name);
							    }else if(!checkBox.isChecked()){
							    	// Unchecking the box clears the saved values, so the next
							    	// visit starts with empty fields.
							    	editor.putString("check_save_password",null);
							    	editor.putString("check_save_username",null);
							    }
							   editor.putInt("isRegister", 1);
							   editor.commit();
							   finish();
							   Toast.makeText(RegisterEnterActivity.this, "登录成功", Toast.LENGTH_SHORT).show();
						  }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				  }
				  // Cancels the progress toast from onPreExecute whatever the outcome.
				  if (toast!=null) {
					  toast.cancel();
				  }
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	@Override
	protected void onResume() {
		TorneniaSession ys=TorneniaSession.getSession();
		ys.put("current_context",this);
		super.onResume();
	}
}
