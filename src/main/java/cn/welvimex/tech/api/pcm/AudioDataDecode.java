/*
 * Listens to the microphone on a background thread and decodes a two-level pulse signal into
 * bytes. Each 16-bit sample becomes 0 or 1, and ends of long runs of equal values become level
 * changes. The level stream is cut into frames after a long quiet stretch, and each frame is read
 * as start bit, 8 data bits and stop bit. Decoded values go to the most recently supplied Handler
 * as a message with what 2. startDecode and stopDecode drive the thread through the shared
 * isRecording flag.
 */
package cn.welvimex.tech.api.pcm;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.welvimex.tech.api.constant.GlobalConstant;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class AudioDataDecode {

	private static final String TAG = "AudioDataDecode";
	/**
	 * Thresholded samples waiting to be decoded; filled and drained only by decodeAudioData.
	 */
	Queue<Integer> queue = new LinkedList<Integer>();
	/**
	 * Bit levels of the frame being built, about one entry per 10 samples; parseData reads it when
	 * the frame ends.
	 */
	private List<Integer> listData = new ArrayList<Integer>();
	/**
	 * True from the frame-start pulse until the frame ends; while false the decoder only looks for
	 * a start pulse.
	 */
	private boolean isHead = false;
	int level = 1;
	private static Handler handler;
	private int continuousEqualsZero_MI2 = 0;
	private int continuousEqualsOne_MI2 = 0;
	private int continuousEqualsZero = 0;
	private int continuousEqualsOne = 0;
	/**
	 * Nothing in this class sets it; while false, recorded buffers are read and dropped.
	 */
	public volatile static boolean startFlag = false;
	private static volatile boolean isRecording;
	private static AudioDataDecode audioDataDecodeInstatnce;
	private Thread decodeThread;

	private AudioDataDecode(Handler handler) {

	}

	/**
	 * Each call replaces the shared handler, so results go to the latest caller's handler, but the
	 * instance is created only once and the constructor ignores its argument.
	 */
	public static AudioDataDecode getAudioDataDecode(Handler handler) {
		AudioDataDecode.handler = handler;
		if (audioDataDecodeInstatnce == null) {
			audioDataDecodeInstatnce = new AudioDataDecode(
					AudioDataDecode.handler);
		}
		return audioDataDecodeInstatnce;
	}

	/** A thread of an earlier plug-in finishes first, so one thread decodes at a time. */
	public void startDecode() {
		try {
			// join waits until the previous thread sees isRecording false, so stopDecode has to
			// come first or this call blocks indefinitely.
			if (decodeThread != null) decodeThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		isRecording = true;
		decodeThread = new DecodeThread();
		decodeThread.start();
	}

	public boolean getRecordState() {
		return isRecording;
	}

	public void stopDecode() {
		isRecording = false;
		listData.clear();
	}

	class DecodeThread extends Thread {
		@Override
		public void run() {
			System.gc();
			// 设置手机的系统优先级
			android.os.Process
					.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			try {
				// 设置AudioRecord需要缓冲区大小
				int minBufferSize = AudioRecord
						.getMinBufferSize(GlobalConstant.R_FREQUENCY,
								AudioFormat.CHANNEL_CONFIGURATION_MONO,
								AudioFormat.ENCODING_PCM_16BIT);
				// 获取系统AudioRecord
				AudioRecord audioRecord = new AudioRecord(
						MediaRecorder.AudioSource.MIC, GlobalConstant.R_FREQUENCY,
						AudioFormat.CHANNEL_CONFIGURATION_MONO,
						AudioFormat.ENCODING_PCM_16BIT, minBufferSize);

				if (AudioRecord.STATE_INITIALIZED == audioRecord
						.getState()) {
					// 开始录制
					audioRecord.startRecording();
					short[] buffer = new short[minBufferSize];
					while (isRecording) {
						// 每次读取数据分大小为minBufferSize的buffer
						int bufferReadResult = audioRecord.read(buffer, 0,
								minBufferSize);
						if (startFlag) {
							decodeAudioData(buffer, bufferReadResult);
						}
					}
					audioRecord.stop();
					audioRecord.release(); // 释放资源
					audioRecord = null;
				} else {
					// When the recorder cannot initialise it is released and the thread ends
					// without decoding, leaving isRecording true.
					audioRecord.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Samples since the last pulse, used by both the start search and the in-frame state.
	 */
	private static int pointCount = 0;

	public static void writeFileSdcard(String fileName, String message,
			boolean flag) {

		try {
			// flag true appends to the file, false overwrites it.
			try (FileOutputStream fout = new FileOutputStream(fileName, flag)) {
				byte[] bytes = message.getBytes();
				fout.write(bytes);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void decodeAudioData(short[] buffer, int bufferReadResult) {
		try {
			for (int i = 0; i < bufferReadResult; i++) {
				// 去掉静音噪点
				int point = buffer[i];
				// Negative and small positive samples become 0, so only positive swings of at
				// least 100 count as 1.
				if (point < 100) {
					point = 0;
				} else {
					point = 1;
				}
				queue.offer(point);
			}
			// Drains the queue one point at a time and returns when it is empty; points left when
			// recording stops stay queued.
			while (isRecording) {
				if (listData.size() > 51200) {
					listData.clear();
					isHead = false;
					pointCount = 0;
					Log.i(TAG, "listData will out of bounds,clear it!");
				}
				if (queue == null || queue.size() == 0) {
					return;
				}
				int point = queue.poll();
				if (isHead) {
					pointCount++;
					boolean head = false;
					if (mi2.equals(Build.MODEL.toUpperCase())) {
						head = findWidthPulse_MI2(point);
					} else {
						head = findWidthPulse(point);
					}
					if (head) {
						// slider the 0
						int sliderSize = (int) Math.round(pointCount / 10.0) - 1;
						for (int i = sliderSize; i > 0; i--) {
							listData.add(level);
						}
						pointCount = 0;
						level ^= 1;
						listData.add(level);
					}
					// 300 samples without a pulse ends the frame: 10 copies of the level pad the
					// tail, then the frame is parsed and all frame state reset.
					if (pointCount >= 300) {
						for (int i = 0; i < 10; i++) {
							listData.add(level);
						}
						pointCount = 0;
						level = 1;
						isHead = false;
						parseData(listData);
						listData.clear();
						// Only the MI 2 detector reads this; at 0 the end of a run of ones is
						// reported and the end of a run of zeros is not.
						widePlusLevel = 0;
					}
				} else {
					pointCount++;
					if (mi2.equals(Build.MODEL.toUpperCase())) {
						isHead = findWidthPulse_MI2(point);
					} else {
						isHead = findWidthPulse(point);
					}
					if (isHead) {
						// A start pulse counts only after at least 400 samples without one.
						if (pointCount < 400) {
							isHead = false;
						} else {
							listData.add(0);// insert first 0
							level = 0;
						}
						pointCount = 0;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	long start = 0;
	/**
	 * Kind of the last reported run in the MI 2 detector: 1 after ones, 0 after zeros; the initial
	 * 2 lets either kind report first.
	 */
	int widePlusLevel = 2;
	private static final String mi2 = "MI 2";

	/**
	 * Reports a pulse when a run of at least 7 equal points ends, only if it differs in kind from
	 * the last reported run; a same-kind run instead carries its length minus 6 into the opposite
	 * counter. After a report the new counter starts at run length minus 10, e.g. 9 ones give -1,
	 * so the next run needs extra points. Counters drop to 0 past 15.
	 */
	private boolean findWidthPulse_MI2(int point) {
		boolean isHead = false;
		if (continuousEqualsOne_MI2 >= 7 && point == 0) {
			if (widePlusLevel == 1) {
				continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 6;
				continuousEqualsOne_MI2 = 0;
			} else {
				if (continuousEqualsOne_MI2 <= 10) {
					continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 10;
				} else {
					continuousEqualsZero_MI2 = continuousEqualsOne_MI2 - 10;
				}
				continuousEqualsOne_MI2 = 0;
				widePlusLevel = 1;
				isHead = true;
			}
		}
		if (continuousEqualsZero_MI2 >= 7 && point == 1) {
			if (widePlusLevel == 0) {
				continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 6;
				continuousEqualsZero_MI2 = 0;
			} else {
				if (continuousEqualsZero_MI2 <= 10) {
					continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 10;
				} else {
					continuousEqualsOne_MI2 = continuousEqualsZero_MI2 - 10;
				}
				continuousEqualsZero_MI2 = 0;
				widePlusLevel = 0;
				isHead = true;
			}
		}

		switch (point) {
		case 0:
			continuousEqualsZero_MI2++;
			if (continuousEqualsZero_MI2 > 15) {
				continuousEqualsZero_MI2 = 0;
			}
			continuousEqualsOne_MI2 = 0;
			break;
		case 1:
			continuousEqualsZero_MI2 = 0;
			continuousEqualsOne_MI2++;
			if (continuousEqualsOne_MI2 > 15) {
				continuousEqualsOne_MI2 = 0;
			}
			break;
		default:
			break;
		}
		return isHead;
	}

	/**
	 * Checks the counters before counting this point: once 8 equal points are seen, the next point
	 * reports a pulse and both counters restart, e.g. 8 ones then a 0 report on the 0, leaving the
	 * zero counter at 1.
	 */
	private boolean findWidthPulse(int point) {
		boolean isHead = false;
		if (continuousEqualsOne >= 8 || continuousEqualsZero >= 8) {
			continuousEqualsOne = 0;
			continuousEqualsZero = 0;
			isHead = true;
		}
		switch (point) {
		case 0:
			continuousEqualsZero++;
			continuousEqualsOne = 0;
			break;
		case 1:
			continuousEqualsZero = 0;
			continuousEqualsOne++;
			break;
		default:
			break;
		}
		return isHead;
	}

	private void parseData(List<Integer> frameList) {
		try {
			List<Short> dataList = new ArrayList<Short>();
			int site = 0;
			int i = 0;
			// Looks for a 0 with a 1 nine entries later; the 8 entries between form one byte.
			while (i < frameList.size() - 9) {
				String bit = String.valueOf(frameList.get(i));
				String end = String.valueOf(frameList.get(i + 9));
				if (bit.equals("0") && end.equals("1")) {
					site = i;
					// A match skips the whole 10-entry byte; otherwise the scan moves one entry.
					i += 10;
					if (site + 9 < frameList.size()) {
						int v = 0;
						// Walking j down from 7 puts the entry at site+8 in the top bit; entries
						// 1,0,0,0,0,0,0,0 after the start bit give 1.
						for (int j = 7, k = site + 1; j >= 0; j--) {
							v = (v << 1) | frameList.get(k + j);
						}
						dataList.add((short) v);
					}
					continue;
				}
				i++;
			}
			// Sent even when no byte was found, with an empty list.
			Message m = new Message();
			m.what = 2;
			m.obj = dataList;
			handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
