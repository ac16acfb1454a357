/*
 * Personal-account panel. Its first onCreate call inflates the layout and caches the child views.
 * Each call then shows one of two states. With no user, it shows a login/register prompt. With a
 * user, it shows the name and balance. Navigation clicks go through one shared listener that
 * starts the chosen activity only when online. The logout listener clears stored credentials and
 * session state, then switches the panel back to the prompt. setUser must run before onCreate for
 * the account state to appear.
 */
package r001.edu.main.face;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.json.JSONException;

import r001.edu.client.dao.HttpUtil;
import r001.edu.client.dao.StringHandle;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.po.ImageResource;
import r001.edu.client.po.Users;
import r001.edu.more.function.AlreadyBuyRecourseActivity;
import r001.edu.more.function.AlterEmailActivity;
import r001.edu.more.function.AlterPasswordActivity;
import r001.edu.more.function.RegisterActivity;
import r001.edu.more.function.RegisterEnterActivity;
import r001.edu.more.function.VoucherCenterActivity;
import r001.edu.more.function.VoucherLogActivity;

/**
 * 个人信息
 */
public class CurriculumCentre extends LinearLayout{
	/**
	 * First-call flag: 0 until the layout has been inflated and the views cached, then 1, so later
	 * onCreate calls only refresh.
	 */
	int inflated=0;
	Activity activity;
	SharedPreferences preferences;
	ImageResource imageResource=ImageResource.getImageResource();
	RelativeLayout re_vorcher,re_cancel,re_buy_resourse,re_vorcher_record,re_alter_password,re_alter_email;
	/**
	 * Chosen by the hosting code through setUser; null selects the login prompt, and logout resets
	 * it to null.
	 */
	Users user;
	TextView tv_username,tv_balance;
	String username;
	float balance;
	ScrollView sv;
	LinearLayout ll;
	RelativeLayout login,register;
	
	public CurriculumCentre(Context context) {
		super(context);
		// The context must be an Activity; it is later used for display size, dialogs, toasts and
		// starting activities.
		activity=(Activity)context;
	}
	public CurriculumCentre(Context context, AttributeSet attrs) {
		super(context, attrs);
		activity=(Activity)context;
	}
	/**
	 * Not a framework callback. The host calls it and may call it again to refresh the panel after
	 * the user changes.
	 */
	protected void onCreate() {
		if(inflated==0){
			LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(R.layout.more_personal_infomation, this);
			inflated=1;
			preferences=PreferenceManager.getDefaultSharedPreferences(activity);
			tv_username=(TextView)findViewById(R.id.textView_more_personal_username);
			tv_balance=(TextView)findViewById(R.id.textView_more_personal_balance);
			re_vorcher=(RelativeLayout)findViewById(R.id.relativelayout_more_personal_voucher);
			re_cancel=(RelativeLayout)findViewById(R.id.relativelayout_more_personal_cancel);
			re_buy_resourse=(RelativeLayout)findViewById(R.id.relativelayout_more_personal_buy_resourse);
			re_vorcher_record=(RelativeLayout)findViewById(R.id.relativelayout_more_personal_vorcher_record);
			re_alter_password=(RelativeLayout)findViewById(R.id.relativelayout_more_personal_alter_password);
			re_alter_email=(RelativeLayout)findViewById(R.id.relativelayout_more_personal_alter_email);
			sv=(ScrollView)findViewById(R.id.user_message_7500);
			ll=(LinearLayout)findViewById(R.id.login_message_7501);
			login=(RelativeLayout)findViewById(R.id.login_button_7503);//登陆
			register=(RelativeLayout)findViewById(R.id.register_button_7504);//注册
		}
		if(user == null){
			sv.setVisibility(View.GONE);
			ll.setVisibility(View.VISIBLE);
			// Fills the prompt to the display size, minus 100 px in height; on a 720x1280 display
			// it becomes 720x1180.
			ll.getLayoutParams().width=activity.getWindowManager().getDefaultDisplay().getWidth();
			ll.getLayoutParams().height=activity.getWindowManager().getDefaultDisplay().getHeight()-100;
			login.setOnClickListener(ol);
			register.setOnClickListener(ol);
		}else{
			sv.setVisibility(View.VISIBLE);
			ll.setVisibility(View.GONE);
			// Listeners are set on every refresh; setOnClickListener replaces the old one, so
			// repeated calls do not stack handlers.
			re_vorcher.setOnClickListener(ol);//抵用劵
			re_cancel.setOnClickListener(new MorePersonalCancle());//注销
			re_buy_resourse.setOnClickListener(ol);//已购资源
			re_vorcher_record.setOnClickListener(ol);//抵用劵使用记录
			re_alter_password.setOnClickListener(ol);//修改密码
			re_alter_email.setOnClickListener(ol);//绑定邮箱
			username=user.getUsername();
			tv_username.setText(username);
			balance=user.getBalance();
			// The float balance is formatted by StringHandle.getPrice and the yuan suffix is
			// appended.
			tv_balance.setText(StringHandle.getPrice(balance)+"元");
		}
		
	}
	
	public Users getUser() {
		return user;
	}
	public void setUser(Users user) {
		this.user = user;
	}


	/**
	 * One listener serves every navigation row and both prompt buttons, and chooses the target
	 * activity by comparing the clicked view's id with each cached view's id.
	 */
	View.OnClickListener ol=new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Every target screen needs the network, so nothing opens while offline.
			if(HttpUtil.isNetworkConnected(activity)==false){
				Toast.makeText(activity, "请检查网络连接", Toast.LENGTH_SHORT).show();
			}else{
				Intent intent=new Intent();
				if(v.getId()==re_vorcher.getId()){//优惠劵
					intent.setClass(activity, VoucherCenterActivity.class);
				}else if(v.getId()==re_buy_resourse.getId()){//已购资源
					intent.setClass(activity, AlreadyBuyRecourseActivity.class);
				}else if(v.getId()==re_vorcher_record.getId()){//优惠劵记录
					intent.setClass(activity, VoucherLogActivity.class);
				}else if(v.getId()==re_alter_password.getId()){//修改密码
					intent.setClass(activity, AlterPasswordActivity.class);
				}else if(v.getId()==re_alter_email.getId()){//绑定邮箱
					intent.setClass(activity, AlterEmailActivity.class);
				}else if(v.getId()==login.getId()){//登录
					intent.setClass(activity, RegisterEnterActivity.class);
				}else if(v.getId()==register.getId()){//注册
					intent.setClass(activity, RegisterActivity.class);
				}
				activity.startActivity(intent);
			}
		}
	};



	
	/***
	 * 注销的监听事件
	 *
	 */
	class MorePersonalCancle implements OnClickListener{
		@Override
		public void onClick(View v) {
			// The id check makes the dialog open only for the logout row this listener is attached
			// to.
			if(v.getId()==re_cancel.getId()){
				new AlertDialog.Builder(activity)
				.setTitle("注销")
				.setMessage("确定要注销吗？")
				.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {	
							}
				}).setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton) {
							// Resets the stored login state so saved credentials are not reused:
							// the register flag goes to 0 and the saved username and password are
							// cleared; commit writes synchronously.
							SharedPreferences.Editor editor = preferences.edit();
							editor.putInt("isRegister", 0);
							editor.putString("check_save_password", null);
							editor.putString("check_save_username", null);
							editor.commit();
							// The binder comes from the shared session map under "http_binder" and
							// is cast without a check.
							HttpService.HttpBinder httpBinder=(HttpService.HttpBinder)TorneniaSession.getSession().get("http_binder");
							httpBinder.cancelLogin();//取消登录
							try {
								// The server is told about the logout only when online. JSON or IO
								// failures are just printed, so local logout always goes ahead.
								if (HttpUtil.isNetworkConnected(activity)){
									UsersDao.queryCancleLogOut();
								}			
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							// Removing the session user and nulling the field makes the next
							// onCreate show the prompt, not stale account data.
							TorneniaSession.getSession().remove("user");
							user=null;
							// Repeats the null-user branch of onCreate so the panel switches at
							// once, without waiting for another onCreate.
							sv.setVisibility(View.GONE);
							ll.setVisibility(View.VISIBLE);
							ll.getLayoutParams().width=activity.getWindowManager().getDefaultDisplay().getWidth();
							ll.getLayoutParams().height=activity.getWindowManager().getDefaultDisplay().getHeight()-100;
							login.setOnClickListener(ol);
							register.setOnClickListener(ol);
						}
					}).show();	
			}	
		}
		
	}

}
