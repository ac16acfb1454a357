/*
 * Loads the user's purchase orders in an AsyncTask through ResourceDao.getBuyResourceList and
 * shows them in a ListView, or a message with a refresh button. The result map's "flag" picks the
 * outcome through toastFlag. Flag 0 sends the user to RegisterEnterActivity, 1 toasts that nothing
 * was bought, and 2 copies the "orderslist" entry into the orderslist field, which the adapter
 * then reads directly. The loaded field guards onCreate: refresh resets it to 0 and calls onCreate
 * again, so the layout is re-inflated and the load repeats. buyResourceList makes the same request
 * and flag checks synchronously on the calling thread and returns the list without touching the
 * views.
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
import android.widget.AbsListView;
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
import r001.edu.client.po.Orders;
import r001.edu.client.po.Resource;
import r001.edu.main.face.R;

/**
 * Lists the user's purchased resources, loaded in the background through ResourceDao. The refresh
 * button appears when the device is offline or a load brings no list.
 */
public class AlreadyBuyRecourseActivity extends Activity{
	
	Button button_refresh;
	TextView tv_buy;
	ImageView imageView;
	ListView listView_orders;
	RelativeLayout re_pro;
	
	// 页索引
	int page = 1;
	
	/**
	 * Replaced wholesale by each load; the keys read from it are "flag", as an Integer, and
	 * "orderslist".
	 */
	Map<Object, Object> arrayBuyResMap = new HashMap<Object, Object>();
	/**
	 * Null selects the empty state in onPostExecute; a list selects the adapter.
	 */
	List<Orders> orderslist;
	
	BaseAdapter baAdapter_orders;
	/**
	 * 0 before the first load and after a refresh click, 1 once onCreate has set up the views and
	 * started a load.
	 */
	int loaded = 0;

	ImageResource ir = ImageResource.getImageResource();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This guard lets the refresh handler re-enter onCreate: with loaded at 0 it runs
		// super.onCreate and setContentView again, rebinds every view field to the new layout and
		// starts a fresh load.
		if(loaded == 0){
			super.onCreate(savedInstanceState);
			setContentView(R.layout.already_buy_resource);
	
			imageView = (ImageView)findViewById(R.id.imageView_already_buy_resource_back_png);
			button_refresh = (Button)findViewById(R.id.button_refresh_already_buy_resource);
			tv_buy = (TextView)findViewById(R.id.textView_already_buy_resource);
			
			listView_orders = (ListView)findViewById(R.id.listView_already_buy_resource);
			re_pro = (RelativeLayout)findViewById(R.id.relay_progressbar_already_buy_resource);
			
			loadingTask();
			loaded = 1;
		}
		
		// These listeners are attached to whichever views the latest setContentView produced, so
		// they are set again on every pass.
		imageView.setOnClickListener(new OnClick());
		
		listView_orders.setOnScrollListener(osl);
		
		button_refresh.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(AlreadyBuyRecourseActivity.this, "正在刷新", Toast.LENGTH_SHORT).show();
				loaded = 0;
				tv_buy.setVisibility(TextView.GONE);
				button_refresh.setVisibility(Button.GONE);
				re_pro.setVisibility(RelativeLayout.VISIBLE);
				// Reuses the bundle captured from the original onCreate call.
				onCreate(savedInstanceState);
			}
		});
	}
	
	private void loadingTask(){
		// Offline, the empty state is shown at once and no task is started.
		if(!HttpUtil.isNetworkConnected(AlreadyBuyRecourseActivity.this)){
			Toast.makeText(AlreadyBuyRecourseActivity.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			listView_orders.setVisibility(ListView.INVISIBLE);
			tv_buy.setVisibility(TextView.VISIBLE);
			button_refresh.setVisibility(TextView.VISIBLE);
			re_pro.setVisibility(RelativeLayout.GONE);
		} else {
			new AsyncTask(){
				@Override
				protected Object doInBackground(Object... arg0) {
					//返回的flag,0,重新登录,1,您没有任何产品购买; 2,正确
					// If the request throws, the map stays empty, so no earlier result is shown.
					arrayBuyResMap = new HashMap<Object, Object>();
					try {
						arrayBuyResMap = ResourceDao.getBuyResourceList(AlreadyBuyRecourseActivity.this);
						System.out.println("--------------->"+arrayBuyResMap);
							
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return arrayBuyResMap;
				}
				@Override
				protected void onPostExecute(Object result) {
					if(arrayBuyResMap.size() == 0){
						orderslist = null;
					}
					Integer flag = (Integer) arrayBuyResMap.get("flag");
					//产品判定方式
					if(flag != null) {
						// Must run before the orderslist check below, because flag 2 is what
						// assigns orderslist; flag 0 also opens the login screen and finishes this
						// activity.
						toastFlag(flag);
					}
					
					if(orderslist != null) {
						listView_orders.setVisibility(ListView.VISIBLE);
						tv_buy.setVisibility(TextView.GONE);
						button_refresh.setVisibility(TextView.GONE);
						
						// A new adapter is built for each successful load; it reads the orderslist
						// field live on each callback.
						baAdapter_orders = new BaseAdapteBuyResource();
						listView_orders.setAdapter(baAdapter_orders);
					} else {
						listView_orders.setVisibility(ListView.INVISIBLE);
						tv_buy.setVisibility(TextView.VISIBLE);
						// After a load with no data, refresh is shown so the user can try again.
						button_refresh.setVisibility(TextView.VISIBLE);
						
						// The network is checked again so offline text replaces tv_buy; online,
						// tv_buy keeps its layout text and a no-data toast appears.
						if(!HttpUtil.isNetworkConnected(getApplicationContext())){
							tv_buy.setText("请检查网络连接");
						} else {
							Toast.makeText(getApplicationContext(), "暂无数据", Toast.LENGTH_SHORT).show();
						}
					}
					
					// The progress panel is hidden in both outcomes.
					re_pro.setVisibility(RelativeLayout.GONE);
				}
			}.execute();
		}
	}
	
	/**
	 * @param flag 返回的flag,0,重新登录,1,您没有任何产品购买; 2,正确
	 * @Function 不同的flag产生不同的动作
	 */
	void toastFlag(int flag){
		if(flag == 0) {
			Toast.makeText(AlreadyBuyRecourseActivity.this, "请重新登陆", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(AlreadyBuyRecourseActivity.this, RegisterEnterActivity.class);
			startActivity(intent);
			finish();
		} else if(flag == 1) {
			Toast.makeText(AlreadyBuyRecourseActivity.this, "您没有购买任何产品", Toast.LENGTH_SHORT).show();
		} else if(flag == 2){
			// The cast is unchecked, so a value of another type would only fail later when the
			// adapter reads its elements.
			orderslist = (List<Orders>)arrayBuyResMap.get("orderslist");
			System.out.println("orderslist" + orderslist);
		} 
	}
	
	/**
	 * Runs the request on the calling thread and returns the list only for flag 2. It returns null
	 * when offline, on an exception and for flags 0 and 1. It updates arrayBuyResMap but not the
	 * orderslist field, which the local variable shadows.
	 */
	public List<Orders> buyResourceList(){
		//返回的flag,0,重新登录,1,您没有任何产品购买; 2,正确
		List<Orders> orderslist = null;
		if(!HttpUtil.isNetworkConnected(this)){
			Toast.makeText(AlreadyBuyRecourseActivity.this, "请检查网络连接", Toast.LENGTH_SHORT).show();
		} else {
			try {
				arrayBuyResMap = ResourceDao.getBuyResourceList(this);
				System.out.println("--------------->"+arrayBuyResMap);
				if(arrayBuyResMap != null){
					//正确否
					int flag = (Integer) arrayBuyResMap.get("flag");
					//产品判定方式
					if(flag == 0) {
						Toast.makeText(AlreadyBuyRecourseActivity.this, "请重新登陆", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(AlreadyBuyRecourseActivity.this, RegisterEnterActivity.class);
						startActivity(intent);
						finish();
					} else if(flag == 1) {
						Toast.makeText(AlreadyBuyRecourseActivity.this, "您没有购买任何产品", Toast.LENGTH_SHORT).show();
					} else if(flag == 2){
						orderslist = (List<Orders>)arrayBuyResMap.get("orderslist");
						System.out.println("orderslist" + orderslist);
					}
			}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return orderslist;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		    return true;
		} else {
			return super.onKeyDown(keyCode, event);  
		}
	}
	
	@Override
	protected void onResume() {
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
	
	class OnClick implements View.OnClickListener{
	
		@Override
		public void onClick(View v) {
			// Attached only to the back icon, so any click here closes the screen.
			finish();
		}
	}
	
	/**
	 * 已购资源列表的适配器，显示：资源名称，购买日期，有效期
	 */
	private class BaseAdapteBuyResource extends BaseAdapter{

		@Override
		public int getCount() {
			// The adapter is only created when orderslist is non-null; the count is read from the
			// field on each call.
			return orderslist.size();
		}

		@Override
		public Object getItem(int position) {
			return orderslist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 获得LayoutInflater对象，实例化为View
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is ignored.
			View view = inflater.inflate(R.layout.already_buy_resource_list, null);
			
			// 获取自定义列表中的三个文本对象
			 TextView tv1= (TextView) view.findViewById(R.id.textView_list_already_buy_resource_name);
			 Resource res = orderslist.get(position).getResource();
			 if(res != null) {
				 tv1.setText(res.getResourcename());
			 } else {
				 // Orders without a resource show their theme's name instead.
				 tv1.setText(orderslist.get(position).getTheme().getThemename());
			 }
			 
			 TextView tv2= (TextView) view.findViewById(R.id.textView_list_already_buy_resource_time_buy);
			 tv2.setText("购买日期："+orderslist.get(position).getBuytime());
			 
			 TextView tv3= (TextView) view.findViewById(R.id.textView_list_already_buy_resource_time_over);
			 tv3.setText("有效期至："+orderslist.get(position).getLimittime());
			 
			  this.notifyDataSetChanged();

			return view;
		}
	};
	
	
	
	// Listview 的滚动监听
	AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {

		// 滚动状态改变时调用
		public void onScrollStateChanged(AbsListView view, int scrollState) { }

		// 滚动时一直回调
		public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
			
			// Runs on every scroll callback, so the list keeps requesting focus in touch mode
			// while it scrolls.
			listView_orders.requestFocusFromTouch();
			
		}
	};
}
