/*
 * Sends a message the user types together with an email address. onClick checks connectivity and
 * the text length, then sendEmail calls UsersDao.querySendEmail on a plain Thread. The outcome is
 * posted back with runOnUiThread, and any non-null reply counts as sent and closes the screen.
 */
package r001.edu.more.function;

import android.app.Activity;
import android.os.Bundle;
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
import r001.edu.main.face.R;

public class SendEmailActivity extends Activity{
	EditText et_send_message;
	EditText et_email_address;
	String email;
	String content;
	String message;
	int flag;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_send_email);
		et_send_message=(EditText)findViewById(R.id.editText_email_message);
		et_email_address=(EditText)findViewById(R.id.editText_send_email_address);
	}
	
	   public void onClick(View v) throws JSONException, IOException{
		   InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		   imm.hideSoftInputFromWindow(et_send_message.getWindowToken(), 0);
		   
	    	if(v.getId()==R.id.button_send_email_yes){
	    		if(!HttpUtil.isNetworkConnected(this)){
					Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
				}else{
	    		System.out.println(et_send_message.getText());
	    		email = et_email_address.getText().toString();
	    		content= et_send_message.getText().toString();
	    		message = getResources().getString(R.string.message);
	    		// Length counts UTF-16 chars, and the content must be 1 to 300. For example, 301
	    		// characters shows the too-long message and nothing is sent. The address is not
	    		// checked here.
	    		int length=content.length();
	    		System.out.println(length);
	    		if(length==0){
	    			Toast.makeText(SendEmailActivity.this, "请填写内容", Toast.LENGTH_SHORT).show();
	    		}else if(length>300){
	    			Toast.makeText(SendEmailActivity.this, "字数过多", Toast.LENGTH_SHORT).show();
	    		}else if(length>0&&length<=300){
	    			this.sendEmail(email, content, message);
	    		}
	    	}
	    }else if(v.getId()==R.id.imageView_send_email_delect){ //清空输入框
	    		// Clears only the address field; the message text is kept.
	    		et_email_address.setText(null);
	    }else if(v.getId()==R.id.button_send_email_back||v.getId()==R.id.imageView_send_email_back_icon){
	    	finish();
	    }
	   }
	
	
    public void sendEmail(final String email,final String content,final String message){
    	
       new Thread(new Runnable() {
		@Override
		public void run() {
			 JSONObject json=null;
			 try {
				   json=UsersDao.querySendEmail(email, content, message);
			 } catch (JSONException e) {
				e.printStackTrace();
			 } catch (IOException e) {
				e.printStackTrace();
		    }
			 // sent depends only on whether a reply object came back; the reply's contents are
			 // never read.
			 final boolean sent=json!=null;
			 // The toast and finish must run on the main thread, so the result is posted back to
			 // it instead of being shown from the worker thread.
			 runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(SendEmailActivity.this, sent?"邮件发送成功":"请检查网络连接", Toast.LENGTH_SHORT).show();
					if(sent){
						finish();
					}
				}
			 });
			}
		}).start();
       }
	
	@Override
	protected void onResume() {
		TorneniaSession ys=TorneniaSession.getSession();
		// Records this activity as current_context in the shared session each time it resumes.
		ys.put("current_context",this);
		super.onResume();
	}
}
