/*
 * Walks card payments through the app against the test server and a simulated reader. amountEntry
 * logs in with a bound reader and opens amount entry, payUpToSignature enters the amount, confirms
 * the order and swipes the card, and signAndPay signs and confirms the trade. Tests chain these
 * helpers and then check the receipt, sending or skipping it, a slow payment that still ends in
 * success, the amount checks, a declined card and the size of a replayed signature pad. SN and
 * CARD are package-visible, so other tests reuse the same reader and card.
 */
package com.selrelia.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.HttpProcessor.Helper;
import com.selrelia.posmini.view.MyView;
import com.selrelia.stubs.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaymentTest extends AppTest {
	static final String SN = "WLX0000123";
	static final String CARD = "6222021234567890128";

	/** Logs in to an account with a bound reader, plugs it in, and opens the Pos tab's amount entry. */
	Activity amountEntry() {
		server.bindDevice(SN, server.addUser(PHONE, "张三", hash(PASSWORD)));
		FunctionActivity function = logIn();
		plugIn(SN);
		// Connection is awaited before the Pos tab is used, so the amount checks run with a
		// connected reader.
		waitFor(() -> Helper.getInstance().getDeviceConnectionState());
		click(function, R.id.radio_button0);
		Activity pos = tab(function);
		click(pos, R.id.posLayoutButton);
		return pos;
	}

	/** Types the keys one at a time, as the keyboard does. */
	static void typeKeys(Activity activity, int id, String keys) {
		// Clearing first makes each call start from an empty field, so typing the same keys twice
		// gives the same amount.
		type(activity, id, "");
		// Appending one character at a time lets the field's formatting react to every key; for
		// example, keys 1230 end as 12.30.
		for (char key : keys.toCharArray()) ((TextView) activity.findViewById(id)).append(String.valueOf(key));
	}

	/** Enters the amount, confirms the order and swipes the card; returns the signature screen. */
	Activity payUpToSignature(Activity pos, String keys, String card) {
		typeKeys(pos, R.id.pos_content_getMoney, keys);
		click(pos, R.id.pos_btPay);
		// The order panel shows up only after the pay click has been handled, so the next click
		// must wait for it.
		waitFor(() -> pos.findViewById(R.id.orderLayout).getVisibility() == View.VISIBLE);
		click(pos, R.id.order_btPay);
		Activity swipe = nextScreen();
		assertTrue(swipe instanceof WaitingSwipeCardActivity);
		reader.swipe(card);
		return nextScreen();
	}

	/** Signs, confirms the signature and presses pay on the trade confirmation; returns that screen. */
	static Activity signAndPay(Activity signature) {
		sign(signature);
		click(signature, R.id.signatrue_navright);
		Activity confirm = nextScreen();
		click(confirm, R.id.tradeConfrimButton);
		return confirm;
	}

	static void sign(Activity signature) {
		// Drains the main looper first, so the touches reach a screen with nothing pending.
		idle();
		View pad = signature.findViewById(R.id.MyView);
		long t = SystemClock.uptimeMillis();
		// Draws one stroke from (20,20) through (60,40) to (90,50), 10 ms apart and with one
		// shared down time; the screen accepts this as a signature.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 90, 50, 0));
	}

	@Test
	public void payWithCardSignatureAndReceipt() {
		Activity pos = amountEntry();
		typeKeys(pos, R.id.pos_content_getMoney, "1230");
		assertEquals("12.30", text(pos, R.id.pos_content_getMoney));
		Activity signature = payUpToSignature(pos, "1230", CARD);
		assertTrue(signature instanceof ESignatrueActivity);
		// This first confirm comes before any stroke and must be refused with a toast.
		click(signature, R.id.signatrue_navright);
		toast("请输入您的电子签名");
		sign(signature);
		click(signature, R.id.signatrue_navright);
		Activity confirm = nextScreen();
		assertEquals("12.30元", text(confirm, R.id.tradeConfirmOrderAmountContent));
		click(confirm, R.id.tradeConfrimButton);
		answer("交易成功", AlertDialog.BUTTON_POSITIVE);
		Activity receipt = nextScreen();
		assertTrue(receipt instanceof EReceiptActivity);
		// Masking keeps 622202 and 0128 from the card 6222021234567890128 and hides the rest.
		assertEquals("622202 **** **** * 0128", text(receipt, R.id.cardNoTextView));
		assertEquals("12.30元", text(receipt, R.id.ordAmtTextView));
		assertEquals(Helper.getInstance().get_orderId(), text(receipt, R.id.ordIdTextView));
		assertEquals("张三", text(receipt, R.id.merNameTextView));
	}

	/** Pays, opens the e-receipt and its send screen; returns the flow's screens, send screen last. */
	List<Activity> payUpToSending(String keys) {
		Activity signature = payUpToSignature(amountEntry(), keys, CARD);
		Activity confirm = signAndPay(signature);
		answer("交易成功", AlertDialog.BUTTON_POSITIVE);
		Activity receipt = nextScreen();
		click(receipt, R.id.sendButton);
		// The list holds signature, confirmation, receipt and send screen in that order, so
		// callers find the send screen at index 3.
		return Arrays.asList(signature, confirm, receipt, nextScreen());
	}

	@Test
	public void receiptIsSent() {
		List<Activity> flow = payUpToSending("800");
		Activity send = flow.get(3);
		click(send, R.id.sendButton);
		// The send checks run in order: nothing entered, a short phone number, a valid phone with
		// an email lacking a dot, and finally both valid.
		answer("请输入手机号码或者电子邮箱！", AlertDialog.BUTTON_POSITIVE);
		type(send, R.id.phoneNumberEditText, "1380000");
		click(send, R.id.sendButton);
		answer("请输入正确的手机号码!", AlertDialog.BUTTON_POSITIVE);
		type(send, R.id.phoneNumberEditText, "13912345678");
		type(send, R.id.emailEditText, "li@shop");
		click(send, R.id.sendButton);
		answer("请输入正确的电子邮箱!", AlertDialog.BUTTON_POSITIVE);
		type(send, R.id.emailEditText, "li@shop.cn");
		click(send, R.id.sendButton);
		answer("电子签购单已发送成功", AlertDialog.BUTTON_POSITIVE);
		// The server's newest log line must record the receipt sent for this order to both
		// addresses.
		assertEquals("receipt " + Helper.getInstance().get_orderId() + " phone=13912345678 email=li@shop.cn",
				server.log.get(server.log.size() - 1));
		// Sending closes every screen of the flow, not only the send screen.
		assertTrue(flow.stream().allMatch(Activity::isFinishing));
	}

	@Test
	public void skippingTheReceiptClosesTheFlow() {
		List<Activity> flow = payUpToSending("700");
		click(flow.get(3), R.id.skipButton);
		assertTrue(flow.stream().allMatch(Activity::isFinishing));
		// Skipping must leave no receipt line in the server log.
		assertEquals(null, server.lastLogged("receipt "));
	}

	@Test
	public void timedOutPaymentIsLookedUp() {
		// Makes the server slow on the pay action, so the app's pay request times out.
		server.slowAction = "action/trade/advanced/doPay";
		signAndPay(payUpToSignature(amountEntry(), "600", CARD));
		// Runs the clock for up to 45 seconds until a success dialog appears even though the pay
		// request timed out; the 6.00 below follows from keys 600.
		assertTrue(Host.idleUntil(() -> dialog() != null
				&& "交易成功".equals(shadowOf(dialog()).getMessage().toString()), 45000));
		answer("交易成功", AlertDialog.BUTTON_POSITIVE);
		Activity receipt = nextScreen();
		assertEquals("6.00元", text(receipt, R.id.ordAmtTextView));
		assertEquals(Helper.getInstance().get_orderId(), text(receipt, R.id.ordIdTextView));
	}

	/** A signature shown again is drawn on a pad of the portrait screen's shape, so no stroke is cut off. */
	@Test
	public void replayedSignatureKeepsItsStrokes() {
		// A portrait screen of 320 by 480; the stroke at y 400 fits only if the pad is 480 high.
		Helper.getInstance().setScreenW(320);
		Helper.getInstance().setScreenH(480);
		List<List> strokes = new ArrayList<List>();
		strokes.add(new ArrayList<Point>(Arrays.asList(new Point(10, 400), new Point(100, 400))));
		Helper.getInstance().setE_signatrueList(strokes);
		new MyView(RuntimeEnvironment.getApplication(), null);
		// The constructor builds the static cached bitmap, so creating the view is enough to check
		// its size.
		assertEquals(320, MyView.cachebBitmap.getWidth());
		assertEquals(480, MyView.cachebBitmap.getHeight());
	}

	@Test
	public void amountChecks() {
		Activity pos = amountEntry();
		// Tries an empty field first, then the single key 9, which gives 0.09 and falls below the
		// 0.10 minimum. After unplugging, keys 10 give exactly 0.10, which passes the amount check
		// and stops at the reader check.
		type(pos, R.id.pos_content_getMoney, "");
		click(pos, R.id.pos_btPay);
		toast("请输入金额");
		typeKeys(pos, R.id.pos_content_getMoney, "9");
		click(pos, R.id.pos_btPay);
		answer("金额最小为0.10元", AlertDialog.BUTTON_POSITIVE);
		reader.unplug();
		toast("设备拔出");
		typeKeys(pos, R.id.pos_content_getMoney, "10");
		click(pos, R.id.pos_btPay);
		toast("请连接刷卡器");
	}

	@Test
	public void declinedCardFails() {
		// This card differs from CARD only in its last digit, and the payment is expected to fail.
		signAndPay(payUpToSignature(amountEntry(), "500", "6222021234567890123"));
		dialog("交易失败");
	}
}
