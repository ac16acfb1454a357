package r001.edu.more.function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import r001.edu.AppHost;
import r001.edu.client.dao.ResourceDao;
import r001.edu.client.dao.TorneniaSession;
import r001.edu.client.dao.UsersDao;
import r001.edu.client.po.Users;
import r001.edu.main.face.R;

/** Login, register, password retrieve and change, email change, and the feedback, about and use-treaty screens of the More tab, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	static <T extends Activity> T open(Class<T> type) throws Exception {
		return type.cast(AppHost.start(new Intent(RuntimeEnvironment.getApplication(), type)));
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Clicks a view and waits for the toast the screen answers with. */
	static void click(Activity a, int id, String toast) throws Exception {
		a.findViewById(id).performClick();
		assertTrue(toast + " / " + ShadowToast.getTextOfLatestToast(),
				AppHost.waitFor(10000, () -> toast.equals(ShadowToast.getTextOfLatestToast())));
	}

	static Users user() {
		return (Users) TorneniaSession.getSession().get("user");
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A fresh user (password "secret1") registered through the register screen, now logged in. */
	static String register() throws Exception {
		AppHost.device();
		String name = "u" + System.nanoTime() % 100000000;
		RegisterActivity r = open(RegisterActivity.class);
		type(r, R.id.editText_register_username, name);
		type(r, R.id.editText_register_password, "secret1");
		type(r, R.id.editText_register_password_again, "secret1");
		type(r, R.id.editText_register_email, name + "@mail.example");
		click(r, R.id.button_register_yes, "注册成功");
		return name;
	}

	@Test
	public void loginSavesPasswordAndPromptsWhenLoggedIn() throws Exception {
		AppHost.device();
		RegisterEnterActivity login = open(RegisterEnterActivity.class);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		type(login, R.id.editText_more_register_enter_username, "demo");
		type(login, R.id.editText_more_register_enter_password, "123456");
		click(login, R.id.button_more_register_enter_yes, "登录成功");
		assertTrue(login.isFinishing());
		assertEquals("demo@edu.example", user().getEmail());
		assertEquals(50f, user().getBalance(), 0.001);
		assertEquals(1, prefs().getInt("isRegister", 0));
		assertEquals("demo", prefs().getString("check_save_username", null));
		assertEquals("123456", prefs().getString("check_save_password", null));

		// logged in: the prompt; the saved name and password fill the fields; 确定 clears them
		login = open(RegisterEnterActivity.class);
		assertEquals("123456", text(login, R.id.editText_more_register_enter_password));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("已有帐号登陆，继续登陆将注销已登录帐号", shadowOf(prompt).getTitle());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("", text(login, R.id.editText_more_register_enter_username));
		assertEquals(0, prefs().getInt("isRegister", 1));

		// without 记住密码 the saved name and password are dropped
		type(login, R.id.editText_more_register_enter_username, "demo");
		type(login, R.id.editText_more_register_enter_password, "123456");
		((CheckBox) login.findViewById(R.id.checkBox_save_password)).setChecked(false);
		ShadowToast.reset();
		click(login, R.id.button_more_register_enter_yes, "登录成功");
		assertNull(prefs().getString("check_save_password", null));

		// the prompt's 取消 leaves the screen
		login = open(RegisterEnterActivity.class);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginRefusesUnknownUserAndWrongPassword() throws Exception {
		AppHost.device();
		RegisterEnterActivity login = open(RegisterEnterActivity.class);
		type(login, R.id.editText_more_register_enter_username, "nobody" + System.nanoTime());
		click(login, R.id.button_more_register_enter_yes, "用户名不存在");
		type(login, R.id.editText_more_register_enter_username, "demo");
		type(login, R.id.editText_more_register_enter_password, "wrong");
		click(login, R.id.button_more_register_enter_yes, "用户名或密码错误");
		assertFalse(login.isFinishing());
		assertNull(user());
		assertNull(prefs().getString("check_save_username", null));
	}

	@Test
	public void registerFromLoginLogsIn() throws Exception {
		AppHost.device();
		RegisterEnterActivity login = open(RegisterEnterActivity.class);
		login.findViewById(R.id.button_more_register_enter_register).performClick();
		assertTrue(login.isFinishing());
		RegisterActivity r = (RegisterActivity) AppHost.follow(1000);
		String name = "u" + System.nanoTime() % 100000000;
		type(r, R.id.editText_register_username, name);
		type(r, R.id.editText_register_password, "secret1");
		type(r, R.id.editText_register_password_again, "secret1");
		type(r, R.id.editText_register_email, name + "@mail.example");
		r.findViewById(R.id.button_register_yes).performClick();
		assertNull(user()); // the click returns before the server's reply
		assertTrue(AppHost.waitFor(10000, r::isFinishing));
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertEquals(name, user().getUsername());
		assertTrue(UsersDao.isRegisterEnter(r));
		assertEquals("secret1", prefs().getString("check_save_password", null));
		// the server session is logged in too: no recharge records, rather than "log in again"
		assertEquals(1, ResourceDao.queryVorcherLogList().getInt("flag"));
	}

	@Test
	public void registerChecksLengthMatchEmailAndTakenNames() throws Exception {
		AppHost.device();
		RegisterActivity r = open(RegisterActivity.class);
		type(r, R.id.editText_register_username, "abc");
		click(r, R.id.button_register_yes, "用户名格式不正确");
		type(r, R.id.editText_register_username, "demo");
		type(r, R.id.editText_register_password, "abc");
		click(r, R.id.button_register_yes, "密码格式不正确");
		type(r, R.id.editText_register_password, "secret1");
		type(r, R.id.editText_register_password_again, "secret2");
		click(r, R.id.button_register_yes, "两次密码不一致");
		type(r, R.id.editText_register_password_again, "secret1");
		type(r, R.id.editText_register_email, "demo.edu.example");
		click(r, R.id.button_register_yes, "邮箱格式不正确");
		type(r, R.id.editText_register_email, "demo2@edu.example");
		click(r, R.id.button_register_yes, "用户名存在");
		type(r, R.id.editText_register_username, "u" + System.nanoTime() % 100000000);
		type(r, R.id.editText_register_email, "demo@edu.example");
		click(r, R.id.button_register_yes, "邮箱已被注册");
		assertFalse(r.isFinishing());
		assertNull(user());
	}

	@Test
	public void passwordRetrieveFromLogin() throws Exception {
		AppHost.device();
		RegisterEnterActivity login = open(RegisterEnterActivity.class);
		login.findViewById(R.id.button_more_register_enter_password_retrieve).performClick();
		PasswordRetrieve p = (PasswordRetrieve) AppHost.follow(1000);
		type(p, R.id.editText_more_retrieve_password_before, "nobody@mail.example");
		click(p, R.id.button_more_retrieve_password_send, "该邮箱未注册");
		assertFalse(p.isFinishing());
		type(p, R.id.editText_more_retrieve_password_before, "demo@edu.example");
		p.findViewById(R.id.button_more_retrieve_password_send).performClick();
		assertFalse(p.isFinishing()); // the click returns before the server's reply
		assertTrue(AppHost.waitFor(10000, p::isFinishing));
		assertEquals("密码已发到邮箱", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changePassword() throws Exception {
		String name = register();
		AlterPasswordActivity a = open(AlterPasswordActivity.class);
		type(a, R.id.editText_more_alter_password_before, "abc");
		click(a, R.id.button_more_alter_password_yes, "密码格式不正确");
		type(a, R.id.editText_more_alter_password_before, "secret1");
		type(a, R.id.editText_more_alter_password_new, "secret1");
		type(a, R.id.editText_more_alter_password_yes, "secret1");
		click(a, R.id.button_more_alter_password_yes, "新密码与原密码相同");
		type(a, R.id.editText_more_alter_password_new, "secret2");
		click(a, R.id.button_more_alter_password_yes, "确认密码不一致");
		type(a, R.id.editText_more_alter_password_before, "wrong1");
		type(a, R.id.editText_more_alter_password_yes, "secret2");
		click(a, R.id.button_more_alter_password_yes, "旧密码错误");
		type(a, R.id.editText_more_alter_password_before, "secret1");
		click(a, R.id.button_more_alter_password_yes, "密码修改成功");
		assertTrue(a.isFinishing());
		assertEquals("secret2", user().getPassword());
		assertEquals("secret2", prefs().getString("check_save_password", null));
		assertEquals(2, UsersDao.queryRegisterEnter("android_phone", name, "secret2").getInt("flag"));
	}

	@Test
	public void changeEmail() throws Exception {
		String name = register();
		AlterEmailActivity a = open(AlterEmailActivity.class);
		assertTrue(AppHost.screen(a).contains("（原邮箱：" + name + "@mail.example）"));
		type(a, R.id.editText_more_alter_email_password, "abc");
		click(a, R.id.button_more_alter_email_yes, "密码格式不正确");
		type(a, R.id.editText_more_alter_email_password, "secret1");
		type(a, R.id.editText_more_alter_email_new, "new-mail");
		click(a, R.id.button_more_alter_email_yes, "邮箱格式不正确");
		type(a, R.id.editText_more_alter_email_new, "demo@edu.example");
		click(a, R.id.button_more_alter_email_yes, "该邮箱已被注册");
		type(a, R.id.editText_more_alter_email_password, "wrong1");
		type(a, R.id.editText_more_alter_email_new, name + "@new.example");
		click(a, R.id.button_more_alter_email_yes, "密码错误");
		type(a, R.id.editText_more_alter_email_password, "secret1");
		click(a, R.id.button_more_alter_email_yes, "修改成功");
		assertTrue(a.isFinishing());
		assertEquals(name + "@new.example", user().getEmail());
	}

	@Test
	public void feedbackNeedsContent() throws Exception {
		AppHost.device();
		SendEmailActivity s = open(SendEmailActivity.class);
		type(s, R.id.editText_send_email_address, "x");
		s.findViewById(R.id.imageView_send_email_delect).performClick();
		assertEquals("", text(s, R.id.editText_send_email_address));
		type(s, R.id.editText_send_email_address, "reader@mail.example");
		click(s, R.id.button_send_email_yes, "请填写内容");
		type(s, R.id.editText_email_message, new String(new char[301]).replace('\0', '字'));
		click(s, R.id.button_send_email_yes, "字数过多");
		assertFalse(s.isFinishing());
		type(s, R.id.editText_email_message, "希望多一些高中课程");
		String stub = System.getProperty("http.proxyPort");
		try (ServerSocket gone = new ServerSocket(0)) { // the server does not answer: told so, the screen stays
			System.setProperty("http.proxyPort", String.valueOf(gone.getLocalPort()));
		}
		try {
			click(s, R.id.button_send_email_yes, "请检查网络连接");
		} finally {
			System.setProperty("http.proxyPort", stub);
		}
		assertFalse(s.isFinishing());
		click(s, R.id.button_send_email_yes, "邮件发送成功");
		assertTrue(s.isFinishing());
	}

	@Test
	public void aboutAndUseTreatyShowTheirTexts() throws Exception {
		AppHost.device();
		AboutActivity about = open(AboutActivity.class);
		assertTrue(AppHost.screen(about).contains("天天课堂"));
		about.findViewById(R.id.imageView_more_about_back_icon).performClick();
		assertTrue(about.isFinishing());
		UseTreatyActivity treaty = open(UseTreatyActivity.class);
		assertTrue(AppHost.screen(treaty).contains(treaty.getString(R.string.use_treaty)));
		assertTrue(TorneniaSession.getSession().get("current_context") == treaty);
		treaty.findViewById(R.id.imageView_more_use_treaty_back_icon).performClick();
		assertTrue(treaty.isFinishing());
	}
}
