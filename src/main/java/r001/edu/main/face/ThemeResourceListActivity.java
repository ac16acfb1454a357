/*
 * Shows the resources of one theme, chosen by the "themeid" extra, as a paged list with an
 * optional buy bar. onCreate wires the views and runs loadingTask, which fetches page 1 in the
 * background and hands the result map to toastFlag. A footer button then fetches later pages
 * through resourcesList, which appends them to the same resourcelist. Both paths share pagenow,
 * flag, countpage and arrayResMap, and the footer is added or removed as pagenow moves toward
 * countpage. After each load the update Runnable refreshes the adapter repeatedly so rows pick up
 * pictures loaded one by one in getView, while the buy button queries the purchase state and
 * reacts to each result flag.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.LoadPicture;
import r001.edu.client.dao.ResourceDao;
import r001.edu.client.dao.StringHandle;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.po.ImageResource;
import r001.edu.client.po.Resource;
import r001.edu.client.po.Users;
import r001.edu.more.function.DetailedInterfaceActivity;
import r001.edu.more.function.RegisterActivity;
import r001.edu.more.function.RegisterEnterActivity;
import r001.edu.more.function.VoucherCenterActivity;

/**
 * 主题资源列表
 * 
 */
public class ThemeResourceListActivity extends Activity {
	ListView listView_theme_res;
	int theme_id;
	/**
	 * Theme price from the "price" extra; 0 keeps the buy bar hidden, otherwise it appears in the
	 * button text and is taken from the local balance after a purchase.
	 */
	float price;
	String message;
	/**
	 * Next page to request; starts at 1 and grows by one for each page whose flag is 3, so the
	 * more button asks for the page after the last one stored.
	 */
	int pagenow = 1;
	/**
	 * Last response from ResourceDao.sendResourceList, read by the keys "flag", "countpage" and
	 * "resourcelist"; only a successful call replaces it.
	 */
	Map<Object, Object> arrayResMap = new HashMap<Object, Object>();
	/**
	 * resourcelist backs the adapter and grows as pages are appended; resourcelist_more holds only
	 * the latest page.
	 */
	List<Resource> resourcelist, resourcelist_more;
	BaseAdapter baAdapter_theme_res;
	ImageView iv_back;
	Button moreButton,button_refresh;
	/**
	 * Result code kept from the first page: 0 unsupported phone, 1 no data, 2 wrong page number, 3
	 * list returned.
	 */
	int flag;
	// 计算，用于标识是否已被初始化
	int initialized = 0;
	// 计算，用于标识图片加载到第几个
	int pic = 0;
	/**
	 * Number of update runs since the last reset; see update.
	 */
	int count = 0;
	ImageResource imageResource = ImageResource.getImageResource();
	LinearLayout linlay_buy;
	Button button_buy;
	int countpage; // 总页数
	View button; // 加载更多
	/**
	 * Created in loadingTask only once the first page is stored; resourcesList posts to it, which
	 * works because the more footer is only added after that first page.
	 */
	Handler handler;
	RelativeLayout re_pro;
	TextView tv_theme_res;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_homepage_list_theme_res);
		message = getResources().getString(R.string.message);
		// The block runs only while initialized is 0, which holds on first creation and again
		// after the refresh button resets it, so views are found and page 1 is loaded once per
		// pass while listeners are set every time.
		if (initialized == 0) {
			iv_back = (ImageView) findViewById(R.id.iV_more_homepage_list_theme_res_back_icon);
			listView_theme_res = (ListView) findViewById(R.id.listview_homepage_theme_res);
			button_refresh = (Button) findViewById(R.id.button_refresh_theme_res);
			tv_theme_res=(TextView) findViewById(R.id.textView_refresh_theme_res);
			// 加载更多
			button = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.button_more, null);
			moreButton = (Button) button.findViewById(R.id.button_more_look);
			// The starting intent must carry extras with "themeid" and "price", or getExtras()
			// returns null here.
			theme_id = this.getIntent().getExtras().getInt("themeid");
			price = this.getIntent().getExtras().getFloat("price");
			linlay_buy = (LinearLayout) findViewById(R.id.linlay_main_theme_buy);
			button_buy = (Button) findViewById(R.id.button_theme_buy);
			re_pro=(RelativeLayout) findViewById(R.id.relay_progressbar_theme_res);
			loadingTask();
			initialized = 1;
		}
		iv_back.setOnClickListener(new OnClickListenerOthers());
		button_buy.setOnClickListener(new OnClickListenerOthers());
		moreButton.setOnClickListener(new OnClickListenerOthers());
		listView_theme_res.setOnItemClickListener(new OnItemClickListenerThemeRes());
		listView_theme_res.setOnScrollListener(scrollListener);
		button_refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ThemeResourceListActivity.this, "正在刷新", Toast.LENGTH_SHORT).show();
				// Resetting initialized and calling onCreate again repeats the whole setup, so the
				// content view is set anew, the views are found again and loadingTask fetches page
				// 1.
				initialized = 0;
				tv_theme_res.setVisibility(View.GONE);
				button_refresh.setVisibility(View.GONE);
				re_pro.setVisibility(View.VISIBLE);
				onCreate(savedInstanceState);
			}
		});

	}

	/**
	 * 加载主题资源。
	 */
	private void loadingTask() {
		// With no network no request is started and the empty state with the refresh button is
		// shown instead.
		if (!HttpUtil.isNetworkConnected(this)) {
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			listView_theme_res.setVisibility(View.INVISIBLE);
			tv_theme_res.setVisibility(View.VISIBLE);
			button_refresh.setVisibility(View.VISIBLE);
			re_pro.setVisibility(View.GONE);
		}else {
			new AsyncTask() {
				@Override
				protected Object doInBackground(Object... params) {
					try {
						// Exceptions are printed and leave arrayResMap holding its previous value.
						arrayResMap = ResourceDao.sendResourceList(ThemeResourceListActivity.this, message, 0, 0, 0,
								theme_id, null, 1);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				protected void onPostExecute(Object result) {
						// A null map clears resourcelist; otherwise flag and countpage are read
						// only while pagenow is 1, and toastFlag stores the list when the flag is
						// 3.
						if (arrayResMap == null) {
							resourcelist = null;
						} else {
							if (pagenow == 1) {
								flag = (Integer) arrayResMap.get("flag");
								countpage = (Integer) arrayResMap.get("countpage");
							}
							toastFlag(flag);
						}
					// A non-null resourcelist means a page was stored, so the list, buy bar and
					// adapter are set up; any other outcome shows the refresh button.
					if (resourcelist != null) {
						listView_theme_res.setVisibility(View.VISIBLE);
						tv_theme_res.setVisibility(View.GONE);
						button_refresh.setVisibility(View.GONE);
						if (price != 0) {
							linlay_buy.setVisibility(View.VISIBLE);
							button_buy.setText("购买主题（需要花费" + price + "元）");
						}
						baAdapter_theme_res = new BaseAdapteThemeRes();
						listView_theme_res.setAdapter(baAdapter_theme_res);

						// Starts the update chain half a second after the adapter is set.
						handler = new Handler();
						handler.postDelayed(update, 500);
					} else {
						listView_theme_res.setVisibility(View.INVISIBLE);
						tv_theme_res.setVisibility(View.VISIBLE);
						button_refresh.setVisibility(View.VISIBLE);
						if (!HttpUtil.isNetworkConnected(getApplicationContext())){
							tv_theme_res.setText("请检查网络连接");
						}
						
					}
					// The progress bar is hidden on both branches.
					re_pro.setVisibility(View.GONE);
				};
			}.execute();
		}
	}

	/**
	 * 根据返回值不同，给出不同提示
	 */
	void toastFlag(int flag) {
		if (flag == 0) {
			Toast.makeText(ThemeResourceListActivity.this, "暂时不支持您的手机", Toast.LENGTH_SHORT).show();
		} else if (flag == 1) {
			Toast.makeText(ThemeResourceListActivity.this, "暂时没有您要查询的数据", Toast.LENGTH_SHORT).show();
		} else if (flag == 2) {
			Toast.makeText(ThemeResourceListActivity.this, "页码不正确", Toast.LENGTH_SHORT).show();
		} else if (flag == 3) {
			// Only flag 3 replaces resourcelist; flags 0 to 2 keep whatever it held.
			resourcelist = (List<Resource>) arrayResMap.get("resourcelist");
			System.out.println("resourcelist---->themeres" + resourcelist);
			// Example with countpage 3: on page 1 the footer is added and pagenow becomes 2, page
			// 2 only moves pagenow to 3, and on page 3 pagenow equals countpage so the footer is
			// removed and pagenow becomes 4. With countpage 1 no footer is ever added.
			if (pagenow < countpage && pagenow == 1) {
				listView_theme_res.addFooterView(button);
			} else if (pagenow == countpage && pagenow != 1) {
				listView_theme_res.removeFooterView(button);
			}
			pagenow++;
		}
	}

	/**
	 * This follows the same flag rules as toastFlag, but it adds the page to the list instead of
	 * storing it. The page is fetched in the background and handled on the UI thread; the list
	 * stays as it was with no network, on an exception, on a null map, or on any flag other than 3.
	 */
	public void resourcesList(final String message, final int category_id, final int level_id, final int subject_id,
			final int theme_id, final String theme_name, final int page) {
		if (!HttpUtil.isNetworkConnected(this)) {
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
		} else {
			// The button waits for this page, so the next tap asks for the page after it.
			moreButton.setEnabled(false);
			new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... params) {
					try {
						arrayResMap = ResourceDao.sendResourceList(ThemeResourceListActivity.this, message, category_id,
								level_id, subject_id, theme_id, theme_name, page);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					List<Resource> reslist = null;
					if (arrayResMap != null) {
						// For page numbers above 1 flag and countpage are not re-read, so the
						// branch taken follows the values kept from page 1.
						if (page == 1) {
							flag = (Integer) arrayResMap.get("flag");
							countpage = (Integer) arrayResMap.get("countpage");
						}
						if (flag == 0) {
							Toast.makeText(ThemeResourceListActivity.this, "暂时不支持您的手机", Toast.LENGTH_SHORT).show();
						} else if (flag == 1) {
							Toast.makeText(ThemeResourceListActivity.this, "暂时没有您要查询的数据", Toast.LENGTH_SHORT).show();
						} else if (flag == 2) {
							Toast.makeText(ThemeResourceListActivity.this, "页码不正确", Toast.LENGTH_SHORT).show();
						} else if (flag == 3) {
							reslist = (List<Resource>) arrayResMap.get("resourcelist");
							System.out.println("resourcelist---->themeres" + reslist);
							if (pagenow < countpage && pagenow == 1) {
								listView_theme_res.addFooterView(button);
							} else if (pagenow == countpage && pagenow != 1) {
								listView_theme_res.removeFooterView(button);
							}
							pagenow++;

						}
					}
					// Only a flag-3 page reaches reslist; it is appended to resourcelist, the list
					// the adapter reads, so the new rows show after the posted refresh.
					resourcelist_more = reslist;
					if (resourcelist_more != null) {
						resourcelist.addAll(resourcelist_more);
						handler.post(update);
						// Resetting count gives the update chain its full run of refreshes for the
						// new rows.
						count = 0;
					} else
						Toast.makeText(ThemeResourceListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
					moreButton.setEnabled(true);
				}
			}.execute();
		}
	}

	/**
	 * 购买主题。
	 */
	public void isAlreadyBuy(final int id) {
		final Users user;
		if (!HttpUtil.isNetworkConnected(this)) {
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
		} else if (!UsersDao.isRegisterEnter(this)) {
			Toast.makeText(this, "您还没有登录，请登录", Toast.LENGTH_SHORT).show();
			IntentRegisterEnter();
		} else {
			// The session user is read before the request so its login state and balance can be
			// changed when the answer comes.
			user = (Users) TorneniaSession.getSession().get("user");
			// The purchase query runs in the background and its answer is handled on the UI thread.
			new AsyncTask<Object, Object, Object>() {
				JSONObject json;

				@Override
				protected Object doInBackground(Object... params) {
					try {
						// json stays null on an exception, which onPostExecute reports as a
						// network error.
						json = ResourceDao.queryBuyResource(id, 1);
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
						if (json == null) {
							Toast.makeText(ThemeResourceListActivity.this, "网络连接发生异常，请稍后再试……", Toast.LENGTH_SHORT).show();
						} else {
							int jsonflag = json.getInt("flag");
							// Flag 0 means the session dropped, so the user is marked logged out
							// and asked to log in again; flag 3 means the balance is too low and
							// opens the recharge dialog.
							if (jsonflag == 0) {
								Toast.makeText(ThemeResourceListActivity.this, "已掉线,请从新登陆", Toast.LENGTH_SHORT).show();
								user.setRegister(false);
								IntentRegisterEnter();
							} else if (jsonflag == 1) {
								Toast.makeText(ThemeResourceListActivity.this, "要购买的内容不存在或已下架", Toast.LENGTH_SHORT).show();
							} else if (jsonflag == 2) {
								Toast.makeText(ThemeResourceListActivity.this, "此内容免费，无需购买", Toast.LENGTH_SHORT).show();
							} else if (jsonflag == 3) {
								needVorcher();
							} else if (jsonflag == 4) {
								Toast.makeText(ThemeResourceListActivity.this, "已经购买过此内容", Toast.LENGTH_SHORT).show();
							} else if (jsonflag == 5) {
								Toast.makeText(ThemeResourceListActivity.this, "购买成功", Toast.LENGTH_SHORT).show();
								// Only the local balance is lowered, by the theme price; for
								// example 10 minus 2.5 leaves 7.5.
								user.setBalance(user.getBalance() - price);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.execute();
		}
	}

	/**
	 * Offers login or registration; both open their screen with "isfinish" set to 1, and cancel
	 * only closes the dialog.
	 */
	public void IntentRegisterEnter() {
		new AlertDialog.Builder(this).setTitle("请先登录").setMessage("访问此内容需要登录")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						intent.setClass(ThemeResourceListActivity.this, RegisterEnterActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("isfinish", 1);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}).setNeutralButton("注册", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setClass(ThemeResourceListActivity.this, RegisterActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("isfinish", 1);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				}).create().show();
	}

	/**
	 * Asks whether to recharge and opens VoucherCenterActivity on confirm; cancel does nothing.
	 */
	public void needVorcher() {
		new AlertDialog.Builder(this).setTitle("购买提示").setMessage("您的余额不足，是否充值？")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).setPositiveButton("充值", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent();
						intent.setClass(ThemeResourceListActivity.this, VoucherCenterActivity.class);
						startActivity(intent);
					}
				}).show();
	}

	/**
	 * 创建一个List的继承类，用于显示资源列表信息
	 * 
	 */
	public class BaseAdapteThemeRes extends BaseAdapter {
		/**
		 * resourcelist is non-null here because the adapter is only created after a page was
		 * stored.
		 */
		public int getCount() {
			return resourcelist.size();
		}

		public Object getItem(int position) {
			return resourcelist.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row view is inflated on each call, so nothing carries over from convertView.
			View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.homepage_list_theme_res, null);
			ImageView iv = (ImageView) view.findViewById(R.id.imageView_list_homepage_theme_res_png);
			// pic is the index of the next picture to load, so a row starts LoadPicture only when
			// it is that position. Example: the first call for position 0 posts the load and moves
			// pic to 1, and notifyDataSetChanged asks for another pass so position 1 can start
			// next. Other rows take the bitmap ImageResource holds for the picture key.
			if (pic == position) {
				Handler handler_pic = new Handler();
				handler_pic.post(new LoadPicture(iv, resourcelist.get(position).getPicture()));
				this.notifyDataSetChanged();
				pic++;
			} else
				iv.setImageBitmap(imageResource.getBitmap(resourcelist.get(position).getPicture()));

			TextView tv1 = (TextView) view.findViewById(R.id.textView_list_homepage_theme_res_title);
			tv1.setText(resourcelist.get(position).getResourcename());

			TextView tv2 = (TextView) view.findViewById(R.id.textView_list_homepage_theme_res_type);
			tv2.setText(resourcelist.get(position).getCategory().getCategoryname());

			TextView tv3 = (TextView) view.findViewById(R.id.textView_list_homepage_theme_res_bigandsmall);
			// Size and download count are formatted by StringHandle; the count is shown in
			// parentheses.
			tv3.setText(StringHandle.getVolume(resourcelist.get(position).getSequence()));

			RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar_list_homepage_theme_res);
			ratingBar.setRating(resourcelist.get(position).getScore());

			TextView tv4 = (TextView) view.findViewById(R.id.textView_list_homepage_theme_res_download_number);
			tv4.setText("(" + StringHandle.getDownloadNum(resourcelist.get(position).getCountdownload()) + ")");
			return view;
		}
	}

	/**
	 * 跳转到选中的详细界面
	 * 
	 * @param num
	 *            当前选中资源在集合中的位置
	 */
	public void IntentDetailedInterface(int num) {
		Intent intent = new Intent();
		intent.setClass(this, DetailedInterfaceActivity.class);
		Bundle bundle = new Bundle();
		// The id goes under the key "recouseid"; num is the clicked row position and indexes
		// resourcelist directly.
		bundle.putInt("recouseid", resourcelist.get(num).getId());
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * 按键事件
	 * 
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes this screen and reports the key as handled; other keys go to the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * 类说明：监听BUTTON,ImageView
	 */
	public class OnClickListenerOthers implements View.OnClickListener {
		public void onClick(View v) {
			// Views are told apart by id; the more button passes pagenow, which already points at
			// the next page not yet stored.
			if (v.getId() == iv_back.getId()) {
				finish();
			} else if (v.getId() == button_buy.getId()) {
				isAlreadyBuy(theme_id);
			} else if (v.getId() == moreButton.getId()) {

				resourcesList(message, 0, 0, 0, theme_id, null, pagenow);
			}
			// Focus is requested from touch after every click here, and on every scroll below.
			listView_theme_res.requestFocusFromTouch();
		}
	}

	/**
	 * 监听点击ListView
	 * 
	 */
	public class OnItemClickListenerThemeRes implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			IntentDetailedInterface(position);
		}

	}

	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			listView_theme_res.requestFocusFromTouch();
		}
	};

	/**
	 * Refreshes the adapter so rows re-read pictures from ImageResource, then reposts itself each
	 * second while count is below 10. The first run plus ten reposts makes eleven refreshes, after
	 * which count goes back to 0 for the next load.
	 */
	Runnable update = new Runnable() {
		public void run() {
			baAdapter_theme_res.notifyDataSetChanged();
			if (count < 10) {
				handler.postDelayed(update, 1000);
				count++;
			} else {
				handler.removeCallbacks(update);
				count = 0;
			}

		}
	};

	@Override
	protected void onResume() {
		// The activity stores itself in the session as "current_context" each time it resumes.
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
}
