/*
 * A full-screen activity that lays the images named in the intent's "path" array side by side in
 * an ImageScrollView and opens at the index given by "position". Each image first shows a
 * placeholder, and its picture is filled in by a LoadPicture posted to the main thread. The back
 * key finishes the activity, and onResume records it in the session as "current_context".
 */
package r001.edu.client.scroll;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import r001.edu.client.dao.LoadPicture;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.po.ImageResource;
import r001.edu.main.face.R;

/**
 * 图片左右滾動
 */
public class GarrleyImageScroll extends Activity {
	private ImageScrollView imageScrollView = null;
	ImageView imageView;
	ImageResource imageResource = ImageResource.getImageResource();

	int pic = 0;
	String[] imagepath = new String[3];

	public void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery);

		imageScrollView = (ImageScrollView) findViewById(R.id.myImageScrollView);
		int position = getIntent().getIntExtra("position", 0);
		imagepath = getIntent().getStringArrayExtra("path");
		for (int i = 0; i < imagepath.length; i++) {
			imageView = new ImageView(this);
			imageView.setImageResource(R.drawable.bg_yt);
			imageScrollView.addView(imageView);
			// Posted, so loading runs after onCreate returns and after all views have been added.
			new Handler().post(new LoadPicture(imageView,imagepath[i]));
		}
		int width = getWindowManager().getDefaultDisplay().getWidth();
		// The offset is position times the screen width; for example, position 2 on a 720-pixel
		// screen scrolls to x = 1440.
		imageScrollView.scrollTo(position * width, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isKeyDown = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			finish();
			isKeyDown = true;
			break;
		}
		if (!isKeyDown) {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		return isKeyDown;
	}
	
	@Override
	protected void onResume() {
		TorneniaSession.getSession().put("current_context",this);
		super.onResume();
	}
}
