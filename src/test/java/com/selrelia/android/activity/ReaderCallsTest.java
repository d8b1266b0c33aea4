/*
 * Calls the card-reader library directly, with no screen involved, and records every listener
 * callback as text. listen puts a proxy listener in place that writes each call to heard, and
 * plugInListening also plugs in a reader and waits for its serial number. Tests then send requests
 * and wait for the matching callback text. They cover version, swipe, amount, key injection, check
 * values, encryption, firmware upgrade, an upgrade with no reader, and a handshake cut short by
 * unplugging.
 */
package com.selrelia.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.welvimex.tech.api.dao.DeviceListener;
import cn.welvimex.tech.api.dao.KeyInfo;

import com.selrelia.stubs.Host;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The card-reader library's calls that no screen makes, heard by a listener of the test's own. */
public class ReaderCallsTest extends AppTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Synchronized because callbacks may be added from other threads while waitFor reads the list.
	 */
	final List<String> heard = Collections.synchronizedList(new ArrayList<String>());

	/** Starts the app and listens to the reader library itself. */
	private void listen() {
		Host.launch();
		// Installed only after the app has started. Every callback reaches this proxy, which
		// records it and returns null.
		CustomActivity._deviceDao.setDeviceListener((DeviceListener) Proxy.newProxyInstance(
				DeviceListener.class.getClassLoader(), new Class<?>[] {DeviceListener.class},
				(proxy, method, args) -> {
					// Arrays.toString gives the bracketed, comma-separated form the tests match,
					// such as notifyKvc[2, 2, a1b2c3d4]; a call with no arguments is recorded by
					// its name alone.
					heard.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
					return null;
				}));
	}

	/** Starts the app, listens to the reader library itself and plugs a reader in. */
	private void plugInListening() {
		listen();
		plugIn("WLX0000123");
		waitFor(() -> heard.contains("notifyDeviceSN[WLX0000123]"));
	}

	@Test
	public void versionAmountKvcAndEncryption() {
		plugInListening();
		CustomActivity._deviceDao.reqDeviceVersion();
		waitFor(() -> heard.contains("notifyDeviceVersion[" + reader.version + "]"));
		// The 12.30 passed with the swipe request is what reqOrderAmount reports later, as the
		// double 12.3.
		CustomActivity._deviceDao.reqSwipeCard("ORD123", "12.30", "c1|ORD123|12.30", 2, 3);
		waitFor(() -> heard.contains("notifySwipeCard[0]"));
		CustomActivity._deviceDao.reqOrderAmount();
		waitFor(() -> heard.contains("notifyOrderAmount[12.3]"));
		KeyInfo keys = new KeyInfo();
		// Each key is 32 hex digits followed by 8 more; the check value awaited below is the pin
		// key's last 8 digits in lower case.
		keys.setPinKey("00112233445566778899AABBCCDDEEFF" + "A1B2C3D4");
		keys.setPinKeyType(2);
		keys.setPinKeyIndex(2);
		keys.setPackageKey("FFEEDDCCBBAA99887766554433221100" + "01020304");
		keys.setPackageKeyType(3);
		keys.setPackageKeyIndex(3);
		CustomActivity._deviceDao.injectKeys(keys);
		waitFor(() -> heard.contains("notifyinjectKeys[0]"));
		CustomActivity._deviceDao.reqKvc(2, 2);
		waitFor(() -> heard.contains("notifyKvc[2, 2, a1b2c3d4]"));
		CustomActivity._deviceDao.encryptMsg("12345678", 2, 2);
		// Only the shape of the result is checked, sixteen lower-case hex digits, because the
		// ciphertext is not predicted.
		waitFor(() -> heard.stream().anyMatch(call -> call.matches("notifyEncryptMsg\\[[0-9a-f]{16}\\]")));
	}

	@Test
	public void firmwareUpgrade() throws Exception {
		File file = folder.newFile("kernel.bin");
		// Builds a 300-byte body of 0x11 with a signature marker at offset 10 and a version record
		// ending exactly at the end of the file.
		byte[] body = new byte[300];
		Arrays.fill(body, (byte) 0x11);
		byte[] mark = "SIG_FMT_VER:N38".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(mark, 0, body, 10, mark.length);
		byte[] version = "VERSION:2.0.1********************".getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(version, 0, body, body.length - version.length, version.length);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(body);
		}
		plugInListening();
		// The marked file counts as signed, while 300 zero bytes do not.
		assertTrue(CustomActivity._deviceDao.isFileSigned(new FileInputStream(file)));
		assertFalse(CustomActivity._deviceDao.isFileSigned(new ByteArrayInputStream(new byte[300])));
		assertTrue(CustomActivity._deviceDao.initializeUpgradeFile(file.getPath()));
		// The asterisks padding the version record are not part of the reported version.
		assertEquals("2.0.1", CustomActivity._deviceDao.getLocalKernelVersion(file.getPath()));
		CustomActivity._deviceDao.requestUpgrade();
		waitFor(() -> heard.contains("notifyRequestUpgrade[true]"));
		waitFor(() -> heard.contains("notifyUpgradePercent[100]"));
		// The reader was told of 308 bytes, eight more than the file holds, and must have received
		// at least that many.
		assertEquals(308, reader.upgradeLength);
		assertTrue(reader.upgradeReceived >= 308);
	}

	@Test
	public void upgradeWithoutReaderIsReportedOnce() {
		listen();
		CustomActivity._deviceDao.requestUpgrade();
		// The condition never holds, so this only runs the clock for 1600 ms, long enough for a
		// repeated report to appear.
		Host.idleUntil(() -> false, 1600);
		assertEquals(1, heard.stream().filter("notifyTimeOutStatus[17]"::equals).count());
	}

	/**
	 * A plug that nothing answers, pulled and put back at once: one handshake runs, and ends at
	 * unplug; a reader plugged in then is heard.
	 */
	@Test
	public void unansweredHandshakeRunsOnceAndEndsAtUnplug() {
		listen();
		AtomicInteger sent = new AtomicInteger();
		ShadowAudioTrack.OnAudioDataWrittenListener counter = (track, data, format) -> sent.incrementAndGet();
		ShadowAudioTrack.addAudioDataListener(counter);
		jack(1);
		jack(0);
		jack(1);
		Host.idleUntil(() -> false, 2000);
		jack(0);
		Host.idleUntil(() -> false, 1500);
		ShadowAudioTrack.removeAudioDataListener(counter);
		// Counts every audio buffer written while the jack flaps; at most four means the quick
		// unplug and replug did not start extra handshakes.
		assertTrue(sent.get() + " connect orders", sent.get() <= 4);
		// A handshake that nothing answered must leave no amplitude saved.
		assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("amplitude", 0)
				.getString("amplitude", ""));
		plugIn("WLX0000123");
		waitFor(() -> heard.contains("notifyDeviceSN[WLX0000123]"));
	}

	/**
	 * Broadcasts a headset plug change, with state 1 for in and 0 for out, then drains the main
	 * looper so the receiver has run before the next step.
	 */
	private static void jack(int state) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
