/*
 * Shows one courseware resource, chosen by an id in the starting intent, on a single detail
 * screen. Its details are fetched off the main thread and then fill the title, type, support
 * icons, price, rating, intro and a screenshot gallery. A resource whose type label is "应用" gets
 * one download row, driven by its stored DownloadRecord and by any task in the session's
 * "downloadApkList". Other types get a multi-select dialog that saves a Download holding one
 * DownloadRecord per picked chapter and queues DownloadAsyncTask items in the session's
 * "downloadList". Listeners and async callbacks share the activity's fields, so resource,
 * detailedreslist and course must be filled by loadingTask before any download or buy click reads
 * them.
 */
package r001.edu.more.function;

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
import android.view.KeyEvent;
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
import r001.edu.main.face.R;

/**
 * 详情界面：显示课件详细信息，用户可以购买或下载资源，
 * 也可以通过横向滚动的Gallery查看截图，点击截图会启动图片浏览活动。
 */
public class DetailedInterfaceActivity extends Activity {
	/**
	 * Gates the setup block in onCreate: 0 means views are not yet looked up and loading has not
	 * started. The refresh button sets it back to 0 so the whole setup runs again.
	 */
	int initialized=0;                                     //初始化标识
	/**
	 * Counts clicks on the intro. An even value means it is collapsed and the next click expands
	 * it; an odd value means it is expanded.
	 */
	int open=0;                                            //打开关闭简介,初识是关闭的
	ImageView img_png,img_free,phone,pad,img_download;                  //详细课件图片，是否付费，支持手机，支持pad，下载按钮
	TextView title,type,bigandsmall,download_num,station;  //资源标题，资源类型，大小，总下载量，下载状态
	RatingBar ratingbar;                   				   //课件评级显示,等级，
	TextView price_before,price_now;                       //原价，现价
	TextView intro,intro_open;                             //详细介绍，展开or关闭
	ImageView img_openclose;                               //展开或关闭图标
	Gallery gallery;                                       //横向滚动的截图
	/**
	 * Resource string read once in onCreate and passed to ResourceDao.getDetailResource with the
	 * resource id.
	 */
	String message;
	ImageView img_delect;												//删除应用下载记录的操作
	CheckBox checkBox;
	ProgressBar proBar;                                 //进度条
	ImageView img_playorwait;                           //下载——等待——暂停
	TextView teView_progress;                           //下载进度数字显示
	/**
	 * Stored download row for the first detail item of an app resource. Null means no download was
	 * started, and a num of -1000 is treated as installed.
	 */
	DownloadRecord record;                              //应用的下载记录
	/**
	 * Storage choice for new records: 1 internal, 0 SD card, -1 none. Records and tasks are
	 * created only when it is not -1, and queueDownloads sets it back to -1.
	 */
	int site=-1;                                          //下载位置,内部存储还是外部存储，默认为不可下载
	/**
	 * Shared session map read and written here under "downloadApkList", "downloadList", "user" and
	 * "current_context".
	 */
	TorneniaSession session=TorneniaSession.getSession(); //获取Session中的值	
	/**
	 * Copied from the loaded resource. A value of 1 sends a user who is not logged in to the login
	 * or register prompt when downloading.
	 */
	int isneedregister;							                  //判断资源是否需要登陆或者注册 ，主要用在在下载时判断
    TextView tv_refresh;									//刷新网页的text
    Button button_refresh;									//刷新网页按钮
    RelativeLayout re_pro;									//内容是进度条
    LinearLayout linlay_res;
    /**
     * Reused for several short lookups; each use opens a new handler and closes it right after its
     * query.
     */
    DownloadRecordHandler drh;
    Handler handler;
    SimpleAdapter simadapter_download;
    View textview;
    List<Map<String,Object>> list_download=new ArrayList<Map<String,Object>>();

	/**
	 * 重写onCreate函数，显示界面，同时进行实例化操作
	 */
    @SuppressWarnings("unchecked")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Guard so lookups and loading run only on the first call, or on a call made after the
		// refresh button reset initialized.
		if(initialized==0){
			super.onCreate(savedInstanceState);    
			setContentView(R.layout.detailed_interface);
            message=getResources().getString(R.string.message);
            
            img_png=(ImageView)findViewById(R.id.imageView_detailed_interface_png);
            img_free=(ImageView)findViewById(R.id.imageView_detailed_interface_money);
            phone=(ImageView)findViewById(R.id.imageView_detailed_interface_phone);
            pad=(ImageView)findViewById(R.id.imageView_detailed_interface_pad);
            img_download=(ImageView)findViewById(R.id.imageView_detailed_interface_download);
            img_buy=(ImageView)findViewById(R.id.imageView_detailed_interface_buy);
            title=(TextView)findViewById(R.id.textView_detailed_interface_title);
            type=(TextView)findViewById(R.id.textView_detailed_interface_type);
            bigandsmall=(TextView)findViewById(R.id.textView_detailed_interface_bigandsmall);
            download_num=(TextView)findViewById(R.id.textView_detailed_interface_download_num);
            station=(TextView)findViewById(R.id.textView_detailed_interface_station);
            apk_text=(TextView)findViewById(R.id.linearLayout_detailed_interface_download_text);
            apk_image=(ImageView)findViewById(R.id.linearLayout_detailed_interface_download_image);
            ratingbar=(RatingBar)findViewById(R.id.ratingBar_detailed_interface);
            
            price_before=(TextView)findViewById(R.id.textView_detailed_interface_money_before);
            price_now=(TextView)findViewById(R.id.textView_detailed_interface_money_now);
            intro=(TextView)findViewById(R.id.textView_detailed_interface_info);
            intro_open=(TextView)findViewById(R.id.textView_detailed_interface_openclose);
            img_openclose=(ImageView)findViewById(R.id.imageView_detailed_interface_updown);
            checkBox=(CheckBox)findViewById(R.id.checkBox_grid_item_download);
            reLayout=(RelativeLayout)findViewById(R.id.relativeLayout_detailed_interface_download);      //应用的下载布局
            liLayout_download=(LinearLayout)findViewById(R.id.linearLayout_detailed_interface_download);   //下载按钮哪个位置
            liLayout_play=(LinearLayout)findViewById(R.id.linearLayout_detailed_interface_play);                 //下载进度那个位置
            
            img_playorwait=(ImageView)findViewById(R.id.imageView_detailed_interface_playorwait);
            img_delect=(ImageView)findViewById(R.id.imageView_detailed_interface_delect);
            proBar=(ProgressBar)findViewById(R.id.progressBar_detailed_interface);
            teView_progress=(TextView)findViewById(R.id.textView_detailed_interface_progress);
            gallery=(Gallery)findViewById(R.id.gallery_detailed_interface);
            linlay_res=(LinearLayout)findViewById(R.id.linLay_detailed_interface_resource);
            tv_refresh=(TextView)findViewById(R.id.textView_refresh_detailed_interface);
            button_refresh=(Button)findViewById(R.id.button_refresh_detailed_interface);
            
            sp=PreferenceManager.getDefaultSharedPreferences(this);
			// The starting intent must carry extras with the int "recouseid". getInt returns 0
			// when that key is absent.
			res_id = getIntent().getExtras().getInt("recouseid");
			handler_gallery=new Handler();
			re_pro=(RelativeLayout)findViewById(R.id.relay_progressbar_detailed_interface);
		    
			// Either shows the offline refresh layout at once or starts the background fetch. The
			// views looked up above must exist before this call.
			loadingTask();      //开启异步任务
			
		    
		    initialized=1;      //初始化成功标志
		}
		

		//当用户点击简介的时候，开始展开图的大小也要变化。
		intro_open.setOnClickListener(new OnClickListerenIntro());
		//点击简介内容也会展开和收起来
		intro.setOnClickListener(new OnClickListerenIntro());
		//添加单击事件监听器
		gallery.setOnItemClickListener(new OnItemClickListenerGallery());
		//设置下载按钮的监听事件
		img_download.setOnClickListener(new OnClickListerenDownload());
		//设置购买按钮的监听事件
		img_buy.setOnClickListener(new OnClickListerenBuy());
		//设置删除按钮的监听事件，只针对应用，同时也要做取消下载和删除记录
		img_delect.setOnClickListener(new OnClickDownloadDelect());
		//刷新按钮
		button_refresh.setOnClickListener(new View.OnClickListener() {
			
			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View v) {
				Toast.makeText(DetailedInterfaceActivity.this, "正在刷新", Toast.LENGTH_SHORT).show();
				// Resetting the flag lets the nested onCreate call repeat view lookup and loading.
				// The click listeners are then attached again, replacing these.
				initialized = 0;
				tv_refresh.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				// The progress layout stays visible until the async callback hides it, whatever
				// the outcome.
				re_pro.setVisibility(View.VISIBLE);
				onCreate(savedInstanceState);
			}
		});
		
	}
	
	/**
	 * 开启异步任务，加载数据
	 */
	@SuppressWarnings("unchecked")
	private void loadingTask() {
		
		// Without a network the content is made INVISIBLE, so it keeps its space, and the refresh
		// text and button are shown instead of loading.
		if(!HttpUtil.isNetworkConnected(DetailedInterfaceActivity.this)) {
			Toast.makeText(getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
			linlay_res.setVisibility(View.INVISIBLE);
			tv_refresh.setVisibility(View.VISIBLE);
			tv_refresh.setText("请检查网络连接");
			button_refresh.setVisibility(View.VISIBLE);
			re_pro.setVisibility(View.GONE);
		} else {
			// 传一个id进去
			// 执行异步任务需要使用new和execute(execute方法可以带参数）
			AsyncTask asyncTask = new AsyncTask() {
				@Override
				protected Object doInBackground(Object... arg0) {
					// The returned map is expected to hold "resource" and "detailedreslist". A
					// null map sends onPostExecute to the refresh branch.
					detailMap = ResourceDao.getDetailResource
							(DetailedInterfaceActivity.this,message,res_id);
					return detailMap;
				}
				@SuppressWarnings("unchecked")
				@Override
				protected void onPostExecute(Object result) {
					// Every view update below runs on the main thread, and only when the fetch
					// returned a map.
					if(detailMap!=null){
						resource= (Resource) detailMap.get("resource");
						// 获取详细资源列表
						detailedreslist= (List<DetailResource>) detailMap.get("detailedreslist");
					    // 加载图片
						Handler handler_pic=new Handler();
						// LoadPicture is posted, so it runs after this callback returns. The next
						// line shows at once whatever bitmap ImageResource returns for the same
						// path.
						handler_pic.post(new LoadPicture(img_png,resource.getPicture()));
						img_png.setImageBitmap(ir.getBitmap(resource.getPicture()));
						
						//通过资源属性设置资源信息
						//判断是需要登陆还是需要注册
						isneedregister = resource.getNeedregister();
						// Support code 0 hides both device icons, 1 hides pad (phone only) and 2
						// hides phone (pad only). Any other value leaves both visible.
						int support = resource.getSupport();
						if(support == 0) {						//不支持
							pad.setVisibility(View.GONE);
							phone.setVisibility(View.GONE);
						} else if(support == 1) {				//支持手机
							pad.setVisibility(View.GONE);
						} else if(support == 2) {				//支持平板
							phone.setVisibility(View.GONE);
						}
						title.setText(resource.getResourcename());
						type.setText(resource.getCategory().getCategoryname());
						// 应用的布局不同，因此需要分别处理。
						if(type.getText().equals("应用") && detailedreslist!=null && detailedreslist.size()>0){
							reLayout.setVisibility(View.VISIBLE);
							//详情界面的gallery的高度
							View view=(View)findViewById(R.id.gallery_detailed_view);
							float density = getResources().getDisplayMetrics().density;
							ViewGroup.LayoutParams lp= view.getLayoutParams();
							// 55 density-independent units converted to pixels. For example,
							// density 2.0 gives 110 px.
							lp.height=(int)(55*density);
							//获取apk下载记录，也就是在记录表中有几条相关的apk记录。
							//这里的记录和DownloadRecord表中的记录进行查询，因为DownLoadRecord能保证一个资源下载一个
							drh = new DownloadRecordHandler(getApplicationContext());
							// Looks up by the first detail item's id, the same key that the pause,
							// start and delete listeners use.
							record=drh.queryRecordByDetailId(detailedreslist.get(0).getId());
							drh.close();
							// 如果记录为空，需要下载。
							// 但是要考虑，没点过“下载“与点过下载但是没下载完成应该放到一起判断
						   //注意一定要进行两次判断，由于在apk已安装的时候num的值时-1000
                          if(record!=null &&-1000 == record.getNum()){
                        	  // The installed case is tested first because an installed record is
                        	  // non-null too. Otherwise it would fall into the progress branch.
                        	  installed();
						  } else if(record!=null){   //下载提示
							  	// index is the task's position in the apk queue and queued tells
							  	// whether it was found. daa stays null when it was not.
							  	int index=0;
							  	boolean queued=false;
							  	DownloadAPKAsyncTask daa = null;
							  	// 有一个下载记录，但是需要判断是不是在开启的任务中，是开启的，状态是下载中||等待
							  	if(session.get("downloadApkList")!=null){
							  		List<DownloadAPKAsyncTask>list=(List<DownloadAPKAsyncTask>)session.get("downloadApkList");
							  		int len=list.size();
							  		// Linear search by detail id; the first match wins and the
							  		// loop stops.
							  		for(int i=0;i<len;i++){
							  			if(list.get(i).getId()==detailedreslist.get(0).getId()){
							  				daa=list.get(i);	
							  				index=i;
							  				queued=true;
							  				break;
							  			}
							  		}
							  	}
							  	// Percent of bytes done, computed in double before the int cast.
							  	// For example, 512 of 2048 gives 25, while plain int math would
							  	// give 0 for any part below the whole.
							  	int progress=(int)(record.getDownload_volume()*100.0/record.getVolume());
							  	 
									
							  	// 如果queued为true，就需要判断，index是否为0，位于列表首位的是下载中，其余的是
									// 等待。
								if(queued){
									// Position 0 in the queue is the running task; any later
									// position is waiting its turn.
									if(index==0){
										// 下载中
										liLayout_play.setVisibility(View.VISIBLE);
										// 显示信息进度条信息
										proBar.setProgress(progress);
										teView_progress.setText(String.valueOf(progress)+"%");
										station.setText("下载中");
										// 把进度条信息传给下载任务
										daa.setBar(proBar);
										daa.setText(teView_progress);
										img_playorwait.setImageDrawable(ir.getDrawable(getResources(),
														R.drawable.pause));
										img_playorwait.setOnClickListener(click_pause);
									}else {
										// 等待下载
										liLayout_play.setVisibility(View.VISIBLE);
										// 显示信息进度条信息
										proBar.setProgress(progress);
										teView_progress.setText(String.valueOf(progress)+"%");
										station.setText("等待中");
										// 把进度条信息传给下载任务
										daa.setBar(proBar);
										daa.setText(teView_progress);
										img_playorwait.setImageDrawable(ir.getDrawable(getResources(),
														R.drawable.wait));
										img_playorwait.setOnClickListener(click_pause);
									}
								}else{
									// 暂停状态，有数据库记录，但是没有在下载中
									liLayout_play.setVisibility(View.VISIBLE);
									// 显示信息进度条信息
									proBar.setProgress(progress);
									teView_progress.setText(String.valueOf(progress)+"%");
									station.setText("已停止");
									// A record exists but no task holds it, so the row shows its
									// saved percent and a click restarts it through click_start.
									img_playorwait.setOnClickListener(click_start); 
								}
							 
						  } else {
		            			// 可以下载
		            			needDownload();
						  }
						}
						//添加课件大小
						bigandsmall.setText(StringHandle.getVolume(
								resource.getSequence()));
						ratingbar.setRating(resource.getScore());
						download_num.setText("("+StringHandle.getDownloadNum(
								resource.getCountdownload())+")");
						// price is the list price and cost is what the user pays. For example,
						// price 5 with cost 0 shows the time-limited free badge and both amounts.
						// Combinations matching no branch, such as cost above price, leave these
						// views as laid out.
						float price=resource.getPrice();
						float cost=resource.getCost();
						if(price==0&&cost==0){                //免费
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
						
						// Three parallel arrays sized to the detail count. course[i] becomes "i+1.
						// name", with "###" appended when a download record already exists for
						// that item.
						course=new String[detailedreslist.size()];
						volume=new String[detailedreslist.size()];
						id_detailed=new int[detailedreslist.size()];
						drh=new DownloadRecordHandler(DetailedInterfaceActivity.this);
						for(int i=0;i<detailedreslist.size();i++){
							id_detailed[i]=detailedreslist.get(i).getId();
							course[i]=String.valueOf(i+1)+". "+detailedreslist.get(i).getOldname();
							volume[i]=StringHandle.getVolume(
									detailedreslist.get(i).getVolume());
							// The "###" suffix is what SelectAdapter and the dialog use to show an
							// item as already queued and skip it when selecting.
							if(drh.isHaveDownloadRecord(detailedreslist.get(i).getId())){
								course[i]=course[i]+"###";
							}
						}
						drh.close();
						
						//处理Gallery图片
						imagepath=resource.getScreenshot().split(";");
						
						//定义一个HashMap的列表
						List<Map<String,Object>>items=new ArrayList<Map<String,Object>>();
						//生成动态数组,并且添加数据到动态数据
						for(int i=0;i<course.length;i++){
							// Builds one map per chapter under "textItem"; this list is not passed
							// to any adapter here.
							Map<String,Object> map=new HashMap<String,Object>();
							map.put("textItem", course[i]);
							items.add(map);
						}
						
						//为Gallery设置适配器
						baseadapter=new GarlleyBaseAdapter();
						// After the adapter is set, the update runnable is posted to refresh the
						// gallery repeatedly, so screenshots fetched later get shown.
						gallery.setAdapter(baseadapter);
						//开启线程
						handler_gallery.post(update);
						//显示布局，取消显示按钮，停止更新
						linlay_res.setVisibility(View.VISIBLE);
						tv_refresh.setVisibility(View.GONE);
						button_refresh.setVisibility(View.GONE);
		}else{
						//显示按钮，取消刷新布局，停止更新
						linlay_res.setVisibility(View.INVISIBLE);
						tv_refresh.setVisibility(View.VISIBLE);
						button_refresh.setVisibility(View.VISIBLE);
		}
					// Hidden on both success and failure, so the user sees either content or the
					// refresh button.
					re_pro.setVisibility(View.GONE);		//隐藏进度条
				}	
			};
			// Starts the fetch; all the UI work above happens later in onPostExecute.
			asyncTask.execute();
		}
		
	}
	
	/****************************
	 * 下载
	 */
	String[] course=new String[0];     //课件的名字
	String[] volume=new String[0];     //课件的大小
	int[] imageIds=new int[0];
    String[] imagepath=new String[0];  //图片的地址
    /**
     * Index of the next gallery position whose image is fetched with LoadPicture. getView advances
     * it only when asked for exactly that position, so each position is fetched once and in order.
     */
    int pic=0;     //设置第几个图片
    /**
     * Number of times update has rescheduled itself in the current round, from 0 to 20.
     */
    int count=0;  //设置更新gallery中显示图片的次数
    /**
     * Shared image cache read by the adapters and emptied of screenshot bitmaps in onDestroy.
     */
    ImageResource ir=ImageResource.getImageResource();
    BaseAdapter baseadapter;

	/**
	 * Filled in the background thread and read in onPostExecute. The fetch replaces this initial
	 * empty map.
	 */
	Map<Object,Object> detailMap=new HashMap<Object,Object>();             //得到返回的map
	List<DetailResource> detailedreslist=new ArrayList<DetailResource>();    //得到资源的详细列表
    Resource resource;                                       //application得到一个资源
    int res_id;                                              //从上个界面传过来的id
    int[] id_detailed=new int[0];                            //资源的详细id列表
    SharedPreferences sp;
    
    
	//一个不断更新的线程
	Handler handler_gallery;
	/**
	 * Each run refreshes the gallery and reschedules with a growing delay: 500, 1000 and so on up
	 * to 10000 ms. That makes 21 runs over about 105 s, after which count goes back to 0 so a
	 * later post starts a new round.
	 */
	Runnable update=new Runnable() {
		@Override
		public void run() {
			//通知Gallery进行更新
			baseadapter.notifyDataSetChanged();
			//每次延迟500+500*count毫秒
			if(count<20){
			 // Delay grows by 500 ms per run. For example, count 3 gives 2000 ms.
			 handler_gallery.postDelayed(update, 500+count*500);
			 count++;
			}else{
			 // Ends the round; this also drops any copy of update still queued.
			 handler_gallery.removeCallbacks(update);
			 count=0;//恢复线程的基本
			}
		}
	};
	
	/*************************
	 * 详细界面下载
	 */
	boolean bool_check=false;         //是否做出选择，在Dialog的DetailedInterface中使用
	RelativeLayout reLayout;       //应用的下载布局
	LinearLayout liLayout_download,liLayout_play;  //应用和其他的布局模块,分别为“下载”，“进度条，进度，取消”的
	ImageView apk_image;                //安卓标志。下载，已安装
	TextView apk_text;                  //安卓标志。下载，已安装

	/**
	 * 对外暴露OnClickDownload点击事件的方法
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void onClickDownload(){
		// Reset first so a storage choice from an earlier click cannot carry over.
		site=-1;
    	// Record volume is the resource sequence times 1024. For example, 300 gives 307200, and
    	// the progress percent is later taken against this value.
    	int length=resource.getSequence()*1024;
    	// Storage codes for the apk path: 1 internal, 2 SD card, 3 and 4 not enough space. Any
    	// other code leaves site at -1 and nothing is queued.
    	int flag=StringHandle.getMemoryConditionApk(this,length);
		System.out.println("下载应用时 flag = " + flag);
    	
    	// An empty detail list is checked before the storage code, so the "not found" dialog wins
    	// even when space is available.
    	if (detailedreslist.size()==0) {       //apk资源不存在下载
    		site=-1;
    		AlertDialog.Builder builder=new AlertDialog.Builder(DetailedInterfaceActivity.this);
    		String text ="该资源不存在，请稍后再试！";
    		builder.setTitle("下载提示").setMessage(text).setPositiveButton("确定", 
    				new DialogInterface.OnClickListener() {
    			@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		} else if(1==flag) {          //内部存储
			site=1;
		} else if (2==flag) {     //SD卡
			site=0;
		} else if (3==flag || 4==flag) {         //SD卡空间不足  内存不足
			AlertDialog.Builder builder=new AlertDialog.Builder(DetailedInterfaceActivity.this);
    		String text=null;
    		text="内存不足，请清理后再下载！";
    		builder.setTitle("下载提示").setMessage(text).setPositiveButton("确定", 
    				new DialogInterface.OnClickListener() {
    			@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
		}
    	// Only a chosen site switches the row to progress and creates a record and task.
    	if(site != -1) {
    		//设置界面
    		liLayout_download.setVisibility(View.GONE);
    		liLayout_play.setVisibility(View.VISIBLE);
    		proBar.setProgress(0);
    		teView_progress.setText("0%");
    		station.setText("下载中");
    		img_playorwait.setImageDrawable(ir.getDrawable(getResources(),R.drawable.pause));
    		img_playorwait.setOnClickListener(click_pause);
    		img_delect.setOnClickListener(new OnClickDownloadDelect());
			// num holds the cost times 100, for example 150 for a cost of 1.5, as an int. -1000 is
			// the value read elsewhere as installed.
			record=new DownloadRecord();
			record.setDetail_id(detailedreslist.get(0).getId());
			record.setLocal("");
			record.setSite(site);
			record.setVolume(length);
			record.setTitle(detailedreslist.get(0).getOldname());
			record.setDownload_volume(0L);
			record.setNum((int)(resource.getCost()*100));
			// The record is stored before the task is made, so a later lookup by detail id finds
			// it while the download runs.
			DownloadRecordHandler dh=new DownloadRecordHandler(DetailedInterfaceActivity.this);
			dh.insert(record);
			dh.close();
			// Cleared so another click on the icon cannot create a second record for the same apk.
			img_download.setOnClickListener(null);
			/*
			 * 判断apkList是否为空，如果为空，就开启后台任务
			 */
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
			// The task gets the detail id and the record's local path, "" here. Its getId is
			// matched against detail ids by the pause and delete listeners.
			DownloadAPKAsyncTask daat=new DownloadAPKAsyncTask(record.getDetail_id(),
					     record.getLocal(),resource);
			daat.setBar(proBar);
			daat.setText(teView_progress);
			list.add(daat);
			session.put("downloadApkList", list);
			if(startNow){
				list.get(0). execute();
			}
		}
	}

	/**
	 * 设置应用下载，已下载，已安装
	 */
	public void needDownload(){
		//“下载”按钮有效     //下载
		liLayout_play.setVisibility(View.GONE);
		// Both the row and the icon start a download through onClickDownload.
		liLayout_download.setVisibility(View.VISIBLE);
		apk_text.setText("下载");
		apk_image.setImageDrawable(ir.getDrawable(getResources(),R.drawable.download));
		OnClickDownloadBox odb=new OnClickDownloadBox();
		liLayout_download.setOnClickListener(odb);
		img_download.setOnClickListener(odb);
	}
	//已安装
	public void installed(){
		//“下载”按钮无效
		liLayout_play.setVisibility(View.GONE);
		liLayout_download.setVisibility(View.VISIBLE);
		apk_text.setText("已安装");
		// The icon stops responding, so an installed apk cannot be queued again from it.
		img_download.setOnClickListener(null);
		apk_image.setImageDrawable(ir.getDrawable(getResources(),R.drawable.arrow_right));
	}
	/**
	 * 点击事件监听器被替换
	 */
	View.OnClickListener click_pause=new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			// Runs only after a task was queued, so the session list is expected to exist here.
			List<DownloadAPKAsyncTask> list=(List<DownloadAPKAsyncTask>)session.get("downloadApkList");
			// The row switches to stopped and its next click goes to click_start, before the task
			// is removed.
			station.setText("已停止");
			img_playorwait.setImageDrawable(ir.getDrawable(getResources(),R.drawable.play));
			img_playorwait.setOnClickListener(click_start);
			// 如果是在下载中，可以取消下载
			int len=list.size();
			// Removes this apk's task from the queue and stops it. The loop breaks right after the
			// removal, so the shrunken list is not indexed further.
			for(int i=0;i<len;i++){
				if(list.get(i).getId()==detailedreslist.get(0).getId()){
					DownloadAPKAsyncTask dat= list.get(i);
					list.remove(dat);
					dat.stop();
					break;
				}
			}
		}
	};
	View.OnClickListener click_start=new View.OnClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			// 点击后，点击事件会被消除
			if(detailedreslist==null|| detailedreslist.size()<=0)
				return;
			// Both listeners are cleared first so repeated taps cannot queue the same apk twice.
			// The pause listener is attached again at the end.
			img_playorwait.setOnClickListener(null);
			img_download.setOnClickListener(null);
			List<DownloadAPKAsyncTask> list;
			boolean startNow=false;
			if(session.get("downloadApkList")!=null){
				list=(List<DownloadAPKAsyncTask>)session.get("downloadApkList");
				if(list.size()==0){
					startNow=true;
				}
			}else{
				list=new ArrayList<DownloadAPKAsyncTask>();
	            startNow=true; 
			}
			drh=new DownloadRecordHandler(DetailedInterfaceActivity.this);
			// The record is read again so the new task starts from the local path stored for it.
			record=drh.queryRecordByDetailId(detailedreslist.get(0).getId());
			drh.close();
			DownloadAPKAsyncTask daat=new DownloadAPKAsyncTask(record.getDetail_id(),
					record.getLocal(),resource);
			list.add(daat);
			daat.setBar(proBar);
			daat.setText(teView_progress);
			station.setText("下载中");
			session.put("downloadApkList", list);
			// Like the first start, the new task is executed only when the queue was missing or
			// empty.
			if(startNow){
				list.get(0).execute();
			}
			img_playorwait.setImageDrawable(ir.getDrawable(getResources(),R.drawable.pause));
			img_playorwait.setOnClickListener(click_pause);
			
		}
	};
	
	
	/**
	 * 查询购买状态并做相应处理
	 * @param num
	 * 0 选择查看
	 * 1 购买
	 */
	public void isBuySucceed(final int num,final String uel){
		// This network query runs in the background. Answer codes: 0 logged out, 1 missing or
		// withdrawn, 2 free, 3 balance too low, 4 already bought, 5 bought now.
		final int id=resource.getId();
		// num 0 means play the item at uel once access is confirmed, and num 1 means a plain
		// purchase. json stays null when the query throws, and that is shown as a network toast.
		new AsyncTask<Object, Object, Object>(){
			JSONObject json=null;
			@Override
			protected Object doInBackground(Object... params) {
				try {
					json=ResourceDao.queryBuyResource(id,0);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Object result) {
				if(json==null){
					Toast.makeText(DetailedInterfaceActivity.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
				}else{
					try {
						// A missing "flag" key throws JSONException, which is caught below, so
						// nothing is shown.
						int flag=json.getInt("flag");
						//注册用户掉线，更新session
						if(flag==0){
							Toast.makeText(DetailedInterfaceActivity.this, "您已掉线,请从新登陆", Toast.LENGTH_SHORT).show();
							IntentRegisterEnter();
						}
						else if(flag==1){                         //当选择时就提示已经下架或不存在
							Toast.makeText(DetailedInterfaceActivity.this, "您购买的内容不存在或已下架", Toast.LENGTH_SHORT).show();
						}
						else if(flag==2){                         //可以进行选择资源或者是已经购买
							if(num==0){                          //选择就播放
								callWhatPlayer(type.getText().toString(),uel);
							}else{
								Toast.makeText(DetailedInterfaceActivity.this, 
										"此内容免费，无需购买", 
										Toast.LENGTH_SHORT).show();
								// Flag 2 lifts the purchase block in OnClickListerenDownload,
								// which allows downloads only when the flag is 2 or more.
								resource.setFlag(2);
							}
				
						}
						else if(flag==3){                                 //余额不足，需要去充值
							needVorcher();
						}
						else if(flag==4){                           
							if(num==0){                          //选择就播放
								callWhatPlayer(type.getText().toString(),uel);
							}
							else if(num==1){                            //购买就提示已购买
								Toast.makeText(DetailedInterfaceActivity.this, "您已经购买过此内容或包含此内容的套餐", Toast.LENGTH_SHORT).show();
								resource.setFlag(2);
							}
						}
						else if(flag==5){
							if(num==0){                          //选择就播放
								callWhatPlayer(type.getText().toString(),uel);
							}
							Toast.makeText(DetailedInterfaceActivity.this, "购买成功", Toast.LENGTH_SHORT).show();
							resource.setFlag(2);
							Users user=(Users)TorneniaSession.getSession().get("user");
							// The session user's balance is lowered locally by the cost. For
							// example, 10.0 less 2.5 leaves 7.5.
							user.setBalance(user.getBalance()-resource.getCost());
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}.execute();
	}
	
	
	/************************************
	 * 购买
	 */
	ImageView img_buy;                    //购买按钮
    
	/**
	 * 注册登录模块
	 */
	public void IntentRegisterEnter(){               //提示登录或注册
	// Three buttons: cancel does nothing, while register and login each open their screen with
	// "isfinish" set to 1.
	AlertDialog.Builder 
	dialog=new AlertDialog.Builder
	(DetailedInterfaceActivity.this);
	dialog.setTitle("提示").setMessage("请先登录或注册").setNegativeButton("取消",new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			//取消啥也不用做
		}}).setNeutralButton("注册",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton){
				Intent intent=new Intent();
				intent.setClass(DetailedInterfaceActivity.this, RegisterActivity.class);
				Bundle b=new Bundle();
				b.putInt("isfinish", 1);
				intent.putExtras(b);
				startActivity(intent);
			}
	}).setPositiveButton("登录", new DialogInterface.OnClickListener(){
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent=new Intent();
			intent.setClass(DetailedInterfaceActivity.this, RegisterEnterActivity.class);
			Bundle b=new Bundle();
			b.putInt("isfinish", 1);
			intent.putExtras(b);
			startActivity(intent);
			}
	}).create().show();	
	}
	
	/**
	 * 余额不足时提示充值
	 */
	public void needVorcher(){
		 // The top-up button opens VoucherCenterActivity; cancel just closes the dialog.
		 AlertDialog.Builder ad=new AlertDialog.Builder(DetailedInterfaceActivity.this);
		 ad.setTitle("您的余额不足，是否充值？").setNegativeButton("取消",new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//取消啥也不用做
			}
				
		}).setPositiveButton("充值", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int whichButton){
				Intent intent=new Intent();intent.setClass(DetailedInterfaceActivity.this, VoucherCenterActivity.class);startActivity(intent);
			}		    	 
	}).show();	
	}
	
	
	
	/**
	 * 点击播放按钮后的处理，
	 * 判断是什么资源，并调用相应播放资源
	 * @param name 资源的类型
	 * @param url  资源的地址
	 */
	public void callWhatPlayer(String name,String url){
		// Chooses by the displayed type label. "视频" plays video and "音频" plays audio; "应用" and any
		// other label do nothing.
		if(name.equals("视频")){           			//视频资源
			PlayMp4(url);
		} else if(name.equals("音频")){ 				//音频资源
			PlayMp3(url);
		} else if(name.equals("应用")){                //应用资源
			;
		}
	}

	/**
	 * 点击课件后的处理，
	 * 对课件播放
	 * @param url
	 */
	public void PlayMp4(String url){								//加入mp4播放
		// The relative path is appended to a fixed upload base and typed video/mp4, so the system
		// chooses a player. startActivity throws ActivityNotFoundException when no activity
		// handles it.
		Intent it=new Intent(Intent.ACTION_VIEW);
		Uri uri=Uri.parse("http://courseware.example/upload/"+url);
		it.setDataAndType(uri, "video/mp4");
		startActivity(it);
	}
	
	/**
	 * 点击课件后的处理，
	 * 对课件播放
	 * @param url
	 */
	public void PlayMp3(String url){
		 Intent it = new Intent(Intent.ACTION_VIEW);
         Uri uri = Uri.parse("http://courseware.example/upload/"+url);
         it.setDataAndType(uri, "audio/mp3");
         // The explicit component sends the intent only to that music activity; a device without
         // it lets the system pick, as for video.
         it.setComponent( new ComponentName("com.android.music","com.android.music.MediaPlaybackActivity"));
         // resolveActivity returns null when no installed activity matches the explicit component.
         if(it.resolveActivity(getPackageManager())==null){
        	 it.setComponent(null);
         }
         startActivity(it);   
	}
		/**************************************
		 * 选择下载课件的对话框列表适配器
		 * 
		 */
		class SelectAdapter extends BaseAdapter{
			/**
			 * Receives the activity's own course array, so "###" marks added by queueDownloads
			 * show after notifyDataSetChanged. value is the dialog's selection array.
			 */
			String[] course;
			boolean[] value;
			SelectAdapter(String[] course,boolean[] value){
				this.course=course;
				this.value=value;
			}
			@Override
			public int getCount() {
				return course.length;
			}

			@Override
			public Object getItem(int position) {
				// Returns the position itself; the dialog listeners use which and the shared
				// arrays, not this item.
				return position;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row is inflated on every call and convertView is not reused.
				LayoutInflater inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View v=inflater.inflate(R.layout.select_layout,null);
				TextView tv_install=(TextView)v.findViewById(R.id.select_black_7531);
				tv_install.setTextColor(Color.BLUE);
				TextView tv_volume=(TextView)v.findViewById(R.id.select_volume_7534);
				ImageView box=(ImageView)v.findViewById(R.id.select_checkBox_7533);
				int len=0;
				// Text is cut at the first "#". For example, "2. Name###" shows as "2. Name".
				if(course[position].indexOf("#")==-1){
					len=course[position].length();
				}else{
					len=course[position].indexOf("#");
				}
				tv_install.setText(course[position].subSequence(0, len));
				tv_volume.setText("("+volume[position]+")");
				// Three states: already queued ("###") beats selected, which beats unselected.
				if(-1!=course[position].indexOf("###")){               //已在下载列表中
					box.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.selected_aready));
				}else if(value[position]){
					box.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.selected_true));
				}else{
					box.setImageDrawable(ir.getDrawable(getResources(),
					R.drawable.selected_false));
				}
				return v;
			}
			
		}
	  //给Gallery适配数据
		public class GarlleyBaseAdapter extends BaseAdapter {
			@Override
			public int getCount() {
				// Count follows imagepath, which loadingTask fills from the semicolon-separated
				// screenshot string.
				return imagepath.length;
			}
			@Override
			public Object getItem(int position) {
				return imagepath[position];
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				//建立一个ImageView做为一项
				ImageView imageView=new ImageView(DetailedInterfaceActivity.this);
				//设置背景
				imageView.setBackgroundResource(R.drawable.bg_yt);
				// Only the position equal to pic starts a fetch, which then advances pic. For
				// example, the first bind of position 0 fetches it and sets pic to 1, while other
				// positions show the cached bitmap and are rebound by the update runnable's
				// refreshes.
				if(pic==position){
					Handler handler_pic=new Handler();
					handler_pic.post(new LoadPicture(imageView,imagepath[position]));
					pic++;
				}else{
					imageView.setImageBitmap(
							ir.getBitmap(imagepath[position]));
				}
				//设置缩放样式 
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				//设置布局参数
				//手机屏幕宽度的一半
				int width = DetailedInterfaceActivity.this
				   .getWindowManager().getDefaultDisplay().getWidth()/2;
				// Each cell is half the screen width wide and 1.5 times that tall. For example, a
				// 720 px screen gives 360 by 540.
				imageView.setLayoutParams(new Gallery.LayoutParams(width,width*3/2));
				return imageView;
			}
	}
	/*****************************************************
	 * Gallery的点击监听器
	 *
	 */
	
	
	public class OnItemClickListenerGallery implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The viewer gets the tapped position and the whole path array, so it can page through
			// all the screenshots.
			Intent intent=new Intent();
			intent.setClass(DetailedInterfaceActivity.this,GarrleyImageScroll.class);
			Bundle bundle=new Bundle();
			bundle.putInt("position", position);
			bundle.putStringArray("path", imagepath);
			intent.putExtras(bundle);
			startActivity(intent);
		}
	}
	/*****************************
	 * 回收截图占用的内存
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// The refresh runnable is removed before bitmaps are recycled. Each recycled bitmap is
		// also removed from the cache so no later lookup returns it.
		handler_gallery.removeCallbacks(update);
		for(int i=0;i<imagepath.length;i++){
			if(ir.getBitmap(imagepath[i])!=null){
				ir.getBitmap(imagepath[i]).recycle();
				ir.removeBitmap(imagepath[i]);
			}
		}
		super.onDestroy();
	}
	/**
	 * 回到前台时的回调函数
	 */
	@Override
	protected void onResume() {
		//设置当前上下文
		session.put("current_context",this);
		//删除apk文件
		DownloadRecordHandler drh=new DownloadRecordHandler(DetailedInterfaceActivity.this);
		// Runs on every return to the front, right after this activity is stored under
		// "current_context", with a handler opened and closed around this one call.
		drh.deleteApkFile();
		drh.close();
 		super.onResume();
	}
	/**************************************************************
	 * 系统回退
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen and consumes the key; other keys keep default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * 点击展开简介和收缩简介
	 *
	 */
	public class OnClickListerenIntro implements View.OnClickListener{
		@SuppressWarnings("deprecation")
		@Override
		public void onClick(View v) {
			// First click: open is 0, so the intro wraps its content, the label becomes "收起" and
			// open becomes 1. The next click sets a fixed 60 px height (raw pixels) and the label
			// "展开".
			ViewGroup.LayoutParams lp=intro.getLayoutParams();
			int height=0;
			if(open%2==0){
				height=android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
				intro_open.setText("收起");
				img_openclose.setBackgroundResource(R.drawable.arrows_up);
			}else if(open%2==1){
				height=60;
				intro_open.setText("展开");
				img_openclose.setBackgroundResource(R.drawable.arrows_down);
			}
			lp.height=height;
			intro.setLayoutParams(lp);
			open++;
		}

		
	}
	
	/**
	 *    下载按钮的点击监听，课件弹出选择下载的对话框
	 */     
	public class OnClickListerenDownload implements View.OnClickListener{
		/**
		 * Checks run in order: network, then login when isneedregister is 1, then the purchase
		 * flag. Only after that does it choose between the apk path and the chapter dialog.
		 */
		@Override
		public void onClick(View v) {
			//判断是否有网络连入，以及是否需要注册，如果需要注册且未注册，到注册界面。
			if(!HttpUtil.isNetworkConnected(DetailedInterfaceActivity.this)) {
				Toast.makeText(DetailedInterfaceActivity.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			} else if((!UsersDao.isRegisterEnter(DetailedInterfaceActivity.this) &&
					isneedregister == 1)) {
				IntentRegisterEnter();
			} else {
				//获取资源的状态，
				int flag=resource.getFlag();
				// A flag below 2 means the item is not yet unlocked, and isBuySucceed sets it to
				// 2.
				if (2>flag) {
					 AlertDialog.Builder ad=new AlertDialog.Builder
					 (DetailedInterfaceActivity.this);
					 ad.setTitle("下载提示").setMessage("下载此课件需要购买，请先购买再下载此课件！").setNegativeButton("返回",new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//取消啥也不用做
						}
					}).create().show();
					//否则，可以下载
				} else {
					if(type.getText().equals("应用")) {
						onClickDownload();
					} else {
						AlertDialog.Builder builder=new AlertDialog.Builder(DetailedInterfaceActivity.this);
						builder.setTitle("请选择要下载的课件");
						// bol runs parallel to course. drs and nums are rebuilt from it after each
						// change, with nums holding 1-based chapter numbers.
						final boolean[] bol=new boolean[course.length];
						final List<DetailResource> drs=new ArrayList<DetailResource>();
						final List<Integer> nums=new ArrayList<Integer>();
						Arrays.fill(bol,false);
						final SelectAdapter sa=new SelectAdapter(course,bol);
						builder.setAdapter(sa,new android.content.DialogInterface.OnClickListener() {
							@SuppressWarnings("rawtypes")
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//点击列表项时不关闭对话框
								try {  
		                             // Setting the platform Dialog's private mShowing to false
		                             // makes the automatic dismiss after a click act as if the
		                             // dialog were already hidden, so it stays open. If the field
		                             // is not found, the exception is printed and the dialog
		                             // closes as usual.
		                             Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing" );  
		                             field.setAccessible(true );  
		                             field.set(dialog, false );  
		                         } catch (Exception e) {  
		                             e.printStackTrace();  
		                         }  
								
								// Items already marked "###" ignore taps, and their bol entry
								// stays false.
								if(-1==course[which].indexOf("###")){
									bool_check=false;
									bol[which]=!bol[which];
									sa.notifyDataSetChanged();
									// removeAll on the list itself empties it before it is rebuilt
									// from bol.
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
						}).setPositiveButton("下载", new DialogInterface.OnClickListener() {
							@SuppressWarnings("unchecked")
							@Override
							public void onClick(DialogInterface dialog, int which) {
								//恢复对话框的关闭
								try {  
		                             Field field = dialog.getClass().
		                             getSuperclass().
		                             getDeclaredField("mShowing" );  
		                             field.setAccessible(true );  
		                             // mShowing is set back to true so this button's click closes
		                             // the dialog normally.
		                             field.set(dialog, true );  
		                         } catch (Exception e) {  
		                             e.printStackTrace();  
		                         }  
								if(bool_check){
									//判断内存容量，是否要进行下载
									int len=drs.size();
									// Total volume of the picked chapters, summed as an int and
									// passed for the storage check.
									int vo=0;
									for(int i=0;i<len;i++){
										vo+=drs.get(i).getVolume();
									}
									//根据资源的大小，获取存储的位置
									int flag=StringHandle.getMemoryCondition(DetailedInterfaceActivity.this,vo);
									if (flag==0) {                                     //0手机内存不足
										AlertDialog.Builder builder=new AlertDialog.Builder(DetailedInterfaceActivity.this);
										String text;
										text="手机内存不足，请清理后再下载！";
										builder.setTitle("下载提醒").setMessage(text).setPositiveButton("确定", 
												new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).create().show();
									} else if(1==flag) {                               //1内部存储
										site=1;
									} else if (2==flag) {                              //SD卡空间不足
										AlertDialog.Builder builder=new AlertDialog.Builder(DetailedInterfaceActivity.this);
										String text;
										text="SD卡空间不足，是否下载到手机上？";
										builder.setTitle("下载提醒").setMessage(text)
										.setPositiveButton("是", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// The choice is made inside the second dialog, so
													// queueDownloads runs here rather than through the
													// site check below.
													site=1;
													queueDownloads(drs,nums);
													dialog.dismiss();
												}							
										}).setNegativeButton("稍后清理SD卡", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).create().show();
									} else if(3==flag) {                             //3 SD卡
										site=0;
									} else if (4==flag) {                           //4SD卡内存不足
										AlertDialog.Builder builder=new AlertDialog.Builder(DetailedInterfaceActivity.this);
										String text;
										text="SD卡内存不足，请清理后再下载！";
										builder.setTitle("下载提示").setMessage(text).setPositiveButton("确定", 
												new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										}).create().show();
									}
									// site is still -1 unless the code was 1 or 3; in that case no
									// records or tasks are created here (for code 2, 是 queues them).
									if(-1!=site){
										queueDownloads(drs,nums);
									}
									// bool_check is reset so the next dialog starts unselected.
									bool_check=false;
								}else{
									Toast.makeText(
											DetailedInterfaceActivity.this,"您没有选择需要下载的课件",Toast.LENGTH_SHORT).show();
								}
							}
						}).setNeutralButton("全选", new DialogInterface.OnClickListener() {
							@SuppressWarnings("rawtypes")
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {  
		                             Field field = dialog.getClass().
			                             getSuperclass().
			                             getDeclaredField("mShowing" );  
		                             field.setAccessible(true );  
		                             field.set(dialog, false );  
		                         } catch (Exception e) {  
		                             e.printStackTrace();  
		                         }
		                         // Stays true only when every selectable item was already
		                         // selected. For example, with item 2 marked "###", the first
		                         // press selects 1 and 3 and the second press clears them.
		                         boolean allSelected=true;
		                         for(int i=0;i<bol.length;i++){
		                        	 if(!bol[i]&&-1==course[i].indexOf("###")){
		                        		 bol[i]=true;
		                        		 allSelected=false;
		                        	 }
		                         }
		                         if(allSelected){
		                        	 for(int i=0;i<bol.length;i++){
		                        		 if(bol[i]){
		                        			 bol[i]=false;
		                        		 }
		                        	 }
		                         }
		                         // Selection state is rebuilt the same way as after a single tap,
		                         // so the download button sees the new choice.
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
							@SuppressWarnings("rawtypes")
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Restoring mShowing lets the cancel button close the dialog.
								try {  
		                             Field field = dialog.getClass().
			                             getSuperclass().
			                             getDeclaredField("mShowing" );  
		                             field.setAccessible(true );  
		                             field.set(dialog, true );  
		                         } catch (Exception e) {  
		                             e.printStackTrace();  
		                         }
							}
						});
						builder.create().show();
					}
				}
			}
		}
		// Queues the picked chapters on the chosen site, then resets site so the next dialog
		// starts with no storage choice.
		@SuppressWarnings("unchecked")
		void queueDownloads(List<DetailResource> drs,List<Integer> nums){
			// drs and nums must have the same length and order; entry i of each describes the same
			// chapter.
			int len=drs.size();
			//生成课件下载
			Download download=new Download();
			download.setCategory(
					resource.getCategory().getCategoryname());
			download.setResource(resource.getId());
			download.setPicture(resource.getPicture());
			download.setResourcename(resource.getResourcename());
			download.setCount(detailedreslist.size());
			download.setPrice(resource.getCost());
			//每一个资源对应多条下载记录
			for(int i=0;i<len;i++){
				DownloadRecord dr=new DownloadRecord();
				dr.setDownload(download);
				dr.setDetail_id(drs.get(i).getId());
				// num here is the 1-based chapter number, unlike the apk record, where it holds
				// cost times 100.
				dr.setNum(nums.get(i));
				dr.setLocal("");
				dr.setSite(site);
				dr.setVolume(drs.get(i).getVolume());
				dr.setTitle(drs.get(i).getOldname());
				dr.setDownload_volume(0L);
				download.add(dr);
				// nums minus 1 gives the array index. The mark makes the chapter show as queued
				// and unselectable in later dialogs.
				course[nums.get(i)-1]+="###";      //给资源添加下载标识符
			}
			//写入数据库
			DownloadHandler dh=new DownloadHandler
					(DetailedInterfaceActivity.this);
			// The Download and its records are stored before any task is created for them.
			dh.insert(download);
			dh.close();
			/*
			 * 判断downloadList是否为空，如果为空，就启动第一个下载任务
			 */
			boolean startNow=false;
			List<DownloadAsyncTask> list;
			if(session.get("downloadList")!=null){
				list=(List<DownloadAsyncTask>)session.get("downloadList");
				if(list.size()==0){
					startNow=true;
				}
			}else{
				list=new ArrayList<DownloadAsyncTask>();
                    startNow=true; 
			}
			// One task per stored record, built from its detail id and local path, in the order
			// the records were added.
			for(int i=0;i<len;i++){
				DownloadAsyncTask dat=new DownloadAsyncTask(
						DetailedInterfaceActivity.this,
						download.getDownloadRecords(). get(i).getDetail_id(),
						download.getDownloadRecords().get(i).getLocal());
				list.add(dat);
			}
			session.put("downloadList", list);
			// Only the first list entry is executed, and only when the list was missing or empty.
			if(startNow){
				//执行第一个下载任务
				list.get(0). execute();
			}
			site=-1;
			Toast.makeText(
					DetailedInterfaceActivity.this,"您所选择的课件已经加入到下载列表……",Toast.LENGTH_LONG).show();
		}
	}
	

	
	/**
	 * 开启下载监听event
	 * 
	 *
	 */
	public class OnClickDownloadBox implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Used for both the download row and the icon by needDownload.
			onClickDownload();
		}
	}
	
	public class OnClickDownloadPlayOrWait implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			
		}
	}
	
	/**
	 * 取消下载监听事件
	 *
	 */
	public class OnClickDownloadDelect implements View.OnClickListener{

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {
			// The download layout is restored first, and the record is read again by its download
			// id, as the task names the file after the record was first held. Then any queued
			// task for this apk is removed, stopped and cancelled, and the record is deleted with
			// its file.
			needDownload();
			drh=new DownloadRecordHandler(DetailedInterfaceActivity.this);
			record=drh.queryRecordByDetailId(detailedreslist.get(0).getId());
			drh.close();
			// Without a stored record only the layout reset above takes effect.
			if(record!=null) {
				if(session.get("downloadApkList")!=null){
					List<DownloadAPKAsyncTask> list=(List<DownloadAPKAsyncTask>)session.get("downloadApkList");
					int len=list.size();
					for(int i=0;i<len;i++){
						if(list.get(i).getId()==detailedreslist.get(0).getId()){
							DownloadAPKAsyncTask dat= list.get(i);
							list.remove(dat);
							dat.stop();
							// cancel(true) also asks the running background work to be
							// interrupted, on top of stop().
							dat.cancel(true);
							break;
						}
					}
				}
				DownloadRecordHandler dh=new DownloadRecordHandler
					(DetailedInterfaceActivity.this);
				// Deletes the record through a separate handler opened and closed around this
				// call.
				dh.delete(record);
				dh.close();
			}
		}
	}
	/**	
	 * 点击购买后弹出对话框，显示确认信息
	 * 并通知后台
	 * 
	 */
	public class OnClickListerenBuy implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			//判断是否有网络连入
			if(!HttpUtil.isNetworkConnected(DetailedInterfaceActivity.this)) {
				Toast.makeText(DetailedInterfaceActivity.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			} else if(resource.getCost()==0){
				Toast.makeText(DetailedInterfaceActivity.this, "此课件免费，无需购买！", Toast.LENGTH_SHORT).show();
			}else if(!UsersDao.isRegisterEnter(DetailedInterfaceActivity.this)) {
				IntentRegisterEnter();
			}
			else{
				Users users=(Users)TorneniaSession.getSession().get("user");
				//弹出购买对话框
				AlertDialog.Builder odb=new AlertDialog.Builder(DetailedInterfaceActivity.this);
				// The confirmation shows the cost formatted by StringHandle.getPrice, followed by
				// "元".
				odb.setTitle("确定购买吗？").setMessage("购买此课件需要花费"+StringHandle.getPrice(resource.getCost())+"元").
				setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Purchase mode with no path, since nothing is played after buying.
						isBuySucceed(1,null);
					}
				}).create().show();
			}
		}
	}
}
