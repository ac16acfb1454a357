/*
 * Shows the downloaded resources as a list in which each entry expands on tap to its downloaded
 * lessons, each with a tick, and deletes the ticked lessons after a confirmation dialog. After
 * onCreate is called, an AsyncTask reads the downloads from the database and flattens every
 * entry's records into records, with checkBoxs holding one tick per record at the same index. The
 * outer adapter draws one row per download and the inner adapter one row per record. Both read the
 * shared downloads list, and inner rows find their tick by matching record ids in the flat list.
 * selectAll, tick taps and delete all change checkBoxs and then refresh the outer adapter, which
 * rebuilds every row.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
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

import java.util.ArrayList;
import java.util.List;

import r001.edu.client.dao.LoadPicture;
import r001.edu.client.dao.StringHandle;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.database.Download;
import r001.edu.client.database.DownloadHandler;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.database.DownloadRecordHandler;
import r001.edu.client.po.ImageResource;

public class DownloadDeleteBefore extends LinearLayout{
	int inflated = 0;
	BaseAdapter baAdapter_download_before;
	ListView listView;
	TextView tv_download_detele;
	/**
	 * One expand flag per download row, indexed by outer list position; true shows that download's
	 * lessons.
	 */
	boolean[] packed;
	RelativeLayout re_pro;
	/**
	 * Value the next selectAll writes to every tick; updateCheckBoxs makes it false only when
	 * every tick is on, so select-all then clears them.
	 */
	boolean all = true;
	/**
	 * Parallel to records: checkBoxs.get(i) is the tick for records.get(i), so both lists must
	 * always be rebuilt together.
	 */
	List<Boolean> checkBoxs = new ArrayList<Boolean>();
	List<Download> downloads;
	List<DownloadRecord> records = new ArrayList<DownloadRecord>();
	/**
	 * Next outer row position whose picture is loaded through LoadPicture; a row drawn at any
	 * other position takes its bitmap from ImageResource.
	 */
	int pic;
	Activity activity;
	ImageResource ir = ImageResource.getImageResource();
	TorneniaSession session = TorneniaSession.getSession();
	/**
	 * The context is cast to Activity, so this view must be created with an Activity context; that
	 * activity serves the database handlers, dialogs and inflaters.
	 */
	public DownloadDeleteBefore(Context context) {
		super(context);
		activity = (Activity)context;
	}
	public DownloadDeleteBefore(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity = (Activity)context;
	}
	
	protected void onCreate(){
		// The inflated flag makes onCreate inflate the layout and start loading only once; later calls do
		// nothing.
		if(inflated == 0){
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.main_download_manage_list_before, this);
			// The three views are looked up before loadingTask starts because its onPostExecute
			// changes their visibility and sets the list adapter.
			listView = (ListView)findViewById(R.id.listview_downloadmanage_before);
			tv_download_detele = (TextView)findViewById(R.id.textView_refresh_delete_before);
			re_pro = (RelativeLayout)findViewById(R.id.relay_progressbar_download_before);
			loadingTask();
			inflated = 1;
		}
	}
	
	/**
	 * 加载数据
	 */
	private void loadingTask(){
		AsyncTask task = new AsyncTask(){

			@Override
			protected Object doInBackground(Object... arg0) {
				// Only the database read runs in the background; every view and list update waits
				// for onPostExecute on the UI thread.
				DownloadHandler dh = new DownloadHandler(activity);
				downloads = dh.queryDownloaded();
				dh.close();
				
				return downloads;
			}

			@Override
			protected void onPostExecute(Object result) {
				// Flattens every download's records into records in download order, each with a
				// false tick; e.g. downloads holding 2 and 3 records give five entries, indexes
				// 0–1 for the first and 2–4 for the second.
				int len = downloads.size();
				if(len!=0){
					checkBoxs = new ArrayList<Boolean>();
					records = new ArrayList<DownloadRecord>();
					int i;
					for(i=0;i<len;i++){
						int l = downloads.get(i).getDownloadRecords().size();
						for(int j=0;j<l;j++){
							records.add(downloads.get(i).getDownloadRecords().get(j));
							checkBoxs.add(false);
						}
					}
			    	// packed gets ten more slots than there are downloads, every one starting
			    	// collapsed.
			    	len+=10;
			    	listView.setVisibility(LinearLayout.VISIBLE);
			    	tv_download_detele.setVisibility(TextView.GONE);
					packed = new boolean[len];
			    	for(i=0;i<len;i++){
			    		packed[i] = false;
			    	}
			    	baAdapter_download_before = new DownloadBeforeBaseAdapter();
			    	listView.setAdapter(baAdapter_download_before);
				}else{
					// With no downloads the list is hidden and the empty-state text shown instead;
					// the progress overlay is hidden in both cases.
					listView.setVisibility(LinearLayout.INVISIBLE);
			    	tv_download_detele.setVisibility(TextView.VISIBLE);
				}
				re_pro.setVisibility(RelativeLayout.GONE);
			}
			
		};
		task.execute();
	}
	
	/**
	 * all stays true and the method returns at the first unticked record; only when every tick is
	 * on does all become false. E.g. ticks [true, false, true] leave all true, while [true, true,
	 * true] set it false. With no records all is left unchanged.
	 */
	public void updateCheckBoxs(){
		int len = records.size();
		if(len!=0){
			all = true;
			for(int i=0;i<len;i++){
				if(!checkBoxs.get(i)){
					return;
				}
			}
			all = false;
		}
	}
	
	
	/**
	 * Writes all into every tick and then flips it, so successive calls alternate between ticking
	 * and clearing every record. Removing and re-adding at i replaces one value without shifting
	 * the others. A non-empty records list is only built after the adapter has been set, so the
	 * adapter exists here.
	 */
	public void selectAll(){
		int len = records.size();
		if(len!=0){
			for(int i=0;i<len;i++){
				checkBoxs.remove(i);
				checkBoxs.add(i, all);
			}
			all = !all;
			baAdapter_download_before.notifyDataSetChanged();
		}
	}
	
	/**
	 * Lists each ticked record, numbered from 1, with its download's resource name and lesson
	 * number; with no tick a notice dialog appears instead and nothing is deleted. Nothing happens
	 * while records is empty.
	 */
	public void delete(){
		int len = records.size();
		if(len!=0){
			boolean anyChecked = false;
			int k = 1;
			String message = "您确定要删除以下课件吗？";
			for(int i=0;i<len;i++){
				if(checkBoxs.get(i)){
					anyChecked = true;
					message+="\n"+(k++)+". "+records.get(i).getDownload().getResourcename()+" 第"+records.get(i).getNum()+"课";
				}
			}
			if(anyChecked){
				new AlertDialog.Builder(activity)
				.setTitle("删除提示")
				.setMessage(message)
				.setPositiveButton("删除",new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
						dialog.dismiss(); 
						// Deletes each ticked record, then re-reads the downloads from the
						// database instead of editing the lists, so downloads, records and
						// checkBoxs match the stored state again.
						int len = checkBoxs.size();
						DownloadRecordHandler drh = new DownloadRecordHandler(activity);
						int i;
						for(i=0;i<len;i++){
							if(checkBoxs.get(i)){
								drh.delete(records.get(i));
							}
						}
						drh.close();
						DownloadHandler dh = new DownloadHandler(activity);
						downloads = dh.queryDownloaded();
						dh.close();
						len = downloads.size();
						// removeAll on the list itself empties it while keeping the same list
						// objects.
						records.removeAll(records);
						checkBoxs.removeAll(checkBoxs);
						for(i=0;i<len;i++){
							int l = downloads.get(i).getDownloadRecords().size();
							for(int j=0;j<l;j++){
								DownloadRecord record = downloads.get(i).getDownloadRecords().get(j);
								records.add(record);
								checkBoxs.add(false);
							}
						}
						// With every tick cleared the next select-all selects again, and the rows
						// start collapsed at their new places.
						all = true;
						packed = new boolean[len];
						// A downloaded list kept in the session is emptied and refilled in place,
						// so code holding that same list sees the new contents.
						if(session.get("downloaded")!=null){
							List<Download> downs = (List<Download>) session.get("downloaded");
							downs.removeAll(downs);
							downs.addAll(downloads);
						}
						baAdapter_download_before.notifyDataSetChanged();
					}
				})
				.setNegativeButton("返回",new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface dialog, int which) {  
						dialog.dismiss();  
					}  
				})  
				.create().show();
			}else{
				message = "您还没有选择要删除的选项！";
				new AlertDialog.Builder(activity)
				.setTitle("删除提示")
				.setMessage(message)
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {  
					@Override  
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show(); 
			}
		}
	}
	
	/**内置类
	 */
	private class DownloadBeforeBaseAdapter extends BaseAdapter{

		/**
		 * One row per download; getItem and getItemId just return the position.
		 */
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
		public View getView(final int 
				position, View view, ViewGroup parent) {
			activity.getLayoutInflater();
			LayoutInflater cartFlater = LayoutInflater.from(activity);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and the passed-in view is ignored, so no state
			// carries over between rows.
			view = inflater.inflate(R.layout.downloadmanage_now, null);
			ImageView iv = (ImageView)view.findViewById(R.id.imageView_list_download_now_png);
			// Only the row whose position equals pic posts a LoadPicture job to a Handler and
			// advances pic; e.g. a first layout drawing rows 0, 1, 2 in order moves pic to 3, and
			// later redraws of those rows read ImageResource.
			if(pic == position){
				Handler handler_pic = new Handler();  
				handler_pic.post(new LoadPicture(iv, downloads.get(position).getPicture()));
				pic ++;
			}else{
				iv.setImageBitmap(ir.getBitmap(downloads.get(position).getPicture()));
			}
			TextView tv1 = (TextView)view.findViewById(R.id.textView_list_download_now_title);
			tv1.setText(downloads.get(position).getResourcename());
			TextView tv2 = (TextView)view.findViewById(R.id.textView_list_download_now_type);
			tv2.setText(downloads.get(position).getCategory());
			TextView tv3 = (TextView)view.findViewById(R.id.textView_list_download_now_bigandsmall);
			ListView list = (ListView)view.findViewById(R.id.list_view_download_record);
			tv3.setText("共"+downloads.get(position).getCount()+"课时");
			ImageView pack = (ImageView)view.findViewById(R.id.list_download_for_delete);
			// An expanded row gets a new record adapter for its download position and StringHandle
			// sizes the nested list; a collapsed row removes the nested list from its layout.
			if(packed[position]){
				pack.setImageDrawable(
						ir.getDrawable(
								getResources(),
								R.drawable.download_zhankai));
				list.setAdapter(new DownloadRecordBeforeAdapter(position));
				StringHandle.setListViewHeightBasedOnChildren(list);
			}else{
				pack.setImageDrawable(
						ir.getDrawable(
								getResources(), 
								R.drawable.download_shouqi));
				RelativeLayout rl = (RelativeLayout)view.findViewById(R.id.list_relative_layout_download_now);
				rl.removeView(list);
			}
			// Tapping a download row flips its expand flag and redraws the whole list.
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					packed[position] = !packed[position];
					baAdapter_download_before.notifyDataSetChanged();
				}
			});
			return view;
		}
		
	}
		
	/**内置类
	 */
	private class DownloadRecordBeforeAdapter extends BaseAdapter{
		/**
		 * Outer list position of the download whose records this adapter shows.
		 */
		int index;
		public DownloadRecordBeforeAdapter(int position){
			index = position;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			activity.getLayoutInflater();
			LayoutInflater cartFlater = LayoutInflater.from(activity);
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.download_delete_before_detail, null);
			TextView title = (TextView)convertView.findViewById(R.id.textView_list_lesson_title2);
			title.setText(downloads.get(index).getDownloadRecords().get(position).getNum()+". "+downloads.get(index).getDownloadRecords().get(position).getTitle());
			TextView volume = (TextView)convertView.findViewById(R.id.textView_list_lesson_volume2);
			volume.setText(StringHandle.getVolume(
					(int)(downloads.get(index).getDownloadRecords().get(position).getVolume())));
			ImageView check = (ImageView)convertView.findViewById(R.id.imageView_list_download_before_delete);
			// The tick lives in the flat checkBoxs list, so the record is found there by a linear
			// search on id; if no id matches, the check image stays as inflated.
			int len = checkBoxs.size();
			int i = 0;
			for (; i < len; i++) {
				if (records.get(i).getId() == downloads.get(index).getDownloadRecords().get(position).getId()) {
					if (checkBoxs.get(i)) {
						check.setImageDrawable(ir.getDrawable(getResources(),
								R.drawable.selected_true));
					} else {
						check.setImageDrawable(ir.getDrawable(getResources(),
								R.drawable.selected_false));
					}
					break;
				}
			}
			convertView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles the flat tick found by id, then updateCheckBoxs recomputes all so
					// the next selectAll acts on the new state; refreshing the outer adapter
					// rebuilds this nested list as well.
					int len = checkBoxs.size();
					boolean flag;
					int i = 0;
					for (; i < len; i++) {
						if (records.get(i).getId() == downloads.get(index).getDownloadRecords().get(position).getId()) {
							flag = !checkBoxs.get(i);
							checkBoxs.remove(i);
							checkBoxs.add(i, flag);
							updateCheckBoxs();
							break;
						}
					}
					baAdapter_download_before.notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
	}
	
	
}
