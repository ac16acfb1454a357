package r001.edu.more.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static r001.edu.more.function.AccountTest.click;
import static r001.edu.more.function.AccountTest.open;
import static r001.edu.more.function.AccountTest.register;
import static r001.edu.more.function.AccountTest.type;
import static r001.edu.more.function.AccountTest.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import r001.edu.AppHost;
import r001.edu.client.dao.ResourceDao;
import r001.edu.client.dao.UsersDao;
import r001.edu.main.face.R;

/** The voucher centre, activation key, phone card, recharge log and bought resources. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {

	/** Waits for the success dialog, checks its title and confirms it. */
	static void confirm(String title) throws Exception {
		assertTrue(AppHost.waitFor(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	@Test
	public void activationKeyRechargesOnceAndClosesBothScreens() throws Exception {
		register();
		VoucherCenterActivity centre = open(VoucherCenterActivity.class);
		centre.findViewById(R.id.relativelayout_voucher_key).performClick();
		Activity key = AppHost.follow(1000);
		type(key, R.id.editText_vorcher_key, "EDUKEY0009");
		key.findViewById(R.id.button_voucher_key).performClick();
		confirm("激活成功，充值金额为20.00元");
		assertEquals(20f, user().getBalance(), 0.001);
		assertTrue(key.isFinishing());
		assertTrue(centre.isFinishing());

		// the same key again: refused for this user, and for a new one
		key = open(VoucherKeyActivity.class);
		type(key, R.id.editText_vorcher_key, "EDUKEY0009");
		click(key, R.id.button_voucher_key, "您已经使用过激活码了");
		register();
		key = open(VoucherKeyActivity.class);
		type(key, R.id.editText_vorcher_key, "EDUKEY0009");
		click(key, R.id.button_voucher_key, "该激活码不存在或已经被使用过");
		assertFalse(key.isFinishing());
		assertEquals(0f, user().getBalance(), 0.001);
	}

	@Test
	public void phoneCardRechargesTheDefaultAmountAndClosesBothScreens() throws Exception {
		register();
		VoucherCenterActivity centre = open(VoucherCenterActivity.class);
		centre.findViewById(R.id.relativelayout_voucher_phone_card).performClick();
		Activity card = AppHost.follow(1000);
		assertEquals("50", AccountTest.text(card, R.id.editText_voucher_card_cost));
		type(card, R.id.editText_voucher_card_num, "1000000001");
		type(card, R.id.editText_voucher_card_password, "888888");
		card.findViewById(R.id.button_voucher_card).performClick();
		confirm("充值成功，充值金额为50.00元");
		assertEquals(50f, user().getBalance(), 0.001);
		assertTrue(card.isFinishing());
		assertTrue(centre.isFinishing());
	}

	@Test
	public void phoneCardChecksFieldsAmountAndCardType() throws Exception {
		register();
		VoucherPhoneCardActivity card = open(VoucherPhoneCardActivity.class);
		click(card, R.id.button_voucher_card, "内容不可以为空");
		type(card, R.id.editText_voucher_card_num, "2000000001");
		type(card, R.id.editText_voucher_card_password, "888888");
		type(card, R.id.editText_voucher_card_cost, "60");
		click(card, R.id.button_voucher_card, "请输入正确的金额");
		ShadowToast.reset();
		type(card, R.id.editText_voucher_card_cost, ".");
		click(card, R.id.button_voucher_card, "请输入正确的金额");
		// a 联通 card sent as 移动 is refused by the server
		type(card, R.id.editText_voucher_card_cost, "50");
		click(card, R.id.button_voucher_card, "卡号或密码错误");
		// 联通 and its 100 face value: the server refuses more than the card is worth
		((Spinner) card.findViewById(R.id.spinner_voucher_card_name)).setSelection(1);
		AppHost.idle();
		assertEquals("50", AccountTest.text(card, R.id.editText_voucher_card_cost));
		((Spinner) card.findViewById(R.id.spinner_voucher_card_money)).setSelection(3);
		AppHost.idle();
		assertEquals("100", AccountTest.text(card, R.id.editText_voucher_card_cost));
		click(card, R.id.button_voucher_card, "充值金额超出面值");
		assertEquals(0f, user().getBalance(), 0.001);
		assertFalse(card.isFinishing());
	}

	@Test
	public void rechargeLogListsTheRecharge() throws Exception {
		register();
		VoucherLogActivity log = open(VoucherLogActivity.class);
		assertTrue(AppHost.waitFor(10000, () -> AppHost.screen(log).contains("暂无数据")));
		assertEquals(3, UsersDao.queryVoucherKey("EDUKEY0011").getInt("flag"));
		VoucherLogActivity again = open(VoucherLogActivity.class);
		assertTrue(AppHost.waitFor(10000, () -> AppHost.screen(again).contains("激活码")));
		assertTrue(AppHost.screen(again).contains("50.0元"));
	}

	@Test
	public void boughtResourcesListTheOrder() throws Exception {
		register();
		AlreadyBuyRecourseActivity none = open(AlreadyBuyRecourseActivity.class);
		assertTrue(AppHost.waitFor(10000, () -> AppHost.screen(none).contains("暂无数据")));
		assertEquals(3, UsersDao.queryVoucherKey("EDUKEY0010").getInt("flag"));
		assertEquals(5, ResourceDao.queryBuyResource(1, 0).getInt("flag"));
		AlreadyBuyRecourseActivity bought = open(AlreadyBuyRecourseActivity.class);
		assertTrue(AppHost.waitFor(10000, () -> AppHost.screen(bought).contains("初中数学：函数入门")));
		assertTrue(AppHost.screen(bought).contains("有效期至："));
	}

	@Test
	public void recordsSendALoggedOutUserToLogin() throws Exception {
		register();
		UsersDao.queryCancleLogOut();
		for (Class<? extends Activity> type : List.of(VoucherLogActivity.class,
				AlreadyBuyRecourseActivity.class)) {
			Activity records = open(type);
			assertTrue(AppHost.waitFor(10000, records::isFinishing));
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(RegisterEnterActivity.class.getName(), next.getComponent().getClassName());
		}
	}
}
