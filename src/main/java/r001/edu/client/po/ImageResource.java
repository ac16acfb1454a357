/*
 * A process-wide singleton that caches images. It keeps drawables and bitmaps keyed by resource
 * id, drawables keyed by string, and bitmaps keyed by picture name. getBitmap(ImageView, String)
 * looks in memory first, then in the disk cache table through CacheHandler and FileHandler, and
 * falls back to an AsyncTask download through HttpUtil; the bitmap is put on the view wherever it
 * is found. Nothing in this class adds to asyncTasks; callers fill it through getAsyncTasks, and
 * isFinished reports whether it is empty.
 */
package r001.edu.client.po;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import r001.edu.client.dao.FileHandler;
import r001.edu.client.dao.HttpUtil;
import r001.edu.client.database.Cache;
import r001.edu.client.database.CacheHandler;

public class ImageResource {
	private static ImageResource imageResource;
	private Map<Integer, Drawable> drawableResource = new HashMap<Integer, Drawable>();
	private Map<Integer, Bitmap> bitmapResource = new HashMap<Integer, Bitmap>();
	private Map<String, Drawable> drawablestrres = new HashMap<String, Drawable>();
	/**
	 * Wrapped in a synchronized map because the download task writes it from a worker thread while
	 * the UI thread reads it.
	 */
	private Map<String, Bitmap> httpBitmaps = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	private List<AsyncTask> asyncTasks = new ArrayList<AsyncTask>();
	private ImageResource() {
	}

	/** 单例模式 */
	public static ImageResource getImageResource() {
		if (imageResource == null) {
			imageResource = new ImageResource();
		}
		return imageResource;
	}

	/** 获取drawable缓存 */
	@SuppressWarnings("deprecation")
	public Drawable getDrawable(Resources res, int id) {
		Drawable drawable = drawableResource.get(id);
		if (drawable == null) {
			drawable = res.getDrawable(id);
			drawableResource.put(id, drawable);
		}
		return drawable;
	}

	public Drawable getDrawableStr(Resources res, String str) {
		Drawable drawable = drawablestrres.get(str);
		if (drawable == null) {
			drawablestrres.put(str, drawable);
		}
		return drawable;
	}

	/** 获取bitmap缓存 */
	public Bitmap getBitmap(Resources res, int id) {
		Bitmap bitmap = bitmapResource.get(id);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(res, id);
			bitmapResource.put(id, bitmap);
		}
		return bitmap;
	}

	/** 获取bitmap */
	public Bitmap getBitmap(String picture) {
		// Looks only in memory and returns null when the picture has not been loaded yet; it never
		// touches disk or the network.
		return httpBitmaps.get(picture);
	}

	/** 获取bitmap */
	public Bitmap getBitmap(final ImageView iv, final String picture) {
		Bitmap bitmap = httpBitmaps.get(picture);
		if (bitmap == null) {
			CacheHandler cacheHandler = new CacheHandler(iv.getContext());
			Cache cache = cacheHandler.queryByPicture(picture);
			if (cache != null) {
				InputStream is = new FileHandler(iv.getContext())
						.getFileStream(cache.getLocal());
				if(is!=null)
				{
					bitmap = BitmapFactory.decodeStream(is);
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					iv.setImageBitmap(bitmap);
					httpBitmaps.put(picture, bitmap);
				}else{
					// The cached file could not be opened, so its row is deleted and cache is set
					// to null, which sends control into the download branch below.
					cacheHandler.delete(cache);
					cache = null;
				}
			}
			// The cache handler is closed before any download starts, so it is not held during the
			// asynchronous work.
			cacheHandler.close();
			if(cache==null)
			{
				AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {
					// Read when the task is built on the calling thread; the outer lookup has just
					// missed, so this is normally null and doInBackground downloads.
					Bitmap bitmap = httpBitmaps.get(picture);
	
					@Override
					protected Object doInBackground(Object... arg0) {
						if (bitmap == null) {
							bitmap = HttpUtil.getHttpBitmap(picture, iv.getContext());
							// A null download result is stored as well; it reads back as null, so
							// a later call tries again.
							addHttpBitmaps(picture, bitmap);
						}
						return null;
					}
	
					protected void onPostExecute(Object result) {
						if (bitmap != null) {
							// onPostExecute runs on the UI thread, so the view can be changed
							// here.
							iv.setImageBitmap(bitmap);
						}
						super.onPostExecute(result);
					}
				};
				asyncTask.execute();
			}
		} else {
			iv.setImageBitmap(bitmap);
		}
		return bitmap;
	}

	public void addHttpBitmaps(String picture, Bitmap bitmap) {
		httpBitmaps.put(picture, bitmap);
	}
	
	public boolean isFinished()
	{
		// True only while callers have left nothing in the list they reach through getAsyncTasks.
		return asyncTasks.size()==0;
	}

	public List<AsyncTask> getAsyncTasks() {
		return asyncTasks;
	}

	public void removeDrawable(int drawableRes) {
		drawableResource.remove(drawableRes);
	}

	public void removeDrawableStr(String picture) {
		drawablestrres.remove(picture);
	}

	public void removeBitmap(int bitmapRes) {
		bitmapResource.remove(bitmapRes);

	}

	public void removeBitmap(String picture) {
		httpBitmaps.remove(picture);
	}
}
