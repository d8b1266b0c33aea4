/*
 * THE START: runs the app in its host, Robolectric, as Android does when its icon is tapped, with
 * the server stand-in on this machine; prints each screen that shows and the texts on it, and ends.
 * Run by `mvn test -Dtest=Start` (README.md).
 */
package com.selrelia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host.makeDataFolder();
		PayServer server = PayServer.start();
		try {
			Activity screen = Host.launch();
			while (screen != null) {
				Host.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 3000);
				System.out.println("Screen: " + screen.getClass().getSimpleName());
				for (String text : Host.texts(screen)) System.out.println("  " + text);
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog.isShowing() && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)) {
						System.out.println("  [dialog] " + shadowOf((AlertDialog) dialog).getMessage());
					}
				}
				screen = Host.next();
			}
		} finally {
			server.stop();
		}
	}
}
