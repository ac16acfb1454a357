/*
 * Shows a static about screen that closes on its back icon or the Back key, and on each resume
 * stores itself in TorneniaSession under "current_context".
 */
package r001.edu.more.function;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import r001.edu.client.dao.TorneniaSession;
import r001.edu.main.face.R;

public class AboutActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_about);
	}

	/**
	 * @param v
	 * @Function 关于界面监听事件
	 */
	public void onMyClick(View v){
		if(v.getId() == R.id.imageView_more_about_back_icon){
			finish();
		}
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
		// Stored before super.onResume, replacing whichever activity registered itself there last.
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
}
