/*
 * STAND-IN for the phone's audio output under Robolectric: Robolectric's AudioTrack shadow hands
 * write(short[]) to no one, so this subclass passes those samples, as little-endian PCM16 bytes, to
 * the shadow's write(byte[]) path, which reaches the audio data listeners (the card-reader stand-in).
 * Registered in robolectric.properties. See README.md.
 */
package com.selrelia.stubs;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class ShadowAudioTrackWrites extends ShadowAudioTrack {

	@Implementation
	protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
			boolean isBlocking) {
		byte[] bytes = new byte[sizeInShorts * 2];
		for (int i = 0; i < sizeInShorts; i++) {
			short sample = audioData[offsetInShorts + i];
			bytes[2 * i] = (byte) sample;
			bytes[2 * i + 1] = (byte) (sample >> 8);
		}
		int written = native_write_byte(bytes, 0, bytes.length, format, isBlocking);
		return written < 0 ? written : written / 2;
	}
}
