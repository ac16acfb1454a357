/*
 * Shows the courses whose resources have already been downloaded. Each course is a collapsible row
 * with a nested list of its downloaded lessons, and tapping a lesson opens it in a player or
 * offers to re-download or delete it. onCreate inflates the layout once, then posts a runnable
 * that reads downloaded courses from the local database into the shared downloads list and the
 * session. Both adapters read that list: the outer one builds course rows, and the packed flags
 * decide which rows show their nested lesson list.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import r001.edu.client.dao.DownloadAsyncTask;
import r001.edu.client.dao.LoadPicture;
import r001.edu.client.dao.StringHandle;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.database.Download;
import r001.edu.client.database.DownloadHandler;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.database.DownloadRecordHandler;
import r001.edu.client.po.ImageResource;
import r001.edu.client.video.FlashActivity;
import r001.edu.client.video.MediaPlayActivity;

//下载管理--已下载列表界面

public class DownloadManageBefore extends LinearLayout {
	Activity activity;//下载管理所在Activity
	ImageResource ir = ImageResource.getImageResource();//单例模式：获得ImageResource对象
	TorneniaSession session = TorneniaSession.getSession();//Session管理中心

	//各个组件
	ListView listView;
	RelativeLayout re_pro;
	TextView tv_download;

	BaseAdapter baAdapter_download_before;
	/**
	 * Next position that loads its picture through a posted LoadPicture task; it advances only
	 * when getView is called for exactly that position, and other rows take the bitmap straight
	 * from ImageResource.
	 */
	int pic;//记录listview中所有item图片加载当前加载到的位置
	/**
	 * Guard so repeated onCreate calls do not inflate the layout into this view again; set to 1
	 * after the first inflation.
	 */
	int inflated = 0;//inflated==0表示未初始化过
	/**
	 * Indexed by course position, where true means the row shows its nested lesson list; run sizes
	 * it to the course count plus 10, so 3 courses give 13 flags, all false.
	 */
	boolean[] packed;//每组item是否展开的标志
	/**
	 * Shared by both adapters; filled in run and changed in place when a lesson is deleted.
	 */
	List<Download> downloads;//记录某一课程各个资源

	// 构造函数
	public DownloadManageBefore(Context context) {
		super(context);
		activity = (Activity) context;
	}

	// 构造函数
	public DownloadManageBefore(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity) context;
	}

	/**
	 * Must run before the runnable does, since it assigns listView, tv_download and re_pro, which
	 * run reads; each call reloads the data and records this page under the session key "refresh".
	 */
	protected void onCreate() {
		if(inflated == 0) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			inflater.inflate(R.layout.main_download_manage_list_before, this);
			listView = (ListView) findViewById(R.id.listview_downloadmanage_before);
			tv_download = (TextView) findViewById(R.id.textView_refresh_delete_before);
			re_pro = (RelativeLayout) findViewById(R.id.relay_progressbar_download_before);
			inflated = 1;
		}
		
		loadingTask();
		session.put("refresh", "DownloadManageBefore");
	}

	Handler handler;
	/**
	 * 从本地查询所有已下载数据
	 */
	public void loadingTask() {
		// The Handler is bound to the calling thread's Looper, so the query and view updates run
		// later on that thread rather than inside this call.
		handler = new Handler();
		handler.post(runnable);
	}

	// 初始化组件
	Runnable runnable = new Runnable() {
		// Queries downloaded courses, publishes them to the session under "downloaded", then
		// switches between the list and the empty-text view; the progress layout is hidden at the
		// end in every case.
		public void run() {
			DownloadHandler dh = new DownloadHandler(activity);
			downloads = dh.queryDownloaded();
			session.put("downloaded", downloads);
			dh.close();
			
			int len;
			len = downloads.size();
			// With no courses the list is hidden and no new adapter is created, so
			// baAdapter_download_before keeps whatever value it had.
			if(len != 0) {
				listView.setVisibility(View.VISIBLE);
				tv_download.setVisibility(View.GONE);
				
				len += 10;
				packed = new boolean[len];
				for(int i = 0; i < len; i++)//默认全部收起
					packed[i] = false;
				
				baAdapter_download_before = new DownloadBeforeBaseAdapter();
				listView.setAdapter(baAdapter_download_before);
			} else {
				listView.setVisibility(View.INVISIBLE);
				tv_download.setVisibility(View.VISIBLE);
			}
			
			// Download tasks found in the session under "downloadList" are handed this adapter,
			// and the list is made visible even when no course has finished yet.
			if(session.get("downloadList") != null) {
				List<DownloadAsyncTask> list = (List) session.get("downloadList");
				int len2 = list.size();
				for(int i = 0; i < len2; i++) {
					list.get(i).setAdapter(baAdapter_download_before);
				}
				
				listView.setVisibility(View.VISIBLE);
				tv_download.setVisibility(View.GONE);
			}
			re_pro.setVisibility(View.GONE);
		}
	};

	/**
	 * Builds one row per course; every call inflates a new view instead of reusing the recycled
	 * one passed in.
	 */
	public class DownloadBeforeBaseAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return downloads.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are identified by position only; row data is read from downloads directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			activity.getLayoutInflater();
			LayoutInflater li = LayoutInflater.from(activity);
			li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View v = li.inflate(R.layout.downloadmanage_now, null);
			ImageView iv = (ImageView) v.findViewById(R.id.imageView_list_download_now_png);
			// With pic at 2, row 2 posts LoadPicture and moves pic to 3, while row 0 drawn again
			// later reads its bitmap from ImageResource.
			if(pic == position) {
				Handler handler = new Handler();
				handler.post(new LoadPicture(iv, downloads.get(position).getPicture()));
				pic ++;
			} else {
				iv.setImageBitmap(ir.getBitmap(downloads.get(position).getPicture()));
			}
			
			TextView tv1 = (TextView) v.findViewById(R.id.textView_list_download_now_title);
			tv1.setText(downloads.get(position).getResourcename());
			
			TextView tv2 = (TextView) v.findViewById(R.id.textView_list_download_now_type);
			tv2.setText(downloads.get(position).getCategory());
			
			TextView tv3 = (TextView) v.findViewById(R.id.textView_list_download_now_bigandsmall);
			ListView list = (ListView) v.findViewById(R.id.list_view_download_record);
			ImageView pack = (ImageView) v.findViewById(R.id.list_download_for_delete);
			
			// Expanded rows get the expanded icon; collapsed rows get the other icon and have the
			// nested list removed from their layout.
			if(packed[position]) {
				pack.setImageDrawable(ir.getDrawable(getResources(), R.drawable.download_zhankai));
				list.setAdapter(new DownloadRecordBeforeAdapter(position));
				StringHandle.setListViewHeightBasedOnChildren(list);
			} else {
				pack.setImageDrawable(ir.getDrawable(getResources(), R.drawable.download_shouqi));
				RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.list_relative_layout_download_now);
				rl.removeView(list);
			}
			
			// Shows the course's lesson count, so a count of 12 reads 共12课时.
			tv3.setText("共" + downloads.get(position).getCount() + "课时");
			
			list.setAdapter(new DownloadRecordBeforeAdapter(position));
			StringHandle.setListViewHeightBasedOnChildren(list);
			
			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Flipping the flag and notifying the outer adapter rebuilds every row, so
					// this row is redrawn expanded or collapsed.
					packed[position] = !packed[position];
					baAdapter_download_before.notifyDataSetChanged();
				}
				
			});
			
			return v;
		}

	}

	/**
	 * Lists the download records of the course at index in downloads; each lesson row shows its
	 * number, title and formatted size.
	 */
	private class DownloadRecordBeforeAdapter extends BaseAdapter {
		int index;			//课程教学课件位置
		
		public DownloadRecordBeforeAdapter(int index) {
			this.index = index;
		}

		@Override		
		public int getCount() {
			// Reads the live record list, so after a deletion the count drops on the next rebuild.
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			activity.getLayoutInflater();
			LayoutInflater li = LayoutInflater.from(activity);
			li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View view = li.inflate(R.layout.downloadmanage_before_detail, null);
			final TextView title = (TextView)view.findViewById(R.id.textView_list_lesson_title2);//课时序号 + title
			title.setText(downloads.get(index).getDownloadRecords().get(position).getNum() + ". " + downloads.get(index).getDownloadRecords().get(position).getTitle());
			
			TextView volume = (TextView)view.findViewById(R.id.textView_list_lesson_volume2);//大小
			volume.setText(StringHandle.getVolume((int) downloads.get(index).getDownloadRecords().get(position).getVolume()));

			//状态 --- 是否已下载完成，顺带有删除的功能
			ImageView iv = (ImageView) view.findViewById(R.id.imageView_list_download_now_pauseorbegin2);
			iv.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The local path comes from StringHandle.getLocalAddress for this record and
					// is also printed to standard output.
					String address = StringHandle.getLocalAddress(activity, downloads.get(index).getDownloadRecords().get(position));
					System.out.println(address);
					File audio = new File(address);
					
					// The file counts as complete only if it exists and its length divided by 1024
					// with integer division equals the record's volume; 2,100,000 bytes give 2050,
					// so a record of volume 2050 plays while one of 2049 falls through to the
					// dialog.
					if(audio.exists() && audio.length() / 1024 == downloads.get(index).getDownloadRecords().get(position).getVolume()){
						// "视频" and "音频" both open MediaPlayActivity with a title of course name
						// plus lesson title, "flash" opens FlashActivity, and any other category
						// does nothing.
						if(downloads.get(index).getCategory().equals("视频"))
							PlayMp4(address, downloads.get(index).getResourcename() + "  " + title.getText().toString());
						else if(downloads.get(index).getCategory().equals("flash"))
							PlayFlash(address);
						else if(downloads.get(index).getCategory().equals("音频"))
							PlayMp3(address, downloads.get(index).getResourcename() + "  " + title.getText().toString());
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						final String message = "此文件已经不存在或已经删除，是否重新下载？";
				        builder.setTitle("下载提醒").setMessage(message).setPositiveButton("重新下载", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
				        		DownloadRecordHandler drh = new DownloadRecordHandler(activity);
								// Zeroing the downloaded size and saving it lets the download
								// restart from the beginning; the download itself is not started
								// here, which the toast tells the user.
								downloads.get(index).getDownloadRecords().get(position).setDownload_volume(0);		//将记录的已下载大小置零，从头开始下载
								drh.update(downloads.get(index).getDownloadRecords().get(position));
								drh.close();
								
								dialog.dismiss();
								Toast.makeText(activity, "已经加入下载列表，请到下载列表中启动下载。", Toast.LENGTH_SHORT).show();
							}
		
				        }).setNegativeButton("删除任务",new DialogInterface.OnClickListener() {

				        	//删除下载记录
							public void onClick(DialogInterface dialog, int which) {
				        		DownloadRecordHandler drh = new DownloadRecordHandler(activity);
								// The record is deleted from the database first, then removed from
								// the in-memory list by position, so the course rows redraw
								// without it.
								drh.delete(downloads.get(index).getDownloadRecords().get(position));
								drh.close();
								
								dialog.dismiss();
								
								downloads.get(index).getDownloadRecords().remove(position);
								baAdapter_download_before.notifyDataSetChanged();
							}
		
				        }).create().show();
					}
				}
				
			});
			return view;
		}
	}
	
	/**
	 * Starts MediaPlayActivity with the file path under "address" and the display title under
	 * "course"; PlayMp3 builds the same intent.
	 */
	public void PlayMp4(String address, String course) {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		data.putString("address", address);				//保存已下载视频地址
		data.putString("course", course);					//保存需要显示的视频标题
		intent.putExtras(data);
		intent.setClass(activity, MediaPlayActivity.class);	//将数据传至显示视频页面
		activity.startActivity(intent);//执行跳转指令
	}
	
	/**
	 * 播放flash
	 */
	public void PlayFlash(String address) {
		// Only the path is passed, so FlashActivity receives no title.
		Intent intent = new Intent();
		Bundle data = new Bundle();
		data.putString("address", address);				//保存已下载视频地址
		intent.putExtras(data);
		intent.setClass(activity, FlashActivity.class);
		activity.startActivity(intent);//执行跳转指令
	}
	
	/**
	 * 播放音频
	 */
	public void PlayMp3(String address, String course) {
		Intent intent = new Intent();
		Bundle data = new Bundle();
		data.putString("address", address);				//保存已下载视频地址
		data.putString("course", course);					//保存需要显示的视频标题
		intent.putExtras(data);
		intent.setClass(activity, MediaPlayActivity.class);
		activity.startActivity(intent);//执行跳转指令
	}
}
