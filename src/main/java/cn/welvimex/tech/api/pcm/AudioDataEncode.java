/*
 * Encodes a buffer of byte values into 16-bit PCM samples for playback, framing each byte much
 * like serial line coding. A static initializer precomputes four tables that map each value 0–255
 * to 50 samples. Each frame is ten 5-sample segments: a 0 start bit, eight data bits with the low
 * bit first, and a 1 stop bit. The tables come in two variants by starting line level and two by
 * amplitude. encodeBits emits a 200-sample lead-in, looks up each value in the table for the level
 * the previous frame ended on, appends a closing segment, and zero-pads to a multiple of the play
 * buffer size.
 */
package cn.welvimex.tech.api.pcm;

import java.util.HashMap;
import java.util.Map;

public final class AudioDataEncode 
{
	/**
	 * Each segment is five samples: a leading 0 then two pairs. Types 1 and 3 end high and types 2
	 * and 4 end low; 1 and 2 change level mid-segment, while 3 and 4 hold one level throughout.
	 */
	private static final short[] WAVE_1 = 
		{ 0, -32768, -32768, 32767, 32767 };
		
		private static final int WAVE_1_TYPE = 1;
		
		private static final short[] WAVE_2 =
		{ 0, 32767, 32767, -32768, -32768 };
		
		private static final int WAVE_2_TYPE = 2;
		
		private static final short[] WAVE_3 =
		{ 0, 32767, 32767, 32767, 32767 };

		private static final int WAVE_3_TYPE = 3;
		
		private static final short[] WAVE_4 =
		{ 0, -32768, -32768, -32768, -32768 };

		private static final int WAVE_4_TYPE = 4;
		
		/**
		 * The same four shapes scaled to ±8888, used when amplitude is not 1.
		 */
		private static final short[] WAVE_1_8888 = 
		{ 0, -8888, -8888, 8888, 8888 };
		
		private static final int WAVE_1_TYPE_8888 = 5;
		
		private static final short[] WAVE_2_8888 =
		{ 0, 8888, 8888, -8888, -8888 };
		
		private static final int WAVE_2_TYPE_8888 = 6;
		
		private static final short[] WAVE_3_8888 =
		{ 0, 8888, 8888, 8888, 8888 };

		private static final int WAVE_3_TYPE_8888 = 7;
		
		private static final short[] WAVE_4_8888 =
		{ 0, -8888, -8888, -8888, -8888 };

		private static final int WAVE_4_TYPE_8888 = 8;
		
		/**
		 * Maps the type keys 1–8 to their segment arrays; the table builder and encodeBits fetch
		 * segments by type through it.
		 */
		private static Map<Integer, short[]> type_Wave = new HashMap<Integer, short[]>();
		
		/**
		 * Maps each value 0–255 to its 50-sample frame, built as if the line ended high before the
		 * frame; encodeBits uses it when the previous frame's last sample is positive.
		 */
		public static Map<Short, short[]> byte2WaveMap_1 = new HashMap<Short, short[]>();
		
		/**
		 * The same frames, built for a line that ended low.
		 */
		public static Map<Short, short[]> byte2WaveMap_2 = new HashMap<Short, short[]>();
		
		public static Map<Short, short[]> byte2WaveMap_1_8888 = new HashMap<Short, short[]>();
		
		public static Map<Short, short[]> byte2WaveMap_2_8888 = new HashMap<Short, short[]>();
		
		/**
		 * Exactly 1 selects the full-scale tables and segments; any other value, including the
		 * default 0, selects the ±8888 ones.
		 */
		public static volatile int amplitude = 0;
		
		static
		{
			type_Wave.put(WAVE_1_TYPE, WAVE_1);
			type_Wave.put(WAVE_2_TYPE, WAVE_2);
			type_Wave.put(WAVE_3_TYPE, WAVE_3);
			type_Wave.put(WAVE_4_TYPE, WAVE_4);
			
			type_Wave.put(WAVE_1_TYPE_8888, WAVE_1_8888);
			type_Wave.put(WAVE_2_TYPE_8888, WAVE_2_8888);
			type_Wave.put(WAVE_3_TYPE_8888, WAVE_3_8888);
			type_Wave.put(WAVE_4_TYPE_8888, WAVE_4_8888);
			
			int currentWaveType = 0;
			short[] currentWave = null;
			int preBit;
			int preWaveType;
			int currentBit;
			short[] wave = null;
			for (short i = 0; i < 256; ++i) 
			{
				preBit = 1;
				wave = null;
				// Starts as if the line ended high after a 1 bit, matching the lead-in. For i = 0
				// the start bit 0 differs from that 1, so the frame opens with WAVE_4; each later
				// 0 then yields WAVE_2, and the stop bit yields WAVE_3.
				preWaveType = WAVE_1_TYPE;
				for (int j = 0; j < 10; ++j) 
				{
					if (j == 0)
					{
						currentBit = 0;
					}
					else if (j == 9)
					{
						currentBit = 1;
					}
					else
					{
						// For i = 5 the data bits are 1,0,1,0,0,0,0,0, so the full frame is
						// 0,1,0,1,0,0,0,0,0,1.
						currentBit = (i >> (j - 1)) % 2;
					}

					// For the same bit as before, a mid-segment transition returns to the current
					// level: WAVE_1 after a high end, WAVE_2 after a low end. For a different bit,
					// the opposite level is held for the whole segment, so the change falls on the
					// segment boundary.
					if (currentBit == preBit) 
					{
						if (preWaveType == WAVE_1_TYPE
								|| preWaveType == WAVE_3_TYPE)
							currentWaveType = WAVE_1_TYPE;
						else
							currentWaveType = WAVE_2_TYPE;
					} 
					else
					{
						if (preWaveType == WAVE_2_TYPE
								|| preWaveType == WAVE_4_TYPE)
							currentWaveType = WAVE_3_TYPE;
						else
							currentWaveType = WAVE_4_TYPE;
					}

					preBit = currentBit;
					preWaveType = currentWaveType;
					currentWave = type_Wave.get(currentWaveType);
					wave = addBuffer(wave, currentWave);
				}

				byte2WaveMap_1.put(i, wave);
			}
			
			currentWaveType = 0;
			currentWave = null;
			preBit = 1;
			wave = null;
			for (short i = 0; i < 256; ++i) 
			{
				preBit = 1;
				wave = null;
				// Same loop, but it starts from a low end (type 2), for frames that follow one
				// ending low.
				preWaveType = WAVE_2_TYPE;
				for (int j = 0; j < 10; ++j) 
				{
					if (j == 0)
					{
						currentBit = 0;
					}
					else if (j == 9)
					{
						currentBit = 1;
					}
					else
					{
						currentBit = (i >> (j - 1)) % 2;
					}

					if (currentBit == preBit) 
					{
						if (preWaveType == WAVE_1_TYPE
								|| preWaveType == WAVE_3_TYPE)
							currentWaveType = WAVE_1_TYPE;
						else
							currentWaveType = WAVE_2_TYPE;
					} 
					else
					{
						if (preWaveType == WAVE_2_TYPE
								|| preWaveType == WAVE_4_TYPE)
							currentWaveType = WAVE_3_TYPE;
						else
							currentWaveType = WAVE_4_TYPE;
					}

					preBit = currentBit;
					preWaveType = currentWaveType;
					currentWave = type_Wave.get(currentWaveType);
					wave = addBuffer(wave, currentWave);
				}

				byte2WaveMap_2.put(i, wave);
			}
			
			
			currentWaveType = 0;
			currentWave = null;
			preBit = 1;
			wave = null;
			for (short i = 0; i < 256; ++i) 
			{
				preBit = 1;
				wave = null;
				// Same construction with the ±8888 segments; the type checks use keys 5–8 so that
				// only the scaled shapes are chained.
				preWaveType = WAVE_1_TYPE_8888;
				for (int j = 0; j < 10; ++j) 
				{
					if (j == 0)
					{
						currentBit = 0;
					}
					else if (j == 9)
					{
						currentBit = 1;
					}
					else
					{
						currentBit = (i >> (j - 1)) % 2;
					}

					if (currentBit == preBit) 
					{
						if (preWaveType == WAVE_1_TYPE_8888
								|| preWaveType == WAVE_3_TYPE_8888)
							currentWaveType = WAVE_1_TYPE_8888;
						else
							currentWaveType = WAVE_2_TYPE_8888;
					} 
					else
					{
						if (preWaveType == WAVE_2_TYPE_8888
								|| preWaveType == WAVE_4_TYPE_8888)
							currentWaveType = WAVE_3_TYPE_8888;
						else
							currentWaveType = WAVE_4_TYPE_8888;
					}

					preBit = currentBit;
					preWaveType = currentWaveType;
					currentWave = type_Wave.get(currentWaveType);
					wave = addBuffer(wave, currentWave);
				}

				byte2WaveMap_1_8888.put(i, wave);
			}
			
			currentWaveType = 0;
			currentWave = null;
			preBit = 1;
			wave = null;
			for (short i = 0; i < 256; ++i) 
			{
				preBit = 1;
				wave = null;
				preWaveType = WAVE_2_TYPE_8888;
				for (int j = 0; j < 10; ++j) 
				{
					if (j == 0)
					{
						currentBit = 0;
					}
					else if (j == 9)
					{
						currentBit = 1;
					}
					else
					{
						currentBit = (i >> (j - 1)) % 2;
					}

					if (currentBit == preBit) 
					{
						if (preWaveType == WAVE_1_TYPE_8888
								|| preWaveType == WAVE_3_TYPE_8888)
							currentWaveType = WAVE_1_TYPE_8888;
						else
							currentWaveType = WAVE_2_TYPE_8888;
					} 
					else
					{
						if (preWaveType == WAVE_2_TYPE_8888
								|| preWaveType == WAVE_4_TYPE_8888)
							currentWaveType = WAVE_3_TYPE_8888;
						else
							currentWaveType = WAVE_4_TYPE_8888;
					}

					preBit = currentBit;
					preWaveType = currentWaveType;
					currentWave = type_Wave.get(currentWaveType);
					wave = addBuffer(wave, currentWave);
				}

				byte2WaveMap_2_8888.put(i, wave);
			}
		}
		
		/**
		 * When both arrays are non-null, returns a new array holding pre then current. When pre is
		 * null, it returns current itself rather than a copy; when only current is null, it
		 * returns null. Each frame therefore starts as its first segment array.
		 */
		private static short[] addBuffer(short[] pre, short[] current) 
		{
			int preLen = 0;
			int curLen = 0;
			short[] temp = null;
			if (pre != null && current != null)
			{
				preLen = pre.length;
				curLen = current.length;
				temp = new short[preLen + curLen];
				System.arraycopy(pre, 0, temp, 0, preLen);
				System.arraycopy(current, 0, temp, preLen, curLen);
			}
			else if (pre == null)
			{
				temp = current;
			}
			return temp;
		}

		/**
		 * Flattens the given arrays in order into one array sized by getArraysLength; every
		 * element must be a short[].
		 */
		private static short[] mergeArrays(Object[] obj)
		{
			short[] merged = new short[getArraysLength(obj)];
			int index = 0;
			for (Object item : obj) 
			{
				for (short s : (short[]) item)
				{
					merged[index] = s;
					index++;
				}
			}
			return merged;
		}
		
		/**
		 * Returns -1 for a null or empty array, which makes mergeArrays throw
		 * NegativeArraySizeException.
		 */
		private static int getArraysLength(Object[] obj)
		{
			int length = 0;
			if(obj != null && obj.length > 0)
			{
				for(Object item : obj)
				{
					length+=((short[]) item).length;
				}
			}
			else
			{
				return -1;
			}
			return length;
		}
		
		/**
		 * Returns null for null input. playBufSize must be positive, since zero throws
		 * ArithmeticException in the rounding step. Each value must be in 0–255: other keys have
		 * no table entry, and points[49] then throws NullPointerException.
		 */
		public static short[] encodeBits(short[] dataBuffer, int playBufSize)
		{
			if (dataBuffer == null)
			{
				return null;
			}
			
			short[] waveBuffer = new short[dataBuffer.length * 50 + 200];
			// The lead-in is 40 WAVE_1 segments, 200 samples, ending high to match the high start
			// assumed by the first table.
			Object[] headObjs = new Object[40];
			if(amplitude == 1)
			{
				for(int i = 0; i < headObjs.length; ++i)
				{
					headObjs[i] = WAVE_1;
				}
			}
			else
			{
				for(int i = 0; i < headObjs.length; ++i)
				{
					headObjs[i] = WAVE_1_8888;
				}	
			}
			waveBuffer = mergeArrays(headObjs);
			short[] points = null;
			short preBit = 1;
			for (short data : dataBuffer) 
			{
				points = null;
				if(amplitude == 1)
				{
					if(preBit > 0)
					{
						points = byte2WaveMap_1.get(data);
					}
					else
					{
						points = byte2WaveMap_2.get(data);
					}
				}
				else
				{
					if(preBit > 0)
					{
						points = byte2WaveMap_1_8888.get(data);
					}
					else
					{
						points = byte2WaveMap_2_8888.get(data);
					}
				}
				// This holds the frame's last sample, not a bit: it is positive when the frame
				// ended high, which picks the table for the next value.
				preBit = points[49];
				waveBuffer = addBuffer(waveBuffer, points);
			}

			// Appends a closing segment with a mid-segment transition that leaves the line at its
			// final level.
			int currentWaveType = 0;
			short[] currentWave = null;
			if(amplitude == 1)
			{
				if (preBit > 0)
				{
					currentWaveType = WAVE_1_TYPE;
				}
				else
				{
					currentWaveType = WAVE_2_TYPE;
				}
			}
			else
			{
				if (preBit > 0)
				{
					currentWaveType = WAVE_1_TYPE_8888;
				}
				else
				{
					currentWaveType = WAVE_2_TYPE_8888;
				}
			}
			currentWave = type_Wave.get(currentWaveType);
			waveBuffer = addBuffer(waveBuffer, currentWave);

			// Rounds the length up to a multiple of playBufSize. Two values give 200 + 100 + 5 =
			// 305 samples; with playBufSize 256 the result is (305 + 255) / 256 * 256 = 512, so
			// 207 zeros are appended.
			int dataLen = (waveBuffer.length + playBufSize - 1) / playBufSize
					* playBufSize;
			if (dataLen > waveBuffer.length)
			{
				short[] temp = new short[dataLen - waveBuffer.length];
				for (int i = 0; i < temp.length; ++i) 
				{
					temp[i] = 0;
				}

				waveBuffer = addBuffer(waveBuffer, temp);
				return waveBuffer;
			}
			return waveBuffer;
		}
}
