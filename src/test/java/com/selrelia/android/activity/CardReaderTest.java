/*
 * Exercises the card reader against the stub server. Cases: a new reader bound after two
 * confirmations; a reader bound to another account refused, with the refusal shown over the
 * current tab; a different reader refused while the account's own reader connects; unbinding that
 * needs an SMS code to be requested and entered.
 */
package com.selrelia.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.HttpProcessor.Helper;

import org.junit.Test;

public class CardReaderTest extends AppTest {

	@Test
	public void plugInChecksAndBindsTheReader() {
		FunctionActivity function = logIn();
		Activity account = tab(function);
		plugIn("WLX0000123");
		answer("该设备可以进行绑定，是否确认绑定该设备？", AlertDialog.BUTTON_POSITIVE);
		answer("设备绑定成功！", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "WLX0000123".equals(text(account, R.id.accountDeviceNumTextView)));
		reader.unplug();
		toast("设备拔出");
	}

	@Test
	public void readerOfAnotherAccountCannotBeBound() {
		// bindDevice takes the customer id that addUser returns, here the id of a second account.
		server.bindDevice("WLX0000777", server.addUser("13900000000", "王五", hash(PASSWORD)));
		FunctionActivity function = logIn();
		click(function, R.id.radio_button3);
		plugIn("WLX0000777");
		// The dialog's context is unwrapped through ContextWrapper layers to the activity it was
		// built on, which must be the help tab showing when the reader was plugged in.
		Context owner = dialog("当前设备已被他人绑定，请插入其他设备").getContext();
		while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
		assertTrue(owner instanceof HelpActivity);
	}

	@Test
	public void anotherReaderThanTheBoundOneIsRefused() {
		boundAccount("WLX0000123");
		plugIn("WLX0000999");
		dialog("插入的设备不是该账户所绑定的设备");
		plugIn("WLX0000123");
		// Plugging in the account's own reader afterwards still connects, even though a foreign
		// reader was refused first.
		waitFor(() -> Helper.getInstance().getDeviceConnectionState());
	}

	/** Logs in to an account whose reader the server has bound already. */
	private FunctionActivity boundAccount(String sn) {
		server.bindDevice(sn, server.addUser(PHONE, "张三", hash(PASSWORD)));
		FunctionActivity function = logIn();
		waitFor(() -> sn.equals(text(tab(function), R.id.accountDeviceNumTextView)));
		return function;
	}

	@Test
	public void unbindNeedsTheSmsCode() {
		FunctionActivity function = boundAccount("WLX0000123");
		Activity account = tab(function);
		click(account, R.id.accountDeviceNumLayout);
		assertEquals("WLX0000123", text(account, R.id.deviceNumberTextView));
		// Confirm is refused twice in order: first before any code was requested, then with the
		// code field still empty.
		click(account, R.id.releaseConfirmButton);
		toast("请先获取短信验证码");
		click(account, R.id.getCheckNumberButton);
		toast("获取短信验证码成功，请注意查收");
		click(account, R.id.releaseConfirmButton);
		toast("请输入短信验证码");
		// The stub server logs each SMS code it sends. lastLogged with the "sms " prefix reads
		// that code back so it can be typed in.
		type(account, R.id.smsCheckNumEditText, server.lastLogged("sms "));
		click(account, R.id.releaseConfirmButton);
		answer("确认解绑该设备？", AlertDialog.BUTTON_POSITIVE);
		answer("设备解除绑定成功！", AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> "未绑定".equals(text(account, R.id.accountDeviceNumTextView)));
	}
}
