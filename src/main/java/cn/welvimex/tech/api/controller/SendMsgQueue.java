/*
 * Sends device instructions one at a time through a static queue shared by all callers. insert
 * adds an instruction array, whose element at index 2 is the instruction code, only while
 * GlobalConstant.isConnected holds. It also refuses the array when the queue is over its size
 * limit or, outside upgrading, when the same code is already waiting. run loops while
 * GlobalConstant.hasHeadSet holds and takes a new instruction only when
 * GlobalConstant.responseSuccess is true. It sends that instruction through CardInfoController and
 * waits for the flag to turn true or for a timeout. After five unanswered sends it reports a
 * timeout through sendTimeOut and empties the queue.
 */
package cn.welvimex.tech.api.controller;

import android.content.Context;

import cn.welvimex.tech.api.constant.GlobalConstant;
import cn.welvimex.tech.api.constant.OrderConstant;
import cn.welvimex.tech.api.constant.ToolsUtil;
import cn.welvimex.tech.api.dao.DeviceListener;
import cn.welvimex.tech.api.impl.DeviceImpl;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * This class Construct the message queue for ECR device.
 *
 */

public class SendMsgQueue implements Runnable {

    /**
     * The message queue.
     */
    public volatile static Queue<short[]> queue = new ConcurrentLinkedQueue<short[]>();

    /**
     * Current instruction.
     */
    short[] instruction = null;

    /**
     * Retry times.
     */
    private int reSendTimes;

    /**
     * Object for Context.
     */
    private Context context;

    /**
     * Controller used to send instructions to the device.
     */
    private CardInfoController cic;


    /**
     * The context is kept only so setMaxVolume can run before each send; each instance uses its
     * own CardInfoController.
     */
    public SendMsgQueue(Context context) {
        this.context = context;
        cic = new CardInfoController();
    }

    /**
     * Insert a instruction to waiting queue.
     *
     * @param sendWaitOrder send waiting instruction
     */
    public static void insert(short[] sendWaitOrder) {
        try {
            // Index 2 is read first, so a null array or one shorter than three elements throws
            // here, and the catch below leaves the queue unchanged.
            short currentInstruction = sendWaitOrder[2];

            // While disconnected the instruction is dropped without any notice to the listener.
            if (GlobalConstant.isConnected) {
                boolean flag = true;
                if (queue != null && !queue.isEmpty()) {
                    // With 16 or more entries waiting, the listener gets notifyException(-1) and
                    // this instruction is dropped.
                    if (queue.size() > 15) {
                        DeviceImpl.devicesListener
                                .notifyException(-1);
                        return;
                    }

                    // The duplicate check is skipped while upgrading, so several packets with the
                    // same instruction code can wait together.
                    if (!GlobalConstant.isUpgrading) {
                        Iterator<short[]> itera = queue.iterator();
                        while (itera.hasNext()) {
                            short instr = itera.next()[2];
                            if (instr == currentInstruction) {
                                flag = false;
                                break;
                            }
                        }
                    }
                }

                if (flag) {// 当请求指令队列没有正在请求的指令时才添加
                    queue.offer(sendWaitOrder);
                    // The sequence advances once for each instruction that is actually queued;
                    // refused or duplicate instructions leave it unchanged.
                    OrderConstant.PACKET_SEQUENCE += 0x01;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get next instruction from the waiting queue.
     *
     * @return next instruction
     */
    private short[] getTask() {
        try {
            if (queue.isEmpty()) {
                return null;
            }

            // Clearing the flag before polling marks the polled instruction as awaiting a reply,
            // which is what lets run reach its send branch.
            GlobalConstant.responseSuccess = false;

            return queue.poll();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void run() {
        // When the headset flag drops, the loop ends and an unanswered instruction stays in the
        // instruction field.
        while (GlobalConstant.hasHeadSet) {
            // A new instruction is fetched and the retry count reset only after the previous one
            // was answered or abandoned; otherwise the same instruction is resent.
            if (GlobalConstant.responseSuccess) {
                instruction = getTask();
                reSendTimes = 0;
            }

            // On an empty queue getTask returns before clearing responseSuccess, so the flag stays
            // true and the queue is polled again every 10 ms.
            if (instruction == null) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            try {
                if (GlobalConstant.hasHeadSet) {
                    if (!GlobalConstant.responseSuccess) {// 判断指令是否执行成功。
                        // The expected reply is derived from the sent packet: sequence 0x35 gives
                        // 0x05 (low nibble), and code 0x21 gives 0xA1 (high bit set).
                        GlobalConstant.currentPacketSeq = instruction[1];
                        GlobalConstant.currentPacketSeq = (short) (GlobalConstant.currentPacketSeq & 0x0f);
                        GlobalConstant.currentRespOrder = instruction[2];
                        GlobalConstant.currentRespOrder = (short) (GlobalConstant.currentRespOrder | 0x80);

                        // The count rises before each send, so the sixth pass gives up without
                        // sending, and an instruction goes out at most five times.
                        reSendTimes++;

                        // Setting responseSuccess lets the next pass fetch fresh work, but
                        // queue.clear also discards every instruction still waiting.
                        if (reSendTimes > 5) {
                            reSendTimes = 0;
                            int order = instruction[2];
                            GlobalConstant.responseSuccess = true;

                            instruction = null;

                            sendTimeOut(order);

                            // 清空集合
                            queue.clear();

                            continue;
                        }

                        // The music stream is set to maximum before every send, including each
                        // retry.
                        ToolsUtil.setMaxVolume(this.context);

                        cic.sendInstruction(instruction);

                        // The wait comes from OrderConstant.reTransportTime for this instruction,
                        // or is a fixed 3000 ms while upgrading.
                        long timeout = System.currentTimeMillis()
                                + OrderConstant.reTransportTime(instruction);
                        if (GlobalConstant.isUpgrading)
                            timeout = System.currentTimeMillis() + 3000;
                        // On a reply the instruction is cleared so the next pass fetches another;
                        // on timeout responseSuccess stays false, so the next pass resends it.
                        while (true) {
                            Thread.sleep(10);

                            if (GlobalConstant.responseSuccess) {
                                instruction = null;
                                break;
                            }

                            if (System.currentTimeMillis() >= timeout) {
                                break;
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps a timed-out instruction code to its listener constant; codes not listed here produce no
     * notification.
     */
    private void sendTimeOut(int order) {
        switch (order) {
            case OrderConstant.REQ_DEVICE_SERIAL:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.REQ_SN_TIMEOUT);
                break;
            case OrderConstant.REQ_SENDING_DEAL:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.REQ_SWIPE_TIMEOUT);
                break;
            case OrderConstant.REQ_VERIFICATION_KEY:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.REQ_KVC_TIMEOUT);
                break;
            case OrderConstant.REQ_CLEAR_DATA:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.REQ_CLEAN_DEVICE_TIMEOUT);
                break;
            case OrderConstant.REQ_QUERY_ORDER_AMOUNT:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.REQ_QUERY_AMOUNT_TIMEOUT);
                break;
            case OrderConstant.REQ_QUERY_KEY:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.REQ_QUERY_KEY_TIMEOUT);
                break;
            case OrderConstant.REQ_QUERY_ORDER_ID:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.REQ_QUERY_ORDERID_TIMEOUT);
                break;
            case OrderConstant.REQ_SET_TIMEOUT:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.REQ_SET_TIMEOUT);
                break;
            case OrderConstant.REQ_SET_KEY:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.REQ_SET_KEY_TIMEOUT);
                break;
            case OrderConstant.REQ_CARD_ID:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.GET_CARD_NO_TIMEOUT);
                break;
            case OrderConstant.REQ_CLEAN_SWIPE_ERROR_FLAG:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.MAGCARD_TIMEOUT);
                break;
            case OrderConstant.REQ_QUERY_DEAL_STATUS:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.QUERY_DEVICE_STATUS_TIMEOUT);
                break;
            case OrderConstant.REQ_ENCRYPT_MSG:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.REQ_ENCRYPT_TIMEOUT);
                break;
            case OrderConstant.REQ_QUERY_VERSION:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.REQ_VERSION_TIMEOUT);
                break;
            case OrderConstant.REQ_DEAL_DATA:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.GET_TRANSACTION_DATA_TIMEOUT);
                break;
            case OrderConstant.REQ_UPGRADE_DEVICE:
                DeviceImpl.devicesListener
                        .notifyTimeOutStatus(DeviceListener.REQ_UPGRADE_TIMEOUT);
                break;
            default:
                break;
        }
    }


}
