/*
 * Exercises registration from the login screen. openWithCaptcha requests an image captcha and
 * types the one the test server logged, and fillForm fills in the rest of the form. The tests then
 * follow the SMS code, the form checks and the failure paths. A successful registration logs
 * straight in, and the new password must then work from the login screen as well.
 */
package com.selrelia.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ImageButton;

import org.junit.Test;

public class RegisterTest extends AppTest {

	/** Opens the register screen from the login screen and loads a captcha. */
	private RegisterActivity openWithCaptcha() {
		LoginActivity login = launchToLogin();
		click(login, R.id.loginRegButton);
		RegisterActivity register = (RegisterActivity) nextScreen();
		type(register, R.id.regAccountEdit, PHONE);
		click(register, R.id.regGetCodeButton);
		// The get-code button is hidden once the captcha image arrives, so its disappearance marks
		// the reply.
		waitFor(() -> register.findViewById(R.id.regGetCodeButton).getVisibility() == View.GONE);
		assertNotNull(((ImageButton) register.findViewById(R.id.regGetMessageCodeImgButton)).getDrawable());
		// The captcha is taken from the server's log, since the test cannot read the image.
		type(register, R.id.regMessageCodeImgEdit, server.lastLogged("captcha "));
		return register;
	}

	private void fillForm(Activity register, String smsCode) {
		type(register, R.id.regMessageCodeEdit, smsCode);
		type(register, R.id.regNameEdit, "李四");
		// The ID number has 18 characters, the length the ID check demands, and the password and
		// its confirmation match.
		type(register, R.id.regIdEdit, "110101199001011234");
		type(register, R.id.regPasswordEdit, "abc123");
		type(register, R.id.regConfirmPasswordEdit, "abc123");
	}

	@Test
	public void registerCreatesTheAccount() {
		RegisterActivity register = openWithCaptcha();
		click(register, R.id.regGetMessageCodeButton);
		answer("获取短信验证码成功，请注意查收", AlertDialog.BUTTON_POSITIVE);
		// After the SMS is sent the button counts down; a label with a number in the fifties shows
		// the countdown has started.
		waitFor(() -> text(register, R.id.regGetMessageCodeButton).matches("获取短信验证码 5\\d"));
		fillForm(register, server.lastLogged("sms " + PHONE));
		click(register, R.id.regButton);
		FunctionActivity function = (FunctionActivity) nextScreen();
		toast("注册成功");
		assertTrue(register.isFinishing());
		// The stored password only has to differ from the typed one.
		assertNotEquals("abc123", register.getSharedPreferences("data", 0).getString("passWord", null));
		waitFor(() -> "李四".equals(text(tab(function), R.id.accountInfoTextView)));

		LoginActivity login = launchToLogin();
		// Only the password is typed, so the phone number must already be in the field.
		type(login, R.id.loginPasswordEdit, "abc123");
		click(login, R.id.loginButton);
		assertTrue(nextScreen() instanceof FunctionActivity);
	}

	@Test
	public void wrongSmsCodeFailsAndFetchesANewCaptcha() {
		RegisterActivity register = openWithCaptcha();
		click(register, R.id.regGetMessageCodeButton);
		answer("获取短信验证码成功，请注意查收", AlertDialog.BUTTON_POSITIVE);
		String captcha = server.lastLogged("captcha ");
		// Picks a code that is certainly not the one sent: 111111 if the server sent 000000,
		// otherwise 000000.
		fillForm(register, "000000".equals(server.lastLogged("sms ")) ? "111111" : "000000");
		type(register, R.id.regMessageCodeImgEdit, captcha);
		click(register, R.id.regButton);
		answer("短信验证码错误", AlertDialog.BUTTON_POSITIVE);
		// A failed registration clears both code fields and fetches a second captcha, which shows
		// up as a second captcha line in the server log.
		assertEquals("", text(register, R.id.regMessageCodeEdit));
		assertEquals("", text(register, R.id.regMessageCodeImgEdit));
		assertEquals(2, server.log.stream().filter(l -> l.startsWith("captcha ")).count());
	}

	@Test
	public void wrongCaptchaIsRefused() {
		RegisterActivity register = openWithCaptcha();
		String captcha = server.lastLogged("captcha ");
		// Uses the same trick: four digits that differ from the real captcha.
		type(register, R.id.regMessageCodeImgEdit, captcha.equals("0000") ? "1111" : "0000");
		click(register, R.id.regGetMessageCodeButton);
		dialog("图片验证码错误");
	}

	@Test
	public void formChecksHaveTheirMessages() {
		RegisterActivity register = openWithCaptcha();
		// The checks run in order: an account shorter than 11 digits, a captcha that is not four
		// characters, mismatched passwords and then a short ID number. Each field is fixed before
		// the next check is reached.
		type(register, R.id.regAccountEdit, "138");
		click(register, R.id.regGetMessageCodeButton);
		answer("请输入11位手机号码!", AlertDialog.BUTTON_POSITIVE);
		type(register, R.id.regAccountEdit, PHONE);
		type(register, R.id.regMessageCodeImgEdit, "12");
		click(register, R.id.regGetMessageCodeButton);
		answer("图片验证码为四位", AlertDialog.BUTTON_POSITIVE);
		type(register, R.id.regMessageCodeImgEdit, "1234");
		fillForm(register, "123456");
		type(register, R.id.regConfirmPasswordEdit, "abc124");
		click(register, R.id.regButton);
		answer("两次输入密码不一致!", AlertDialog.BUTTON_POSITIVE);
		type(register, R.id.regIdEdit, "1101");
		click(register, R.id.regButton);
		answer("请输入18位身份证号码!", AlertDialog.BUTTON_POSITIVE);
	}
}
