/*
 * Builds and drives a detail screen for one resource inside an Activity: onCreate inflates the
 * layout and starts loadingTask, whose background fetch fills the title, prices, screenshot
 * gallery and list of entries. When the category text is "应用", the first entry is handled as a
 * single package, and its local DownloadRecord plus its DownloadAPKAsyncTask in the session list
 * "downloadApkList" decide whether the panel shows installed, progress or download. Other
 * resources open a multi-pick dialog whose picks are stored as one Download and queued as
 * DownloadAsyncTask objects in "downloadList". isBuySucceed sets the resource flag that the
 * download checks read, and a new task is executed here only when its queue was missing or empty.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.dao.DownloadAPKAsyncTask;
import r001.edu.client.dao.DownloadAsyncTask;
import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.LoadPicture;
import r001.edu.client.dao.ResourceDao;
import r001.edu.client.dao.StringHandle;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.database.Download;
import r001.edu.client.database.DownloadHandler;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.database.DownloadRecordHandler;
import r001.edu.client.po.DetailResource;
import r001.edu.client.po.ImageResource;
import r001.edu.client.po.Resource;
import r001.edu.client.po.Users;
import r001.edu.client.scroll.GarrleyImageScroll;
import r001.edu.more.function.RegisterActivity;
import r001.edu.more.function.RegisterEnterActivity;
import r001.edu.more.function.VoucherCenterActivity;

/**
 * Detail page for the resource whose id comes from R.string.resource_id. It loads the resource in
 * the background, shows its prices, screenshots and entries, and runs purchase and download
 * through the queues kept in TorneniaSession.
 */
public class Homepage extends LinearLayout {
	
	/**
	 * Host Activity, taken from the constructor's context; every dialog, toast, intent and
	 * database handler here is created against it.
	 */
	Activity activity;
	View textview;
	SharedPreferences sp;
	String message;
	int res_id;
	RelativeLayout reLayout,re_pro;
	LinearLayout liLayout_download,liLayout_play,linlay_res;
	ImageView img_png,img_free,phone,pad,img_download,img_buy,img_openclose,img_delect,img_playorwait;
	TextView title,type,bigandsmall,download_num,station,price_before,price_now,intro,intro_open;
	TextView apk_text,teView_progress,tv_refresh;
	ImageView apk_image;
	ProgressBar proBar;
	RatingBar ratingbar;
	CheckBox checkBox;
	/**
	 * 0 until onCreate has inflated the layout, then 1; the refresh button sets it back to 0 to
	 * force a rebuild.
	 */
	int initialized=0;
	/**
	 * Tap counter for the introduction; an even value means the next tap expands it, an odd value
	 * means it collapses.
	 */
	int open=0;
	
	Gallery gallery;
	Handler handler;
	Handler handler_gallery;
	BaseAdapter baseadapter;
	/**
	 * One label per entry in the form "n. name"; the suffix "###" marks an entry that already has
	 * a download record or was just queued, and the pick dialog refuses such entries.
	 */
	String[] course=new String[0];

	/**
	 * Formatted size of each entry, indexed like course and read by SelectAdapter.
	 */
	String[] volume = new String[0];
	int[] imageIds=new int[0];
	/**
	 * Screenshot paths split from the resource on ';'. They size the gallery adapter and are
	 * passed whole to the full-screen viewer.
	 */
	String[] imagepath=new String[0];
	/**
	 * Next gallery position whose picture has not been requested yet; see
	 * GarlleyBaseAdapter.getView.
	 */
	int pic=0;
	/**
	 * Number of delayed refreshes that update has scheduled in its current run, from 0 up to 20.
	 */
	int count=0;
	Resource resource;
	/**
	 * Result of ResourceDao.getDetailResource, read by the keys "resource" and "detailedreslist";
	 * null makes loadingTask show the refresh prompt.
	 */
	Map<Object, Object> detailMap=new HashMap<Object, Object>();
	List<DetailResource> detailedreslist=new ArrayList<DetailResource>();
	int []id_detailed=new int[0];
	ImageResource ir=ImageResource.getImageResource();
	/**
	 * Copied from the loaded resource; only the value 1 makes the download button require login.
	 */
	int isneedregister;
	SimpleAdapter simadapter_download;
	DownloadRecordHandler drh;
	List<Map<String, Object>> list_download=new ArrayList<Map<String, Object>>();
	
	Button button_refresh;
	/**
	 * True while the pick dialog holds at least one ticked entry; the confirm button queues only
	 * then.
	 */
	boolean bool_check=false;
	/**
	 * Storage choice for the next queued download, set from the memory-check flags; -1 means none
	 * was chosen, and nothing is queued while it holds.
	 */
	int site=-1;
	/**
	 * Shared store for the user and the lists "downloadApkList" and "downloadList", which this
	 * view reads and replaces but does not own.
	 */
	TorneniaSession session = TorneniaSession.getSession();
	/**
	 * Local DownloadRecord of the first entry; loadingTask, click_start and the delete handler
	 * read it fresh from the database, while onClickDownload sets it to the record it inserts.
	 */
	DownloadRecord record;

	/**
	 * Both constructors need an Activity as context, since dialogs and started activities go
	 * through it; any other Context fails the cast. No view is looked up until onCreate runs.
	 */
	public Homepage(Context context) {
		super(context);
		this.activity = (Activity) context;
	}
	public Homepage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.activity = (Activity) context;
	}
	
	public void onCreate() {
		// initialized guards the inflate and view lookups. The refresh button sets it back to 0 so
		// the next call replaces the layout with a fresh one and loads the data again. The
		// listeners are attached on every call.
		if (initialized == 0) {
			
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			removeAllViews();
			inflater.inflate(R.layout.detailed_interface, this);
			this.initialized = 1;
			this.message=getResources().getString(R.string.message);
			this.img_png=(ImageView) findViewById(R.id.imageView_detailed_interface_png);
			this.img_free=(ImageView) findViewById(R.id.imageView_detailed_interface_money);
			this.phone=(ImageView) findViewById(R.id.imageView_detailed_interface_phone);
			this.pad=(ImageView) findViewById(R.id.imageView_detailed_interface_pad);
			this.img_download=(ImageView) findViewById(R.id.imageView_detailed_interface_download);
			this.img_buy=(ImageView) findViewById(R.id.imageView_detailed_interface_buy);
			this.title=(TextView) findViewById(R.id.textView_detailed_interface_title);
			this.type=(TextView) findViewById(R.id.textView_detailed_interface_type);
			this.bigandsmall=(TextView) findViewById(R.id.textView_detailed_interface_bigandsmall);
			this.download_num=(TextView) findViewById(R.id.textView_detailed_interface_download_num);
			this.station=(TextView) findViewById(R.id.textView_detailed_interface_station);
			this.apk_text=(TextView) findViewById(R.id.linearLayout_detailed_interface_download_text);
			this.apk_image=(ImageView) findViewById(R.id.linearLayout_detailed_interface_download_image);
			this.ratingbar=(RatingBar) findViewById(R.id.ratingBar_detailed_interface);
			this.price_before=(TextView) findViewById(R.id.textView_detailed_interface_money_before);
			this.price_now=(TextView) findViewById(R.id.textView_detailed_interface_money_now);
			this.intro=(TextView) findViewById(R.id.textView_detailed_interface_info);
			this.intro_open=(TextView) findViewById(R.id.textView_detailed_interface_openclose);
			this.img_openclose=(ImageView) findViewById(R.id.imageView_detailed_interface_updown);
			this.checkBox=(CheckBox) findViewById(R.id.checkBox_grid_item_download);
			this.reLayout=(RelativeLayout) findViewById(R.id.relativeLayout_detailed_interface_download);
			this.liLayout_download=(LinearLayout) findViewById(R.id.linearLayout_detailed_interface_download);
			this.liLayout_play=(LinearLayout) findViewById(R.id.linearLayout_detailed_interface_play);
			this.img_playorwait=(ImageView) findViewById(R.id.imageView_detailed_interface_playorwait);
			this.img_delect=(ImageView) findViewById(R.id.imageView_detailed_interface_delect);
			this.proBar=(ProgressBar) findViewById(R.id.progressBar_detailed_interface);
			this.teView_progress=(TextView) findViewById(R.id.textView_detailed_interface_progress);
			this.gallery=(Gallery) findViewById(R.id.gallery_detailed_interface);
			this.linlay_res=(LinearLayout) findViewById(R.id.linLay_detailed_interface_resource);
			this.tv_refresh=(TextView) findViewById(R.id.textView_refresh_detailed_interface);
			this.button_refresh=(Button) findViewById(R.id.button_refresh_detailed_interface);
			
			sp = PreferenceManager.getDefaultSharedPreferences(activity);
			// The resource id comes from a string resource and must parse as an int, or
			// Integer.parseInt throws.
			res_id=Integer.parseInt(getResources().getString(R.string.resource_id));
			this.handler_gallery=new Handler();
			this.re_pro=(RelativeLayout)findViewById(R.id.relay_progressbar_detailed_interface);
			loadingTask();
			this.initialized = 1;
		}
		this.intro_open.setOnClickListener(new OnClickListerenIntro());
		this.intro.setOnClickListener(new OnClickListerenIntro());
		this.gallery.setOnItemClickListener(new OnItemClickListenerGallery());
		this.img_download.setOnClickListener(new OnClickListerenDownload());
		this.img_buy.setOnClickListener(new OnClickListerenBuy());
		this.img_delect.setOnClickListener(new OnClickDownloadDelect());
		this.button_refresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Toast.makeText(Homepage.this.activity, "正在刷新", Toast.LENGTH_SHORT).show();
				Homepage.this.initialized = 0;
				Homepage.this.tv_refresh.setVisibility(View.GONE);
				Homepage.this.button_refresh.setVisibility(View.GONE);
				Homepage.this.re_pro.setVisibility(View.VISIBLE);
				Homepage.this.onCreate();
			}
		});
	}
	
	/**
	 * Without a network the content is hidden and the refresh text and button appear, with nothing
	 * fetched. Otherwise the fetch runs off the UI thread, and onPostExecute fills every view from
	 * the map it left in detailMap, then hides the progress layout in either outcome.
	 */
	private void loadingTask() {
		if(!HttpUtil.isNetworkConnected(Homepage.this.activity)){
			Toast.makeText(Homepage.this.activity, "请检查网络连接", Toast.LENGTH_SHORT).show();
			linlay_res.setVisibility(View.INVISIBLE);
			this.tv_refresh.setVisibility(View.VISIBLE);
			this.tv_refresh.setText("请检查网络连接");
			this.button_refresh.setVisibility(View.VISIBLE);
			re_pro.setVisibility(View.GONE);
		}else{
			AsyncTask<Object, Object, Object> task=new AsyncTask<Object, Object, Object>(){
				@Override
				protected Object doInBackground(Object... arg0) {
					// The background step writes the field directly, and onPostExecute reads the
					// field rather than its result argument.
					Homepage.this.detailMap=ResourceDao.getDetailResource(Homepage.this.activity, Homepage.this.message, Homepage.this.res_id);
					return Homepage.this.detailMap;
				}
				
				@Override
				protected void onPostExecute(Object result) {
					if(Homepage.this.detailMap!=null){
						Homepage.this.resource=(Resource) Homepage.this.detailMap.get("resource");
						Homepage.this.detailedreslist=(List<DetailResource>) Homepage.this.detailMap.get("detailedreslist");
						Handler handler_pic=new Handler();
						// LoadPicture is posted with img_png and the picture path, and the bitmap
						// that ImageResource holds for that path is set right away.
						handler_pic.post(new LoadPicture(img_png,resource.getPicture()));
						Homepage.this.img_png.setImageBitmap(ir.getBitmap(resource.getPicture()));
						Homepage.this.isneedregister=resource.getNeedregister();
						// support 0 hides both device icons, 1 hides only the pad icon and 2 only
						// the phone icon; any other value leaves both shown.
						int support=resource.getSupport();
						if(support==0){
							pad.setVisibility(View.GONE);
							phone.setVisibility(View.GONE);
						}else if(support==1){
							pad.setVisibility(View.GONE);
						}else if(support==2){
							phone.setVisibility(View.GONE);
						}
						title.setText(resource.getResourcename());
						type.setText(resource.getCategory().getCategoryname());
						// The single-package panel appears only when the category text equals "应用"
						// and there is at least one entry; everything about it follows the first
						// entry.
						if(type.getText().equals("应用")&&detailedreslist!=null&&detailedreslist.size()>0){
							reLayout.setVisibility(View.VISIBLE);
							View view=findViewById(R.id.gallery_detailed_view);
							DisplayMetrics dm=getResources().getDisplayMetrics();
							float density=dm.density;
							// The strip height is 55 scaled by screen density, e.g. density 2.0
							// gives 110 pixels.
							view.getLayoutParams().height=(int)(55*density);
							drh=new DownloadRecordHandler(activity);
							record=drh.queryRecordByDetailId(detailedreslist.get(0).getId());
							drh.close();
							// A record whose num is -1000 shows installed(), any other record
							// shows progress, and no record shows needDownload().
							if(record!=null&&-1000==record.getNum()){
								installed();
							}else if(record!=null){
								DownloadAPKAsyncTask daa=null;
								boolean queued=false;
								int index=0;
								// The session list is searched for a task with the first entry's
								// id. Its index then picks downloading (head of the list) or
								// waiting (any later place).
								if(session.get("downloadApkList")!=null){
									List<DownloadAPKAsyncTask> list=(List<DownloadAPKAsyncTask>)session.get("downloadApkList");
									int len=list.size();
									for(int i=0;i<len;i++){
										if(list.get(i).getId()==detailedreslist.get(0).getId()){
											queued=true;
											daa=list.get(i);
											index=i;
											break;
										}
									}
								}
								int progress;
								// Percent done from the stored counts, truncated, e.g. 300 of 1200
								// gives 25.
								progress=(int)(record.getDownload_volume()*100.0/record.getVolume());
								if(queued){
									if(index==0){
										liLayout_play.setVisibility(View.VISIBLE);
										proBar.setProgress(progress);
										teView_progress.setText(String.valueOf(progress)+"%");
										station.setText("下载中");
										// Handing the bar and text to the queued task lets its
										// progress reach the views of this freshly built layout.
										daa.setBar(proBar);
										daa.setText(teView_progress);
										img_playorwait.setImageDrawable(ir.getDrawable(getResources(), R.drawable.pause));
										img_playorwait.setOnClickListener(click_pause);
									}else{
										liLayout_play.setVisibility(View.VISIBLE);
										proBar.setProgress(progress);
										teView_progress.setText(String.valueOf(progress)+"%");
										station.setText("等待中");
										daa.setBar(proBar);
										daa.setText(teView_progress);
										img_playorwait.setImageDrawable(ir.getDrawable(getResources(), R.drawable.wait));
										img_playorwait.setOnClickListener(click_pause);
									}
								}else{
									// A record with no queued task counts as stopped, and the play
									// button restarts it through click_start.
									liLayout_play.setVisibility(View.VISIBLE);
									proBar.setProgress(progress);
									teView_progress.setText(String.valueOf(progress)+"%");
									station.setText("已停止");
									img_playorwait.setOnClickListener(click_start);
								}
							}else{
								needDownload();
							}
						}
						bigandsmall.setText(StringHandle.getVolume(resource.getSequence()));
						ratingbar.setRating(resource.getScore());
						download_num.setText("("+StringHandle.getDownloadNum(resource.getCountdownload())+")");
						float price=resource.getPrice();
						float cost=resource.getCost();
						// Price and cost pick the badge. Both 0 shows the all-free badge and no
						// prices; a price with cost 0 shows the limited-free badge and both; price
						// 12.5 with cost 10 hides the badge and shows both; equal positive values
						// show only the cost. Other pairs, such as cost above price, match no
						// branch and keep the layout's defaults.
						if(price==0&&cost==0){
							img_free.setBackgroundResource(R.drawable.button_money_free_all);
							price_before.setVisibility(View.GONE);
							price_now.setVisibility(View.GONE);
						}else if(price!=0&&cost==0){
							img_free.setBackgroundResource(R.drawable.button_money_free_time);
							price_before.setText(String.valueOf(StringHandle.getPrice(price))+"元");
							price_now.setText(String.valueOf(StringHandle.getPrice(cost))+"元");
						}else if(price>cost&&cost>0){
							img_free.setVisibility(View.GONE);
							price_before.setText(String.valueOf(StringHandle.getPrice(price))+"元");
							price_now.setText(String.valueOf(StringHandle.getPrice(cost))+"元");
						}else if(price==cost&&cost>0){
							img_free.setVisibility(View.GONE);
							price_before.setVisibility(View.GONE);
							price_now.setText(String.valueOf(StringHandle.getPrice(cost))+"元");
						}
						intro.setText(resource.getIntroduction());
						
						// course, volume and id_detailed are indexed alike; an entry with an
						// existing download record gets "###", so the pick dialog treats it as
						// taken.
						course=new String[ detailedreslist.size()];

						volume=new String[ detailedreslist.size()];
						id_detailed=new int[detailedreslist.size()];
						drh=new DownloadRecordHandler(activity);
						for(int k=0;k< detailedreslist.size();k++){
							id_detailed[k]=detailedreslist.get(k).getId();
							course[k]=String.valueOf(k+1)+". "+detailedreslist.get(k).getOldname();

							volume[k]=StringHandle.getVolume(detailedreslist.get(k).getVolume());
							if(drh.isHaveDownloadRecord(detailedreslist.get(k).getId())){
								course[k]=course[k]+"###";
							}
						}
						drh.close();
						// Splitting "a.jpg;b.jpg" on ';' gives two gallery items.
						Homepage.this.imagepath=resource.getScreenshot().split(";");
						List<Map<String, Object>> items=new ArrayList<Map<String,Object>>();
						for(int i=0; i<course.length;i++){
							Map<String, Object> item=new HashMap<String, Object>();
							item.put("textItem", course[i]);
							items.add(item);
						} 
						// A new adapter is set on each load, and update is posted so that
						// notifyDataSetChanged runs repeatedly and getView reads bitmaps from the
						// ImageResource cache again.
						baseadapter=new GarlleyBaseAdapter();
						gallery.setAdapter(baseadapter);
						handler_gallery.post(update);
						linlay_res.setVisibility(View.VISIBLE);
						tv_refresh.setVisibility(View.GONE);
						button_refresh.setVisibility(View.GONE);
					}else{
						linlay_res.setVisibility(View.INVISIBLE);
						tv_refresh.setVisibility(View.VISIBLE);
						button_refresh.setVisibility(View.VISIBLE);
					}
					re_pro.setVisibility(View.GONE);
				}
			};
			task.execute();
		}
	}
	/**
	 * Each run refreshes the gallery and reschedules itself with a growing delay: count 0 waits
	 * 500 ms and count 19 waits 10000 ms. After the first post it runs 21 times over 105 seconds
	 * in all, then resets count to 0 for the next load.
	 */
	Runnable update = new Runnable() {
		public void run() {
			Homepage.this.baseadapter.notifyDataSetChanged();
			if(Homepage.this.count<20){
				Homepage.this.handler_gallery.postDelayed(Homepage.this.update, Homepage.this.count*500+500);
				Homepage.this.count++;
			}else{
				Homepage.this.handler_gallery.removeCallbacks(update);
				Homepage.this.count=0;
			}
		}
	};
	//-------------------------点击下载
	public class OnClickDownloadBox implements OnClickListener{

		public void onClick(View v) {
			onClickDownload();
		}
	}
	/**
	 * Starts the single-package download of the first entry. The size passed to the memory check
	 * is sequence times 1024, e.g. 2048 gives 2097152, and that same value becomes the record's
	 * volume. Flag 1 picks site 1, flag 2 picks site 0, and flags 3 and 4 show a dialog; with no
	 * entries or any other flag, site stays -1 and nothing changes.
	 */
	public void onClickDownload(){
		site=-1;
		int length=resource.getSequence()*1024;
		int flag=StringHandle.getMemoryConditionApk(activity, length);
		System.out.println("下载应用时 flag = " + flag);
		if(0==detailedreslist.size()){
			site=-1;
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			String message="该资源不存在，请稍后再试！";
			builder.setTitle("下载提示").setMessage(message).setPositiveButton("确定",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}else if(1==flag){
			site=1;
		}else if(2==flag){
			site=0;
		}else if(3==flag||4==flag){
			AlertDialog.Builder builder=new AlertDialog.Builder(activity);
			String message="内存不足，请清理后再下载！";
			builder.setTitle("下载提示").setMessage(message).setPositiveButton("确定",new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
		// From here the panel switches to progress at 0%, a DownloadRecord is stored, and a
		// DownloadAPKAsyncTask is appended to the session list.
		if(site!=-1){
			liLayout_download.setVisibility(View.GONE);
			liLayout_play.setVisibility(View.VISIBLE);
			proBar.setProgress(0);
			teView_progress.setText("0%");
			station.setText("下载中");
			img_playorwait.setImageDrawable(ir.getDrawable(getResources(), R.drawable.pause));
			img_playorwait.setOnClickListener(click_pause);
			img_delect.setOnClickListener(new OnClickDownloadDelect());
			
			
			DownloadRecord dr=new DownloadRecord();
			dr.setDetail_id(detailedreslist.get(0).getId());
			dr.setLocal("");
			dr.setSite(site);
			dr.setVolume(length);
			dr.setTitle(detailedreslist.get(0).getOldname());
			dr.setDownload_volume(0L);
			// The record's num holds the cost in hundredths, truncated, e.g. cost 2.5 gives 250;
			// loadingTask reads -1000 in this same field as installed.
			int price=(int) (resource.getCost()*100);
			dr.setNum(price);
			DownloadRecordHandler dh=new DownloadRecordHandler(activity);
			dh.insert(dr);
			dh.close();
			record=dr;
			// The download image loses its listener, so a second tap cannot queue a second task
			// for the same entry.
			img_download.setOnClickListener(null);
			boolean startNow=false;
			List<DownloadAPKAsyncTask> list;
			if(session.get("downloadApkList")!=null){
				list=(List<DownloadAPKAsyncTask>)session.get("downloadApkList");
				if(list.size()==0){
					startNow=true;
				}
			}else{
				list=new ArrayList<DownloadAPKAsyncTask>();
				startNow=true;
			}
			DownloadAPKAsyncTask daat=new DownloadAPKAsyncTask(dr.getDetail_id(),dr.getLocal(),resource);
			daat.setBar(proBar);
			daat.setText(teView_progress);
			list.add(daat);
			session.put("downloadApkList", list);
			// A task is executed here only when the queue was missing or empty; otherwise it is
			// only appended, and this code does not start it.
			if(startNow){
				list.get(0).execute();
			}
		}
	}
	/**
	 * Pauses by taking this entry's task off the session list and stopping it, then switches the
	 * button to click_start. The loop breaks right after the removal, so the shrunken list is not
	 * indexed again.
	 */
	View.OnClickListener click_pause=new View.OnClickListener() {
		public void onClick(View v) {
			List<DownloadAPKAsyncTask> list=(List<DownloadAPKAsyncTask>)session.get("downloadApkList");
			station.setText("已停止");
			img_playorwait.setImageDrawable(ir.getDrawable(getResources(), R.drawable.play));
			img_playorwait.setOnClickListener(click_start);
			int len=list.size();
			for(int i=0;i<len;i++){
				if(list.get(i).getId()==detailedreslist.get(0).getId()){
					DownloadAPKAsyncTask dat=list.get(i);
					list.remove(dat);
					dat.stop();
					break;
				}
			}
		}
	};
	/**
	 * Resumes by building a new DownloadAPKAsyncTask from the stored record's detail id and local
	 * path, attaching this view's bar and text, and appending it to the session list. The play
	 * button ends on click_pause, and the download image is left with no listener.
	 */
	View.OnClickListener click_start=new View.OnClickListener() {
		public void onClick(View v) {
			if(detailedreslist!=null&&detailedreslist.size()>0){
				img_playorwait.setOnClickListener(null);
				img_download.setOnClickListener(null);
				boolean startNow=false;
				List<DownloadAPKAsyncTask> list;
				if(session.get("downloadApkList")!=null){
					list=(List<DownloadAPKAsyncTask>)session.get("downloadApkList");
					if(list.size()==0){
						startNow=true;
					}
				}else{
					list=new ArrayList<DownloadAPKAsyncTask>();
					startNow=true;
				}
				drh=new DownloadRecordHandler(activity);
				record=drh.queryRecordByDetailId(detailedreslist.get(0).getId());
				drh.close();
				DownloadAPKAsyncTask daat=new DownloadAPKAsyncTask(record.getDetail_id(),record.getLocal(),resource);
				list.add(daat);
				daat.setBar(proBar);
				daat.setText(teView_progress);
				station.setText("下载中");
				session.put("downloadApkList", list);
				if(startNow){
					list.get(0).execute();
				}
				img_playorwait.setImageDrawable(ir.getDrawable(getResources(), R.drawable.pause));
				img_playorwait.setOnClickListener(click_pause);
			}
		}
	};
	//-------------------------点击GRALLERY各item跳转
	public class OnItemClickListenerGallery implements AdapterView.OnItemClickListener{

		/**
		 * Opens GarrleyImageScroll with the tapped index and every screenshot path.
		 */
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent=new Intent();
			intent.setClass(activity, GarrleyImageScroll.class);
			Bundle bundle=new Bundle();
			bundle.putInt("position", position);
			bundle.putStringArray("path", imagepath);
			intent.putExtras(bundle);
			activity.startActivity(intent);	
		}
	}
	//-------------------------点击展开与收起简洁跳转
	public class OnClickListerenIntro implements OnClickListener{
		/**
		 * First tap (open 0) sets wrap-content and the up arrow, second tap (open 1) sets a fixed
		 * 60-pixel height and the down arrow, and so on by parity. The text and its label share
		 * this listener type and the one counter.
		 */
		public void onClick(View v) {
			ViewGroup.LayoutParams params = intro.getLayoutParams();
			int height = 0;
			if(open%2==0){
				height=ViewGroup.LayoutParams.WRAP_CONTENT;
				intro_open.setText("收起");
				img_openclose.setBackgroundResource(R.drawable.arrows_up);
			}else if(open%2==1){

				height=60;
				intro_open.setText("展开");
				img_openclose.setBackgroundResource(R.drawable.arrows_down);
			}
			params.height=height;
			intro.setLayoutParams(params);
			open++;
		}
	}
	//-------------------------点击buy跳转
	public class OnClickListerenBuy implements OnClickListener{
		/**
		 * Checks run in order: network, zero cost (an exact float compare), login, then a
		 * confirmation dialog whose confirm calls isBuySucceed with num 1 and no address.
		 */
		public void onClick(View v) {
			if(!HttpUtil.isNetworkConnected(Homepage.this.activity)){
				Toast.makeText(Homepage.this.activity, "请检查网络连接", Toast.LENGTH_SHORT).show();
			}else if(0==resource.getCost()){
				Toast.makeText(Homepage.this.activity, "此课件免费，无需购买！", Toast.LENGTH_SHORT).show();
			}else if(!UsersDao.isRegisterEnter(activity)){
				IntentRegisterEnter();
			}else{
				Users users=(Users) TorneniaSession.getSession().get("user");
				new AlertDialog.Builder(activity)
						.setTitle("确定购买吗？")
						.setMessage("购买此课件需要花费"+StringHandle.getPrice(resource.getCost())+"元")
						.setNegativeButton("取消",
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog,
											int which) {
									}
								})
						.setPositiveButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										isBuySucceed(1,null);
									}
								}).create().show();
			}
		}
	}
	//-------------------------点击下载跳转
	public class OnClickListerenDownload implements OnClickListener{
		/**
		 * Checks run in order: network, login only when isneedregister is 1, then the resource
		 * flag, which must be at least 2. isBuySucceed raises it to 2 after a purchase, so a
		 * download can follow without reloading. The "应用" category goes to onClickDownload; others
		 * get the pick dialog.
		 */
		public void onClick(View v) {
			if(!HttpUtil.isNetworkConnected(Homepage.this.activity)){
				Toast.makeText(Homepage.this.activity, "请检查网络连接", Toast.LENGTH_SHORT).show();
			}else if(!UsersDao.isRegisterEnter(activity)&&isneedregister==1){
				IntentRegisterEnter();
			}else if(2>resource.getFlag()){
				AlertDialog.Builder builder=new AlertDialog.Builder(activity);
				builder.setTitle("下载提示").setMessage("下载此课件需要购买，请先购买再下载此课件！").setNegativeButton("返回", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
			}else{
				if(type.getText().equals("应用")){
					onClickDownload();
				}else{
					AlertDialog.Builder builder=new AlertDialog.Builder(activity);  
			        builder.setTitle("请选择要下载的课件");  
			        // bol, drs and nums belong to this dialog only: bol holds the ticks by index,
			        // drs the ticked entries and nums their 1-based positions, all rebuilt after
			        // each change, e.g. ticks at 0 and 2 give nums [1, 3].
			        final boolean[] bol=new boolean[course.length];
			        final List<DetailResource> drs=new ArrayList<DetailResource>();
			        final List<Integer> nums=new ArrayList<Integer>();
			        Arrays.fill(bol, false);
			        final SelectAdapter sa=new SelectAdapter(course,bol);
			        builder.setAdapter(sa, new DialogInterface.OnClickListener(){

						public void onClick(DialogInterface dialog, int which) {
							// keep the dialog open after an item is tapped
							try {
								Field field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// A tap on an entry marked "###" changes nothing.
							if(-1!=course[which].indexOf("###")){
								;
							}else{
								bool_check=false;
								bol[which]=!bol[which];
								sa.notifyDataSetChanged();
								drs.removeAll(drs);
								nums.removeAll(nums);
								for(int i=0;i<bol.length;i++){
									if(bol[i]){
										bool_check=true;
										drs.add(detailedreslist.get(i));
										nums.add(i+1);
									}
								}
							
							}
						}
			        	
			        }).setPositiveButton("下载",new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// Setting the field back to true lets this button close the dialog as
							// usual, undoing the false left by item and select-all taps.
							try {
								Field field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if(bool_check){
								int size=0;
								int len=drs.size();
								for(int i=0;i<len;i++){
									// The picked sizes are summed for a single memory check, e.g.
									// 300 and 500 give 800.
									size=size+drs.get(i).getVolume();
								}
								int flag=StringHandle.getMemoryCondition(activity, size);
								// Flags 0 and 4 only warn. Flags 1 and 3 set site, and the check
								// below queues at once. Flag 2 asks first and queues from its
								// confirming button with site 1.
								if(0==flag){
									AlertDialog.Builder builder=new AlertDialog.Builder(activity);
									String message="手机内存不足，请清理后再下载！";
									builder.setTitle("下载提醒").setMessage(message).setPositiveButton("确定",new DialogInterface.OnClickListener() {
										
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();
								}else if(1==flag){
									site=1;
								}else if(2==flag){
									AlertDialog.Builder builder=new AlertDialog.Builder(activity);
									String message="SD卡空间不足，是否下载到手机上？";
									builder.setTitle("下载提醒").setMessage(message).setPositiveButton("是",new DialogInterface.OnClickListener() {
										
										public void onClick(DialogInterface dialog, int which) {
											site=1;
											queueDownloads(drs,nums);
											dialog.dismiss();
										}
									}).setNegativeButton("稍后清理SD卡", new DialogInterface.OnClickListener() {
										
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();
								}else if(3==flag){
									site=0;
								}else if(4==flag){
									AlertDialog.Builder builder=new AlertDialog.Builder(activity);
									String message="SD卡内存不足，请清理后再下载！";
									builder.setTitle("下载提示").setMessage(message).setPositiveButton("确定",new DialogInterface.OnClickListener() {
										
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).create().show();
								}
								if(-1!=site){
									queueDownloads(drs,nums);
								}
								// bool_check is reset so the next dialog starts with no pick.
								bool_check=false;
							}else{
								Toast.makeText(activity, "您没有选择需要下载的课件", Toast.LENGTH_SHORT).show();
							}
						}
			        }).setNeutralButton("全选", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							try {
								Field field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The first pass ticks every unticked entry not marked "###". If it
							// ticked none, every tick is cleared instead, so the button toggles;
							// e.g. with entry 1 marked and entries 0 and 2 already ticked,
							// allSelected stays true and all ticks clear.
							boolean allSelected=true;
							for(int i=0;i<bol.length;i++){
								if(bol[i]==false){
									if(-1==course[i].indexOf("###")){
										bol[i]=true;
										allSelected=false;
									}
								}
							}
							if(allSelected){
								for(int i=0;i<bol.length;i++){
									if(bol[i]){
										bol[i]=false;
									}
								}
							}
							bool_check=false;
							drs.removeAll(drs);
							nums.removeAll(nums);
							for(int i=0;i<bol.length;i++){
								if(bol[i]){
									bool_check=true;
									drs.add(detailedreslist.get(i));
									nums.add(i+1);
								}
							}
							sa.notifyDataSetChanged();
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							// Cancel also restores the field, so the dialog closes.
							try {
								Field field = dialog.getClass().getSuperclass()
										.getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
			        builder.create().show(); 
				}
			}
		}
		// Queues the picked chapters on the chosen site, then resets site so the next dialog
		// starts with no storage site.
		@SuppressWarnings("unchecked")
		void queueDownloads(List<DetailResource> drs,List<Integer> nums){
			int len=drs.size();
			Download download=new Download();
			download.setCategory(resource.getCategory().getCategoryname());
			download.setResource(resource.getId());
			download.setPicture(resource.getPicture());
			download.setResourcename(resource.getResourcename());
			download.setCount(detailedreslist.size());
			download.setPrice(resource.getCost());
			// One record per pick shares the Download, and num is the entry's 1-based position.
			// course gets "###" at that position, so later dialogs show the entry as taken, since
			// each SelectAdapter reads this same course array.
			for(int i=0;i<len;i++){
				DownloadRecord dr=new DownloadRecord();
				dr.setDownload(download);
				dr.setDetail_id(drs.get(i).getId());
				dr.setNum(nums.get(i));
				dr.setLocal("");
				dr.setSite(site);
				dr.setVolume(drs.get(i).getVolume());
				dr.setTitle(drs.get(i).getOldname());
				dr.setDownload_volume(0L);
				download.add(dr);
				course[nums.get(i)-1]=course[nums.get(i)-1]+"###";
			}
			DownloadHandler dh=new DownloadHandler(activity);
			dh.insert(download);
			dh.close();
			
			boolean startNow=false;
			final List<DownloadAsyncTask> list;
			if(session.get("downloadList")!=null){
				list=(List<DownloadAsyncTask>)session.get("downloadList");
				if(list.size()==0){
					startNow=true;
				}
			}else{
				list=new ArrayList<DownloadAsyncTask>();
				startNow=true;
			}
			// Tasks are built from the records held by download, in list order, one per pick. As
			// with the package queue, the head is executed here only when the list was missing or
			// empty.
			for(int i=0;i<len;i++){
				DownloadAsyncTask dat=new DownloadAsyncTask(activity,download.getDownloadRecords().get(i).getDetail_id(),download.getDownloadRecords().get(i).getLocal());
				list.add(dat);
			}
			session.put("downloadList", list);
			if(startNow){
				list.get(0).execute();
			}
			site=-1;
			Toast.makeText(activity, "您所选择的课件已经加入到下载列表……", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Rows for the pick dialog; value is the dialog's own bol array, so ticks made there show
	 * after notifyDataSetChanged. getView inflates a new row on every call and ignores
	 * convertView.
	 */
	class SelectAdapter extends BaseAdapter{
		String [] course;
		boolean[] value;
		SelectAdapter(String[]course,boolean[] value){
			this.course=course;
			this.value=value;
		}
		public int getCount() {
			return course.length;
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater li = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 
		    View view = li.inflate(R.layout.select_layout, null);
		    TextView black = (TextView) view.findViewById(R.id.select_black_7531);
	        black.setTextColor(Color.BLUE);
		    TextView gray=(TextView)view.findViewById(R.id.select_volume_7534);
		    ImageView check=(ImageView)view.findViewById(R.id.select_checkBox_7533);
		    int len;
		    // The label is cut at the first '#', e.g. "3. Name###" shows as "3. Name".
		    if(-1==course[position].indexOf("#")){
		    	len=course[position].length();
		    }else{
		    	len=course[position].indexOf("#");
		    }
	        black.setText(course[position].subSequence(0, len));
	        gray.setText("("+volume[position]+")");
	        // The icon shows taken for "###", and otherwise ticked or unticked from value.
	        if(-1!=course[position].indexOf("###")){
	        	check.setImageDrawable(ir.getDrawable(getResources(), R.drawable.selected_aready));
	        }else if(value[position]){
	        	check.setImageDrawable(ir.getDrawable(getResources(), R.drawable.selected_true));
	        }else{
	        	check.setImageDrawable(ir.getDrawable(getResources(), R.drawable.selected_false));
	        }
		    return view;
		}
	}
	public class GarlleyBaseAdapter extends BaseAdapter{
		public int getCount() {
			return imagepath.length;
		}
		public Object getItem(int position) {
			return imagepath[position];
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView=new ImageView(activity);
			imageView.setBackgroundResource(R.drawable.bg_yt);
			// Only the position equal to pic posts a LoadPicture, and pic then advances. Positions
			// requested out of that order, and later calls for a position already passed, take the
			// bitmap that ImageResource holds for the path.
			if(pic==position){
				Handler handler_pic=new Handler();
				handler_pic.post(new LoadPicture(imageView,imagepath[position]));
				pic++;
			}else{
				imageView.setImageBitmap(ir.getBitmap(imagepath[position]));
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			// Each item is half the display width wide and one and a half times that high, e.g. a
			// 720-pixel display gives 360 by 540.
			int width=(activity.getWindowManager().getDefaultDisplay().getWidth()/2);
			imageView.setLayoutParams(new Gallery.LayoutParams(width, width*3/2));
			return imageView;
		}
	}
	/**
	 * Cancel does nothing; the other two buttons start RegisterActivity or RegisterEnterActivity
	 * with "isfinish" set to 1.
	 */
	public void IntentRegisterEnter() {
		new AlertDialog.Builder(this.activity)
		.setTitle("提示").setMessage("请先登录或注册")
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int which) {
					}
				})
		.setNeutralButton("注册",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						Intent intent = new Intent();
						intent.setClass(Homepage.this.activity,
								RegisterActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt ("isfinish", 1);
						intent.putExtras(bundle);
						Homepage.this.activity.startActivity(intent);
						
					}
				}).setPositiveButton("登录",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent();
								intent.setClass(Homepage.this.activity,
										RegisterEnterActivity.class);
								Bundle bundle = new Bundle();
								bundle.putInt ("isfinish", 1);
								intent.putExtras(bundle);
								Homepage.this.activity.startActivity(intent);
							}
						}).create().show();
	}
	/**
	 * num 0 means play after a successful check and uses address; num 1 is the purchase from the
	 * buy button, which passes no address. The server's flag picks the outcome: 0 asks for login
	 * again, 1 reports the item missing, 2 and 4 play when num is 0 and set the resource flag to 2
	 * when num is 1, 3 offers a top-up, and 5 plays when num is 0, reports success and sets the
	 * flag to 2.
	 */
	public void isBuySucceed(final int num,final String address) {
		final int id = resource.getId();
		// The query runs in the background and its answer is handled on the UI thread; no answer
		// shows the network failure.
		new AsyncTask<Object, Object, Object>(){
			JSONObject json=null;
			@Override
			protected Object doInBackground(Object... params) {
				try {
					json = ResourceDao.queryBuyResource(id,0);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				int flag;
				if (json == null) {
					Toast.makeText(Homepage.this.activity, "请检查网络连接", Toast.LENGTH_SHORT).show();
				} else {
					try {
						flag = json.getInt("flag");
						if (flag == 0) {
							Toast.makeText(Homepage.this.activity, "您已掉线,请从新登陆",
									Toast.LENGTH_SHORT).show();
							IntentRegisterEnter();
						} else if (flag == 1) {
							Toast.makeText(Homepage.this.activity,
									"您购买的内容不存在或已下架", Toast.LENGTH_SHORT).show();
						} else if (flag == 2) {
							if (num == 0) {
								callWhatPlayer(type.getText().toString(), address);
							} else {
								Toast.makeText(Homepage.this.activity,
										"此内容免费，无需购买", Toast.LENGTH_SHORT)
										.show();
								resource.setFlag(2);
							}
						} else if (flag == 3) {
							needVorcher();
						} else if (flag == 4) {
							if (num == 0) {
								callWhatPlayer(type.getText().toString(), address);
							} else if (num == 1) {
								Toast.makeText(Homepage.this.activity,
										"您已经购买过此内容或包含此内容的套餐",
										Toast.LENGTH_SHORT).show();
								resource.setFlag(2);
							}
						} else if (flag == 5) {
							if (num == 0) {
								callWhatPlayer(type.getText().toString(), address);
							}
							Toast.makeText(Homepage.this.activity, "购买成功", Toast.LENGTH_SHORT)
									.show();
							resource.setFlag(2);
							Users user = (Users) TorneniaSession.getSession().get("user");
							// The session user's balance is lowered locally, e.g. 20 minus cost
							// 2.5 leaves 17.5, without asking the server for the new value.
							user.setBalance(user.getBalance() - resource.getCost());
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}
	/**
	 * The positive button opens VoucherCenterActivity, and the other does nothing.
	 */
	public void needVorcher() {
		new AlertDialog.Builder(activity)
		.setTitle("您的余额不足，是否充值？")
		.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog,
							int which) {
					}
				})
		.setPositiveButton("充值",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						Intent intent = new Intent();
						intent.setClass(Homepage.this.activity,
								VoucherCenterActivity.class);
						Homepage.this.activity
								.startActivity(intent);
					}
				}).show();
	}
	/**
	 * Routes by the category text: "视频" plays as video and "音频" as audio, while "应用" and any other
	 * text do nothing.
	 */
	public void callWhatPlayer(String type,String address){
		if (type.equals("视频")) {
			PlayMp4(address);
		} else if (type.equals("音频")) {
			PlayMp3(address);
		} else if (type.equals("应用")) {
		}
	}	
	/**
	 * address is appended to a fixed base path and handed to whatever activity handles ACTION_VIEW
	 * for video/mp4.
	 */
	public void PlayMp4(String address) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("http://files.example/upload/" + address);
		it.setDataAndType(uri, "video/mp4");
		Homepage.this.activity.startActivity(it);
	}
	public void PlayMp3(String address) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("http://files.example/upload/" + address);
		it.setDataAndType(uri, "audio/mp3");
		// The audio intent names the stock music player component directly instead of letting the
		// system pick a handler; a device without that player lets the system pick, as for video.
		it.setComponent(new ComponentName("com.android.music",
				"com.android.music.MediaPlaybackActivity"));
		if(it.resolveActivity(activity.getPackageManager())==null){
			it.setComponent(null);
		}
		activity.startActivity(it);
	}
	/**
	 * Shows the download panel and puts OnClickDownloadBox on both the panel and the image. This
	 * replaces the OnClickListerenDownload that onCreate put on img_download, so a tap here goes
	 * straight to onClickDownload.
	 */
	public void needDownload(){
		liLayout_play.setVisibility(View.GONE);
		liLayout_download.setVisibility(View.VISIBLE);
		apk_text.setText("下载");
		apk_image.setImageDrawable(ir.getDrawable(getResources(), R.drawable.download));
		OnClickDownloadBox odb=new OnClickDownloadBox();
		liLayout_download.setOnClickListener(odb);
		img_download.setOnClickListener(odb);
	}
	/**
	 * Shows the panel as installed and clears the download image's listener, so tapping the image
	 * starts nothing.
	 */
	public void installed(){
		liLayout_play.setVisibility(View.GONE);
		liLayout_download.setVisibility(View.VISIBLE);
		apk_text.setText("已安装");
		img_download.setOnClickListener(null);
		apk_image.setImageDrawable(ir.getDrawable(getResources(), R.drawable.arrow_right));
		
	}
	public class OnClickDownloadDelect implements OnClickListener{
		public void onClick(View v) {
			// The page first returns to the download state. The record is read again by its
			// download id, as the task names the file after the record was first held. Then the
			// task for the first detail entry is taken off the shared queue, stopped and
			// cancelled, and its record is deleted with its file.
			needDownload();
			drh=new DownloadRecordHandler(activity);
			record=drh.queryRecordByDetailId(detailedreslist.get(0).getId());
			drh.close();
			// With no record nothing is stopped or deleted, and the page still shows the download
			// state set above.
			if(record!=null){
				if(session.get("downloadApkList")!=null){
					List<DownloadAPKAsyncTask> list=(List<DownloadAPKAsyncTask>)session.get("downloadApkList");
					int len=list.size();
					for(int i=0;i<len;i++){
						if(list.get(i).getId()==detailedreslist.get(0).getId()){
							DownloadAPKAsyncTask dat=list.get(i);
							list.remove(dat);
							dat.stop();
							dat.cancel(true);
							break;
						}
					}
				}
				DownloadRecordHandler dh=new DownloadRecordHandler(activity);
				dh.delete(record);
				dh.close();
			}
		}
	}
	public class OnClickDownloadPlayOrWait implements OnClickListener{

		public void onClick(View v) {
			
		}
		
	}
}
