/*
 * Shows the user's recharge history. onCreate builds the views and starts loadingTask only while
 * loaded is 0; the refresh button sets it back to 0, shows the progress bar and calls onCreate
 * again to reload. loadingTask checks connectivity, then fetches a map from
 * ResourceDao.getVorcherLogList in the background. Its "flag" entry selects a return to the login
 * screen (0), a no-records toast (1) or the record list under "voucherslist" (2). A non-null list
 * is shown through the inner adapter; otherwise the empty-state text and refresh button appear.
 */
package r001.edu.more.function;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.ResourceDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.po.ImageResource;
import r001.edu.client.po.RechargeRecord;
import r001.edu.main.face.R;

public class VoucherLogActivity extends Activity
{
	List<RechargeRecord> voucherlist;
	/**
	 * This map is static, so it is shared by all instances and keeps the last result. Each fetch
	 * empties it first, so a fetch that throws leaves it empty.
	 */
	private static Map<Object, Object> arrayVorcherMap = new HashMap<Object, Object>();
	ListView listView_vor_log;
	BaseAdapter baAdapter_vor_log;
	TextView tv_log;
	Button button_refresh;
	RelativeLayout re_pro;
	ImageView imageView;
	int page = 1;

	/**
	 * 0 means the layout must be built and the data loaded; set to 1 after that and back to 0 by
	 * refresh.
	 */
	int loaded = 0;
	ImageResource imageResource = ImageResource.getImageResource();
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		// 刷新时会再次调用onCreate，此时重新初始化并加载
		if(loaded==0){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.vorcher_log);
			listView_vor_log = (ListView) findViewById(R.id.listView_vorcher_log);
			imageView = (ImageView) findViewById(R.id.imageView_vorcher_log_back_png);
			tv_log = (TextView) findViewById(R.id.textView_refresh_vorcher_log);
			button_refresh = (Button) findViewById(R.id.button_refresh_vorcher_log);
			re_pro = (RelativeLayout) findViewById(R.id.relay_progressbar_vorcher_log);
			loadingTask();
			loaded=1;
		}
		
		// Set outside the guard, so after a refresh rebuilds the layout the newly found back icon
		// and button get listeners too.
		imageView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				VoucherLogActivity.this.finish();
			}
		});
		button_refresh.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				Toast.makeText(getApplicationContext(), "正在刷新", Toast.LENGTH_SHORT).show();
				loaded=0;
				tv_log.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				onCreate(savedInstanceState);
			}
		});
		
	}
	
	private void loadingTask()
	{
		// The offline path starts no task, so voucherlist and the adapter keep whatever an earlier
		// load left.
		if (HttpUtil.isNetworkConnected(VoucherLogActivity.this) == false)
		{
			Toast.makeText(VoucherLogActivity.this, "请检查网络连接", Toast.LENGTH_SHORT)
					.show();
			listView_vor_log.setVisibility(View.INVISIBLE);
			tv_log.setVisibility(View.VISIBLE);
			button_refresh.setVisibility(View.VISIBLE);
			re_pro.setVisibility(View.GONE);
		} else
		{
			new AsyncTask<Object, Object, Object>()
			{
				
				@Override
				protected Object doInBackground(Object... params)
				{
					arrayVorcherMap = new HashMap<Object, Object>();
					try
					{
						arrayVorcherMap = ResourceDao
								.getVorcherLogList(VoucherLogActivity.this);
					} catch (JSONException e)
					{
						e.printStackTrace();
					} catch (IOException e)
					{
						e.printStackTrace();
					}
					
					// onPostExecute reads the static field, not this return value.
					return arrayVorcherMap;
				}
				
				@Override
				protected void onPostExecute(Object result)
				{
					// An empty map means the fetch threw or returned nothing, so the list is
					// cleared and the empty state is shown below.
					if (arrayVorcherMap.size() == 0)
					{
						voucherlist = null;
					} else
					{
						// The map is expected to hold an Integer under "flag". Flag 1 leaves
						// voucherlist as it was, so a list from an earlier load stays shown.
						int flag = (Integer) arrayVorcherMap.get("flag");
						if (flag == 0)
						{
							Toast.makeText(getApplicationContext(), "请重新登录",
									Toast.LENGTH_SHORT).show();
							Intent intent = new Intent();
							intent.setClass(getApplicationContext(),
									RegisterEnterActivity.class);
							startActivity(intent);
							// The login screen starts before this activity finishes, so the user
							// lands there rather than on the previous screen.
							VoucherLogActivity.this.finish();
						} else if (flag == 1)
						{
							Toast.makeText(getApplicationContext(), "没有充值记录",
									Toast.LENGTH_SHORT).show();
						} else if (flag == 2)
						{
							voucherlist = (List<RechargeRecord>) arrayVorcherMap
									.get("voucherslist");
							System.out.println("voucherlist" + voucherlist);
						}
						
					}
					// The display depends on voucherlist, not on flag; each successful load
					// creates a new adapter.
					if(voucherlist != null){
						listView_vor_log.setVisibility(View.VISIBLE);
						tv_log.setVisibility(View.GONE);
						button_refresh.setVisibility(View.GONE);
						baAdapter_vor_log = new BaseAdapteRechargeRecord();
						listView_vor_log.setAdapter(baAdapter_vor_log);
					}else{
						listView_vor_log.setVisibility(View.INVISIBLE);
						tv_log.setVisibility(View.VISIBLE);
						button_refresh.setVisibility(View.VISIBLE);
						// Offline, the empty-state text becomes a network hint; otherwise the text
						// is left unchanged and a no-data toast appears.
						if(HttpUtil.isNetworkConnected(getApplicationContext())==false){
							tv_log.setText("请检查网络连接");
						}else{
							Toast.makeText(getApplicationContext(), "暂无数据",  Toast.LENGTH_SHORT).show();
						}
					}
					
					// Hidden on every path once the task ends.
					re_pro.setVisibility(View.GONE);
					
					
				}
			}.execute();
		}
	}
	
	/**
	 * Reads the activity's voucherlist directly, so the list must be non-null while this adapter
	 * is attached; it is only attached after the null check in onPostExecute.
	 */
	public class BaseAdapteRechargeRecord extends BaseAdapter
	{
		
		@Override
		public int getCount()
		{
			return voucherlist.size();
		}
		
		@Override
		public Object getItem(int position)
		{
			return voucherlist.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflate.inflate(R.layout.vorcher_log_list, null);
			
			TextView tv1 = (TextView) view
					.findViewById(R.id.textView_vorcher_log_vorcher_money);
			// Each row shows the amount followed by the yuan unit, the recharge type's name, and
			// the recharge time as stored in the record.
			tv1.setText(voucherlist.get(position).getBalance() + "元");
			TextView tv2 = (TextView) view
					.findViewById(R.id.textView_vorcher_log_vorcher_way);
			tv2.setText(voucherlist.get(position).getRechargeType()
					.getTypename());
			TextView tv3 = (TextView) view
					.findViewById(R.id.textView_vorcher_log_vorcher_time);
			tv3.setText(voucherlist.get(position).getRechargetime());
			
			this.notifyDataSetChanged();
			return view;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flg = false;
		// Back finishes at once and returns true, consuming the key; other keys go to the default
		// handler.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			flg = true;
		} else
		{
			flg = super.onKeyDown(keyCode, event);
		}
		
		return flg;
	}
	
	@Override
	protected void onResume()
	{
		// Runs on every return to the foreground, so the session's "current_context" entry names
		// this screen while it is in front.
		TorneniaSession.getSession().put(
				"current_context", VoucherLogActivity.this);
		super.onResume();
	}
}
