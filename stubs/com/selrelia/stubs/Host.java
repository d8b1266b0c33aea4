/*
 * STAND-IN for the Android system that hosts the app: under Robolectric it starts activities the
 * way Android does (the launcher's intent, then each intent an activity starts), runs the main
 * looper, and reads what a screen shows. See README.md.
 */
package com.selrelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

public class Host {
	/** The activities the host runs, tabs included, with the controllers that run them. */
	static final Map<Activity, ActivityController<? extends Activity>> CONTROLLERS =
			new WeakHashMap<Activity, ActivityController<? extends Activity>>();

	/** The folder Android makes for the app's data, where it keeps its database. */
	public static void makeDataFolder() {
		new File("/data/data/com.selrelia.android.activity/").mkdirs();
	}

	/**
	 * Taps the launcher icon: starts the package's MAIN/LAUNCHER activity. The display draws its
	 * frames as the host's clock passes them (idleUntil), so an endless animation can't hold up
	 * the main looper.
	 */
	public static Activity launch() {
		ShadowChoreographer.setPaused(true);
		Application app = RuntimeEnvironment.getApplication();
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Creates, starts and resumes the intent's activity. */
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			CONTROLLERS.put(controller.get(), controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Starts the activity that the app asked for last, or returns null when it asked for none. */
	public static Activity next() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : start(intent);
	}

	/**
	 * Returns to the activity under a finished one: it is paused while the other shows, gets the
	 * result for its request code, and resumes.
	 */
	public static void returnResult(Activity caller, int requestCode, Activity finished) {
		ActivityController<? extends Activity> controller = CONTROLLERS.get(caller);
		controller.pause();
		shadowOf(caller).callOnActivityResult(requestCode, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		controller.resume();
	}

	/** Runs the main looper, its clock moving a frame at a time, until the condition holds or the time is up. */
	public static boolean idleUntil(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (condition.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
	}

	/** The texts of the visible text views (buttons and fields too) of the screen, in order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		if (activity instanceof TabActivity) {
			Activity tab = ((TabActivity) activity).getLocalActivityManager().getCurrentActivity();
			if (tab != null) texts.addAll(texts(tab));
		}
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text.length() > 0) texts.add(text.toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), texts);
		}
	}
}
