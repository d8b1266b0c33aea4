/*
 * Reacts to headset plug broadcasts. On a plug-in it resets the shared sequence counters and the
 * static send queue. If not yet connected, it starts recording and a repeating timer task that
 * sends the connect order until the device connects, the headset is pulled or ten attempts pass,
 * with an amplitude chosen on each attempt. Replies posted to the handler as what 2 go to the
 * CardInfoController only if their header CRC matches. An unplug stops recording and clears the
 * shared flags.
 */
package cn.welvimex.tech.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.ToolsUtil;
import cn.welvimex.tech.api.controller.CardInfoController;
import cn.welvimex.tech.api.controller.SendMsgQueue;
import cn.welvimex.tech.api.dao.DeviceListener;
import cn.welvimex.tech.api.impl.DeviceImpl;
import cn.welvimex.tech.api.pcm.AudioDataDecode;
import cn.welvimex.tech.api.pcm.AudioDataEncode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class HeadsetPlugReceiver extends BroadcastReceiver {

    private Context context;
    private SendMsgQueue sendMsgQueue;
    private Thread sendThread;
    private CardInfoController cic;
    private SharedPreferences spf;
    private static final int lowApplitude = 0;
    private static final int highApplitude = 1;
    /**
     * Maps an upper-cased Build.MODEL to amplitude level 0 or 1 for the connect order. A model
     * found here overrides both the stored value and the attempt-based fallback in connectDevices.
     */
    private static Map<String,Integer> phone2Amplitude = new HashMap<String,Integer>();
    /**
     * Attempt count of the current connect run. It is reset at each start and after the tenth
     * attempt.
     */
    private int connectTimes;
    private static final String PREFERENCES_NAME = "amplitude";
    private Timer timer = new Timer();
    private TimerTask connectTask;

    static {
        phone2Amplitude.put("GT-I9103",lowApplitude);
        phone2Amplitude.put("GT-I9000",lowApplitude);
        phone2Amplitude.put("GT-S5830",lowApplitude);
        phone2Amplitude.put("SCH-I809",highApplitude);
        phone2Amplitude.put("HTC A510C",lowApplitude);
        phone2Amplitude.put("HTC Desire S",lowApplitude);
        phone2Amplitude.put("HTC ONE X",lowApplitude);
        phone2Amplitude.put("XT928",lowApplitude);
        phone2Amplitude.put("ME860",lowApplitude);
        phone2Amplitude.put("MI-ONE C1",lowApplitude);
        phone2Amplitude.put("MI 1S",lowApplitude);
        phone2Amplitude.put("MI 2S",highApplitude);
        phone2Amplitude.put("HUAWEI C8812",highApplitude);
        phone2Amplitude.put("U9200",highApplitude);
        phone2Amplitude.put("HUAWEI U9508",lowApplitude);
    }

    /**
     * The handler field is initialised before this body runs, so the CardInfoController gets a
     * live Handler. That Handler is bound to the Looper of the thread that builds the receiver.
     */
    public HeadsetPlugReceiver(Context context) {
        this.context = context;
        cic = new CardInfoController(handler);
        sendMsgQueue = new SendMsgQueue(context);
        spf = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The context passed in here is not used; the one from the constructor is. Broadcasts
        // without a state extra, or with a state other than 0 or 1, are ignored.
        if (intent.hasExtra("state")) {
            if (intent.getIntExtra("state", 0) == 0) {
                outofHeadset();
            } else if (intent.getIntExtra("state", 0) == 1) {
                inHeadset();
            }
        }
    }

    private void inHeadset() {
        // Messages still queued from an earlier session are dropped, and both sequence counters
        // restart at 0, so the first packet of this session carries sequence 0.
        SendMsgQueue.queue.clear();
        DeviceImpl.devicesListener.notifyHeadSetState(DeviceListener.DEVICE_HEAD_IN);
        GlobalConstant.hasHeadSet = true;
        GlobalConstant.currentPacketSeq = 0x0;
        OrderConstant.PACKET_SEQUENCE = 0x0;
        ToolsUtil.setMaxVolume(context);
        if (!GlobalConstant.isConnected) {
            connectDevices();
        }
    }

    private void outofHeadset() {
        DeviceImpl.devicesListener.notifyHeadSetState(DeviceListener.DEVICE_HEAD_OUT);
        // A connect task that is still scheduled is not cancelled here. On its next run it sees
        // hasHeadSet and isConnected both false, skips the send and cancels itself.
        if (cic.getRecordState()) {
            cic.stopRecording();
        }
        GlobalConstant.currentPacketSeq = 0x0;
        OrderConstant.PACKET_SEQUENCE = 0x0;
        GlobalConstant.isConnected = false;
        GlobalConstant.hasHeadSet = false;
        AudioDataDecode.startFlag = false;
        GlobalConstant.isUpgrading = false;
    }

    private void connectDevices() {
        if (!cic.getRecordState()){
            cic.startRecording();
        }
        int delay = 0;
        // The period between attempts is the connect packet's estimated transfer time less 700 ms.
        // For any non-null order, reTransportTime returns at least 1160 + 400, so the period is at
        // least 860 ms; a 6-element packet, for example, gives 1574 - 700 = 874 ms.
        long time = OrderConstant.reTransportTime(OrderConstant.requestOrder(OrderConstant.REQ_CONNECT));
        time -= 700;
        connectTimes = 0;
        // Repeatedly send the connect order until the device answers or the attempts run out;
        // the handshake of an earlier plug-in ends here.
        if (connectTask != null) connectTask.cancel();
        // A cancelled TimerTask cannot be scheduled again, so each call builds a new one. A delay
        // of 0 makes the first attempt immediate.
        timer.schedule(connectTask = new TimerTask() {

            @Override
            public void run() {
                if (GlobalConstant.hasHeadSet && !GlobalConstant.isConnected) {
                    // The amplitude comes first from the model table, then from a value saved
                    // after an earlier connect. Failing both, it is 0 for attempts 1 to 7
                    // (connectTimes 0 to 6) and 1 for attempts 8 to 10.
                    if((phone2Amplitude!=null) && !phone2Amplitude.isEmpty() && phone2Amplitude.containsKey(Build.MODEL.toUpperCase())){
                        AudioDataEncode.amplitude = phone2Amplitude.get(Build.MODEL.toUpperCase());
                        System.out.println("-----MODEL------------>"+ Build.MODEL.toUpperCase());
                    }else{
                        String amplitude = spf.getString("amplitude","");
                            if(amplitude==null || amplitude.equals("")){
                                if(connectTimes>=7){
                                    AudioDataEncode.amplitude = 1;
                                }else {
                                    AudioDataEncode.amplitude = 0;
                                }
                            }else {
                                AudioDataEncode.amplitude =Integer.valueOf(amplitude);
                            }

                    }

                    connectTimes++;
                    // The tenth attempt ends the run: recording stops, the task is cancelled and
                    // what 3 is posted so the handler reports REQ_CONNECT_TIMEOUT. cancel() only
                    // stops later runs, so the order below is still sent this time.
                    if (connectTimes >= 10) {
                        if (cic.getRecordState()) cic.stopRecording();
                        cancel();
                        Message message = new Message();
                        message.what = 3;
                        handler.sendMessage(message);
                        connectTimes = 0;
                    }
                    cic.sendInstruction(OrderConstant.requestOrder(OrderConstant.REQ_CONNECT));
                    GlobalConstant.currentRespOrder = OrderConstant.RESP_CONNECT;
                } else {
                    // Reached once connected or once the headset is gone. Once connected, starts the
                    // send queue and saves the current amplitude so later runs skip the 0-then-1
                    // probing.
                    if (GlobalConstant.isConnected) {
                        sendThread = new Thread(sendMsgQueue);
                        sendThread.start();
                        SharedPreferences.Editor editor = spf.edit();
                        editor.putString("amplitude",String.valueOf(AudioDataEncode.amplitude));
                        editor.commit();
                    }
                    cancel();
                }
            }
        }, delay, time);
    }

    private Handler handler = new Handler() {
        // Runs on the Looper of the thread that built the receiver. A what 2 list is dropped
        // unless it holds at least four header values and two CRC values; what 3 comes from the
        // connect task after its tenth attempt.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            List<Short> listDatas;
            switch (msg.what) {
                case 2:
                    listDatas = (List<Short>) msg.obj;
                    if (listDatas != null && listDatas.size() >= 6) {
                        handleResponseData(listDatas);
                    }
                    break;
                case 3:
                    DeviceImpl.devicesListener.notifyHeadSetState(DeviceListener.REQ_CONNECT_TIMEOUT);
                    break;
                default:
                    break;
            }
        }

        // Copies the list into a short array and computes CRCUtil.getCRC16 over elements 0 to 3.
        // Elements 4 and 5 must equal the two CRC values, or the reply is dropped with no notice.
        private void handleResponseData(List<Short> listDatas) {
            short[] responseData = new short[listDatas.size()];
            for (int i = 0; i < listDatas.size(); i++) {
                responseData[i] = listDatas.get(i).shortValue();
            }
            short[] headData = new short[4];
            for (int i = 0; i < 4; i++) {
                headData[i] = responseData[i];
            }
            // Only pass on responses whose header CRC matches
            int headCrc0 = responseData[4];
            int headCrc1 = responseData[5];
            short[] headCRC = CRCUtil.getCRC16(headData);
            if (headCrc0 == headCRC[0] && headCrc1 == headCRC[1]) {
                cic.handleMsg(responseData);
            }
        }
    };
}
