package com.selrelia.android.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.widget.TextView;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MD5Hash;
import com.selrelia.stubs.CardReader;
import com.selrelia.stubs.Host;
import com.selrelia.stubs.PayServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts the server stand-in for each test, with the app's global state as at a fresh start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final String PHONE = "13800000000";
	static final String PASSWORD = "123456";
	private static final Map<Field, Object> initialState = new HashMap<Field, Object>();

	PayServer server;
	CardReader reader;

	@Before
	public void startServer() throws Exception {
		resetState(Helper.class, LaunchActivity.class, CustomActivity.class, CheckActivity.class);
		Field instance = Helper.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Host.makeDataFolder();
		server = PayServer.start();
	}

	@After
	public void stopServer() {
		if (reader != null) {
			reader.unplug();
			idle();
			reader.detach();
		}
		server.stop();
	}

	/** Plugs a reader with this SN into the jack. */
	CardReader plugIn(String sn) {
		if (reader != null) {
			reader.unplug();
			idle();
			reader.detach();
		}
		reader = CardReader.attach(sn);
		reader.plugIn();
		return reader;
	}

	private static void resetState(Class<?>... classes) throws IllegalAccessException {
		for (Class<?> cls : classes) {
			for (Field field : cls.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
				field.setAccessible(true);
				if (!initialState.containsKey(field)) initialState.put(field, field.get(null));
				else field.set(null, initialState.get(field));
			}
		}
	}

	static String hash(String password) {
		return new MD5Hash().getMD5ofStr(Helper.passwordMd5Key + password);
	}

	/** Starts the app from its icon with the agreement read, and returns the login screen. */
	static LoginActivity launchToLogin() {
		RuntimeEnvironment.getApplication().getSharedPreferences("data", 0).edit()
				.putBoolean("haveReadAgreement", true).putString("lastVersion", "2.2.0").commit();
		Host.launch();
		return (LoginActivity) nextScreen();
	}

	/** Logs in with an account the server holds and returns the tab screen. */
	FunctionActivity logIn() {
		if (!server.hasUser(PHONE)) server.addUser(PHONE, "张三", hash(PASSWORD));
		LoginActivity login = launchToLogin();
		type(login, R.id.loginAccountEdit, PHONE);
		type(login, R.id.loginPasswordEdit, PASSWORD);
		click(login, R.id.loginButton);
		FunctionActivity function = (FunctionActivity) nextScreen();
		waitFor(() -> "张三".equals(text(tab(function), R.id.accountInfoTextView))
				|| "商户信息配置".equals(text(tab(function), R.id.navText)));
		return function;
	}

	/** Waits for the app to start an activity, then starts it as Android does and lets it draw. */
	static Activity nextScreen() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Activity screen = Host.next();
		idle();
		return screen;
	}

	static Intent nextIntent() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static Activity tab(Activity function) {
		return ((TabActivity) function).getLocalActivityManager().getCurrentActivity();
	}

	static void waitFor(BooleanSupplier condition) {
		assertTrue("timed out", Host.idleUntil(condition, 10000));
	}

	static void idle() {
		Host.idleUntil(() -> false, 300);
	}

	/** Taps the field, which takes the focus, and types the text. */
	static void type(Activity activity, int id, String text) {
		TextView field = activity.findViewById(id);
		field.requestFocus();
		shadowOf(activity).setCurrentFocus(field);
		field.setText(text);
	}

	/** The text of the view, or null when the screen doesn't show it. */
	static String text(Activity activity, int id) {
		TextView view = activity.findViewById(id);
		return view == null ? null : view.getText().toString();
	}

	/** Taps the view; the activity's current focus is then, as on a device, its window's focused view. */
	static void click(Activity activity, int id) {
		if (activity.getCurrentFocus() == null) {
			shadowOf(activity).setCurrentFocus(activity.getWindow().getDecorView().findFocus());
		}
		activity.findViewById(id).performClick();
	}

	/** The newest dialog that shows and is not a progress dialog. */
	static AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog dialog = shown.get(i);
			if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}

	/** Waits for a dialog with this message, and returns it. */
	static AlertDialog dialog(String message) {
		waitFor(() -> dialog() != null && message.equals(shadowOf(dialog()).getMessage().toString()));
		return dialog();
	}

	/** Waits for a dialog with this message and presses its button (BUTTON_POSITIVE, BUTTON_NEGATIVE). */
	static void answer(String message, int button) {
		AlertDialog dialog = dialog(message);
		assertNotNull(dialog.getButton(button));
		dialog.getButton(button).performClick();
		idle();
	}

	static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}
}
