/*
 * Lists the downloads still in progress, each row expanding to show its lesson records with
 * progress and a start, pause or wait control. onCreate inflates the layout once, then posts a
 * runnable. The runnable reloads the downloading entries from DownloadHandler into the session's
 * "downloads" list, rebuilds the row adapter and hands it to each queued DownloadAsyncTask. The
 * session's "downloadList" acts as a queue whose first task is the one executing: onDownload
 * appends to it and starts the head only when the queue was empty, and onPause stops a task and
 * drops it unless it is the head. Row clicks flip entries in packed and redraw the list.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import r001.edu.client.dao.DownloadAsyncTask;
import r001.edu.client.dao.LoadPicture;
import r001.edu.client.dao.StringHandle;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.database.Download;
import r001.edu.client.database.DownloadHandler;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.po.ImageResource;

/**
 * Shows the downloads still in progress as expandable rows. It shares the "downloads" list and the
 * "downloadList" task queue with other screens through TorneniaSession.
 */
public class DownloadManageNow extends LinearLayout{
	ImageResource ir = ImageResource.getImageResource();
    /**
     * Set to 1 once the layout is inflated, so repeated onCreate calls reuse the same views.
     */
    int inflated=0;      
    Activity activity;
    BaseAdapter baAdapter_download_now;
    /**
     * Expanded state per row, indexed by position; rebuilt all false each time the data reloads.
     */
    boolean[] packed;
    List<Download> downloads;
    /**
     * Half the display width, used as the minimum width of record titles and progress bars.
     */
    int bar_width;
    ListView listView;
    TextView tv_download;
    RelativeLayout re_pro;
    /**
     * Next row position whose picture goes through LoadPicture; it starts at 0 and only ever
     * increases.
     */
    int pic;
    Handler handler;
    TorneniaSession session = TorneniaSession.getSession();
  /**
   * Runs on the main thread through handler. When the session already holds a list, it is refilled
   * in place, so any other holder of that reference sees the new contents.
   */
  Runnable runnable = new Runnable() {			
		@Override
		public void run() {					


			if (session.get("downloads") != null) {
				downloads = (List<Download>) session.get("downloads");
				// removeAll with the list itself empties it.
				downloads.removeAll(downloads);
				DownloadHandler dh = new DownloadHandler(activity);
				downloads.addAll(dh.queryDownloading());
				dh.close();				
			}else {				
				DownloadHandler dh = new DownloadHandler(activity);
				downloads = dh.queryDownloading();
				dh.close();
				session.put("downloads", downloads);	        
			}			
			
			int len = downloads.size();
			if (len != 0) {
				listView.setVisibility(ListView.VISIBLE);
				tv_download.setVisibility(TextView.GONE);		
				// Five spare slots beyond the row count; every row starts collapsed.
				packed = new boolean[len+5];
				for(int i=0;i<len+5;i++){
					packed[i] = false;
				}
				baAdapter_download_now = new DownloadNowBaseAdapter();
				listView.setAdapter(baAdapter_download_now);
			}else {
				listView.setVisibility(ListView.INVISIBLE);
				tv_download.setVisibility(TextView.VISIBLE);				
			}	
			
			// Tasks queued from earlier screens are given the adapter built above.
			if (session.get("downloadList") != null) {
				List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session.get("downloadList");
				int j = list.size();
				for (int i = 0; i < j; i++) {
					list.get(i).setAdapter(baAdapter_download_now);
				}	
			}			
			
			// Hides the loading spinner once either the list or the empty message is showing.
			re_pro.setVisibility(RelativeLayout.GONE);
		}
	};
  
	public DownloadManageNow(Context context) {
		super(context);
		activity=(Activity)context;
	}
	public DownloadManageNow(Context context,AttributeSet aSet){
		super(context,aSet);
		activity=(Activity)context;
	}
	
	/**
	 * Measures the display, inflates the layout on the first call only, posts the reload, and
	 * records this view under "refresh" in the session.
	 */
	protected void onCreate() {
        bar_width = (int) (((Activity) getContext()).getWindowManager()
				.getDefaultDisplay().getWidth() * 0.5); 		
		if(inflated==0){
			LayoutInflater inflater=(LayoutInflater)getContext().
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.main_download_manage_list_now, this);
			listView = (ListView)findViewById(R.id.listview_downoadmanage_now);
			tv_download = (TextView)findViewById(R.id.textView_refresh_delete_now);
			re_pro = (RelativeLayout)findViewById(R.id.relay_progressbar_download_now);
			inflated=1;
		}	
		loadingTask();		
		// This runs before the posted reload executes, so it refreshes the adapter left from the
		// previous load, if any.
		if (baAdapter_download_now != null) {
			baAdapter_download_now.notifyDataSetChanged();
		}
		session.put("refresh", "DownloadManageNow");
	}	
	
	public void loadingTask(){
		handler = new Handler();		
		handler.post(runnable);
	}
	
	private class DownloadNowBaseAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return downloads.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater from = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = from.inflate(R.layout.downloadmanage_now, null);
			ImageView iv = (ImageView) v.findViewById(R.id.imageView_list_download_now_png);
			// Example: the first time positions 0, 1 and 2 are drawn in order, each matches pic
			// and posts a LoadPicture. A later redraw of position 1 finds pic at 3 and reads the
			// bitmap through ir instead.
			if (pic == position) {
				Handler handler_pic = new Handler();
				handler_pic.post(new LoadPicture(iv, downloads.get(position).getPicture()));
				pic = pic + 1;
			}else {
				iv.setImageBitmap(ir.getBitmap(downloads.get(position).getPicture()));
			}
			TextView tv1 = (TextView) v.findViewById(R.id.textView_list_download_now_title);
			tv1.setText(downloads.get(position).getResourcename());
			TextView tv2 = (TextView) v.findViewById(R.id.textView_list_download_now_type);
			tv2.setText(downloads.get(position).getCategory());
			TextView tv3 = (TextView) v.findViewById(R.id.textView_list_download_now_bigandsmall);
			ListView list = (ListView) v.findViewById(R.id.list_view_download_record);
			tv3.setText("共" + downloads.get(position).getCount() + "课时");
			ImageView pack = (ImageView) v.findViewById(R.id.list_download_for_delete);
			if (packed[position]) {
				pack.setImageDrawable(ir.getDrawable(getResources(),R.drawable.download_zhankai));
				list.setAdapter(new DownloadRecordNowAdapter(position));				
				// The nested ListView sits inside a list row, so its height is set from its
				// children to show every record.
				StringHandle.setListViewHeightBasedOnChildren(list);
			}else {
				pack.setImageDrawable(ir.getDrawable(getResources(),
						R.drawable.download_shouqi));
				RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.list_relative_layout_download_now);
				// Collapsed rows drop the nested list from the layout entirely.
				rl.removeView(list);
			}		
			// Tapping an item toggles whether its records are expanded
			v.setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					packed[position] =! packed[position];
					baAdapter_download_now.notifyDataSetChanged();
				}
			});
				
			return v;
		}		
	}
	
	/**
	 * Adapter for the records of the download at index. It reads from downloads on every call, so
	 * it follows reloads.
	 */
	private class DownloadRecordNowAdapter extends BaseAdapter {
		int index;
		public DownloadRecordNowAdapter(int index) {
			this.index = index;
		}

		@Override
		public int getCount() {
			return downloads.get(index).getDownloadRecords().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			//获得对应于当前Activity所在window的LayoutInflater
			LayoutInflater mInflater = activity.getLayoutInflater();
			//通过getSystemService创建
			mInflater = LayoutInflater.from(activity);
			//或者利用penal的getSystemService创建
			mInflater  = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);				
			// Like the row adapter, it inflates a new view each time and ignores the passed
			// convertView.
			convertView = mInflater.inflate(R.layout.downloadmanage_now_detail, null);		
			TextView title = (TextView) convertView.findViewById(R.id.textView_list_lesson_title);
			title.setText( downloads.get(index).getDownloadRecords().get(position).getNum() + ". " + downloads.get(index).getDownloadRecords().get(position).getTitle());			
			TextView volume = (TextView) convertView.findViewById(R.id.textView_list_lesson_volume);
			String vol = StringHandle.getVolume((int)downloads.get(index).getDownloadRecords().get(position).getDownload_volume());
			vol = vol + "/";
			vol = vol + StringHandle.getVolume((int)downloads.get(index).getDownloadRecords().get(position).getVolume());
			volume.setText(vol);				
			// Percent done is download_volume*100/volume, truncated. For example, 50 of 200 gives
			// 25, and a zero volume leaves 0 instead of dividing by zero.
			int per = 0;
			if (0 != downloads.get(index).getDownloadRecords().get(position).getVolume()) {
				per = (int) ((downloads.get(index).getDownloadRecords().get(position).getDownload_volume()*100)/(downloads.get(index).getDownloadRecords().get(position).getVolume()));
			}	
			
			ProgressBar bar = (ProgressBar) convertView.findViewById(R.id.progressBar_list_lesson);
			// Widens both title and bar to half the screen when the layout width is narrower.
			if (bar.getLayoutParams().width < bar_width) {
				title.getLayoutParams().width = bar_width;
				bar.getLayoutParams().width = bar_width;
			}
			bar.setProgress(per);
			TextView num = (TextView) convertView.findViewById(R.id.textView_progressbar_num);
			num.setText("" + per + "%");
			// The icon defaults to download, with a click that queues the record. The checks below
			// replace it with pause for the head of the queue or wait for a later entry, each with
			// a click that pauses.
			final ImageView iv = (ImageView) convertView.findViewById(R.id.imageView_list_download_now_pauseorbegin);
			iv.setImageDrawable(ir.getDrawable(getResources(),R.drawable.download));
			iv.setOnClickListener(new OnClickListener() {					
				@Override
				public void onClick(View v) {
					// Shows wait when the queue already holds a task, and pause when this click
					// will start an empty queue.
					if (session.get("downloadList") != null 
							&& ((List<DownloadAsyncTask>)session.get("downloadList")).size() > 0) {
						iv.setImageDrawable(ir.getDrawable(getResources(),R.drawable.wait));
					}else {
						iv.setImageDrawable(ir.getDrawable(getResources(),R.drawable.pause));
					}
					onDownload(downloads.get(index).getDownloadRecords().get(position));
				}
			});
				
			if (session.get("downloadList") != null) {
				List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session
						.get("downloadList");
				if (list.size() > 0
						&& list.get(0).getId() == downloads.get(index)
								.getDownloadRecords().get(position)
								.getDetail_id()) {					
					// The head is the executing task, so it is given the current adapter here as
					// well.
					list.get(0).setAdapter(baAdapter_download_now);	
					iv.setImageDrawable(ir.getDrawable(getResources(),
							R.drawable.pause));
					iv.setOnClickListener(new OnClickListener() {							
						@Override
						public void onClick(View v) {
							iv.setImageDrawable(ir.getDrawable(getResources(),
									R.drawable.pause));
							onPause(downloads.get(index).getDownloadRecords()
									.get(position));
						}
					});
				}else {	
					int j = list.size();
					// Starts at 1 because index 0 was checked above; break stops at the first
					// match.
					for (int i = 1; i < j; i++) {
						if (list.get(i).getId() == downloads.get(index)
								.getDownloadRecords().get(position)
								.getDetail_id()) {
							iv.setImageDrawable(ir.getDrawable(getResources(),
									R.drawable.wait));
							iv.setOnClickListener(new OnClickListener() {						
								@Override
								public void onClick(View v) {
									iv.setImageDrawable(ir.getDrawable(getResources(),
											R.drawable.pause));
									onPause(downloads.get(index)
											.getDownloadRecords().get(position));
								}
							});
							break;
						}
					}	
				}
			}						
			return convertView;
		}
		
	}
	
	/**
	 * Does nothing when a task with the record's detail id is already queued. Otherwise it builds
	 * a task on the session's "current_context", stores the queue in the session, and executes the
	 * head only if the queue was empty or absent. For example, with one task running, a second
	 * call appends at index 1 and leaves it waiting.
	 */
	public void onDownload(DownloadRecord record) {
		List<DownloadAsyncTask> list = null;
		boolean begin = false;
		if (session.get("downloadList") != null) {
			list = (List<DownloadAsyncTask>) session.get("downloadList");
			if (list.size() == 0) {
				begin = true;
			}
		}else {
			list = new ArrayList<DownloadAsyncTask>();
			begin = true;			
		}
		int len = list.size();
		for (int i = 0; i < len; i++) {
			if (list.get(i).getId() == record.getDetail_id()) {
				return;
			}
		}
		Context context = (Context) session.get("current_context");
		DownloadAsyncTask dat = new DownloadAsyncTask(context, record.getDetail_id(), record.getLocal());
		dat.setAdapter(baAdapter_download_now);
		list.add(dat);
		session.put("downloadList", list);
		
		if(begin)list.get(0).execute();		
		
		baAdapter_download_now.notifyDataSetChanged();
	}
	
	/**
	 * Stops the first task matching the record's detail id. A task at index 0 stays in the queue
	 * after stopping, while one at a later index is removed. A missing queue only triggers a
	 * redraw.
	 */
	public void onPause(DownloadRecord record) {
		if (session.get("downloadList") != null) {
			List<DownloadAsyncTask> list = (List<DownloadAsyncTask>) session
					.get("downloadList");		
			int len = list.size();
			for(int i = 0; i < len; i++) {
				if (list.get(i).getId() == record.getDetail_id()) {
					list.get(i).stop();
					if (i != 0) {
						list.remove(i);
					}				
					break;
				}
			}
		}		
		baAdapter_download_now.notifyDataSetChanged();
	}
	
}
