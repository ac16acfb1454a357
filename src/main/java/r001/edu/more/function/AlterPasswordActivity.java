/*
 * Lets a signed-in user change their password. onMyClick validates the three fields on the UI
 * thread. isCanAlterPassword then sends the old and new password through UsersDao on a background
 * AsyncTask and acts on the flag in the reply. On success the new password is written to the
 * default SharedPreferences under check_save_password and to the Users object held in
 * TorneniaSession, so later screens that read either place see the new value. onResume records
 * this activity as current_context in the same session.
 */
package r001.edu.more.function;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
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

//修改密码
public class AlterPasswordActivity extends Activity{
	EditText et_oldpass;
	EditText et_newpass;
	EditText et_passagain;
	/**
	 * Copies of the last submitted input; they are overwritten on each confirm click.
	 */
	String oldpass;
	String newpass;
	String passagain;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_alter_password);
		et_oldpass=(EditText)findViewById(R.id.editText_more_alter_password_before);
		et_newpass=(EditText)findViewById(R.id.editText_more_alter_password_new);
		et_passagain=(EditText)findViewById(R.id.editText_more_alter_password_yes);
	}
	
	public void onMyClick(View v) throws IOException, Exception{
		// The keyboard is hidden before any branch runs, so it also closes when the click only
		// finishes the activity.
		InputMethodManager imm=(InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_oldpass.getWindowToken(), 0);
		//返回
		if(v.getId()==R.id.button_more_alter_password_back||v.getId()==R.id.imageView_more_alter_password_back_icon){
				finish(); 
		}
		//确定
		else if(v.getId()==R.id.button_more_alter_password_yes){
			if(!HttpUtil.isNetworkConnected(this)){
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			}else{
				 oldpass=et_oldpass.getText().toString();
				 newpass=et_newpass.getText().toString();
				 passagain=et_passagain.getText().toString();
				 // The checks run in order and only the first failing one shows a message. For
				 // example, old "abcd" and new "abcd" pass the 4-to-20 length check and stop at
				 // the same-password branch.
				 if(!(newpass!=null&&passagain!=null&&oldpass!=null)){
					 Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
				 }else if(!(oldpass.length()>=4&&oldpass.length()<=20&&newpass.length()>=4&&newpass.length()<=20&&passagain.length()>=4&&passagain.length()<=20)){
					 Toast.makeText(this, "密码格式不正确", Toast.LENGTH_SHORT).show();
				 }else if(oldpass.equals(newpass)){
					 Toast.makeText(this, "新密码与原密码相同", Toast.LENGTH_SHORT).show();
				 }else if(!newpass.equals(passagain)){
					 Toast.makeText(this, "确认密码不一致", Toast.LENGTH_SHORT).show();
				 }else if(newpass.equals(passagain)&&!(oldpass.equals(newpass))){
					 // flag is passed as 0 to the request; its meaning lies in UsersDao.
					 int flag=0;
					 isCanAlterPassword(newpass, oldpass, flag);
				 }
			}
		}
	}
	
	
	public void isCanAlterPassword(final String newpass, final String oldpass,final int flag) throws Exception, IOException{
		new AsyncTask<Object, Object, Object>(){
			Toast toast;
			// Written on the background thread and read in onPostExecute. A null value means the
			// request threw or returned nothing, and it is reported as a network problem.
			JSONObject json=null;
			@Override
			protected void onPreExecute() {
				toast=Toast.makeText(AlterPasswordActivity.this, "正在提交数据，请稍等……", Toast.LENGTH_SHORT);
                toast.show();
                super.onPreExecute();
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				try {
					// JSON and IO failures are only logged, which leaves json null.
					json = UsersDao.queryAlterPassword(oldpass, newpass, flag);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				   if(json==null){
					   Toast.makeText(AlterPasswordActivity.this, "请检查网络后，再次尝试", Toast.LENGTH_SHORT).show();
				   }else{
					   try {
						   // Reply codes: 0 means wrong old password, 1 server busy, 2 success;
						   // any other value shows nothing. A missing "flag" key throws
						   // JSONException, which is logged.
						   int flag=json.getInt("flag");
						   if(flag==0){
							   Toast.makeText(AlterPasswordActivity.this, "旧密码错误", Toast.LENGTH_SHORT).show();
						   }else if(flag==1){
							   Toast.makeText(AlterPasswordActivity.this, "服务器繁忙", Toast.LENGTH_SHORT).show();
						   }else if(flag==2){
							   Toast.makeText(AlterPasswordActivity.this, "密码修改成功", Toast.LENGTH_SHORT).show();
							   SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(AlterPasswordActivity.this);
							   SharedPreferences.Editor editor=sp.edit();
							   editor.putString("check_save_password", newpass);
							   // commit writes synchronously, so the stored password is updated
							   // before the screen finishes.
							   editor.commit();
							   TorneniaSession session=TorneniaSession.getSession();
							   // The session user is updated only if one is present; otherwise
							   // only the stored preference changes.
							   if(session.get("user")!=null){
								   Users user=(Users)session.get("user");
								   user.setPassword(newpass);
							   }
							   finish();
						   }
					   } catch (JSONException e) {
						e.printStackTrace();
					   }
				   }
                   // The progress toast from onPreExecute is cancelled whatever the outcome.
                   if(toast!=null){
                        toast.cancel();
                   }
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag;
		// The back key finishes the screen and consumes the event; other keys get the default
		// handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();	
			flag=true;
		}else{
			flag=super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onResume() {
		   // Each time this activity comes to the foreground, it puts itself into the shared
		   // session as current_context.
		   TorneniaSession ys=TorneniaSession.getSession();
		   ys.put("current_context",this);
		   super.onResume();
		}
}
