package cn.welvimex.tech.api.controller;

import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.dao.DeviceListener;
import cn.welvimex.tech.api.impl.DeviceImpl;

import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class presents some commands to control ECR device, you can call the
 * public functions of this class in accordance with function names.
 *
 */

public class RequestDevice {

    /**
     * Number of attempts to request upgrade.
     */
    int times = 0;

    /**
     * Used for the direct upgrade sends and the file/version reads below.
     */
    private CardInfoController cic = new CardInfoController();

    /**
     * Send finance data to ECR device.
     *
     * @param TransData finance data
     */
    public void sendOrderInfo(short[] TransData) {
        // Every command goes through SendMsgQueue.insert. It is dropped silently when not
        // connected, or when the same instruction code is already queued outside an upgrade.
        SendMsgQueue.insert(OrderConstant.sendOrderInfoOrder(TransData));
    }

    /**
     * Send request cardOut instruction to ECR device.
     *
     * @param reqInfo request info
     */
    public void sendReqCard(short[] reqInfo) {
        SendMsgQueue.insert(OrderConstant.requestCardOrder(reqInfo));
    }

    /**
     * Send request swipeCard instruction to ECR device.
     *
     * @param reqInfo request swipeCard info
     */
    public void sendReqSwipeCard(short[] reqInfo) {
        SendMsgQueue.insert(OrderConstant.reqSwipeCardOrder(reqInfo));
    }

    /**
     * Send request cleanN38 instruction to ECR device.
     */
    public void sendCleanN38() {
        // Single-code request 0x0c. A timeout on it is reported as status 3 by SendMsgQueue.
        SendMsgQueue.insert(OrderConstant.requestOrder(OrderConstant.REQ_CLEAR_DATA));
    }

    /**
     * Send request queryKvc instruction to ECR device.
     *
     * @param kvcInfo kvc info
     */
    public void sendQueryKvc(short[] kvcInfo) {
        SendMsgQueue.insert(OrderConstant.requestQueryKvc(kvcInfo));
    }

    /**
     * Send set master key info to ECR device.
     *
     * @param keyInfo key info
     */
    public void sendSetKey(short[] keyInfo) {
        SendMsgQueue.insert(OrderConstant.requestSetKeyInfo(keyInfo));
    }

    /**
     * Send encrypt message to ECR device.
     *
     * @param msgInfo msg info
     */
    public void sendEncryptMsg(short[] msgInfo) {
        SendMsgQueue.insert(OrderConstant.requestEncryptMsg(msgInfo));
    }

    /**
     * Send set timeout info to ECR device.
     *
     * @param timeInfo time info
     */
    public void sendSetTimout(short[] timeInfo) {
        SendMsgQueue.insert(OrderConstant.requestSetTimeOut(timeInfo));
    }

    /**
     * Send set queryKey instruction to ECR device.
     *
     * @param keyInfo the KeyType and KeyIndex to be query
     */
    public void sendRequestQueryKey(short[] keyInfo) {
        SendMsgQueue.insert(OrderConstant.queryKeyIsExist(keyInfo));
    }

    /**
     * Send request device version instruction to ECR device.
     */
    public void sendQueryVersion() {
        SendMsgQueue.insert(OrderConstant.queryDeviceVersion());
    }

    /**
     * Send request consume amount instruction to ECR device.
     */
    public void sendQueryOrderAmount() {
        SendMsgQueue.insert(OrderConstant.queryConsumeAmount());
    }

    /**
     * Send request orderId to ECR device.
     */
    public void sendQueryOrderId() {
        SendMsgQueue.insert(OrderConstant.queryOrderId());
    }

    /**
     * Send request device serial instruction to ECR device.
     */
    public void requestDeviceSerial() {
        // Code 0x08. A timeout on it is reported as status 1.
        SendMsgQueue.insert(OrderConstant.requestOrder(OrderConstant.REQ_DEVICE_SERIAL));
    }

    /**
     * Send request clear swipeCard error flag instruction to ECR device.
     */
    public void sendClearSwipeErrorFlag() {
        SendMsgQueue.insert(OrderConstant.sendClearErrorFlag());
    }

    /**
     * Query the device status.
     */
    public void queryDeviceStatus() {
        // Code 0x0a. A timeout on it is reported as status 12.
        SendMsgQueue.insert(OrderConstant.requestOrder(OrderConstant.REQ_QUERY_DEAL_STATUS));
    }

    /**
     * Query the card number when request cardOut.
     */
    public void queryCardNo() {
        // Code 0x06. A timeout on it is reported as status 14.
        SendMsgQueue.insert(OrderConstant.requestOrder(OrderConstant.REQ_CARD_ID));
    }

    /**
     * Query TransactionEx data.
     */
    public void reqTransactionData() {
        // Code 0x0b. A timeout on it is reported as status 15.
        SendMsgQueue.insert(OrderConstant.requestOrder(OrderConstant.REQ_DEAL_DATA));
    }

    /**
     * Repeatedly request the device to enter upgrade mode until it answers
     * or the attempts run out.
     *
     */
    public void reqUpgradeKernel() {
        // Attempts restart at zero on each call.
        times = 0;
        GlobalConstant.loadUpgrade = false;
        final Timer timer = new Timer();
        // Runs at once, then every 500 ms. This bypasses SendMsgQueue and sends straight through
        // cic.
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (!GlobalConstant.hasHeadSet) {
                    timer.cancel();
                    DeviceImpl.devicesListener
                            .notifyTimeOutStatus(DeviceListener.REQ_UPGRADE_TIMEOUT);
                    return;
                }

                if (!GlobalConstant.loadUpgrade) {
                    // Packet counters and the expected response are reset before every connect
                    // request.
                    OrderConstant.PACKET_SEQUENCE = 0x00;
                    GlobalConstant.currentPacketSeq = 0x00;
                    OrderConstant.PACKET_INDEX = 0x00;
                    GlobalConstant.currentRespOrder = OrderConstant.RESP_CONNECT_UPGRADE_KERNEL;
                    cic.sendInstruction(OrderConstant.reqConnectUpgrade(cic
                            .getFileBytesLen()));
                    times++;

                    // After 9 attempts, the last at about 4 s, it stops and reports status 17.
                    // SendMsgQueue uses the same status for an instruction 0x7e timeout.
                    if (times >= 9) {
                        timer.cancel();
                        DeviceImpl.devicesListener
                                .notifyTimeOutStatus(DeviceListener.REQ_UPGRADE_TIMEOUT);
                    }
                } else {
                    // loadUpgrade becoming true ends the retries.
                    timer.cancel();
                }
            }

        }, 0, 500);
    }

    /**
     * Initiate upgrade kernel data,just for kernel file path.
     *
     * @param filePath filePath of kernel
     * @return value by reading complete state
     */
    public boolean initializeUpgrade(String filePath) {
        return cic.readFileData(filePath);
    }

    /**
     * Initialize upgrade, just for kernel stream.
     *
     * @param in kernel stream
     * @return value by reading complete state
     */
    public boolean initializeUpgrade(InputStream in) {
        return cic.readFileData(in);
    }

    /**
     * Get version name of kernel which is upgrading.
     *
     * @param filePath the kernel file path
     * @return version name of kernel which is upgrading
     */
    public String getKernelVersion(String filePath) {
        // A leading "VERSION:" is 8 chars, so "VERSION:1.2" becomes "1.2". A null result is caught
        // and returned as null.
        String s = cic.readVersion(filePath);
        try {
            if (s.contains("VERSION:")) {
                s = s.substring(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Get version name of kernel which is upgrading.
     *
     * @return version name of kernel which is upgrading
     */
    public String getKernelVersion() {
        String s = cic.readVersion();
        try {
            if (s.contains("VERSION:")) {
                s = s.substring(8);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Check if the data has been signed for upgrading.
     *
     * @param in kernel stream
     * @return boolean result
     */
    public boolean isSigned(InputStream in) {
        return cic.dataSigned(in);
    }

}
