/*
 * Requests a password reset by email. onMyClick checks connectivity and passes the typed address
 * to retrievePassword. retrievePassword calls UsersDao.queryRetrievePassword on an AsyncTask and
 * shows a message for the flag in the server's reply. The screen closes only when the flag reports
 * that the mail was sent. onResume records the activity as current_context in TorneniaSession.
 */
package r001.edu.more.function;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.main.face.R;

public class PasswordRetrieve extends Activity{
	EditText editText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_retrieve_password);
		editText =(EditText)findViewById(R.id.editText_more_retrieve_password_before);
	}

	public void onMyClick(View v) throws Exception{
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		if(v.getId()==R.id.imageView_more_retrieve_password_back_icon){ //返回
			finish();
		}else if(v.getId()==R.id.button_more_retrieve_password_send){
			if(!HttpUtil.isNetworkConnected(this)){
				Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			}else{
			 // The address is sent exactly as typed; no format check is done here.
			 String email =editText.getText().toString();
			 retrievePassword(email);
			}
		}else if(v.getId()==R.id.button_more_retrieve_password_back){
			finish();
		}
	}
	
	public void retrievePassword(final String email) throws Exception{
		new AsyncTask<Object, Object, Object>(){
			// Stays null if the request throws, because any exception is caught and only logged;
			// onPostExecute then shows the network message.
			JSONObject json=null;
			@Override
			protected Object doInBackground(Object... params) {
				try {
					json=UsersDao.queryRetrievePassword(email);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				if(json==null){
					Toast.makeText(PasswordRetrieve.this, "您的网络太不给力了，请先检查网络再试……", Toast.LENGTH_SHORT).show();
				}else{
					try {
						// Reply codes: 0 means the address is not registered, 1 server busy, 2
						// sent. Other values leave the screen open with no message.
						int flag=json.getInt("flag");
						if(flag==0){
							Toast.makeText(PasswordRetrieve.this, "该邮箱未注册", Toast.LENGTH_SHORT).show();
						}else if(flag==1){
							Toast.makeText(PasswordRetrieve.this, "服务器繁忙", Toast.LENGTH_SHORT).show();
						}else if(flag==2){
							Toast.makeText(PasswordRetrieve.this, "密码已发到邮箱", Toast.LENGTH_SHORT).show();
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
