/*
 * Runs a screen for topping up a balance with a prepaid phone card: the user picks a card type and
 * a face value, then enters the card number, password and amount. Choosing a type swaps the
 * adapter of the amount spinner and resets the amount box to "50". A posted Runnable then moves
 * the amount spinner to a default position, and counters keep these automatic selections from
 * overwriting the amount box. Submitting checks the input, converts the amount to cents and sends
 * it from an AsyncTask that retries up to three times. On success it credits the session user and
 * closes this screen and the stored voucher-centre activity.
 */
package r001.edu.more.function;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.po.Users;
import r001.edu.main.face.R;

public class VoucherPhoneCardActivity extends Activity {
	// 声明文本输入框
	EditText et_num, et_password, et_cost;

	// 声明按钮
	Button button;

	// 声明图片按钮
	ImageView imageView;

	// 声明下拉框
	Spinner spinner_type, spinner_money;

	/**
	 * Face-value strings, one array per card type, loaded from resources; each is copied into its
	 * list and wrapped in its own adapter.
	 */
	String[] money_yi, money_lian, money_dian;

	ArrayAdapter<String> adapter_yi, adapter_lian, adapter_dian;

	List<String> list_yi = new ArrayList<String>();
	List<String> list_lian = new ArrayList<String>();
	List<String> list_dian = new ArrayList<String>();

	/**
	 * Position chosen in the type spinner, passed as the first argument to queryVoucherCard.
	 */
	int flag = 0;

	Handler handler;

	/**
	 * balance holds the current face-value string; it is sent with the request and also caps the
	 * entered amount at balance × 100 cents.
	 */
	String balance = "10", number = null, password = null;

	float cost = 0;

	// 充值金额（分），moneySelections 和 typeSelected 用于跳过初始化时触发的金额选择事件
	int money = 0, moneySelections = 0, typeSelected = 0;

	/**
	 * Read from the session when the instance is constructed, before onCreate, and credited after
	 * a successful top-up.
	 */
	Users user = (Users) TorneniaSession.getSession().get("user");

	// 声明Toast提示
	Toast toast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_voucher_card);

		// 设置上部图片按钮
		imageView = (ImageView) findViewById(R.id.imageView_voucher_card_back_icon);

		// 获取下拉框
		spinner_type = (Spinner) findViewById(R.id.spinner_voucher_card_name);
		spinner_money = (Spinner) findViewById(R.id.spinner_voucher_card_money);

		// 从布局中取得文本输入框
		// 取得卡号
		et_num = (EditText) findViewById(R.id.editText_voucher_card_num);
		// 取得密码
		et_password = (EditText) findViewById(R.id.editText_voucher_card_password);
		// 取得面值
		et_cost = (EditText) findViewById(R.id.editText_voucher_card_cost);

		// 设置按钮
		button = (Button) findViewById(R.id.button_voucher_card);
		// 设置金额的选择
		money_yi = this.getResources().getStringArray(R.array.money_yidong);
		money_lian = this.getResources().getStringArray(R.array.money_liantong);
		money_dian = this.getResources().getStringArray(R.array.money_dianxin);
		// 获取充值卡信息列表
		for (int i = 0; i < money_yi.length; i++) {
			list_yi.add(money_yi[i]);
		}
		for (int i = 0; i < money_lian.length; i++) {
			list_lian.add(money_lian[i]);
		}
		for (int i = 0; i < money_dian.length; i++) {
			list_dian.add(money_dian[i]);
		}
		// 创建三个不同的下拉列表框适配器
		adapter_yi = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list_yi);
		adapter_yi
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter_lian = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list_lian);
		adapter_lian
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter_dian = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, list_dian);
		adapter_dian
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// 将适配器加载到控件
		spinner_money.setAdapter(adapter_yi);
		// Listeners are attached only after the amount spinner has an adapter, since the type
		// listener swaps adapters and posts select.
		spinner_type.setOnItemSelectedListener(new onItemSelectedListenerType());
		spinner_money.setOnItemSelectedListener(new onItemSelectedListenerMoney());

		// 给按钮添加监听器
		button.setOnClickListener(new onClickListenerButton());

		// 给图片按钮添加监听器
		imageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		handler = new Handler();
		// The Runnable runs on the main thread after the current callback returns, so it sets the
		// default amount after setup.
		handler.post(select);
		et_cost.setText("50");

	}

	// 设置Toast提示
	public void show(String message) {
		// Cancelling the previous toast makes a new message replace the old one instead of queuing
		// behind it.
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
		toast.show();
	}

	public class onClickListenerButton implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et_num.getWindowToken(), 0);

			number = et_num.getText().toString();
			password = et_password.getText().toString();
			// Any empty field stops here, so nothing is parsed or sent.
			if (number.equals("") || password.equals("")
					|| et_cost.getText().toString().equals("")) {
				show("内容不可以为空");
			} else {
				if (!et_cost.getText().toString().equals("")) {

					try {
						cost = Float.parseFloat(et_cost.getText().toString());
					} catch (NumberFormatException e) {
						// A lone "." or "-" is no amount; 0 is refused below.
						cost = 0;
					}
					// Converts yuan to the nearest cent, so 2.10 becomes 210 (truncating the float would give 209).
					money = Math.round(cost * 100);
				}
				// With balance "50" and a cost of 50, money is 5000 ≤ 5000 and passes; 60 gives
				// 6000 and is refused, as are 0 and unparsable text.
				if (money > 0
						&& money <= Integer.parseInt(balance.toString()) * 100) {
					// The same text is parsed again, so cost and money come out as in the check
					// above.
					cost = Float.parseFloat(et_cost.getText().toString());
					money = Math.round(cost * 100);
					new AsyncTask<Object, Object, Object>() {
						JSONObject json;

						@Override
						protected void onPreExecute() {
							show("正在提交数据，请稍等……");
							super.onPreExecute();
						}

						@Override
						protected Object doInBackground(Object... params) {
							try {
								if (HttpUtil
										.isNetworkConnected(VoucherPhoneCardActivity.this)) {
									// Up to three attempts; a null reply tries again, while an
									// exception jumps straight to the catch and ends the attempts.
									for (int i = 0; i < 3; i++) {
										json = UsersDao.queryVoucherCard(flag,
												number, password, balance,
												money);
										// 返回json数据后退出
										if (json != null) {
											break;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// The return value is unused; the reply reaches onPostExecute only
							// through the json field.
							return null;
						}

						@Override
						protected void onPostExecute(Object result) {
							// Connectivity is checked again on the main thread, so a dropped
							// connection shows the network message even if a reply arrived.
							if (!HttpUtil
									.isNetworkConnected(VoucherPhoneCardActivity.this)) {
								show("请检查网络连接");
							} else {
								if (json != null) {
									try {
										// If any of the three keys is missing, the JSONException
										// is caught below and only printed, so no message appears.
										int flagjson = json.getInt("flag");
										double voucher_money = json
												.getDouble("balance");
										String infomation = json
												.getString("message");

										// Flags 0 and 1 both show the server's message; 2 means
										// success; any other value shows nothing.
										if (flagjson == 0) {
											show(infomation);
										} else if (flagjson == 1) {
											show(infomation);
										} else if (flagjson == 2) {
											String str = "充值成功，充值金额为"
													+ String.format("%.2f",
															voucher_money)
													+ "元";
											// 将用户余额更新
											user.setBalance(user.getBalance()
													+ (float) voucher_money);
											new AlertDialog.Builder(
													VoucherPhoneCardActivity.this)
													.setTitle(str)
													.setPositiveButton(
															"确定",
															new DialogInterface.OnClickListener() {
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																	// The session entry under this key is cast to an
																	// Activity; it and this screen are both closed when
																	// the dialog is confirmed.
																	Activity activity = (Activity) TorneniaSession
																			.getSession()
																			.get("VoucherCenterActivity");
																	activity
																			.finish();
																	finish();
																}

															}).create().show();
										}

									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									show("网速不给力，请稍后再试……");
								}
							}
						}
					}.execute();
				} else {
					show("请输入正确的金额");
				}
			}
		}
	}

	public class onItemSelectedListenerType implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			String name = (String) spinner_type.getItemAtPosition(arg2);
			System.out.println(name);
			// 辨别选择的手机号类型
			if (arg2 == 0) {
				spinner_money.setAdapter(adapter_yi);
			} else if (arg2 == 1) {
				spinner_money.setAdapter(adapter_lian);
			} else if (arg2 == 2) {
				spinner_money.setAdapter(adapter_dian);
			}
			// 重新设置默认的金额选项
			handler.post(select);
			// 给出初始值
			balance = "50";
			et_cost.setText(balance);
			// 将电话卡类型赋值给flag
			flag = arg2;
			// The first type event only sets typeSelected. Each later one sets moneySelections to 1, so
			// the money event caused by the adapter swap is skipped and the "50" set just above stays
			// in the cost box.
			if (typeSelected == 1) {
				moneySelections = 1;
			}
			typeSelected = 1;
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	public class onItemSelectedListenerMoney implements AdapterView.OnItemSelectedListener {
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {

			// 为了保证在选择电话卡类型的时候不会运行
			if (moneySelections > 1) {
				// 辨别选择的金额大小
				balance = (String) spinner_money.getItemAtPosition(arg2);
				System.out.println(balance);
				// 将可选择的金额赋值给面值
				et_cost.setText(balance);
			}
			// The counter grows on every event. After creation the first two money events are
			// skipped, because the check needs a value above 1. After each later type change the
			// counter is set back to 1, so one more event is skipped.
			moneySelections++;
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	// 再次选择充值金额
	Runnable select = new Runnable() {
		public void run() {
			// This compares adapter instances: the adapter_yi list gets position 3, the other two
			// get position 2.
			if (!spinner_money.getAdapter().equals(adapter_yi)) {
				spinner_money.setSelection(2);
			} else {
				spinner_money.setSelection(3);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This local shadows the field flag, so the card type is left unchanged.
		boolean flag = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	@Override
	protected void onResume() {
		// Each time the screen comes back to the front, it registers itself in the session under
		// "current_context".
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
}
