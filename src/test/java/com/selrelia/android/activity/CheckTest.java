/*
 * Tests the transaction query tab against paid orders that the stub server holds. It covers the
 * daily list with 30-row pages, moving between days and by date picker, and statistics over a date
 * range with their detail list and range checks. It also covers a failed first query and a refund
 * that needs the bound reader and a card swipe. rows and footer read the list's adapter, whose
 * last entry is the footer button.
 */
package com.selrelia.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.HttpProcessor.Helper;
import com.selrelia.stubs.Host;
import com.selrelia.stubs.PayServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class CheckTest extends AppTest {
	static final String SN = "WLX0000123";
	static final String CARD = "6222021234567890128";
	String custId;
	FunctionActivity function;

	/**
	 * The date offset days from today as yyyyMMdd, the form addPaidOrder takes; for example, -1
	 * gives yesterday.
	 */
	static String day(int offset) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_MONTH, offset);
		return new SimpleDateFormat("yyyyMMdd").format(calendar.getTime());
	}

	/** Logs in to an account with paid orders and opens the query tab. */
	Activity queryTab(int today, int yesterday) {
		custId = server.addUser(PHONE, "张三", hash(PASSWORD));
		server.bindDevice(SN, custId);
		// Times are "0930" or "1000" plus a two-digit index, so every order has its own time.
		// Today's amounts run 1.50, 2.50, and so on, which makes the newest order the largest.
		for (int i = 0; i < yesterday; i++) server.addPaidOrder(custId, SN, "5.00", CARD, day(-1), "0930" + String.format("%02d", i));
		for (int i = 0; i < today; i++) server.addPaidOrder(custId, SN, (i + 1) + ".50", CARD, day(0), "1000" + String.format("%02d", i));
		function = logIn();
		click(function, R.id.radio_button1);
		Activity check = tab(function);
		// Waits for the first page: min(today, 30) rows, plus the more footer when there are over
		// 30, or the no-records footer when today has none.
		waitFor(() -> rows(check, R.id.queryListView) == Math.min(today, 30)
				&& (today <= 30 || "更多>>".equals(footer(check, R.id.queryListView)))
				|| "无交易记录".equals(footer(check, R.id.queryListView)));
		return check;
	}

	static int rows(Activity check, int list) {
		// The adapter counts the footer button as its last item, so one is subtracted.
		return ((ListView) check.findViewById(list)).getAdapter().getCount() - 1;
	}

	@SuppressWarnings("unchecked")
	static HashMap<String, Object> row(Activity check, int index) {
		return (HashMap<String, Object>) ((ListView) check.findViewById(R.id.queryListView)).getAdapter().getItem(index);
	}

	static String footer(Activity check, int list) {
		ListAdapter adapter = ((ListView) check.findViewById(list)).getAdapter();
		// Builds the view at the last position, which has to be a Button, and reads its label.
		return ((Button) adapter.getView(adapter.getCount() - 1, null, null)).getText().toString();
	}

	/** Sets the open date picker to the date and presses its OK. */
	static void pickDate(Calendar date) {
		// Takes the newest dialog, so this must be called right after the tap that opened the
		// picker.
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is 0-based, as updateDate expects, so the value passes through unchanged.
		picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void dailyListPagesAndChangesDays() {
		// With 32 orders today and 1 yesterday, the first page shows 30 rows and row 0 is the
		// newest, 32.50.
		Activity check = queryTab(32, 1);
		assertEquals(30, rows(check, R.id.queryListView));
		assertEquals("更多>>", footer(check, R.id.queryListView));
		assertEquals("已支付", row(check, 0).get("orderState"));
		assertEquals("32.50", row(check, 0).get("itemOrderAmount"));
		((ListView) check.findViewById(R.id.queryListView)).getAdapter().getView(30, null, null).performClick();
		// The tap on position 30, the footer one past the 30 rows, loads the next page, so all 32
		// rows show.
		waitFor(() -> rows(check, R.id.queryListView) == 32);

		click(check, R.id.queryPreDayTextView);
		waitFor(() -> rows(check, R.id.queryListView) == 1);
		// Two days back there are no orders, so the no-records footer shows. One day forward
		// returns to yesterday's single order.
		click(check, R.id.queryPreDayTextView);
		waitFor(() -> "无交易记录".equals(footer(check, R.id.queryListView)));
		click(check, R.id.queryNextDayTextView);
		waitFor(() -> rows(check, R.id.queryListView) == 1);

		click(check, R.id.queryTimeTextView);
		// Picking today again shows only the first page of 30.
		pickDate(Calendar.getInstance());
		waitFor(() -> rows(check, R.id.queryListView) == 30);
	}

	/** Opens the date-range panel and asks for the statistics from yesterday on; returns the begin date. */
	static Calendar statisticsSinceYesterday(Activity check) {
		click(check, R.id.navRight);
		click(check, R.id.beginDateLayout);
		Calendar begin = Calendar.getInstance();
		begin.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(begin);
		click(check, R.id.queryButton);
		return begin;
	}

	@Test
	public void statisticsOverADateRange() {
		// 3 orders today (1.50 + 2.50 + 3.50 = 7.50) and 2 yesterday (5.00 each) give 5 orders
		// over 2 days, 17.50 in total.
		Activity check = queryTab(3, 2);
		Calendar begin = statisticsSinceYesterday(check);
		waitFor(() -> "5".equals(text(check, R.id.dateQueryOrderCountTextView)));
		assertEquals("2", text(check, R.id.dateQueryDayCountTextView));
		assertEquals("17.50", text(check, R.id.dateQueryAmountTextView));
		click(check, R.id.detailButton);
		waitFor(() -> rows(check, R.id.queryDetailListView) == 5);

		click(check, R.id.navLeft);
		click(check, R.id.endDateLayout);
		// An end date one day before the begin date is rejected. A begin date 31 days before that
		// end date then makes a 32-day range, which is over the 31-day limit.
		begin.add(Calendar.DAY_OF_MONTH, -1);
		pickDate(begin);
		click(check, R.id.queryButton);
		toast("查询日期设置错误！");
		click(check, R.id.beginDateLayout);
		begin.add(Calendar.DAY_OF_MONTH, -31);
		pickDate(begin);
		click(check, R.id.queryButton);
		toast("查询天数不能超过31天！");
	}

	@Test
	public void detailPagesKeepTheStatisticsRange() {
		Activity check = queryTab(32, 1);
		statisticsSinceYesterday(check);
		// 33 orders from yesterday on: 32 today plus 1 yesterday.
		waitFor(() -> "33".equals(text(check, R.id.dateQueryOrderCountTextView)));
		// The begin date moves to today without pressing query. The details must still cover the
		// range queried before: 30 rows first, then 33 after the footer.
		click(check, R.id.beginDateLayout);
		pickDate(Calendar.getInstance());
		click(check, R.id.detailButton);
		waitFor(() -> rows(check, R.id.queryDetailListView) == 30);
		ListView details = check.findViewById(R.id.queryDetailListView);
		details.getAdapter().getView(30, null, details).performClick();
		waitFor(() -> rows(check, R.id.queryDetailListView) == 33);

		// With the flag set, leaving the query tab and coming back reloads the details to the
		// first page. The list still ends up with exactly one footer, not one per reload.
		Helper.needCheckOrderInfo = true;
		click(function, R.id.radio_button3);
		click(function, R.id.radio_button1);
		waitFor(() -> rows(check, R.id.queryDetailListView) == 30);
		assertEquals(1, details.getFooterViewsCount());
	}

	@Test
	public void failedFirstQueryLeavesTheDateTapHarmless() throws Exception {
		FunctionActivity function = logIn();
		// From here on, the tab's first query fails with the network-error text that
		// HttpProcessor.request stores under error.
		PayServer.start().stop();
		click(function, R.id.radio_button1);
		Activity check = tab(function);
		dialog("网络异常，请检查网络");
		// The test passes if tapping the date after the failed query throws nothing.
		click(check, R.id.queryTimeTextView);
	}

	@Test
	public void refundThroughTheReader() {
		Activity check = queryTab(1, 0);
		ListView list = check.findViewById(R.id.queryListView);
		// Binds row 0 directly and taps its refund control, which ListItemAdapter shows only for
		// paid orders.
		list.getAdapter().getView(0, null, list).findViewById(R.id.queryRefund).performClick();
		answer("是否确认退款？", AlertDialog.BUTTON_POSITIVE);
		assertEquals("1.50", text(check, R.id.refundTransAmountContent));
		click(check, R.id.refundConfirmButton);
		// Without a connected reader, confirm only shows a toast. After the account's bound reader
		// is plugged in, confirm opens the swipe screen.
		toast("请连接刷卡器");

		plugIn(SN);
		waitFor(() -> Helper.getInstance().getDeviceConnectionState());
		click(check, R.id.refundConfirmButton);
		Activity swipe = nextScreen();
		assertTrue(swipe instanceof WaitingSwipeCardActivity);
		reader.swipe(CARD);
		answer("退款成功", AlertDialog.BUTTON_POSITIVE);
		assertTrue(swipe.isFinishing());
		// Hands the finished swipe screen's result back to the query screen under code 10.
		Host.returnResult(check, 10, swipe);
		assertEquals("已退款", row(check, 0).get("orderState"));
		// Checks the server's stored order status as well as the row's text.
		assertEquals("R", server.order(String.valueOf(row(check, 0).get("itemOrderId"))).get("OrdStat"));
	}
}
