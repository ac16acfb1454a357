/*
 * Lets the signed-in user change their email address. The current address comes from the "user"
 * entry in TorneniaSession, and the confirm button checks the password length and email format
 * before submitting in an AsyncTask. The request goes through UsersDao.queryAlterPassword, and the
 * "flag" in the JSON reply selects the message shown. On flag 2 the Users object read from the
 * session gets the new email and the screen closes.
 */
package r001.edu.more.function;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.po.Users;
import r001.edu.main.face.R;

public class AlterEmailActivity extends Activity{

	EditText ed_password,ed_newemail;
	TextView old_email;
	String password,newemail;
	
	TorneniaSession session = TorneniaSession.getSession();
	Users user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_alter_email);
		
		ed_password = (EditText)findViewById(R.id.editText_more_alter_email_password);
		ed_newemail = (EditText)findViewById(R.id.editText_more_alter_email_new);
		old_email = (TextView)findViewById(R.id.more_alter_email_now);
		
		// With no user in the session, the old-email text keeps its layout value and user stays
		// null, so a successful change updates no local object.
		if(session.get("user") != null) {
			user = (Users)session.get("user");
			old_email.setText("（原邮箱："+user.getEmail()+"）");
		}
	}
	
	/**
	 * @param v
	 * @Function 修改邮箱的监听事件
	 */
	public void onMyClick(View v) throws IOException, Exception{
		
		//先关闭软键盘
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
		// The keyboard is hidden before any branch runs, including back; the token belongs to the
		// whole window, not only the password field.
		imm.hideSoftInputFromWindow(ed_password.getWindowToken(), 0);
		
		if(v.getId() == R.id.button_more_alter_email_back || v.getId() == R.id.imageView_more_alter_email_back_icon){ //退出，返回操作
			finish();
		} else if(v.getId() == R.id.button_more_alter_email_yes) {
			if(!HttpUtil.isNetworkConnected(this)){
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			} else {
				password = ed_password.getText().toString();
				newemail = ed_newemail.getText().toString();
				//密码的规格判断和邮箱规格判断，4至20位
				if(password.length()>=4 && password.length()<=20){	//密码规格正确
					if (!UsersDao.testEmail(newemail)) {
						//邮箱格式不正确
						Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
					} else {
						//提交密码以及更改等待
						int flag = 1;
						isCanAlterEmail(newemail, password, flag);
					}
				} else {
					Toast.makeText(this, "密码格式不正确", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * @param newemail
	 * @param password
	 * @param flag
	 * @throws Exception
	 * @throws IOException
	 * @Function 当新邮箱格式正确，进行修改事务性操作
	 */

	public void isCanAlterEmail(final String newemail,final String password,final int flag) throws Exception, IOException{
		
		new AsyncTask<Object, Object, Object>(){
			// Stays null if the request throws, which onPostExecute reports as a network problem.
			JSONObject json = null;
			
			Toast toast;
			@Override
			protected void onPreExecute() {
				toast = Toast.makeText(AlterEmailActivity.this, "正在提交修改信息，请稍等……", Toast.LENGTH_SHORT);
				// Kept in a field so onPostExecute can cancel it once the reply arrives.
				toast.show();
				super.onPreExecute();
			}
			
			@Override
			protected Object doInBackground(Object... params) {
				try {
					json = UsersDao.queryAlterPassword(password, newemail, flag);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Object result) {
				if(json == null){
					Toast.makeText(AlterEmailActivity.this, "请检查网络后，再次尝试", Toast.LENGTH_SHORT).show();
				} else {		//flag,0，密码错误; 1，服务器繁忙; 2,修改成功; 3,邮箱已被注册
					try {
						// A missing "flag" makes getInt throw JSONException, caught below; values
						// outside 0 to 3 show no message.
						int flag = json.getInt("flag");
						if(flag == 0){
							Toast.makeText(AlterEmailActivity.this, "密码错误", Toast.LENGTH_SHORT).show();
						} else if(flag == 1){
							Toast.makeText(AlterEmailActivity.this, "服务器繁忙", Toast.LENGTH_SHORT).show();
						} else if(flag == 2){
							//修改邮箱---flag
							Toast.makeText(AlterEmailActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
							if(user != null) {
								user.setEmail(newemail);
							}
							finish();
						} else if(flag == 3) {
							Toast.makeText(AlterEmailActivity.this, "该邮箱已被注册", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The progress toast is cancelled in every outcome, including after finish on
				// success.
				if(toast != null){
					toast.cancel();
				}
				super.onPostExecute(result);
			}

		}.execute();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
            return true;
		} else {
			return super.onKeyDown(keyCode, event);  
		}
	}
	
	@Override
	protected void onResume() {
		// Stored before super.onResume, replacing the previously registered activity.
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
}
