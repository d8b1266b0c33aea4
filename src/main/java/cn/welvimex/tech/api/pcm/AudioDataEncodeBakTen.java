/*
 * Turns byte values into 16-bit PCM samples: at class load every value 0–255 becomes a 100-sample
 * waveform (start bit 0, eight data bits least significant first, stop bit 1, ten samples per
 * bit), in two starting polarities and two amplitude sets. encodeBits adds a 400-sample preamble
 * and looks each input byte up in the map that matches the sign of the previous byte's last
 * sample. It then appends one closing symbol and zero-pads to the requested size.
 */
package cn.welvimex.tech.api.pcm;

import java.util.HashMap;
import java.util.Map;

public final class AudioDataEncodeBakTen {
    /**
     * Zero selects the full-scale WAVE_1..WAVE_4 tables, any other value the *_8888 tables, for
     * the preamble, every byte and the closing symbol.
     */
    public static volatile  int amplitude = 0;

    private static final int WAVE_1_TYPE = 0x1;
    private static final int WAVE_1_TYPE_8888 = 0x5;
    private static final int WAVE_2_TYPE = 0x2;
    private static final int WAVE_2_TYPE_8888 = 0x6;
    private static final int WAVE_3_TYPE = 0x3;
    private static final int WAVE_3_TYPE_8888 = 0x7;
    private static final int WAVE_4_TYPE = 0x4;
    private static final int WAVE_4_TYPE_8888 = 0x8;

    /**
     * Each symbol is 10 samples starting at 0: WAVE_1 is a full cycle going negative then
     * positive, WAVE_2 the reverse, WAVE_3 a positive half-cycle and WAVE_4 a negative one, so
     * types 1 and 3 end positive and 2 and 4 end negative.
     */
    private static final short[] WAVE_1 = new short[]{0x0, (short) 0x8000, (short) 0x8000, (short) 0x8000, (short) 0x8000, 0x0, 0x7fff, 0x7fff, 0x7fff, 0x7fff};
    private static final short[] WAVE_2 = new short[]{0x0, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x0, (short) 0x8000, (short) 0x8000, (short) 0x8000, (short) 0x8000};
    private static final short[] WAVE_3 = new short[]{0x0, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff, 0x7fff};
    private static final short[] WAVE_4 = new short[]{0x0, (short) 0x8000, (short) 0x8000, (short) 0x8000, (short) 0x8000, (short) 0x8000, (short) 0x8000, (short) 0x8000, (short) 0x8000, (short) 0x8000};

    /**
     * Same four shapes with smaller magnitudes and tapered edges; the first and last nonzero
     * samples keep the signs of the full-scale versions, which the temp[99] sign check relies on.
     */
    private static final short[] WAVE_1_8888 = new short[]{0x0, (short) 0xe90b, (short) 0xdd48, (short) 0xdd48, (short) 0xe90b, 0x0, 0x16f5, 0x22b8, 0x22b8, 0x16f5};
    private static final short[] WAVE_2_8888 = new short[]{0x0, 0x16f5, 0x22b8, 0x22b8, 0x16f5, 0x0, (short) 0xe90b, (short) 0xdd48, (short) 0xdd48, (short) 0xe90b};
    private static final short[] WAVE_3_8888 = new short[]{0x0, 0x1467, 0x2104, 0x22b8, 0x22b8, 0x22b8, 0x22b8, 0x22b8, 0x2104, 0x1467};
    private static final short[] WAVE_4_8888 = new short[]{0x0, (short) 0xeb99, (short) 0xdefc, (short) 0xdd48, (short) 0xdd48, (short) 0xdd48, (short) 0xdd48, (short) 0xdd48, (short) 0xdefc, (short) 0xeb99};

    /**
     * Keyed by the state codes 1–8 used by the builder loops, so each state fetches its table
     * directly.
     */
    private static Map<Integer, short[]> type_Wave;
    /**
     * Keys are only 0..255, each mapped to 100 samples; the _1 maps assume the preceding output
     * ended positive, the _2 maps that it ended negative.
     */
    public static Map<Short, short[]> byte2WaveMap_1;
    public static Map<Short, short[]> byte2WaveMap_2;
    public static Map<Short, short[]> byte2WaveMap_1_8888;
    public static Map<Short, short[]> byte2WaveMap_2_8888;


    static {
        type_Wave = new HashMap<>();
        type_Wave.put(WAVE_1_TYPE, WAVE_1);
        type_Wave.put(WAVE_2_TYPE, WAVE_2);
        type_Wave.put(WAVE_3_TYPE, WAVE_3);
        type_Wave.put(WAVE_4_TYPE, WAVE_4);
        type_Wave.put(WAVE_1_TYPE_8888, WAVE_1_8888);
        type_Wave.put(WAVE_2_TYPE_8888, WAVE_2_8888);
        type_Wave.put(WAVE_3_TYPE_8888, WAVE_3_8888);
        type_Wave.put(WAVE_4_TYPE_8888, WAVE_4_8888);

        byte2WaveMap_1 = new HashMap<>();
        byte2WaveMap_2 = new HashMap<>();
        byte2WaveMap_1_8888 = new HashMap<>();
        byte2WaveMap_2_8888 = new HashMap<>();
        short[] wave = null;
        //byte2wave:  0 ~ 就是8位的二进制+头位+尾位

        for (short i = 0; i < 256; i++) {
            int b = 1;
            wave = null;
            int swave = 1;
            for (int j = 0; j < 10; j++) {
                // Bit j of the 10-bit frame: j=0 is the start bit 0, j=9 the stop bit 1, j=1..8
                // the byte's bits from least significant up.
                int temp = j == 0 ? 0 : (j == 9 ? 1 : ((i >> (j - 1)) % 2));
                // Each symbol starts with the sign opposite to where the previous one ended: a
                // repeated bit gives a full cycle (WAVE_1 after positive, WAVE_2 after negative),
                // a changed bit one opposite half-cycle (WAVE_4 after positive, WAVE_3 after
                // negative). Byte 0 from state 1 traces to 4, then 2 eight times, then 3.
                if (b == temp) {
                    swave = (swave == 1 || swave == 3) ? 1 : 2;
                } else {
                    swave = (swave == 2 || swave == 4) ? 3 : 4;
                }
                b = temp;
                short[] temps = type_Wave.get(swave);
                wave = addBuffer(wave, temps);
            }
            byte2WaveMap_1.put(i, wave);
        }
        wave = null;
        for (short i = 0; i < 256; i++) {
            int b = 1;
            wave = null;
            // State 2 means the preceding output ended negative, so the first symbol, always a
            // change from b=1 to the start bit, is WAVE_3 instead of WAVE_4.
            int swave = 2;
            for (int j = 0; j < 10; j++) {
                int temp = j == 0 ? 0 : (j == 9 ? 1 : ((i >> (j - 1)) % 2));
                if (b == temp) {
                    swave = (swave == 1 || swave == 3) ? 1 : 2;
                } else {
                    swave = (swave == 2 || swave == 4) ? 3 : 4;
                }
                b = temp;
                short[] temps = type_Wave.get(swave);
                wave = addBuffer(wave, temps);
            }
            byte2WaveMap_2.put(i, wave);
        }
        wave = null;

        // 8888
        for (short i = 0; i < 256; i++) {
            int b = 1;
            wave = null;
            // Same state machine on codes 5–8, so lookups hit the *_8888 tables; 5 follows
            // positive, 6 negative.
            int swave = 5;
            for (int j = 0; j < 10; j++) {
                int temp = j == 0 ? 0 : (j == 9 ? 1 : ((i >> (j - 1)) % 2));
                if (b == temp) {
                    swave = (swave == 5 || swave == 7) ? 5 : 6;
                } else {
                    swave = (swave == 6 || swave == 8) ? 7 : 8;
                }
                b = temp;
                short[] temps = type_Wave.get(swave);
                wave = addBuffer(wave, temps);
            }
            byte2WaveMap_1_8888.put(i, wave);
        }
        wave = null;
        for (short i = 0; i < 256; i++) {
            int b = 1;
            wave = null;
            int swave = 6;
            for (int j = 0; j < 10; j++) {
                int temp = j == 0 ? 0 : (j == 9 ? 1 : ((i >> (j - 1)) % 2));
                if (b == temp) {
                    swave = (swave == 5 || swave == 7) ? 5 : 6;
                } else {
                    swave = (swave == 6 || swave == 8) ? 7 : 8;
                }
                b = temp;
                short[] temps = type_Wave.get(swave);
                wave = addBuffer(wave, temps);
            }
            byte2WaveMap_2_8888.put(i, wave);
        }
    }

    /**
     * Both non-null gives a new concatenated array; a null wave returns s1 itself, so only the
     * first symbol of each byte is the shared table reference.
     */
    private static short[] addBuffer(short[] wave, short[] s1) {
        short[] temp = null;
        if (wave != null && s1 != null) {
            int l1 = wave.length;
            int l2 = s1.length;
            temp = new short[l1 + l2];
            System.arraycopy(wave, 0, temp, 0, l1);
            System.arraycopy(s1, 0, temp, l1, l2);
        } else {
            if (wave == null) {
                temp = s1;
            }
        }

        return temp;
    }

    /**
     * Copies the arrays in order; the 40 ten-sample head entries give 400 samples.
     */
    private static short[] mergeArrays(Object[] obj) {
        short[] merge = new short[getArraysLength(obj)];
        int i = 0;
        for (Object anObj : obj) {
            short[] s = (short[]) anObj;
            for (short anS : s) {
                merge[i] = anS;
                i++;
            }
        }
        return merge;
    }

    private static int getArraysLength(Object[] obj) {
        int len = 0;
        if (obj != null && obj.length > 0) {
            for (Object anObj : obj) {
                short[] s = (short[]) anObj;
                len += s.length;
            }
        } else {
            return -1;
        }
        return len;
    }

    /**
     * Each buff element must be 0..255, the only keys the maps hold; size is the minimum output
     * length.
     */
    public static short[] encodeBits(short[] buff, int size) {
        // every byte to 100 shorts, plus a 40-wave head
        short[] a = new short[buff.length * 100 + 400];
        short[] temp = null;
        Object[] headObjs = new Object[40];

        if (amplitude == 0) {
            for (int i = 0; i < 40; i++) {
                headObjs[i] = WAVE_1;
            }
        } else {
            for (int i = 0; i < 40; i++) {
                headObjs[i] = WAVE_1_8888;
            }
        }

        // The preamble ends positive, which is why b starts at 1 and the first byte uses a _1 map.
        a = mergeArrays(headObjs);
        short nW = 0;
        short b = 1;

        for (short sbuff : buff) {
            if (amplitude == 0) {
                if (b > 0) {
                    nW = sbuff;
                    temp = byte2WaveMap_1.get(nW);
                } else {
                    nW = sbuff;
                    temp = byte2WaveMap_2.get(nW);
                }
            } else {
                if (b > 0) {
                    nW = sbuff;
                    temp = byte2WaveMap_1_8888.get(nW);
                } else {
                    nW = sbuff;
                    temp = byte2WaveMap_2_8888.get(nW);
                }
            }
            // The last sample's sign picks the next byte's map: positive a _1 map, otherwise a _2
            // map.
            b = temp[99];
            a = addBuffer(a, temp);
            nW = 0;

        }

        // The closing symbol is chosen by the same sign, so it too starts opposite to the last
        // sample.
        int wtype = amplitude == 0 ? (b > 0 ? WAVE_1_TYPE : WAVE_2_TYPE)
                : (b > 0 ? WAVE_1_TYPE_8888 : WAVE_2_TYPE_8888);
        short[] temps = type_Wave.get(wtype);
        a = addBuffer(a, temps);

        //  输出PCM数据
        for (short pcmData : a) {
            System.out.println("sendData:" + pcmData);
        }
        System.out.println("----------------------------------------------------" + amplitude);
        // One byte gives 400+100+10=510 samples; with size 2400 that adds 1890 zeros, while longer
        // output is returned unpadded.
        if (size > a.length) {
            short[] pcmTemp = new short[size - a.length];
            for (int i = 0; i < pcmTemp.length; i++) {
                pcmTemp[i] = 0;
            }
            a = addBuffer(a, pcmTemp);
        }
        return a;

    }
}
