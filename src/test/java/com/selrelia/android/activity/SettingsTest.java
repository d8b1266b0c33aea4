/*
 * Covers the account tab's settings: the withdrawal bank card with its province and region
 * choosers, its form checks and reset, and the merchant details that must be set before the Pos
 * tab opens. choose waits for the newest dialog with the wanted title, picks an item by index and
 * lets the result settle. Values are then checked on screen and in the test server's stored
 * records under the logged-in customer's id.
 */
package com.selrelia.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.HttpProcessor.Helper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SettingsTest extends AppTest {

	/** Picks the item at index of the newest chooser, whose title is given. */
	private static void choose(String title, int index) {
		// Waits on the title, so a dialog left over from an earlier pick is never used.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		idle();
	}

	@Test
	public void bankCardIsSetAndShownMasked() {
		FunctionActivity function = logIn();
		Activity account = tab(function);
		click(account, R.id.accountEnchashmentLayout);
		assertEquals("张三", text(account, R.id.bankSettingUserNameTextView));
		type(account, R.id.bankSettingCardIdEditText, "6222021234567890123");
		click(account, R.id.bankSettingProLayout);
		// Province item 3 is 浙江 and its first region is 杭州; the server stores them as ProvId 33
		// and AreaId 3301.
		choose("选择省份", 3);
		assertEquals("浙江", text(account, R.id.bankSettingProTextView));
		click(account, R.id.bankSettingLocationLayout);
		choose("选择地区", 0);
		assertEquals("杭州", text(account, R.id.bankSettingLocationTextView));
		click(account, R.id.bankSettingButton);
		answer("设置取现银行成功！", AlertDialog.BUTTON_POSITIVE);
		// The card 6222021234567890123 is masked down to its first six and last four digits.
		assertEquals("622202 **** **** * 0123", text(account, R.id.accountEnchashmentBankTextView));
		assertEquals("33", server.cashCard(Helper.getInstance().getCustId()).get("ProvId"));
		assertEquals("3301", server.cashCard(Helper.getInstance().getCustId()).get("AreaId"));

		click(account, R.id.accountEnchashmentLayout);
		// Opening the card setting again once a card is set asks to reset it, and resetting clears
		// the province choice.
		answer("是否重置取现账户？", AlertDialog.BUTTON_POSITIVE);
		assertEquals("请选择", text(account, R.id.bankSettingProTextView));
	}

	@Test
	public void bankFormChecks() {
		FunctionActivity function = logIn();
		Activity account = tab(function);
		click(account, R.id.accountEnchashmentLayout);
		click(account, R.id.bankSettingButton);
		// The checks come one at a time: no card, a card shorter than 8 digits, no province,
		// opening the region list before a province, then no region.
		toast("请填写银行卡号");
		type(account, R.id.bankSettingCardIdEditText, "1234567");
		click(account, R.id.bankSettingButton);
		toast("您输入8-20位的银行卡号");
		type(account, R.id.bankSettingCardIdEditText, "12345678");
		click(account, R.id.bankSettingButton);
		toast("请选择开户省份");
		click(account, R.id.bankSettingLocationLayout);
		toast("请先选择开户省份");
		click(account, R.id.bankSettingProLayout);
		// Province item 2 leaves the region empty, while item 0 fills in 北京 by itself and gives
		// AreaId 1100.
		choose("选择省份", 2);
		click(account, R.id.bankSettingButton);
		toast("请选择开户地区");
		click(account, R.id.bankSettingProLayout);
		choose("选择省份", 0);
		assertEquals("北京", text(account, R.id.bankSettingLocationTextView));
		click(account, R.id.bankSettingButton);
		answer("设置取现银行成功！", AlertDialog.BUTTON_POSITIVE);
		assertEquals("1100", server.cashCard(Helper.getInstance().getCustId()).get("AreaId"));
		// An 8-digit card is shown as typed, without the mask.
		assertEquals("12345678", text(account, R.id.accountEnchashmentBankTextView));

		click(account, R.id.accountEnchashmentLayout);
		answer("是否重置取现账户？", AlertDialog.BUTTON_POSITIVE);
		shadowOf(account).setCurrentFocus(null);
		// After the reset, the back arrow leads out of the bank form to the account page.
		account.findViewById(R.id.navLeft).performClick();
		assertEquals("账户信息", text(account, R.id.navText));
	}

	@Test
	public void merchantInfoMustBeSetFirst() {
		// Forces the merchant form first; until it is done the Pos tab refuses to open.
		Helper.merchantFirstFlag = true;
		FunctionActivity function = logIn();
		Activity account = tab(function);
		waitFor(() -> "商户信息配置".equals(text(account, R.id.navText)));
		click(function, R.id.radio_button0);
		toast("请先完成商户信息配置");
		assertTrue(tab(function) instanceof AccountInfoActivity);

		click(account, R.id.merchantSettingButton);
		toast("请填写商户全称");
		type(account, R.id.merchantFullNameEditText, "杭州西湖张三便利店");
		// Seven characters, one over the six the short name allows.
		type(account, R.id.merchantAbbrNameEditText, "张三便利店铺子");
		click(account, R.id.merchantSettingButton);
		toast("商户简称最多只可输入6个中文");
		type(account, R.id.merchantAbbrNameEditText, "张三便利");
		click(account, R.id.merchantSettingProLayout);
		choose("选择省份", 3);
		click(account, R.id.merchantSettingLocationLayout);
		choose("选择地区", 1);
		type(account, R.id.merchantAddressEditText, "西湖路1号");
		// An area code without its leading 0 is refused; once 0571 is accepted, the server stores
		// the telephone as 571-88886666.
		type(account, R.id.merchantTelEditText1, "571");
		type(account, R.id.merchantTelEditText2, "88886666");
		click(account, R.id.merchantSettingButton);
		toast("请填写正确区号");
		type(account, R.id.merchantTelEditText1, "0571");
		click(account, R.id.merchantSettingButton);
		answer("修改商户信息配置成功！", AlertDialog.BUTTON_POSITIVE);
		assertEquals("571-88886666", server.merchant(Helper.getInstance().getCustId()).get("MerTel"));
		// Province item 3 with region item 1 is stored as 3302.
		assertEquals("3302", server.merchant(Helper.getInstance().getCustId()).get("UsrArea"));
		waitFor(() -> "账户信息".equals(text(account, R.id.navText)));
		click(function, R.id.radio_button0);
		assertTrue(tab(function) instanceof PosActivity);
	}
}
