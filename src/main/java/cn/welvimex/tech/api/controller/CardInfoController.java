/*
 * Drives a card-reader device over an audio link. Outgoing frames go out through AudioDataSend.
 * Incoming decoded frames reach handleMsg, which checks the CRC and checks that sequence and
 * instruction match the request awaited in GlobalConstant, then dispatches by instruction code to
 * handlers that read the status and payload values and report through DeviceImpl.devicesListener.
 * The same class runs a firmware upgrade: readFileData loads the image into the static
 * packetContent, and each accepted upgrade response advances OrderConstant.PACKET_INDEX and queues
 * the next DATA_RANGE_SIZE chunk through SendMsgQueue. State is shared through static fields here
 * and in GlobalConstant and OrderConstant, so packetContent must be loaded before the device
 * accepts the upgrade request.
 */
package cn.welvimex.tech.api.controller;

import android.os.Handler;
import android.util.Log;

import cn.welvimex.tech.api.constant.CRCUtil;
import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.ToolsUtil;
import cn.welvimex.tech.api.dao.DeviceListener;
import cn.welvimex.tech.api.impl.DeviceImpl;
import cn.welvimex.tech.api.pcm.AudioDataDecode;
import cn.welvimex.tech.api.pcm.AudioDataSend;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class CardInfoController {

    private static final String TAG = "CardInfoController";

    /**
     * Gates every Log.i call in this class; while it is false, only the CRC error in handleMsg is
     * logged, through Log.e.
     */
    private boolean loggerOn = false;

    private AudioDataSend audioDataSend;

    /**
     * Static, so the decoder set by the Handler constructor is shared by every instance;
     * startRecording, getRecordState and stopRecording dereference it, so that constructor must
     * have run at least once before they are used.
     */
    private static AudioDataDecode audioDataDecode;

    /**
     * Upgrade image as unsigned byte values 0 to 255 followed by eight random alphanumeric codes;
     * each readFileData call replaces it, and sendDataRange, updateProgress and getFileBytesLen
     * read it. It stays null until a read happens.
     */
    public static List<Short> packetContent;

    /**
     * Number of packetContent values per upgrade chunk, fixed once at class load by the static
     * block below.
     */
    public static int DATA_RANGE_SIZE;

    /**
     * Upgrade progress in whole percent, set by updateProgress and forced to 100 when
     * sendDataRange reaches the final chunk.
     */
    int percent;

    /**
     * Alphabet of 62 characters from which generateRandom draws each character.
     */
    public final static String allChar = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /**
     * Marker that dataSigned looks for in the stream text; finding it alone decides the signature
     * check.
     */
    private final String signal = "SIG_FMT_VER:N38";
    /**
     * Text decoded by the last dataSigned call; it is static and shared and is read later by
     * readVersion(), so dataSigned must run first or readVersion() returns null.
     */
    private static String mResult = null;
    // 是否校验通过
    private boolean isSigned;

    static {
        // Chooses 256 values per chunk when ToolsUtil.getMaxCpuFreq reports 1000 or more, else
        // 128; every later chunk offset and progress figure depends on this choice.
        if (ToolsUtil.getMaxCpuFreq() >= 1000) { // 1G HZ
            DATA_RANGE_SIZE = 256;
        } else {
            DATA_RANGE_SIZE = 128;
        }
    }

    /**
     * Leaves the shared static decoder untouched, so recording calls on an instance built this way
     * work only if a Handler-taking constructor ran earlier.
     */
    public CardInfoController() {
        audioDataSend = new AudioDataSend();
    }

    public CardInfoController(Handler handler) {
        audioDataSend = new AudioDataSend();
        // Replaces the static decoder for all instances with the one
        // AudioDataDecode.getAudioDataDecode returns for this handler.
        audioDataDecode = AudioDataDecode.getAudioDataDecode(handler);
    }

    // 发送指令
    public void sendInstruction(short[] instructionBufer) {
        // Hands the caller's frame to AudioDataSend unchanged; this method adds no framing or CRC
        // of its own.
        audioDataSend.sendPacketData(instructionBufer);
    }

    public void startRecording() {
        audioDataDecode.startDecode();
    }

    public boolean getRecordState() {
        return audioDataDecode.getRecordState();
    }

    public void stopRecording() {
        audioDataDecode.stopDecode();
    }

    // 处理响应数据
    public void handleMsg(short[] responseData) {
        // Any exception while parsing, such as an index past the end of a short frame or a parse
        // failure in a handler, is caught below and only printed, so the awaited response is then
        // not marked as received.
        try {
            // Frame layout as read here: index 1 holds the sequence in its low nibble and high
            // length bits in its high nibble, index 2 the instruction, index 3 the low length
            // part; the payload starts at 6 and the last two values are the CRC.
            int sequence = responseData[1] & 0x0F;
            // Shifting the high nibble left by 4 puts it at bits 8 to 11, giving a 12-bit length.
            // Example: responseData[1] = 0x23 gives sequence 3 and 0x20 << 4 = 0x200; with
            // responseData[3] = 0x10 the length is 0x210 = 528.
            int dataLen = (responseData[1] & 0xF0) << 4;
            dataLen += responseData[3];
            // The CRC is checked only for frames with a declared length and more than 8 values;
            // shorter frames go straight to the sequence check.
            if (dataLen >= 1 && responseData.length > 8) {
                // Copies indices 6 through length-3, everything between the six header values and
                // the two CRC values; a 12-value frame gives 4 payload values.
                short[] datas = new short[responseData.length - 8];
                for (int i = 6; i < responseData.length - 2; i++) {
                    datas[i - 6] = responseData[i];
                }
                short dataCrc0 = responseData[responseData.length - 2];
                short dataCrc1 = responseData[responseData.length - 1];
                short[] dataCRC = CRCUtil.getCRC16(datas);
                // A mismatch drops the frame without telling the listener, and responseSuccess
                // stays false.
                if (dataCrc0 != dataCRC[0] || dataCrc1 != dataCRC[1]) {
                    Log.e(TAG, "Data CRC check error");
                    return;
                }
            }

            if (loggerOn)
                Log.i(TAG, "RX： currentPacketSeq---->" + GlobalConstant.currentPacketSeq + "  RX： sequence---->" + sequence);
            short instruction = responseData[2];
            // Only the response to the request in flight is acted on; frames whose sequence or
            // instruction differ from GlobalConstant.currentPacketSeq and currentRespOrder,
            // repeats of an earlier answer included, are ignored.
            if (sequence == GlobalConstant.currentPacketSeq && instruction == GlobalConstant.currentRespOrder) {
                dealWithBusiness(responseData, dataLen);
                // Both flags change only after dealWithBusiness returned without throwing.
                GlobalConstant.responseSuccess = true;
                AudioDataDecode.startFlag = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 响应业务数据处理
    private void dealWithBusiness(short[] responseData, int dataLen) {
        // Dispatches on the instruction value. Most branches take the status from index 6 and fall
        // back to -1 when the frame has six or fewer values, so those handlers see -1 for a
        // header-only frame.
        switch (responseData[2]) {
            case OrderConstant.RESP_SENDING_DEAL:
                respSwipeCard(responseData);
                break;

            case OrderConstant.RESP_CARD_ID:
                short cardStatus = -1;
                if (responseData.length > 6) cardStatus = responseData[6];
                respCardNo(responseData, cardStatus, dataLen);
                break;

            case OrderConstant.RESP_DEAL_DATA:
                short dealStatus = -1;
                if (responseData.length > 6) dealStatus = responseData[6];
                respTransactionData(responseData, dealStatus, dataLen);
                break;

            case OrderConstant.RESP_SET_KEY:
                short impStatus = -1;
                if (responseData.length > 6) impStatus = responseData[6];
                respInjectKeys(impStatus, responseData);
                break;

            case OrderConstant.RESP_QUERY_KEY:
                respQueryKeyIsExist(responseData);
                break;

            case OrderConstant.RESP_ENCRYPT_MSG:
                short encryptStatus = -1;
                if (responseData.length > 6) encryptStatus = responseData[6];
                respEncryptMsg(responseData, encryptStatus, dataLen);
                break;

            case OrderConstant.RESP_CONNECT_UPGRADE_KERNEL:
                short reqUpgrade = -1;
                if (responseData.length > 6) reqUpgrade = responseData[6];
                respUpgradeKernel(reqUpgrade);
                break;

            case OrderConstant.RESP_UPGRADE_DEVICE:
                short upgradeKernel = -1;
                if (responseData.length > 6) upgradeKernel = responseData[6];
                respUpgradeDataRange(upgradeKernel);
                break;

            case OrderConstant.RESP_QUERY_DEAL_STATUS:
                short state = -1;
                if (responseData.length > 6) state = responseData[6];
                queryCurrentStatus(responseData, state);
                break;

            case OrderConstant.RESP_CONNECT:
                short connectStatus = -1;
                if (responseData.length > 6) connectStatus = responseData[6];
                respConnect(responseData, connectStatus, dataLen);
                break;

            case OrderConstant.RESP_DEVICE_SERIAL:
                short serialStatus = -1;
                if (responseData.length > 6) serialStatus = responseData[6];
                respDeviceSerial(responseData, serialStatus, dataLen);
                break;

            case OrderConstant.RESP_CLEAR_DATA:
                short cancelStatus = -1;
                if (responseData.length > 6) cancelStatus = responseData[6];
                respQueryCancel(cancelStatus);
                break;

            case OrderConstant.RESP_VERIFICATION_KEY:
                short kvcStatus = -1;
                if (responseData.length > 6) kvcStatus = responseData[6];
                respKVC(responseData, kvcStatus, dataLen);
                break;

            case OrderConstant.RESP_QUERY_VERSION:
                short n38Status = -1;
                if (responseData.length > 6) n38Status = responseData[6];
                fetchN38Version(responseData, n38Status, dataLen);
                break;

            case OrderConstant.RESP_QUERY_ORDER_ID:
                short orderIdStatus = -1;
                if (responseData.length > 6) orderIdStatus = responseData[6];
                fetchOrderId(responseData, orderIdStatus, dataLen);
                break;

            case OrderConstant.RESP_QUERY_CONSUME_AMOUNT:
                short orderAmountStatus = -1;
                if (responseData.length > 6) orderAmountStatus = responseData[6];
                fetchOrderAmount(responseData, orderAmountStatus, dataLen);
                break;

            case OrderConstant.RESP_SET_TIMEOUT:
                short timeoutStatus = -1;
                if (responseData.length > 6) timeoutStatus = responseData[6];
                respSetTimeout(timeoutStatus);
                break;

            case OrderConstant.RESP_CLEAN_SWIPE_ERROR_FLAG:
                short resetstatus = -1;
                if (responseData.length > 6) resetstatus = responseData[6];
                resetMagcardReader(resetstatus);
                break;

            // An instruction with no branch here reports exception code -2.
            default:
                DeviceImpl.devicesListener.notifyException(-2);
                break;
        }
    }

    // 升级数据分片
    private void respUpgradeDataRange(short upgradeStatus) {
        // Drives the upgrade loop: each acknowledged chunk makes this handler queue the next one,
        // so chunks go out one per response.
        switch (upgradeStatus) {
            case OrderConstant.SUCCESS_STATUS:
                if (loggerOn) Log.i(TAG, "upgrade  data range success");
                // sendDataRange treats the index as 1-based, so incrementing before the call
                // selects the chunk after the one just acknowledged; progress is then computed
                // from the new index.
                OrderConstant.PACKET_INDEX++;
                sendDataRange(OrderConstant.PACKET_INDEX);
                updateProgress();
                break;

            case OrderConstant.FAIL_STATUS:
                if (loggerOn) Log.i(TAG, "upgrade  data range fail");
                DeviceImpl.devicesListener.notifyUpgradeException(-2);
                break;

            case OrderConstant.OVER_RANGE:
                DeviceImpl.devicesListener.notifyException(-4);
                break;

            // -1 comes from a frame too short to carry a status value; it is taken as the end of
            // the upgrade and reported as 100 percent.
            case -1:
                DeviceImpl.devicesListener.notifyUpgradePercent(100);
                break;
            default:
                break;
        }
    }

    // 请求升级
    private void respUpgradeKernel(short reqUpgrade) {
        switch (reqUpgrade) {
            case OrderConstant.FAIL_STATUS:
                if (loggerOn) Log.i(TAG, "request upgrade kernel fail");
                DeviceImpl.devicesListener.notifyRequestUpgrade(false);
                break;

            case OrderConstant.OVER_RANGE:
                DeviceImpl.devicesListener.notifyException(-4);
                break;

            case OrderConstant.SUCCESS_STATUS:
                if (loggerOn) Log.i(TAG, "request upgrade kernel success");
                GlobalConstant.loadUpgrade = true;
                DeviceImpl.devicesListener.notifyRequestUpgrade(true);
                // On acceptance the upgrade flags are set and the packet sequence restarts at 1
                // before the first chunk is queued.
                OrderConstant.PACKET_SEQUENCE = 1;
                GlobalConstant.isUpgrading = true;
                OrderConstant.PACKET_INDEX++;
                // packetContent must already be loaded by readFileData; if it is null,
                // sendDataRange throws a NullPointerException before its try, and handleMsg's
                // catch ends the call.
                sendDataRange(OrderConstant.PACKET_INDEX);
                break;
            default:
                // Any status other than the three handled above, including -1 for a short frame,
                // counts as a refusal.
                if (loggerOn) Log.i(TAG, "request upgrade kernel error");
                DeviceImpl.devicesListener.notifyRequestUpgrade(false);
                break;
        }

    }

    // 响应卡号
    private void respCardNo(short[] responseData, short cardStatus, int dataLen) {
        // ERROR_STATUS and unknown statuses give no listener call, so the caller receives no card
        // number callback for them.
        switch (cardStatus) {
            case OrderConstant.SUCCESS_STATUS:
                fetchCardNo(responseData, dataLen);
                break;

            case OrderConstant.FAIL_STATUS:
                DeviceImpl.devicesListener.notifyCardNo(null);
                break;

            case OrderConstant.ERROR_STATUS:
                if (loggerOn) Log.i(TAG, "response request card error");
                break;
            default:
                break;
        }
    }

    // 响应刷卡
    private void respSwipeCard(short[] responseData) {
        // All seven flags default to -1 and are read only when the frame has at least 13 values,
        // so a shorter frame falls to the default branch and reports DEVICE_EXCEPTION.
        short swipestatus = -1;
        short autoStatus = -1;
        short orderShow = -1;
        short cardStatus = -1;
        short pinKey = -1;
        short packKey = -1;
        short trackOver = -1;
        if (responseData.length > 12) {
            swipestatus = responseData[6];
            autoStatus = responseData[7];
            orderShow = responseData[8];
            cardStatus = responseData[9];
            pinKey = responseData[10];
            packKey = responseData[11];
            trackOver = responseData[12];
        }
        switch (swipestatus) {
            case OrderConstant.SUCCESS_STATUS:
                if (autoStatus == OrderConstant.DEVICE_NOT_ACTIVE) {
                    DeviceImpl.devicesListener.notifySwipeCard(DeviceListener.DEVICE_NOT_ACTIVE);
                    if (loggerOn) Log.i(TAG, "device not active");
                } else {
                    // Notifications add up: an order-show OVER_RANGE and a trackOver OVER_RANGE in
                    // one frame each send ORDER_OVER_RANGE, while a failed or error card status
                    // sends nothing beyond a log line.
                    if (orderShow == OrderConstant.SUCCESS_STATUS) {
                        if (loggerOn) Log.i(TAG, "send orderinfo success");
                        if (cardStatus == OrderConstant.SUCCESS_STATUS) {
                            DeviceImpl.devicesListener.notifySwipeCard(DeviceListener.REQ_SWIPE_SUCCESS);
                            if (loggerOn) Log.i(TAG, "resp card success");
                        } else if (cardStatus == OrderConstant.FAIL_STATUS) {
                            if (loggerOn) Log.i(TAG, "Initialize magnetic read  fail");
                        } else if (cardStatus == OrderConstant.ERROR_STATUS) {
                            if (loggerOn) Log.i(TAG, "key error");
                        }
                    } else if (orderShow == OrderConstant.OVER_RANGE) {
                        if (loggerOn) Log.i(TAG, "send orderinfo fail");
                        DeviceImpl.devicesListener.notifySwipeCard(DeviceListener.ORDER_OVER_RANGE);
                    } else {
                        if (loggerOn) Log.i(TAG, "order amount error");
                        DeviceImpl.devicesListener.notifySwipeCard(DeviceListener.SHOW_ORDER_FAIL);
                    }
                    // PIN or package key errors are only logged and never passed to the listener.
                    if (pinKey == OrderConstant.ERROR_STATUS || packKey == OrderConstant.ERROR_STATUS) {
                        if (loggerOn) Log.i(TAG, "pin key or package key error");
                    }
                    if (trackOver == OrderConstant.OVER_RANGE) {
                        DeviceImpl.devicesListener.notifySwipeCard(DeviceListener.ORDER_OVER_RANGE);
                        if (loggerOn) Log.i(TAG, "order info over range");
                    }
                }
                break;
            default:
                if (loggerOn) Log.i(TAG, "request card fail");
                DeviceImpl.devicesListener.notifyDeviceStatus(DeviceListener.DEVICE_EXCEPTION);
                break;
        }
    }

    // 重置刷卡模块状态
    private void resetMagcardReader(short cardStatus) {
        // Statuses other than success and failure, including -1 for a short frame, give no
        // callback.
        switch (cardStatus) {
            case OrderConstant.SUCCESS_STATUS:
                DeviceImpl.devicesListener.notifyResetMagcardReader(true);
                break;

            case OrderConstant.FAIL_STATUS:
                DeviceImpl.devicesListener.notifyResetMagcardReader(false);
                break;
            default:
                break;
        }
    }

    // 获取交易结果
    private void respTransactionData(short[] responseData, short dealStatus, int dataLen) {
        // Failure and over-range both report null transaction data, so the listener cannot tell
        // them apart; unknown statuses report nothing.
        switch (dealStatus) {
            case OrderConstant.SUCCESS_STATUS:
                if (loggerOn) Log.i(TAG, "query deal data succcess");
                fetchDealResult(responseData, dataLen);
                break;

            case OrderConstant.FAIL_STATUS:
                if (loggerOn) Log.i(TAG, "query deal data error");
                DeviceImpl.devicesListener.notifyTransactionData(null);
                break;

            case OrderConstant.OVER_RANGE:
                if (loggerOn) Log.i(TAG, "deal data over range");
                DeviceImpl.devicesListener.notifyTransactionData(null);
                break;
            default:
                if (loggerOn) Log.i(TAG, "deal status=" + dealStatus);
                break;
        }
    }

    // 响应KVC数据
    private void respKVC(short[] responseData, short qkvcStatus, int dataLen) {
        // Type and index come from indices 7 and 8 and stay 0 when the frame has fewer than 9
        // values; every notifying branch passes them on.
        int type = 0;
        int index = 0;
        if (responseData.length > 8) {
            type = responseData[7];
            index = responseData[8];
        }
        switch (qkvcStatus) {
            case OrderConstant.SUCCESS_STATUS:
                if (loggerOn) Log.i(TAG, "KVC obtain success");
                StringBuffer kvcData = new StringBuffer();
                // Hex-encodes payload values from index 9 up to index dataLen+5, past the status,
                // type and index that dataLen also counts; values up to 0x0F get a leading zero,
                // so 0x0A becomes "0a" while 0xBC stays "bc".
                for (int i = 9; i < dataLen + 6; i++) {
                    short data = responseData[i];
                    String value = Integer.toHexString(responseData[i]);
                    if (data <= 0x0F) {
                        value = "0" + value;
                    }
                    kvcData.append(value);
                }
                DeviceImpl.devicesListener.notifyKvc(type, index, kvcData.toString());
                break;

            case OrderConstant.FAIL_STATUS:
                if (loggerOn) Log.i(TAG, "KVC obtain fail");
                DeviceImpl.devicesListener.notifyKvc(type, index, null);
                break;
            case OrderConstant.ERROR_STATUS:
                if (loggerOn) Log.i(TAG, "KVC obtain error");
                DeviceImpl.devicesListener.notifyKvc(type, index, null);
                break;

            default:
                break;
        }
    }

    // 响应请求N38版本
    private void fetchN38Version(short[] responseData, short version, int dataLen) {
        switch (version) {
            case OrderConstant.SUCCESS_STATUS:
                StringBuffer stringBuffer = new StringBuffer();
                // Each payload value after the status is taken as one character code; a declared
                // length of 6 yields the five characters at indices 7 to 11.
                for (int i = 7; i < dataLen + 6; i++) {
                    stringBuffer.append((char) responseData[i]);
                }
                DeviceImpl.devicesListener.notifyDeviceVersion(stringBuffer.toString());
                break;

            case OrderConstant.FAIL_STATUS:
                DeviceImpl.devicesListener.notifyDeviceVersion(null);
                if (loggerOn) Log.i(TAG, "can not fetch N38 version");
                break;
            default:
                break;
        }
    }

    // 响应密钥注入
    private void respInjectKeys(short keystatus, short[] responseData) {
        switch (keystatus) {
            case OrderConstant.SUCCESS_STATUS:
                // After a success status, indices 7 and 8 must both be zero for the injection to
                // count; any nonzero value turns it into INJECT_FAIL. These reads have no length
                // check, so a frame of fewer than 9 values throws into handleMsg's catch.
                if (responseData[7] != 0 || responseData[8] != 0) {
                    if (loggerOn) Log.i(TAG, "inject key fail,plz check key info");
                    DeviceImpl.devicesListener.notifyinjectKeys(DeviceListener.INJECT_FAIL);
                } else {
                    if (loggerOn) Log.i(TAG, "inject key success");
                    DeviceImpl.devicesListener.notifyinjectKeys(DeviceListener.INJECT_SUCCESS);
                }
                break;

            case OrderConstant.ERROR_STATUS:
                if (loggerOn) Log.i(TAG, "key  error");
                DeviceImpl.devicesListener.notifyinjectKeys(DeviceListener.KEY_ERROR);
                break;

            case OrderConstant.FAIL_STATUS:
                DeviceImpl.devicesListener.notifyinjectKeys(DeviceListener.INJECT_FAIL);
                if (loggerOn) Log.i(TAG, "inject key fail");
                break;
            default:
                break;
        }
    }

    // 响应查询密钥是否存在
    private void respQueryKeyIsExist(short[] responseData) {
        try {
            int qkeyStatus = -1;
            int qkeyType = -1;
            int qkeyIndex = -1;
            // Needs at least 10 values so that queryKeyIsExist can read index 9; shorter frames
            // keep status -1 and give no callback.
            if (responseData.length > 9) {
                qkeyStatus = responseData[6];
                qkeyType = responseData[7];
                qkeyIndex = responseData[8];
            }
            switch (qkeyStatus) {
                case OrderConstant.SUCCESS_STATUS:
                    queryKeyIsExist(responseData);
                    break;

                case OrderConstant.FAIL_STATUS:
                    // On failure the type and index read above are echoed back with false.
                    DeviceImpl.devicesListener.notifyQueryKey(qkeyType, qkeyIndex, false);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 响应密码加密结果
    private void respEncryptMsg(short[] responseData, short encryptStatus, int dataLen) {
        // Failure and error both report null, as the transaction handler does.
        switch (encryptStatus) {
            case OrderConstant.SUCCESS_STATUS:
                fetchEncryptMsg(responseData, dataLen);
                break;

            case OrderConstant.FAIL_STATUS:
                DeviceImpl.devicesListener.notifyEncryptMsg(null);
                break;

            case OrderConstant.ERROR_STATUS:
                DeviceImpl.devicesListener.notifyEncryptMsg(null);
                break;
            default:
                break;
        }

    }

    // 响应设置超时时间
    private void respSetTimeout(short timeStatus) {
        // Every non-success status, including -1 for a short frame, reports false.
        switch (timeStatus) {
            case OrderConstant.SUCCESS_STATUS:
                DeviceImpl.devicesListener.notifySetOperateTimeout(true);
                break;
            default:
                DeviceImpl.devicesListener.notifySetOperateTimeout(false);
                break;
        }
    }

    // 返回设备序列号
    private void respDeviceSerial(short[] responseData, short status, int dataLen) {
        switch (status) {
            case OrderConstant.SUCCESS_STATUS:
                fetchDevicesSerial(responseData, dataLen);
                break;

            // A failed serial query is only logged; the listener is not called.
            case OrderConstant.FAIL_STATUS:
                if (loggerOn) Log.i(TAG, "query serial error");
                break;
            default:
                break;
        }
    }

    private void respConnect(short[] responseData, short connectStatus, int dataLen) {
        // A connect response also carries the serial number: both modes record whether the device
        // is in its kernel, mark the link connected and pass the serial on. In boot mode an
        // upgrade exception -2 is sent first and the serial comes before the connected notice; in
        // kernel mode that order is reversed.
        switch (connectStatus) {
            case OrderConstant.IN_BOOT:
                GlobalConstant.isInkernel = false;
                DeviceImpl.devicesListener.notifyUpgradeException(-2);
                fetchDevicesSerial(responseData, dataLen);
                connectDevices();
                break;

            case OrderConstant.IN_KERNEL:
                GlobalConstant.isInkernel = true;
                connectDevices();
                fetchDevicesSerial(responseData, dataLen);
                break;
            default:
                break;
        }
    }

    // 响应取消操作
    private void respQueryCancel(short cancelStatus) {
        switch (cancelStatus) {
            case OrderConstant.SUCCESS_STATUS:
                if (loggerOn) Log.i(TAG, "clean N38 data success");
                DeviceImpl.devicesListener.notifyResetDeviceStatus(true);
                break;

            case OrderConstant.FAIL_STATUS:
                if (loggerOn) Log.i(TAG, "clear N38 data fail");
                DeviceImpl.devicesListener.notifyResetDeviceStatus(false);
                break;
            default:
                break;
        }
    }

    // 响应获取订单号
    private void fetchOrderId(short[] responseData, short orderIDstatue, int recordLength) {
        switch (orderIDstatue) {
            case OrderConstant.SUCCESS_STATUS:
                StringBuffer orderIDBuffer = new StringBuffer();
                // Same character decoding as fetchN38Version: one character per value from index 7
                // up to dataLen+5.
                for (int i = 7; i < recordLength + 6; i++) {
                    orderIDBuffer.append((char) responseData[i]);
                }
                DeviceImpl.devicesListener.notifyOrderId(orderIDBuffer.toString());
                break;

            case OrderConstant.FAIL_STATUS:
                DeviceImpl.devicesListener.notifyOrderId(null);
                if (loggerOn) Log.i(TAG, "orderid not exist");
                break;
            default:
                break;
        }
    }

    // 响应获取订单金额
    private void fetchOrderAmount(short[] responseData, short orderAmountStatus, int recordLength) {
        switch (orderAmountStatus) {
            case OrderConstant.SUCCESS_STATUS:
                StringBuffer orderAmounBuffer = new StringBuffer();
                for (int i = 7; i < recordLength + 6; i++) {
                    orderAmounBuffer.append((char) responseData[i]);
                }
                // Parses the ASCII text as a decimal, so "12.50" gives 12.5; text that is not a
                // number throws NumberFormatException, which handleMsg catches, and no amount is
                // reported.
                double amountConsume = Double.valueOf(orderAmounBuffer.toString());
                DeviceImpl.devicesListener.notifyOrderAmount(amountConsume);
                break;

            case OrderConstant.FAIL_STATUS:
                // -1.0 tells the listener that no amount exists.
                DeviceImpl.devicesListener.notifyOrderAmount(-1.0);
                if (loggerOn) Log.i(TAG, "custom amount not exist");
                break;
            default:
                break;
        }
    }

    // 处理设备状态
    private void queryCurrentStatus(short[] responseData, short state) {
        // Indices 7 to 10 carry the operation, its result, a power flag and an error flag; they
        // are read only when the frame has at least 11 values and otherwise stay -1.
        short operate = -1;
        short operateResult = -1;
        short power = -1;
        short errorflag = -1;
        if (responseData.length > 10) {
            operate = responseData[7];
            operateResult = responseData[8];
            power = responseData[9];
            errorflag = responseData[10];
        }
        // The low-power notice is sent before the state switch and apart from it, so one frame can
        // yield it plus a status callback.
        if (power == 1) {
            DeviceImpl.devicesListener.notifyDeviceStatus(DeviceListener.LOW_POWER);
            if (loggerOn) Log.i(TAG, "low power");
        }

        // Only FINAL_STATUS_FAIL looks at the operation in progress; FINAL_STATUS_SUCCESS reports
        // completion directly and any other state is only logged.
        switch (state) {
            case OrderConstant.FINAL_STATUS_FAIL:
                switch (operate) {
                    case OrderConstant.IDLE_STATUS:
                        // Idle
                        switch (operateResult) {
                            case OrderConstant.SUCCESS_STATUS:
                                if (loggerOn) Log.i(TAG, "operate Idle");
                                DeviceImpl.devicesListener.notifyDeviceStatus(DeviceListener.DEVICE_IDLE);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        // show order amount
                        switch (operateResult) {
                            case OrderConstant.SUCCESS_STATUS:
                                // success
                                if (loggerOn) Log.i(TAG, "show order amount success");
                                DeviceImpl.devicesListener.notifyAmountShow(true);
                                break;
                            case OrderConstant.FAIL_STATUS:
                                // fail
                                if (loggerOn) Log.i(TAG, "show order amount fail");
                                DeviceImpl.devicesListener.notifyAmountShow(false);
                                break;
                            case OrderConstant.TIMEOUT_STATUS:
                                // time out
                                break;
                            case OrderConstant.CANCEL_STATUS:
                                // cancel
                                if (loggerOn) Log.i(TAG, "show order amount,custom cancel");
                                DeviceImpl.devicesListener.notifyDeviceStatus(DeviceListener.USER_CANCEL);
                                break;
                            default:
                                break;
                        }
                        break;
                    case OrderConstant.WAIT_SWIPE:
                        // An error flag of 1 reports SWIPE_FAIL first, and the operateResult
                        // switch below can add a second status for the same frame.
                        if (errorflag == 1) {
                            if (loggerOn) Log.i(TAG, "swipe fail,resent request swipe card");
                            DeviceImpl.devicesListener.notifyDeviceStatus(DeviceListener.SWIPE_FAIL);
                        }
                        // wait for swipe
                        switch (operateResult) {
                            case OrderConstant.SUCCESS_STATUS:
                                // success
                                if (loggerOn) Log.i(TAG, "wait swipe response success,plz swipe");
                                DeviceImpl.devicesListener.notifyDeviceStatus(DeviceListener.WAIT_SWIPE);
                                break;
                            case OrderConstant.FAIL_STATUS:
                                // fail
                                if (loggerOn) Log.i(TAG, "wait swipe response fail");
                                break;
                            case OrderConstant.TIMEOUT_STATUS:
                                // time out
                                if (loggerOn) Log.i(TAG, "wait swipe response timeout");
                                DeviceImpl.devicesListener.notifyDeviceStatus(DeviceListener.OPERATE_TIMEOUT);
                                break;
                            case OrderConstant.CANCEL_STATUS:
                                // cancel
                                if (loggerOn) Log.i(TAG, "wait swipe response cancel");
                                DeviceImpl.devicesListener.notifyDeviceStatus(DeviceListener.USER_CANCEL);
                                break;
                            default:
                                if (loggerOn) Log.i(TAG, "wait swipe operate error");
                                break;
                        }
                        break;
                    case OrderConstant.WAIT_ENTER_PWD:
                        // wait for enter password
                        switch (operateResult) {
                            case OrderConstant.SUCCESS_STATUS: // success
                                DeviceImpl.devicesListener.notifyDeviceStatus(DeviceListener.SWIPE_SUCCESS);
                                break;

                            case OrderConstant.FAIL_STATUS: // fail
                                break;

                            case OrderConstant.TIMEOUT_STATUS:// time out
                                if (loggerOn) Log.i(TAG, "wait enter pwd time out");
                                break;

                            case OrderConstant.CANCEL_STATUS:
                                // cancel
                                if (loggerOn) Log.i(TAG, " enter pwd response cancel");
                                DeviceImpl.devicesListener.notifyDeviceStatus(DeviceListener.USER_CANCEL);
                                break;
                            default:
                                if (loggerOn) Log.i(TAG, " wait enter pwd response timeout");
                                break;
                        }
                        break;
                    // Results of the PIN-complete step are only logged; no callback reaches the
                    // listener.
                    case OrderConstant.ENTER_PWD_COMPLETE:
                        // enter password completed
                        switch (operateResult) {
                            case OrderConstant.SUCCESS_STATUS:
                                // success
                                if (loggerOn) Log.i(TAG, " enter pwd complete response success");
                                break;

                            case OrderConstant.FAIL_STATUS:
                                // fail
                                if (loggerOn) Log.i(TAG, " enter pwd complete response fail");
                                break;

                            case OrderConstant.TIMEOUT_STATUS:
                                // time out
                                if (loggerOn) Log.i(TAG, " enter pwd complete response timeout");
                                break;
                            case OrderConstant.CANCEL_STATUS:
                                // cancel
                                if (loggerOn) Log.i(TAG, " enter pwd complete response cancel");
                                break;
                            default:
                                if (loggerOn) Log.i(TAG, " enter pwd complete response timeout");
                                break;
                        }
                        break;
                    case 7:
                        // wait for dealing
                        DeviceImpl.devicesListener.notifyDeviceStatus(9);
                        break;
                    case OrderConstant.N38_DATA_CLEAR:
                        if (loggerOn) Log.i(TAG, "clear data in n38");
                        break;
                    default:
                        break;
                }
                break;

            // 交易成功
            case OrderConstant.FINAL_STATUS_SUCCESS:
                if (loggerOn) Log.i(TAG, "the final  deal succes");
                DeviceImpl.devicesListener.notifyDeviceStatus(DeviceListener.TRANSACTION_COMPLETED);
                break;

            default:
                if (loggerOn) Log.i(TAG, " DATA ERROR");
                break;
        }
    }

    /**
     * Card number characters come from indices 7 up to dataLen+5, one per value, skipping the
     * status at index 6.
     */
    private void fetchCardNo(short[] responseData, int recordLength) {
        StringBuffer cardNoBuffer = new StringBuffer();
        for (int i = 7; i < recordLength + 6; i++) {
            cardNoBuffer.append((char) responseData[i]);
        }
        DeviceImpl.devicesListener.notifyCardNo(cardNoBuffer.toString());
    }

    // 获取密钥是否存在
    private void queryKeyIsExist(short[] responseData) {
        // respQueryKeyIsExist calls here only for frames of at least 10 values, so indices 7 to 9
        // are present; index 9 holds the existence flag.
        short keystatus = -1;
        int type = responseData[7];
        int index = responseData[8];
        if (responseData.length > 9) {
            keystatus = responseData[9];
        }
        // Flags other than KEY_EXIST and KEY_NOT_EXIST give no callback.
        switch (keystatus) {
            case OrderConstant.KEY_NOT_EXIST:
                DeviceImpl.devicesListener.notifyQueryKey(type, index, false);
                if (loggerOn) Log.i(TAG, "key not exist");
                break;

            case OrderConstant.KEY_EXIST:
                DeviceImpl.devicesListener.notifyQueryKey(type, index, true);
                if (loggerOn) Log.i(TAG, "key exist");
                break;
            default:
                break;
        }
    }

    // 处理加密结果
    private void fetchEncryptMsg(short[] responseData, int recordLength) {
        // Builds the encrypted result as lowercase hex, two digits for each value from 0x00 to
        // 0xFF, from index 7 up to dataLen+5.
        StringBuffer sbvalue = new StringBuffer();
        for (int i = 7; i < recordLength + 6; i++) {
            short data = responseData[i];
            String value = Integer.toHexString(responseData[i]);
            if (data <= 0x0F) {
                value = "0" + value;
            }
            sbvalue.append(value);
        }
        DeviceImpl.devicesListener.notifyEncryptMsg(sbvalue.toString());
    }

    // 处理交易结果
    private void fetchDealResult(short[] responseData, int recordLength) {
        // The listener gets the zero-padded hex built in sb; for example values 0x05 and 0xA0 give
        // "05a0".
        StringBuffer sb = new StringBuffer();
        StringBuffer sbvalue = new StringBuffer();
        for (int i = 7; i < recordLength + 6; i++) {
            short data = responseData[i];
            String value = Integer.toHexString(responseData[i]);
            sbvalue.append(Integer.toHexString(data));
            if (data <= 0x0F) {
                value = "0" + value;
            }
            sb.append(value);
        }
        DeviceImpl.devicesListener.notifyTransactionData(sb.toString());
    }

    // 处理设备序列号
    private void fetchDevicesSerial(short[] responseData, int recordLength) {
        // Serial characters come from indices 7 up to dataLen+5; respConnect passes connect frames
        // here, so they must keep this same layout.
        StringBuffer serialBuffer = new StringBuffer();
        for (int i = 7; i < recordLength + 6; i++) {
            serialBuffer.append((char) responseData[i]);
        }
        DeviceImpl.devicesListener.notifyDeviceSN(serialBuffer.toString());
    }

    private void connectDevices() {
        if (loggerOn) Log.i(TAG, "connect device success......");
        // Sets the shared connected flag before telling the listener, so a listener that reads
        // GlobalConstant.isConnected sees true.
        GlobalConstant.isConnected = true;
        DeviceImpl.devicesListener.notifyHeadSetState(DeviceListener.DEVICE_CONNECTED);
    }

    public void sendDataRange(int packetIndex) {
        // An empty image reports upgrade exception -3; a null packetContent throws on this line,
        // outside the try.
        int dataLen = packetContent.size();
        if (dataLen > 0) {
            try {
                // Chunks are 1-based: with DATA_RANGE_SIZE 256, packetIndex 3 covers values 512 to
                // 767.
                int k = (packetIndex - 1) * DATA_RANGE_SIZE;
                int kEnd = k + DATA_RANGE_SIZE;
                // A chunk that ends strictly before the image end is sent whole; otherwise this is
                // the last chunk.
                if (kEnd < dataLen) {
                    setDataRange(packetContent.subList(k, kEnd));
                } else {
                    if (k < dataLen) {
                        List<Short> contents = packetContent.subList(k, dataLen);
                        // 末包补零
                        int rem = (4 - (dataLen - k) % 4) % 4;
                        for (int i = 0; i < rem; i++) {
                            contents.add((short) 0);
                        }
                        setDataRange(contents);
                    }
                    // This branch ends the upgrade even when k is past the end and nothing was
                    // queued.
                    percent = 100;
                    GlobalConstant.isUpgrading = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            DeviceImpl.devicesListener.notifyUpgradeException(-3);
        }
    }

    private static void setDataRange(List<Short> instruc) {
        // Copies the chunk into an array, wraps it with OrderConstant.reqUpgradeN38 and puts it on
        // SendMsgQueue instead of sending it directly; a null or empty chunk is skipped.
        if (null == instruc || instruc.isEmpty()) return;
        short[] shorts = new short[instruc.size()];
        for (int i = 0; i < instruc.size(); i++) {
            shorts[i] = instruc.get(i);
        }
        short[] orderInfo = OrderConstant.reqUpgradeN38(shorts);
        SendMsgQueue.insert(orderInfo);
    }

    private void updateProgress() {
        try {
            // Progress counts the chunks before the current index: with PACKET_INDEX 3, size 256
            // and 2048 values, 512 / 2048 = 0.25, rounded half up to two places and scaled to 25
            // percent; higher values are capped at 100.
            double dPercent = ((OrderConstant.PACKET_INDEX - 1) * (double) DATA_RANGE_SIZE)
                    / packetContent.size();
            BigDecimal bigDecimal = new BigDecimal(dPercent);
            bigDecimal = bigDecimal.setScale(2, BigDecimal.ROUND_HALF_UP);
            dPercent = bigDecimal.doubleValue();
            percent = (int) (dPercent * 100);
            if (percent >= 100) percent = 100;
            DeviceImpl.devicesListener.notifyUpgradePercent(percent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取文件长度
    public short[] getFileBytesLen() {
        short[] len = null;
        // Returns null when packetContent is null or empty.
        if (packetContent != null && packetContent.size() > 0) {
            try {
                // Encodes the value count as big-endian bytes, using as few as needed: 700 is hex
                // 2bc, padded to 02bc and split into {0x02, 0xBC}, that is {2, 188}.
                String lenHex = Integer.toHexString(packetContent.size());
                int local = lenHex.length();
                if (local % 2 != 0) {
                    lenHex = "0" + lenHex;// 奇数补零
                }
                len = new short[lenHex.length() / 2];
                for (int i = 0; i < lenHex.length(); i += 2) {
                    len[i / 2] = (Short.valueOf(lenHex.substring(i, i + 2), 16));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return len;
    }

    // 读取文件数据
    public boolean readFileData(String path) {
        boolean flag = false;
        try {
            try (FileInputStream fin = new FileInputStream(path)) {
                short tempbyte;
                // Each call starts a new static list, so the previous image is dropped.
                packetContent = new ArrayList<Short>();
                // read() returns 0 to 255, or -1 at the end, and the short cast keeps these
                // values, so the loop stops only at the end of the stream.
                while ((tempbyte = (short) fin.read()) != -1) {
                    packetContent.add((short) (tempbyte & 0xff));
                }
            }
            // Eight random characters from allChar are appended as their character codes: the hex
            // string of a char parsed back with radix 16 gives the code itself, so 'a' gives "61"
            // and then 97.
            char[] chars = generateRandom(8).toCharArray();
            for (int i = 0; i < chars.length; i++)
                packetContent.add(Short.valueOf(Integer.toHexString(chars[i]), 16));
            flag = true;
        } catch (Exception e) {
            // Any failure reports upgrade exception -1 and returns false; packetContent may then
            // hold a partial read or, if opening failed, the previous image.
            DeviceImpl.devicesListener.notifyUpgradeException(-1); // 读取文件失败
            e.printStackTrace();
        }
        return flag;
    }

    // 读取文件数据
    public boolean readFileData(InputStream is) {
        boolean flag = false;
        try {
            short tempbyte;
            packetContent = new ArrayList<Short>();
            while ((tempbyte = (short) is.read()) != -1) {
                packetContent.add((short) (tempbyte & 0xff));
            }
            char[] chars = generateRandom(8).toCharArray();
            for (int i = 0; i < chars.length; i++)
                packetContent.add(Short.valueOf(Integer.toHexString(chars[i]), 16));
            // The stream is closed only on the success path; after an exception it stays open for
            // the caller.
            is.close();
            flag = true;
        } catch (Exception e) {
            DeviceImpl.devicesListener.notifyUpgradeException(-1); // 读取文件失败
            e.printStackTrace();
        }
        return flag;
    }

    // 签名校验
    public boolean dataSigned(InputStream is) {
        // Clears both the flag and the shared mResult before reading, so a failed call leaves
        // readVersion() nothing to find.
        isSigned = false;
        mResult = "";
        try {
            if (is != null) {
                // The buffer is sized by available(); each filled buffer is decoded as UTF-8 and
                // appended to mResult. If available() is 0 the first read returns 0 and the loop
                // ends at once.
                int len = is.available();
                byte[] b = new byte[len];
                while (is.read(b) > 0) {
                    mResult += new String(b, "utf-8");
                }
                if (mResult != null) {
                    // When the marker is found, the extracted text equals it and the check passes;
                    // when it is absent, indexOf returns -1, substring throws, and the catch
                    // reports -3 and returns false.
                    if (signal.equals(mResult.substring(mResult.indexOf(signal),
                            (mResult.indexOf(signal) + signal.length()))))
                        isSigned = true;
                    else {
                        DeviceImpl.devicesListener.notifyUpgradeException(-3);
                        isSigned = false;
                    }
                }
            } else
                DeviceImpl.devicesListener.notifyUpgradeException(-1); // 读取文件失败
        } catch (Exception e) {
            DeviceImpl.devicesListener.notifyUpgradeException(-3);
            e.printStackTrace();
        }
        return isSigned;
    }

    /**
     * Returns the first "VERSION" plus the 26 characters after it, 33 characters in all, from the
     * text stored by dataSigned; it returns null when no text is stored, the word is missing, or
     * fewer than 26 characters follow it.
     */
    public String readVersion() {
        String res = null;
        String versionStr = "VERSION";
        if (mResult != null && mResult.indexOf(versionStr) >= 0
                && mResult.length() >= mResult.indexOf(versionStr) + versionStr.length() + 26) {
            res = mResult.substring(mResult.indexOf(versionStr),
                    (mResult.indexOf(versionStr) + versionStr.length() + 26));
        }
        return res;
    }

    public String readVersion(String path) {
        RandomAccessFile randomFile = null;
        StringBuffer bf = new StringBuffer();
        try {
            // 打开随机访问文件流，按只读方式
            randomFile = new RandomAccessFile(path, "r");
            // Reads the last 33 bytes of the file in three 11-byte reads, dropping bytes equal to
            // 0x2a. A file shorter than 33 bytes gives a negative offset, seek throws, and an
            // empty string is returned.
            int length = (int) (randomFile.length() - 33);
            randomFile.seek(length);
            byte[] bytes = new byte[11];
            while ((randomFile.read(bytes)) != -1) {
                for (byte b : bytes) {
                    if (b != 0x2a)
                        bf.append((char) b);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (IOException e1) {
                }
            }
        }
        return bf.toString();
    }

    // 生成随机数
    public static String generateRandom(int len) {
        // Each of len characters is picked uniformly from allChar with a new java.util.Random; a
        // len of 0 or less yields an empty string.
        StringBuffer sb = new StringBuffer();
        Random random = new Random();
        for (int i = 0; i < len; i++) {
            sb.append(allChar.charAt(random.nextInt(allChar.length())));
        }
        return sb.toString();
    }

}
