package com.selrelia.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

	@Test
	public void dotsStep() throws Exception {
		LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		ImageView round1 = activity.findViewById(R.id.imageRound1);
		assertEquals(R.drawable.greenicon, shadowOf(round1.getBackground()).getCreatedFromResId());
		// The first step comes after 500 ms and the next 300 ms later; both run in one idle, before
		// the update reply stops the timer.
		Thread.sleep(900);
		shadowOf(Looper.getMainLooper()).idle();
		int green = 0;
		for (int id : new int[] {R.id.imageRound2, R.id.imageRound3, R.id.imageRound4}) {
			ImageView dot = activity.findViewById(id);
			if (shadowOf(dot.getDrawable()).getCreatedFromResId() == R.drawable.greenicon) green++;
		}
		assertEquals(R.drawable.grayicon, shadowOf(round1.getDrawable()).getCreatedFromResId());
		assertEquals(1, green);
	}
}
