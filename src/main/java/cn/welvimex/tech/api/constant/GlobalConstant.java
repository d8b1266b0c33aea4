/*
 * Process-wide constants for 16-bit mono PCM audio and the headset broadcast action. It also holds
 * the volatile flags and counters that the headset receiver, its timer task and other components
 * read and write directly.
 */
package cn.welvimex.tech.api.constant;

public final class GlobalConstant {

    public static final  int AUDIO_ENCODING = android.media.AudioFormat.ENCODING_PCM_16BIT;
    public static final  int CHANNEL_CONFIGURATION = android.media.AudioFormat.CHANNEL_CONFIGURATION_MONO;
    public static final  int S_FREQUENCY = 22050;
    public static final  int R_FREQUENCY = 44100;
    public static final String HEADSET_PLUG = "android.intent.action.HEADSET_PLUG";
    public static final  int HEADSET_CONNECTED_KEEP = 2;

    /**
     * Volatile, so writes made on one thread, such as the timer task, are seen by the others.
     */
    public static volatile short currentPacketSeq;
    public static volatile short currentRespOrder;
    public static volatile boolean isConnected;
    public static volatile boolean isInkernel = false;
    public static volatile boolean hasHeadSet = false;
    /**
     * Indicate the result of send the packet
     */
    public static volatile boolean responseSuccess;
    public static volatile boolean loadUpgrade = false;
    public static volatile boolean isUpgrading = false;
}
