/*
 * Shows the terms-of-use layout and closes when its back icon is tapped.
 */
package r001.edu.more.function;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import r001.edu.client.dao.TorneniaSession;
import r001.edu.main.face.R;

/**
 * 使用条款界面，显示 use_treaty 字符串。
 */
public class UseTreatyActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_use_treaty);
	}

	/**
	 * @param v
	 * @Function 使用条款界面监听事件
	 */
	public void onMyClick(View v){
		if(v.getId() == R.id.imageView_more_use_treaty_back_icon){
			finish();
		}
	}

	@Override
	protected void onResume() {
		// Each resume stores this screen under "current_context" in the shared session, so the
		// entry follows whichever screen was resumed last.
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
}
