/*
 * Encodes a short array with AudioDataEncode, padded to selfSize, streams it through one shared
 * mono 16-bit AudioTrack and then sets AudioDataDecode.startFlag.
 */
package cn.welvimex.tech.api.pcm;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import cn.welvimex.tech.api.constant.GlobalConstant;

public class AudioDataSend {
    //音频大小
    static int selfSize =  AudioTrack.getMinBufferSize(GlobalConstant.S_FREQUENCY, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);

    static {
        // The same enlarged value sizes the track buffer and is the pad length passed to
        // encodeBits.
        if(selfSize<2400){
            selfSize += 100;
        }
    }

    int playBufSize;
    public static final AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, GlobalConstant.S_FREQUENCY, AudioFormat.CHANNEL_CONFIGURATION_MONO,
            AudioFormat.ENCODING_PCM_16BIT, selfSize, AudioTrack.MODE_STREAM);


    public void sendPacketData(short[] audiodata){
        System.gc();
        try {
            short[] buff = AudioDataEncode.encodeBits(audiodata,selfSize);
            if(buff==null){
                return;
            }
            playBufSize = buff.length;
            if(audioTrack!=null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED){
                int offset = 0;
                while(offset<buff.length){
                    // write returns the count written or a negative error; play starts once data
                    // is queued, and the loop runs until all of buff is written or an error breaks
                    // it.
                    int writelen = audioTrack.write(buff, offset, playBufSize - offset);
                    if (writelen > 0) audioTrack.play();
                    offset += writelen;
                    if(writelen<0) break;
                }
                AudioDataDecode.startFlag = true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
