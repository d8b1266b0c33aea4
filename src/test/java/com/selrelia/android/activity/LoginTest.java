package com.selrelia.android.activity;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;

public class LoginTest extends AppTest {

	@Test
	public void logInOpensTheAccountTab() {
		FunctionActivity function = logIn();
		assertTrue(tab(function) instanceof AccountInfoActivity);
	}

	@Test
	public void formChecksComeInOrder() {
		LoginActivity login = launchToLogin();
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
