/*
 * Downloads one lesson file for a stored download record and reports how it ended. doInBackground
 * loads the record by its detail id and asks the server for the file address. It then picks an
 * SD-card or internal-storage folder and runs a FileDownloadThread on its own background thread.
 * Just before that it calls publishProgress, so a once-a-second poller in onProgressUpdate saves
 * sizes and refreshes the session's download lists while the transfer runs. onPostExecute reads
 * the shared flag field to show a login, purchase, removal, network or storage message. It then
 * either executes the next task in the session's downloadList or asks the http_binder to restart
 * the list.
 */
package r001.edu.client.dao;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.BaseAdapter;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.database.Download;
import r001.edu.client.database.DownloadHandler;
import r001.edu.client.database.DownloadRecord;
import r001.edu.client.database.DownloadRecordHandler;
import r001.edu.client.po.Users;
import r001.edu.main.face.HttpService;
import r001.edu.main.face.R;
import r001.edu.more.function.RegisterActivity;
import r001.edu.more.function.RegisterEnterActivity;

/**
 * 异步下载文件
 */
public class DownloadAsyncTask extends AsyncTask<Object, Object, Object> {
	
	Context context;
	FileDownloadThread fdt = null;
	TorneniaSession session=TorneniaSession.getSession();	
	DownloadRecord record;
	int id;
	/**
	 * File name inside the download folder; when null or empty, doInBackground generates one and
	 * saves it on the record.
	 */
	String savepath;
	/**
	 * Outcome code written by doInBackground and read by onPostExecute: the server's flag (per the
	 * comments below, 0 not logged in, 1 purchase needed, 3 withdrawn) or 8 when no address could
	 * be fetched or parsed.
	 */
	int flag;
	BaseAdapter adapter;
	Handler handler;
	
	public DownloadAsyncTask(Context context, int id,String savepath) {
		this.context=context;
		this.id = id;
		this.savepath = savepath;
		// A Handler built with no arguments binds to the Looper of the thread creating the task,
		// so the progress poller's runnables run there, not on the download thread.
		handler= new Handler();
	}

	@Override
	protected Object doInBackground(Object... object) { 
		
		String path = null;
		DownloadRecordHandler drh = new DownloadRecordHandler(context);
		record = drh.queryRecordByDetailId(id);
		drh.close();
		
		// The address query is sent 1 - register, so a record with register 0 sends 1 and one with
		// register 1 sends 0.
		int resgister = record.getDownload().getRegister();
		
		//获取资源下载地址
        JSONObject json;
		try {			
			json = ResourceDao.queryDetailResourceAddress(context.getResources().getString(R.string.message), id, 1-resgister);
			// A null reply is handled like a network failure, with flag 8.
			if(json == null){
				flag = 8;
				return null;
			}
			// Register is stored as 1 on any non-null reply, before the flag is checked, so later
			// requests for this record send 0 even if this one is refused.
			if(resgister == 0){
				DownloadHandler dh = new DownloadHandler(context);
				record.getDownload().setRegister(1);
				dh.update(record.getDownload());
				dh.close();
			}
			flag = json.getInt("flag");
			if(flag == 0 || 1 == flag || 3 == flag){
				//未登录、需要购买或资源已下架时不下载
				return null;
			}
			//拼接资源下载地址
			path = json.getString("message");
			// The server's message is a relative path appended to the fixed upload base URL.
			path ="http://downloads.example/upload/"+path;			 
			DownloadRecordHandler drh1 = new DownloadRecordHandler(context);
			if(savepath == null || savepath.equals("")){
				// The generated name keeps the remote extension, e.g. ".../upload/a/b.mp4" gives
				// getcode() + ".mp4", and is saved on the record so later runs reuse the same
				// file.
				savepath = StringHandle.getcode()+path.substring(path.lastIndexOf("."));
				record.setLocal(savepath);
				drh1.update(record);
			}
			drh1.close();
		} catch (JSONException e) {
			e.printStackTrace();
			flag = 8;
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			flag = 8;
			return null;
		}
		/**定义本地保存文件路径*/
		String dowloadDir;
			
		System.out.println(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
		// Site 0 prefers the SD card; if it is not mounted the file goes to internal storage and
		// the record is switched to site 1, so later runs and the error messages use internal
		// storage.
		if(record.getSite()==0){
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				dowloadDir = StringHandle.getSDAddress()+ "resource/";
			}else {
				dowloadDir = StringHandle.getRAMAddress(context)+ "resource/";
				//记录下载到RAM
				DownloadRecordHandler drh1 = new DownloadRecordHandler(context);
				record.setSite(1);
				drh1.update(record);
				drh1.close();
			}
		}else{
			dowloadDir = StringHandle.getRAMAddress(context)+ "resource/";			
		}
	
		// 创建文件夹
		File file = new File(dowloadDir); 
		if (!file.exists()) {
			file.mkdirs();
		}
		// An existing file with this name is left untouched; only a missing one is created empty.
		file = new File(dowloadDir + savepath); 
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
	    //开始下载
			fdt = new FileDownloadThread(path,file);
				// fdt.run() blocks this thread until the transfer ends, so the poller must be
				// scheduled first; publishProgress is called once per task, starting one polling
				// loop.
				publishProgress();
			// run() rather than start() keeps the transfer on the AsyncTask thread, so
			// onPostExecute runs only after it ends and sees the thread's final flag.
			fdt.run();
			
			return null;
	}


	@Override
	protected void onPostExecute(final Object result) {
    	// Dialogs and toasts use the context stored in the session as current_context, not the one
    	// given to the constructor.
    	final Context context = (Context)session.get("current_context");
    	if(flag == 0){
			//未登录：提示注册或登录
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		String message = "下载此课件需要登录，请登录后继续下载。";
    		if(record != null){
    			message = "下载 "+record.getDownload().getResourcename()+" 第"+record.getNum()+"课 需要登录，请登录后到下载管理中继续下载。";
    		}
    		builder.setTitle("下载提示").setMessage(message)
    		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    			}
    		}).setNeutralButton("注册", new DialogInterface.OnClickListener() {
    			@Override
				public void onClick(DialogInterface dialog, int whichButton) {
    				Intent intent = new Intent();
					intent.setClass(context,RegisterActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("isfinish", 1);
					intent.putExtras(bundle);
					context.startActivity(intent);
    			}
    		}).setPositiveButton("登录", new DialogInterface.OnClickListener() {
    			@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setClass(context,RegisterEnterActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("isfinish", 1);
					intent.putExtras(bundle);
					context.startActivity(intent);
				}
			}).create().show();
    	}else if(1 == flag){
    		//需要购买：立即购买或删除下载记录
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		String message = "下载此课件需要购买，您尚未购买或订单已过期，删除此下载记录，还是立即购买再继续下载？";
    		if(record != null){
    			message = "下载 《"+record.getDownload().getResourcename()+"》第"+record.getNum()+
    			"课需要购买，您尚未购买或订单已过期，删除此下载记录，还是立即购买再继续下载？";
    		}
    		builder.setTitle("下载提示").setMessage(message)
    		.setPositiveButton("立即购买", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				dialog.dismiss();
    				// The network check comes before the purchase confirmation, so no dialog asks
    				// for a buy that cannot be sent.
    				if(!HttpUtil.isNetworkConnected(context)){
    					Toast.makeText(context, "网络连接中断，请稍后再试……", Toast.LENGTH_SHORT).show();
    				}else{
    					new AlertDialog.Builder(context).setTitle("购买提示")
    					.setMessage("您确定要购买课件 "+record.getDownload().getResourcename()+
    					" 吗？（需要花费 "+StringHandle.getPrice(record.getDownload().getPrice())+" 元）")
    					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    						}
    					}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int whichButton) {
    							// Price and resource id come from the record's Download, the same
    							// values shown in the confirmation text.
    							isBuySucceed(context,record.getDownload().getPrice(),record.getDownload().getResource());
    						}
    					}).create().show();
    				}
    			}
    		}).setNegativeButton("删除", new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				DownloadRecordHandler drh = new DownloadRecordHandler(context);
    				// The record is read again by detail id rather than taken from the field
    				// before it is deleted.
    				DownloadRecord record = drh.queryRecordByDetailId(id);
    				drh.delete(record);
    				drh.close();
    				/**更新下载管理*/
    				if(session.get("downloads") != null){
    					@SuppressWarnings("unchecked")
    					List<Download> downloads = (List<Download>)session.get("downloads");
    					// removeAll on itself empties the list in place, so every holder of the
    					// session's downloads list sees the rows reloaded by queryDownloading.
    					downloads.removeAll(downloads);
    					DownloadHandler dh = new DownloadHandler(context);
    					downloads.addAll(dh.queryDownloading());
    					dh.close();
    				}
    				dialog.dismiss();
    				flag = 3;
    			}
    		}).create().show();
    		
    	}else if(3 == flag){
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		String message = "正在下载的资源已下架或已过期，不能继续下载，系统将删除此下载临时文件……";
    		if(record != null){
    			message = "资源《"+record.getDownload().getResourcename()+"》第"+record.getNum()+
    			"课已下架或已过期，不能继续下载，系统将删除此下载临时文件……";
    		}
    		builder.setTitle("下载提示").setMessage(message)
    		.setNegativeButton("确定", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
    				DownloadRecordHandler drh = new DownloadRecordHandler(context);
    				// Confirming removes this lesson's download record from the database.
    				DownloadRecord record = drh.queryRecordByDetailId(id);
    				drh.delete(record);
    				drh.close();
    				dialog.dismiss();
    			}
    		}).create().show(); 
    	}else if(8 == flag || (fdt != null && 3 == fdt.getFlag())){
    		String showString = "您的网络不给力，下载终止，稍将会重新启动下载……";
        	Toast.makeText(context, showString, Toast.LENGTH_LONG).show();

    	}else if(1 == fdt.getFlag()){    		
    		String showString = "下载发生错误，可能是内存不足，请清理内存后再下载";
    		if(record.getSite()==0){
	    		if(record != null){
	        		showString = record.getDownload().getResourcename()+" 第"+record.getNum()+
	        		"课下载终止，请检查SD卡后再启动下载任务。";
	        	}else{
	        		showString = "有文件下载终止，请检查SD卡后再启动下载任务。";
	        	}
    		}
        	Toast.makeText(context, showString, Toast.LENGTH_LONG).show();
    	}else if(2 == fdt.getFlag()){
    		String showString = record.getDownload().getResourcename()+" 第"+record.getNum()+
    		"课下载终止，空间不足，请清理后再启动下载任务。";
        	if(record!=null){
        		if(record.getSite()==0){
	                // The message names the SD card only when the reported free amount is under
	                // 1024 * 1024 (1,048,576); otherwise the general space message stays.
	                if (StringHandle.getSDCardAvailableBlocks() < 1024 * 1024) {
	                	showString = "SD卡空间不足"+record.getDownload().getResourcename()+" 第"+record.getNum()+
	                	"课下载终止，请清理后再启动下载任务。";
	        		}
	        	}else{
	                if (StringHandle.getRAMCardAvailableBlocks() < 1024 * 1024) {
	                	showString = "手机空间不足"+record.getDownload().getResourcename()+" 第"+record.getNum()+
	                	"课下载终止，请清理后再启动下载任务。";
	        		}
	        	}       	
        	}
        	Toast.makeText(context, showString, Toast.LENGTH_SHORT).show();
    	}
    	//启动下一个下载线程
    	if(flag == 0 && 1 == flag){
    		@SuppressWarnings("unchecked")
    		List<DownloadAsyncTask> list = (List<DownloadAsyncTask>)session.get("downloadList");
    		DownloadAsyncTask da = list.get(0);
    		list.remove(da);
    		list.add(da);
    		if(list.size()>0){
    			try{
    				list.get(0).execute();
    			}catch(Exception e){
    			}
    		}
		}else if(8 != flag && (fdt == null || 3 != fdt.getFlag())){
    		@SuppressWarnings("unchecked")
    		List<DownloadAsyncTask> list = (List<DownloadAsyncTask>)session.get("downloadList");
    		// Drops the task at the head of the shared downloadList and executes the new head; any
    		// exception from execute, such as the IllegalStateException a task that already ran
    		// throws, is ignored.
    		list.remove(0);
    		if(list.size()>0){
    			try{
    				list.get(0).execute();
    			}catch(Exception e){
    			}
    		}
		}else if(session.get("http_binder") != null){
			// Flag 8 or a download thread flag of 3 ends here, so the binder restarts the list
			// rather than skipping this download. This task stops first, so its progress loop
			// no longer writes over the record once the restarted task takes it.
			stop();
			HttpService.HttpBinder binder=(HttpService.HttpBinder)session.get("http_binder");
			binder.startDownloadList();  
		}
    	
    	System.out.println("flag:"+flag);
    	
    	// Refreshes the list view bound to this task, if one was set.
    	if(adapter != null){
			adapter.notifyDataSetChanged();
		}
        super.onPostExecute(result);
    }


	/**
	 * 每秒刷新一次下载进度，更新下载记录及下载管理缓存
	 */
	protected void onProgressUpdate(final Object... values) {
		handler.postDelayed(new Runnable() {
			int progress=0;
			public void run() {
				 
				long downloadSize = 0L;
				// fileSize starts at 1, and a reported 0 is replaced by 1, so the percentage never
				// divides by zero; with no fdt, progress stays 0.
				long fileSize = 1L;
				if(fdt != null){
					downloadSize = fdt.getDownloadSize();
					fileSize = fdt.getFileSize();
					if(0L==fileSize){
						fileSize = 1L;
					}
				}
				//计算下载百分比
				progress = Double.valueOf(downloadSize * 1.0d / fileSize * 100D).intValue();
				/**记录文件大小、已下载大小*/
				if(0L != downloadSize && record != null){
					DownloadRecordHandler drh = new DownloadRecordHandler(context);
					record.setDownload_volume(downloadSize/1024);
					record.setVolume(fileSize/1024);
					drh.update(record);
					drh.close();
				}
				/**更新下载管理缓存*/
				if(session.get("downloads") != null){
					// Same in-place refresh as in the delete handler, so the download manager
					// screens see current rows each second.
					List<Download> downloads = (List<Download>)session.get("downloads");
					downloads.removeAll(downloads);
					DownloadHandler dh = new DownloadHandler(context);
					downloads.addAll(dh.queryDownloading());
					
					dh.close();
				}
				//更新已下载缓存
				if(session.get("downloaded") != null){
					List<Download> downloaded = (List<Download>)session.get("downloaded");
					downloaded.removeAll(downloaded);
					DownloadHandler dh = new DownloadHandler(context);
					downloaded.addAll(dh.queryDownloaded());
					dh.close();
				}
				
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				
	            // The loop reposts itself every second only while the thread is not stopped and
	            // progress is below 100, so stop() or completion ends it after the next tick.
	            if (fdt!=null && !fdt.isStop() && 100 != progress) {
	            	handler.postDelayed(this, 1000);
	            }
	        }
        },1000);
		
        super.onProgressUpdate(values);
	}

	/**
	 * Returns the detail id used to look up this task's download record.
	 */
	public int getId() {
		return id;
	}

	public void setAdapter(BaseAdapter adapter) {
		this.adapter = adapter;
	}

	public BaseAdapter getAdapter() {
		return adapter;
	}
	
	/**
	 * 终止当前文件下载*/
	public void stop(){
		// Called before doInBackground has created fdt, this does nothing.
		if(fdt != null){
			fdt.stop();
		}			
	}
	/**
	 * 购买资源并提示购买结果
	 */
	public void isBuySucceed(final Context context,final float resprice,final int resourceid) {
		// The purchase request runs in the background and its result is shown by onPostExecute on
		// the main thread.
		new AsyncTask<Object, Object, Object>(){
			JSONObject json=null;
			@Override
			protected Object doInBackground(Object... params) {
				try {
					json = ResourceDao.queryBuyResource(resourceid,0);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
			@Override
			protected void onPostExecute(Object result) {
				try {
					// json stays null both when the reply is null and when the request throws, and
					// either case shows the network message.
					if(json!=null){
						int  flag=json.getInt("flag");
						if(flag==0){
							Toast.makeText(context, "您已掉线,请从新登陆……", Toast.LENGTH_SHORT).show();
						}else if(flag==1){ //资源不存在或资源已下架
							Toast.makeText(context, "您购买的内容不存在或已下架……", Toast.LENGTH_SHORT).show();				 							
						}else if(flag==2){//资源免费，无需购买
							Toast.makeText(context, "此内容免费，无需购买……", Toast.LENGTH_SHORT).show();				
						}else if(flag==3) {//资源价格大于当前用户余额
							Toast.makeText(context, "您的余额不足，请充值后再购买……", Toast.LENGTH_SHORT).show();
						}else if(flag==4){//此资源已经购买过
							Toast.makeText(context, "您已经购买过此内容或包含此内容的套餐……", Toast.LENGTH_SHORT).show();
						}else if(flag==5){//此资源购买成功
							Toast.makeText(context, "购买成功", Toast.LENGTH_SHORT).show();
							 Users user = (Users) TorneniaSession.getSession().get("user");
							 // On success the session user's balance is lowered locally by the
							 // price shown in the confirmation, with no fresh query.
							 user.setBalance(user.getBalance()-resprice);
							 				 									
						}
					}else{						
						Toast.makeText(context, "网络连接中断，请稍后再试……", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.execute();
	}
}
