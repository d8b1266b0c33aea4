/*
 * STAND-IN for the audio-jack card reader, which can't be had here. It sits at the far end of the
 * jack under Robolectric: it hears each frame the app writes to its AudioTrack, answers it from its
 * state (an SN, a factory key, the keys injected, the order it was given, a status) and plays the
 * reply back through the microphone (ShadowAudioRecord's source) as audio the app's decoder reads.
 * swipe(cardNo) stands for a person swiping a card. No cryptography: its transaction data are its
 * own bytes made from the card number and the order. See README.md.
 */
package com.selrelia.stubs;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioTrack;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CardReader implements ShadowAudioTrack.OnAudioDataWrittenListener, ShadowAudioRecord.AudioRecordSource {

	static final int IDLE = 0, WAITING = 1, CARD_READ = 2, COMPLETED = 3;
	static final int AMPLITUDE = 8888;

	public final String sn;
	public String version = "V1.0.3";
	/** Keys by "type/index", as injected; 1/1 is the factory key. */
	final Map<String, byte[]> keys = new HashMap<String, byte[]>();
	public String orderId;
	public String amount;
	public String cardNo;
	public int operateTimeout;
	int status = IDLE;
	/** Bytes of upgrade data received, and the announced file length. */
	public int upgradeReceived;
	public int upgradeLength;

	private final ArrayDeque<short[]> replies = new ArrayDeque<short[]>();
	private final ArrayDeque<Long> replyStarts = new ArrayDeque<Long>();
	private int replyPos;
	private long clockStart;
	private long handedOut;

	private CardReader(String sn) {
		this.sn = sn;
		keys.put("1/1", new byte[16]);
	}

	/** Puts a reader with this SN at the far end of the jack (not yet plugged in). */
	public static CardReader attach(String sn) {
		CardReader reader = new CardReader(sn);
		ShadowAudioTrack.addAudioDataListener(reader);
		ShadowAudioRecord.setSource(reader);
		return reader;
	}

	public void detach() {
		ShadowAudioTrack.removeAudioDataListener(this);
		ShadowAudioRecord.clearSource();
	}

	public void plugIn() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
	}

	public void unplug() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
	}

	/** A person swipes a card while the reader waits for one. */
	public synchronized void swipe(String cardNo) {
		if (status == WAITING) {
			this.cardNo = cardNo;
			status = CARD_READ;
		}
	}

	public synchronized boolean hasKey(int type, int index) {
		return keys.containsKey(type + "/" + index);
	}

	// ---- the app's audio: one frame a write ----

	@Override
	public void onAudioDataWritten(AudioTrack track, byte[] audioData, AudioFormat format) {
		short[] samples = new short[audioData.length / 2];
		for (int i = 0; i < samples.length; i++) {
			samples[i] = (short) ((audioData[2 * i] & 0xFF) | (audioData[2 * i + 1] << 8));
		}
		int[] frame = decode(samples);
		if (frame == null) return;
		int[] reply;
		synchronized (this) {
			reply = answer(frame);
		}
		if (reply == null) return;
		int[] out = new int[6 + reply.length - 1 + (reply.length > 1 ? 2 : 0)];
		int len = reply.length - 1;
		out[0] = 0xFE;
		out[1] = ((len >> 8) << 4) | (frame[1] & 0x0F);
		out[2] = reply[0];
		out[3] = len & 0xFF;
		int crc = crc(out, 0, 4);
		out[4] = crc >> 8;
		out[5] = crc & 0xFF;
		if (len > 0) {
			System.arraycopy(reply, 1, out, 6, len);
			crc = crc(out, 6, len);
			out[6 + len] = crc >> 8;
			out[7 + len] = crc & 0xFF;
		}
		long due = System.nanoTime() + (samples.length * 1_000_000_000L / 22050) + 10_000_000L;
		synchronized (this) {
			replies.add(encode(out));
			replyStarts.add(due);
		}
	}

	/** Reads the app's cells back into bytes; null unless a whole frame with good CRCs is heard. */
	static int[] decode(short[] samples) {
		List<Integer> bits = new ArrayList<Integer>();
		int previous = 1;
		for (int cell = 200; cell + 5 <= samples.length; cell += 5) {
			if (samples[cell + 1] == 0) break;
			boolean changed = (samples[cell + 1] > 0) == (samples[cell + 4] > 0);
			previous = changed ? previous ^ 1 : previous;
			bits.add(previous);
		}
		List<Integer> bytes = new ArrayList<Integer>();
		for (int i = 0; i + 10 <= bits.size(); i += 10) {
			if (bits.get(i) != 0 || bits.get(i + 9) != 1) return null;
			int value = 0;
			for (int b = 0; b < 8; b++) value |= bits.get(i + 1 + b) << b;
			bytes.add(value);
		}
		if (bytes.size() < 6) return null;
		int[] frame = new int[bytes.size()];
		for (int i = 0; i < frame.length; i++) frame[i] = bytes.get(i);
		if (crc(frame, 0, 4) != (frame[4] << 8 | frame[5])) return null;
		int len = frame[3] + (frame[2] == 0x7E ? (frame[1] >> 4) * 256 : 0);
		if (len == 0) return Arrays.copyOf(frame, 6);
		if (frame.length < 8 + len || crc(frame, 6, len) != (frame[6 + len] << 8 | frame[7 + len])) return null;
		return Arrays.copyOf(frame, 6 + len);
	}

	/** The reply to a frame: its code, then its data; null for a code it doesn't answer. */
	int[] answer(int[] frame) {
		int code = frame[2];
		int[] data = Arrays.copyOfRange(frame, 6, frame.length);
		switch (code) {
		case 0x01: return reply(code, 1, sn);
		case 0x08: return reply(code, 0, sn);
		case 0x0F: return new int[] {0x8F, 0, data[0], data[1], hasKey(data[0], data[1]) ? 1 : 0};
		case 0x18: {
			int at = 0;
			for (int block = 0; block < 2; block++) {
				int type = data[at + 2], index = data[at + 3], n = data[at + 4];
				byte[] key = new byte[n];
				for (int i = 0; i < n; i++) key[i] = (byte) data[at + 5 + i];
				keys.put(type + "/" + index, key);
				at += 5 + n;
			}
			return new int[] {0x98, 0, 0, 0};
		}
		case 0x17:
			operateTimeout = data[0];
			return new int[] {0x97, 0};
		case 0x19: {
			int at = 0;
			orderId = text(data, at + 1, data[at]);
			at += 1 + data[at];
			amount = text(data, at + 1, data[at]);
			status = WAITING;
			return new int[] {0x99, 0, 0, 0, 0, 0, 0, 0};
		}
		case 0x0A:
			if (status == CARD_READ) {
				status = COMPLETED;
				return new int[] {0x8A, 0, 5, 0, 0, 0};
			}
			if (status == COMPLETED) return new int[] {0x8A, 1, 0, 0, 0, 0};
			return new int[] {0x8A, 0, status == WAITING ? 4 : 2, 0, 0, 0};
		case 0x06: return cardNo == null ? new int[] {0x86, 1} : reply(code, 0, cardNo);
		case 0x0B:
			return status != COMPLETED ? new int[] {0x8B, 1} : reply(code, 0, cardNo + "|" + orderId + "|" + amount);
		case 0x16: return orderId == null ? new int[] {0x96, 1} : reply(code, 0, orderId);
		case 0x0C:
			status = IDLE;
			orderId = null;
			amount = null;
			cardNo = null;
			return new int[] {0x8C, 0};
		case 0x1A: return new int[] {0x9A, 0};
		case 0x14: return reply(code, 0, version);
		case 0x15: return amount == null ? new int[] {0x95, 1} : reply(code, 0, amount);
		case 0x10: {
			byte[] key = keys.get(data[0] + "/" + data[1]);
			if (key == null) return new int[] {0x90, 1};
			int n = key.length;
			return new int[] {0x90, 0, data[0], data[1], key[n - 4] & 0xFF, key[n - 3] & 0xFF, key[n - 2] & 0xFF,
					key[n - 1] & 0xFF};
		}
		case 0x13: {
			int[] out = new int[data.length - 2 + 2];
			out[0] = 0x93;
			out[1] = 0;
			for (int i = 2; i < data.length; i++) out[i] = data[i] ^ 0x5A;
			return out;
		}
		case 0x7F:
			upgradeLength = 0;
			for (int value : data) upgradeLength = upgradeLength << 8 | value;
			upgradeReceived = 0;
			return new int[] {0xFF, 0};
		case 0x7E:
			upgradeReceived += data.length;
			return new int[] {0xFE, 0};
		default: return null;
		}
	}

	private static int[] reply(int code, int first, String text) {
		byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
		int[] out = new int[bytes.length + 2];
		out[0] = code | 0x80;
		out[1] = first;
		for (int i = 0; i < bytes.length; i++) out[i + 2] = bytes[i] & 0xFF;
		return out;
	}

	private static String text(int[] data, int from, int length) {
		StringBuilder text = new StringBuilder();
		for (int i = from; i < from + length; i++) text.append((char) data[i]);
		return text.toString();
	}

	/** CRC-16/XMODEM. */
	static int crc(int[] bytes, int from, int length) {
		int crc = 0;
		for (int i = from; i < from + length; i++) {
			crc ^= bytes[i] << 8;
			for (int b = 0; b < 8; b++) crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
		}
		return crc;
	}

	// ---- the reader's audio: 10 samples a bit at 44100 Hz ----

	/** Lead-in, the bytes with start and stop bits, tail; each cell as the app's decoder reads it. */
	static short[] encode(int[] frame) {
		List<Integer> bits = new ArrayList<Integer>();
		for (int i = 0; i < 44; i++) bits.add(1);
		for (int value : frame) {
			bits.add(0);
			for (int b = 0; b < 8; b++) bits.add((value >> b) & 1);
			bits.add(1);
		}
		for (int i = 0; i < 32; i++) bits.add(1);
		short[] audio = new short[bits.size() * 10];
		int previousBit = 1;
		int end = 0;
		int at = 0;
		for (int bit : bits) {
			int notEnd = end ^ 1;
			for (int i = 0; i < 10; i++) {
				int level = bit == previousBit && i >= 5 ? end : notEnd;
				audio[at++] = (short) (level == 1 ? AMPLITUDE : -AMPLITUDE);
			}
			if (bit != previousBit) end = notEnd;
			previousBit = bit;
		}
		return audio;
	}

	/** The microphone: the replies when they are due, silence otherwise, at 44100 samples a second. */
	@Override
	public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
		int n = Math.min(sizeInShorts, 441);
		long now = System.nanoTime();
		synchronized (this) {
			if (clockStart == 0) clockStart = now;
		}
		long dueAt = clockStart + (handedOut + n) * 1_000_000_000L / 44100;
		if (dueAt > now) {
			try {
				Thread.sleep((dueAt - now) / 1_000_000, (int) ((dueAt - now) % 1_000_000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (this) {
			for (int i = 0; i < n; i++) {
				long sampleTime = clockStart + (handedOut + i) * 1_000_000_000L / 44100;
				short value = 0;
				if (!replies.isEmpty() && (replyPos > 0 || replyStarts.peek() <= sampleTime)) {
					value = replies.peek()[replyPos++];
					if (replyPos == replies.peek().length) {
						replies.poll();
						replyStarts.poll();
						replyPos = 0;
					}
				}
				audioData[offsetInShorts + i] = value;
			}
			handedOut += n;
		}
		return n;
	}
}
