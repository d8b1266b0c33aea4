/*
 * Checks the start-up paths. On the first run the agreement must be scrolled to its end before it
 * can be accepted, and it is not shown again. A forced update opens the update address and ends
 * the app, and a missing network or an unreachable server each shows its own message, the latter
 * also ending the app.
 */
package com.selrelia.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ScrollView;

import com.selrelia.stubs.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	@Test
	public void firstRunShowsTheAgreementThenLogin() {
		Host.launch();
		Activity agreement = nextScreen();
		assertTrue(agreement instanceof EAgreementActivity);
		click(agreement, R.id.agreementConfirmButton);
		toast("请阅读完协议");
		ScrollView scroll = agreement.findViewById(R.id.agreementScrollView);
		// Scrolls by the content's measured height to reach its end, after which the confirm
		// button is accepted.
		scroll.scrollTo(0, agreement.findViewById(R.id.agreementContent).getMeasuredHeight());
		click(agreement, R.id.agreementConfirmButton);
		assertTrue(nextScreen() instanceof LoginActivity);
		assertTrue(agreement.isFinishing());

		Host.launch();
		// The second launch skips the agreement.
		assertTrue(nextScreen() instanceof LoginActivity);
	}

	@Test
	public void forcedUpdateAsksToUpdateAndEnds() {
		server.latestVersion = "2.3.0";
		server.forceUpdate = true;
		Activity launch = Host.launch();
		AlertDialog dialog = dialog("新版本2.3.0已发布");
		assertEquals("软件升级至2.3.0版本", shadowOf(dialog).getTitle().toString());
		answer("新版本2.3.0已发布", AlertDialog.BUTTON_POSITIVE);
		Intent view = nextIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Accepting the update opens the server's update address in a viewer.
		assertEquals(server.updateUrl, view.getDataString());
		assertTrue(launch.isFinishing());
	}

	@Test
	public void noNetworkSaysSo() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removes the active network entirely, unlike the stopped server in the next test.
		shadowOf(manager).setActiveNetworkInfo(null);
		Host.launch();
		dialog("网络异常请稍候再试");
	}

	@Test
	public void unreachableServerEndsTheApp() {
		server.stop();
		Activity launch = Host.launch();
		answer("网络异常，请检查网络", AlertDialog.BUTTON_POSITIVE);
		assertTrue(launch.isFinishing());
	}
}
