/*
 * Checks the login screen. A good login opens the account tab, and a saved password is stored in a
 * form other than as typed yet logs in again with no typing. Back asks before leaving, the form
 * checks fire in a fixed order, and the server's wrong-password message is shown.
 */
package com.selrelia.android.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LoginTest extends AppTest {

	@Test
	public void logInOpensTheAccountTab() {
		FunctionActivity function = logIn();
		assertTrue(tab(function) instanceof AccountInfoActivity);
	}

	@Test
	public void savedPasswordIsKeptHashedAndLogsIn() {
		logIn();
		// The stored value only has to differ from the plain password; its exact form is not
		// checked.
		assertNotEquals(PASSWORD, RuntimeEnvironment.getApplication().getSharedPreferences("data", 0)
				.getString("passWord", null));
		LoginActivity login = launchToLogin();
		// Nothing is typed, so this login relies on the fields filled in from the previous
		// session.
		click(login, R.id.loginButton);
		assertTrue(nextScreen() instanceof FunctionActivity);
	}

	@Test
	public void backAsksBeforeLeaving() {
		LoginActivity login = launchToLogin();
		KeyEvent.DispatcherState keys = new KeyEvent.DispatcherState();
		// Both events share one dispatcher state, so the down and up count as one complete back
		// press.
		new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK).dispatch(login, keys, login);
		new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK).dispatch(login, keys, login);
		dialog("是否退出应用程序？");
		assertFalse(login.isFinishing());
	}

	@Test
	public void formChecksComeInOrder() {
		LoginActivity login = launchToLogin();
		// Each row is account, password and expected message. A ten-digit number fails the length
		// check and an eleven-digit one starting with 2 fails the format check, then come an empty
		// and a five-character password; each message is answered before the next row.
		String[][] cases = {
			{"1380000000", PASSWORD, "请输入11位手机号!"},
			{"23800000000", PASSWORD, "请输入正确的手机号!"},
			{PHONE, "", "请输入登录密码!"},
			{PHONE, "12345", "密码长度至少为6位!"},
		};
		for (String[] c : cases) {
			type(login, R.id.loginAccountEdit, c[0]);
			type(login, R.id.loginPasswordEdit, c[1]);
			click(login, R.id.loginButton);
			answer(c[2], AlertDialog.BUTTON_POSITIVE);
		}
	}

	@Test
	public void wrongPasswordShowsTheServersWord() {
		server.addUser(PHONE, "张三", hash(PASSWORD));
		LoginActivity login = launchToLogin();
		type(login, R.id.loginAccountEdit, PHONE);
		type(login, R.id.loginPasswordEdit, "654321");
		click(login, R.id.loginButton);
		dialog("用户名或密码错误");
	}
}
