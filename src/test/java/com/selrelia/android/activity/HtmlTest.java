/*
 * Drives the web page screen end to end against the test server. openPage starts the screen with
 * the server's h5 address and checks that the web view loaded exactly that address. tapLink finds
 * a link in the server's page markup and hands its address to the web view's client, as a tap
 * would. One test pays through the Pos tab from a page link, so it first needs a bound, plugged-in
 * and connected reader; the other checks that the back link finishes the page.
 */
package com.selrelia.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.webkit.WebView;

import com.HttpProcessor.Helper;
import com.selrelia.stubs.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlTest extends AppTest {

	/** Android starts the page with its url. */
	private Activity openPage() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HtmlActivity.class)
				.putExtra("url", server.baseUrl() + "h5");
		Activity html = Host.start(intent);
		WebView web = html.findViewById(R.id.webView);
		assertEquals(server.baseUrl() + "h5", shadowOf(web).getLastLoadedUrl());
		return html;
	}

	/** The user taps the page's link with this id: the web view hands its address to the page's client. */
	private void tapLink(Activity html, String id, String extraParams) {
		// Matches only anchors written with single quotes and with the id before the href; group 1
		// is the address, and the test fails here if no such link exists.
		Matcher link = Pattern.compile("id='" + id + "' href='([^']*)'").matcher(server.h5Page);
		assertTrue(link.find());
		WebView web = html.findViewById(R.id.webView);
		// Calls the client directly because the shadow web view loads nothing. extraParams is
		// appended unchanged, so it must start with "&" when the address already has a query.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1) + extraParams);
		idle();
	}

	@Test
	public void pageLinkPaysThroughPos() {
		server.bindDevice(PaymentTest.SN, server.addUser(PHONE, "张三", hash(PASSWORD)));
		FunctionActivity function = logIn();
		click(function, R.id.radio_button0);
		Activity pos = tab(function);
		plugIn(PaymentTest.SN);
		waitFor(() -> Helper.getInstance().getDeviceConnectionState());

		Activity html = openPage();
		dialog();
		tapLink(html, "pay", "&memo=&note");
		assertTrue(html.isFinishing());
		shadowOf(pos).setCurrentFocus(null);
		// Hands the finished page's result back to the Pos screen under request code 0, which is
		// where the order details shown below come from.
		Host.returnResult(pos, 0, html);
		// Waits until the order id the app holds is also the one on screen, so the merchant and
		// amount checks below read a filled-in order.
		waitFor(() -> Helper.getInstance().get_orderId() != null
				&& Helper.getInstance().get_orderId().equals(text(pos, R.id.order_content_order02)));
		assertEquals("示例商户", text(pos, R.id.order_content_account02));
		assertEquals("12.50", text(pos, R.id.order_money));
		click(pos, R.id.order_btPay);
		nextScreen();
		reader.swipe(PaymentTest.CARD);
		PaymentTest.signAndPay(nextScreen());
		answer("交易成功", AlertDialog.BUTTON_POSITIVE);
		assertEquals("P", server.order(Helper.getInstance().get_orderId()).get("BusiType"));
		assertEquals("H5001", server.order(Helper.getInstance().get_orderId()).get("ProviderOrdId"));
	}

	@Test
	public void backLinkClosesThePage() {
		Activity html = openPage();
		tapLink(html, "back", "");
		assertTrue(html.isFinishing());
	}
}
