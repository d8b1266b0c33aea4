/*
 * STAND-IN for the part of the Android system that Robolectric lacks: the tabs of a TabActivity.
 * Robolectric's own TabActivity, TabHost and TabSpec shadows keep a list of tabs and start none of
 * their activities; these shadows put the framework's own TabHost back to work and stand in for
 * LocalActivityManager, which runs the tabs' activities: each is started the way Robolectric starts
 * any activity, switching tabs pauses the one shown and resumes the chosen one, and the tab
 * activity's own lifecycle reaches the one shown. Registered in robolectric.properties. See README.md.
 */
package com.selrelia.stubs;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

public class TabShadows {

	/** The framework's TabActivity: its TabHost is the one of its layout, set up with its tabs' manager. */
	@Implements(TabActivity.class)
	public static class ShadowTabActivity extends ShadowActivityGroup {
	}

	/** The framework's TabHost. */
	@Implements(TabHost.class)
	public static class ShadowTabHost extends ShadowViewGroup {
	}

	/** The framework's TabSpec. */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class ShadowLocalActivityManager {

		private final Map<String, ActivityController<? extends Activity>> tabs =
				new LinkedHashMap<String, ActivityController<? extends Activity>>();
		private String currentId;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> controller = tabs.get(id);
			if (id.equals(currentId)) return controller.get().getWindow();
			if (currentId != null) tabs.get(currentId).pause();
			if (controller == null) {
				try {
					Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
							.asSubclass(Activity.class);
					controller = Robolectric.buildActivity(cls, intent).setup();
				Host.CONTROLLERS.put(controller.get(), controller);
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				tabs.put(id, controller);
			} else {
				controller.resume();
			}
			currentId = id;
			return controller.get().getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return currentId == null ? null : tabs.get(currentId).get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return tabs.containsKey(id) ? tabs.get(id).get() : null;
		}

		@Implementation
		protected void dispatchResume() {
			if (currentId != null && !tabs.get(currentId).get().isFinishing()) tabs.get(currentId).resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			if (currentId != null && !tabs.get(currentId).get().isFinishing()) tabs.get(currentId).pause();
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : tabs.values()) {
				controller.get().finish();
			}
		}
	}
}
