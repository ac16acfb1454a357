/*
 * A menu screen that opens either recharge screen and closes on its back icon. It puts itself in
 * the shared session twice: once at creation under its own key, and again as the current context
 * on every resume.
 */
package r001.edu.more.function;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import r001.edu.client.dao.TorneniaSession;
import r001.edu.main.face.R;

/**
 * 充值中心：列出激活码充值和手机充值卡充值。充值成功后，那两个界面通过会话里的
 * "VoucherCenterActivity" 关闭本界面。
 */
public class VoucherCenterActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_voucher_center);
		// Stored once in onCreate, not on resume, so the key keeps pointing at this instance while
		// a recharge screen it opened is in front.
		TorneniaSession.getSession().put("VoucherCenterActivity", this);
	}

	/**
	 * @param v
	 * @Function 充值中心监听事件
	 */
	public void onMyClick(View v){
		// One intent serves both recharge branches; on the back icon it is created but never used.
		Intent intent = new Intent();
		if(v.getId() == R.id.imageView_more_voucher_back_icon){
			finish();
		}else if(v.getId() == R.id.relativelayout_voucher_key){
			intent.setClass(this, VoucherKeyActivity.class);
			startActivity(intent);
		}else if(v.getId() == R.id.relativelayout_voucher_phone_card){
			intent.setClass(this, VoucherPhoneCardActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onResume() {
		TorneniaSession.getSession().put("current_context", this);
		super.onResume();
	}
}
