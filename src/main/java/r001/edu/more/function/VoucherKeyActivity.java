/*
 * Lets the user redeem a voucher key. Clicking submit reads the text field and sends the key to
 * UsersDao.queryVoucherKey on a background task. The reply's "flag" picks the outcome: 0 marks the
 * session user as not registered, 1 and 2 show refusal toasts, and 3 adds the returned "balance"
 * to the session user's balance and opens a confirmation dialog. All messages go through show.
 */
package r001.edu.more.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.po.Users;
import r001.edu.main.face.R;

public class VoucherKeyActivity extends Activity
{
	Button button ;
	ImageView imageView;
	EditText editText;
	Toast toast;
	String voucherKey;
	/**
	 * Read once when the activity object is built, so a later change to the session's "user" entry
	 * is not seen here; flags 0 and 3 update this same object.
	 */
	Users user = (Users) TorneniaSession.getSession().get("user");
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_voucher_key);
		
		editText = (EditText) findViewById(R.id.editText_vorcher_key);
		button = (Button) findViewById(R.id.button_voucher_key);
		imageView = (ImageView) findViewById(R.id.imageView_voucher_key_back_icon);
		
		button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				new AsyncTask<Object, Object, Object>()
				{
					JSONObject json;
					
					protected void onPreExecute()
					{
						show("正在提交数据，请稍等……");
						// Read on the UI thread before the background work starts, because views
						// must not be touched from doInBackground; the field carries the key
						// across.
						voucherKey = editText.getText().toString();
						InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); // 隐藏软键盘

						super.onPreExecute();
					}
					
					@Override
					protected Object doInBackground(Object... params)
					{
						try
						{
							// When offline nothing is sent and json stays null.
							if (HttpUtil.isNetworkConnected(VoucherKeyActivity.this) == false)
							{
							} else
							{
								// 最多尝试三次
								for (int x = 0; x < 3; x++)
								{
									// An exception from the query leaves the loop at once, so only
									// null replies are retried.
									json = UsersDao.queryVoucherKey(voucherKey);
									if (json != null)
									{
										break;
									}
								}
							}
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						return null;
					}
					
					protected void onPostExecute(Object result)
					{
						// Connectivity is checked again here rather than remembered, so the
						// message matches the state when the task finishes.
						if (HttpUtil.isNetworkConnected(VoucherKeyActivity.this) == false)
						{
							show("请检查网络连接");
						} else
						{
							try
							{
								if (json == null)
								{
									show("网速不给力，请稍后再试……");
								} else
								{
									// A missing "flag" throws JSONException, caught below with no
									// message; values outside 0 to 3 show nothing.
									int flag = json.getInt("flag");
									if (flag == 0)
									{
										user.setRegister(false);
										show("您已掉线,请从新登陆");
									}
									else if (flag == 1)
									{
										show("您已经使用过激活码了");
									}
									else if (flag == 2)
									{
										show("该激活码不存在或已经被使用过");
									}
									else if (flag == 3)
									{
										double balance = json.getDouble("balance");
										final String title = "激活成功，充值金额为" + String.format("%.2f", balance) + "元";
										
										// The amount is added as a float, e.g. a stored 10.5 plus
										// a returned 20.00 gives 30.5, while the title shows two
										// decimals.
										user.setBalance(user.getBalance() + (float)balance);
										
										new AlertDialog.Builder(VoucherKeyActivity.this)
										.setTitle(title)
										.setPositiveButton("确定", new DialogInterface.OnClickListener()
										{
											public void onClick(
													DialogInterface dialog,
													int whichButton)
											{
												// 点击确定关闭充值中心和本Activity
												Activity  activity = (Activity) TorneniaSession.getSession().get("VoucherCenterActivity");
												activity.finish();
												VoucherKeyActivity.this.finish();
											}
										}).create().show();
									}
								}
							} catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
					}
				}.execute();
			}
		});
		
		//回退键监听事件
		imageView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				VoucherKeyActivity.this.finish();
			}
		});
		
	}
	
	/**
	 * Cancels the previous toast first, so a new message replaces it at once instead of waiting,
	 * e.g. the submitting notice is cut short by the result.
	 */
	public void show(String message)
	{
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean flg = false;
		// Back finishes directly and returns true so the key is consumed; other keys get the
		// default handling.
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
		// Runs on every return to the foreground, so the session key always names the screen now
		// in front.
		TorneniaSession.getSession().put(
				"current_context", VoucherKeyActivity.this);
		super.onResume();
	}
	
}
