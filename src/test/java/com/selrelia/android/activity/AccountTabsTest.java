/*
 * Drives the logged-in tab screen through the AppTest harness. It covers the account tab's texts
 * for a new account, a session that expires on the server and sends the user back to login, and
 * the help tab switching between its help and agreement panels. It also covers back on a tab
 * asking whether to quit and then finishing both the tab and its host.
 */
package com.selrelia.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.selrelia.stubs.Host;

import org.junit.Test;

public class AccountTabsTest extends AppTest {

	@Test
	public void accountTabShowsTheAccount() {
		FunctionActivity function = logIn();
		Activity account = tab(function);
		// A freshly added account shows no withdrawal bank, nothing received and no bound reader.
		assertEquals("未设置", text(account, R.id.accountEnchashmentBankTextView));
		assertEquals("0.00元(0笔)", text(account, R.id.accountMerchantReceiptTextView));
		assertEquals("未绑定", text(account, R.id.accountDeviceNumTextView));
	}

	@Test
	public void expiredSessionLeadsToLogin() {
		server.addUser(PHONE, "张三", hash(PASSWORD));
		LoginActivity login = launchToLogin();
		type(login, R.id.loginAccountEdit, PHONE);
		type(login, R.id.loginPasswordEdit, PASSWORD);
		click(login, R.id.loginButton);
		// Takes the intent without starting it, so the sessions can be expired before the tab
		// screen sends its first requests.
		Intent function = nextIntent();
		server.expireSessions();
		Host.start(function);
		answer("您长时间未使用，请重新登录", AlertDialog.BUTTON_POSITIVE);
		assertTrue(nextScreen() instanceof LoginActivity);
	}

	@Test
	public void helpTabShowsHelpAndTheAgreement() {
		FunctionActivity function = logIn();
		click(function, R.id.radio_button3);
		Activity help = tab(function);
		assertTrue(help instanceof HelpActivity);
		assertEquals(View.VISIBLE, help.findViewById(R.id.helpContentLayout).getVisibility());
		click(help, R.id.navRight);
		assertEquals(View.VISIBLE, help.findViewById(R.id.agreementContentLayout).getVisibility());
		assertEquals("使用协议", text(help, R.id.navText));
		click(help, R.id.navLeft);
		assertEquals(View.VISIBLE, help.findViewById(R.id.helpContentLayout).getVisibility());
		click(help, R.id.navRight);
		// Back while the agreement shows returns to the help panel instead of leaving the screen.
		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, help.findViewById(R.id.agreementContentLayout).getVisibility());
		assertEquals("帮助", text(help, R.id.navText));
	}

	@Test
	public void backOnATabAsksAndExits() {
		FunctionActivity function = logIn();
		Activity account = tab(function);
		account.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		answer("是否退出应用程序？", AlertDialog.BUTTON_POSITIVE);
		// Confirming finishes the hosting FunctionActivity as well, not only the tab that received
		// the key.
		assertTrue(account.isFinishing());
		assertTrue(function.isFinishing());
	}
}
