/*
 * Download-management screen that switches between two child panels, current downloads and
 * download history, inside one content area. onCreate(flag) inflates the layout and builds both
 * panels on its first run. Flag 2 shows history and any other flag shows current downloads. The
 * header images and click handlers switch the shown panel, and selectedTab records which one it
 * is. selectAll and delete are forwarded to the panel selected in selectedTab.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import r001.edu.client.po.ImageResource;

/**
 * 对已下载资源进行删除操作
 *
 */
public class DownloadDelete extends LinearLayout{
	
	Activity activity;
	ImageResource imageResource=ImageResource.getImageResource();
	private LinearLayout li_middle,li_top;
	DownloadDeleteNow downloadDeleteNow;
	DownloadDeleteBefore downloadDeleteBefore;
	ImageView iv_download_before,iv_download_now;
	/**
	 * Holds 1 for current downloads and 2 for history. 0 also means the layout has not been built
	 * yet.
	 */
	int selectedTab=0;
	

	public DownloadDelete(Context context) {
		super(context);
		activity=(Activity)context;
	}
	public DownloadDelete(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity=(Activity)context;
	}
	/**
	 * Inflation and panel creation run only while selectedTab is 0, so later calls just reattach
	 * the tab listeners.
	 */
	protected void onCreate(int flag) {
		if(selectedTab==0){
			LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.main_downloadmanage, this);
			li_middle=(LinearLayout)findViewById(R.id.linearLayout_download);
			li_top=(LinearLayout)findViewById(R.id.li_title_up_download);//顶部布局
			iv_download_before=(ImageView)findViewById(R.id.iV_download_before);
			iv_download_now=(ImageView)findViewById(R.id.iV_download_now);
			iv_download_before.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_before2));
			iv_download_now.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_now));
			
			downloadDeleteNow=new DownloadDeleteNow(activity);
			downloadDeleteBefore=new DownloadDeleteBefore(activity);
			// Flag 2 opens on history, with the history header image shown as selected; every
			// other value opens on current downloads.
			if(flag==2){
				iv_download_before.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_before2));
				iv_download_now.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_now));
				li_middle.addView(downloadDeleteBefore);
				downloadDeleteBefore.onCreate();
			}else{
				iv_download_before.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_before));
				iv_download_now.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_now2));
				li_middle.addView(downloadDeleteNow);
				downloadDeleteNow.onCreate();
			}
			// Stores the requested flag. A flag of 1 or 2 also stops later calls from inflating
			// the layout again.
			selectedTab=flag;
		}
		// Tab listeners are set on every onCreate call, outside the first-run block; each set
		// replaces the previous listener.
		iv_download_before.setOnClickListener(new OnClickListener() {//历史记录的点击事件
			
			@Override
			public void onClick(View v){
				iv_download_before.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_before2));
				iv_download_now.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_now));
				// Clearing the content area first keeps only one panel attached; the other panel
				// object is kept for reuse.
				li_middle.removeAllViews();
				li_middle.addView(downloadDeleteBefore);
				// onCreate runs again on each switch, so the panel is refreshed each time its tab
				// is shown.
				downloadDeleteBefore.onCreate();
				selectedTab=2;
			}
		});
		iv_download_now.setOnClickListener(new OnClickListener() {//现有记录的点击事件
			
			@Override
			public void onClick(View v) {
				iv_download_before.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_before));
				iv_download_now.setBackgroundDrawable(imageResource.getDrawable(getResources(), R.drawable.title_up_bg_download_now2));
				li_middle.removeAllViews();
				li_middle.addView(downloadDeleteNow);
				downloadDeleteNow.onCreate();
				
				selectedTab=1;
			}
		});
	}
	
	/**
	 * 全选记录处理
	 */
	public void selectAll(){
		// Acts only when selectedTab is 1 or 2; any other value does nothing.
		if(1 == selectedTab){
			downloadDeleteNow.selectAll();
		}else if(2 == selectedTab){
			downloadDeleteBefore.selectAll();
		}
	}
	
	/**
	 * 确认删除处理
	 */
	public void delete(){
		// Uses the same tab choice as selectAll, so a delete applies to the panel the user is
		// viewing.
		if(1== selectedTab){
			downloadDeleteNow.delete();
		}else if(2==selectedTab){
			downloadDeleteBefore.delete();
		}
	}
}
