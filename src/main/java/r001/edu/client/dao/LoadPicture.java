/*
 * Fetches a bitmap from the shared ImageResource and sets it on the given view when run.
 */
package r001.edu.client.dao;

import android.graphics.Bitmap;
import android.widget.ImageView;

import r001.edu.client.po.ImageResource;

/**
 * 传递线程显示图片
 * 
 */
public class LoadPicture implements Runnable {

	static ImageResource ir = ImageResource.getImageResource();
	ImageView iv;
	String path;

	public LoadPicture(ImageView iv, String path) {
		this.iv = iv;
		this.path = path;
	}

	@Override
	public void run() {
		// A null result gets one more attempt, and that result is set even if it is still null.
		Bitmap b = ir.getBitmap(iv, path);
		if (b!= null) {
			iv.setImageBitmap(b);
		} else {
			b = ir.getBitmap(iv, path);
            iv.setImageBitmap(b);
		}

	}

}
