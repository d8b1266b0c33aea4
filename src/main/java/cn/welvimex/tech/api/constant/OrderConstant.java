/*
 * Builds the short-array packets sent to the device and holds the order, response and status
 * codes. Each builder first folds PACKET_SEQUENCE into 0..15, then builds a four-value header of
 * start tag, sequence, order code and payload length. The header goes through
 * CRCUtil.connectOrderCRC, as does any payload, and ToolsUtil.connectArray joins the two. The
 * class never advances the sequence; the headset receiver resets it, and reTransportTime turns a
 * packet's length into a wait time.
 */
package cn.welvimex.tech.api.constant;

public class OrderConstant {
    //Order & Response Order(Hex)
    public static final short REQ_CONNECT = 0x01;
    public static final short REQ_CARD_ID = 0x06;
    public static final short SHOW_ORDER = 0x03;
    public static final short REQ_DEVICE_SERIAL = 0x08;
    public static final short REQ_CARD = 0x09;
    public static final short REQ_QUERY_DEAL_STATUS = 0x0A;
    public static final short REQ_DEAL_DATA = 0x0B;
    public static final short REQ_CLEAR_DATA = 0x0C;
    public static final short REQ_SEND_ORDER_INFO = 0x0D;
    public static final short REQ_INJECT_KEY = 0x0E;
    public static final short REQ_QUERY_KEY = 0x0F;
    public static final short REQ_VERIFICATION_KEY = 0x10;
    public static final short REQ_ENCRYPT_MSG = 0x13;
    public static final short REQ_QUERY_VERSION = 0x14;
    public static final short REQ_QUERY_ORDER_AMOUNT = 0x15;
    public static final short REQ_QUERY_ORDER_ID = 0x16;
    public static final short REQ_SET_TIMEOUT = 0x17;
    public static final short REQ_SET_KEY = 0x18;
    public static final short REQ_SENDING_DEAL = 0x19;
    public static final short REQ_CLEAN_SWIPE_ERROR_FLAG = 0x1A;

    /**
     * Each response code is its request code plus 0x80; REQ_QUERY_DEAL_STATUS 0x0A, for example,
     * pairs with 0x8A. The upgrade pair follows the same rule, 0x7e to 0xFE and 0x7f to 0xFF, and
     * RESP_QUERY_CONSUME_AMOUNT pairs with REQ_QUERY_ORDER_AMOUNT.
     */
    public static final short RESP_CONNECT = 0x81;
    public static final short RESP_DEVICE_SERIAL = 0x88;
    public static final short RESP_CARD_ID = 0x86;
    public static final short RESP_CARD = 0x89;
    public static final short RESP_QUERY_DEAL_STATUS = 0x8A;
    public static final short RESP_DEAL_DATA = 0x8B;
    public static final short RESP_CLEAR_DATA = 0x8C;
    public static final short RESP_SEND_ORDER_INFO = 0x8D;
    public static final short RESP_INJECT_KEY = 0x8E;
    public static final short RESP_QUERY_KEY = 0x8F;
    public static final short RESP_VERIFICATION_KEY = 0x90;
    public static final short RESP_ENCRYPT_MSG = 0x93;
    public static final short RESP_QUERY_VERSION = 0x94;
    public static final short RESP_QUERY_CONSUME_AMOUNT = 0x95;
    public static final short RESP_QUERY_ORDER_ID = 0x96;
    public static final short RESP_SET_TIMEOUT = 0x97;
    public static final short RESP_SET_KEY = 0x98;
    public static final short RESP_CLEAN_SWIPE_ERROR_FLAG = 0x9A;
    public static final short RESP_SENDING_DEAL = 0x99;
    public static final short RESP_UPGRADE_DEVICE = 0xFE;
    public static final short RESP_CONNECT_UPGRADE_KERNEL = 0xFF;

    //Packet index
    public static short PAKG_START_TAG = (short)0xFE;
    /**
     * Goes into the second header slot. It is volatile because the headset receiver resets it
     * while builders read it. Every builder masks it with outOfFF first, so the sequence part sent
     * is always 0 to 15.
     */
    public static volatile short PACKET_SEQUENCE = 0x00;
    public static short PACKET_INDEX = 0x00;
    /**
     * Rate divisor for reTransportTime; at 4410, each packet element adds about 2.27 ms to the
     * wait.
     */
    private static int BPS = 4410;

    //Swiper Status
    public static final short IN_BOOT = 0;
    public static final short IN_KERNEL = 1;

    /**
     * Status values overlap across groups: 0 is SUCCESS_STATUS, FINAL_STATUS_FAIL and
     * KEY_NOT_EXIST, and 2 is both TIMEOUT_STATUS and IDLE_STATUS. A value therefore has meaning
     * only together with the response that carried it.
     */
    public static final short SUCCESS_STATUS = 0;
    public static final short FAIL_STATUS = 1;
    public static final short TIMEOUT_STATUS = 2;
    public static final short OVER_RANGE = 3;
    public static final short SWIPE_OVERRANGE = 0x10;
    public static final short DEVICE_NOT_ACTIVE = 0xF;
    public static final short WAIT_SWIPE = 4;
    public static final short WAIT_ENTER_PWD = 5;
    public static final short CANCEL_STATUS = 6;
    public static final short ERROR_STATUS = 0xe;

    public static final short FINAL_STATUS_SUCCESS = 1;
    public static final short FINAL_STATUS_FAIL = 0;

    public static final short IDLE_STATUS = 2;
    public static final short ENTER_PWD_COMPLETE = 6;

    public static final short KEY_EXIST = 1;
    public static final short KEY_NOT_EXIST = 0;

    public static final short N38_DATA_CLEAR = 0x8;

    //DownLoad & UpGrade
    public static short REQ_CONNECT_UPGRADE_N38 = 0x7f;
    public static final short FACTORY_KEY_MISS = 0x07;
    public static final short REQ_UPGRADE_DEVICE = 0x7e;

    /**
     * Builds a payload-free packet for six orders only: connect, card id, device serial, deal
     * status query, deal data and clear data. Any other code, including those with their own
     * builder below, returns null, and reTransportTime then yields 500.
     */
    public static short[] requestOrder(short i) {
        short[] requestData = null;
        outOfFF();
        switch (i) {
        case REQ_CONNECT:
            requestData = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                    REQ_CONNECT, 0 };
            requestData = CRCUtil.connectOrderCRC(requestData);
            break;
        case REQ_CARD_ID:
            requestData = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                    REQ_CARD_ID, 0 };
            requestData = CRCUtil.connectOrderCRC(requestData);
            break;
        case REQ_DEVICE_SERIAL:
            requestData = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                    REQ_DEVICE_SERIAL, 0 };
            requestData = CRCUtil.connectOrderCRC(requestData);
            break;
        case REQ_QUERY_DEAL_STATUS:
            requestData = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                    REQ_QUERY_DEAL_STATUS, 0 };
            requestData = CRCUtil.connectOrderCRC(requestData);
            break;
        case REQ_DEAL_DATA:
            requestData = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                    REQ_DEAL_DATA, 0 };
            requestData = CRCUtil.connectOrderCRC(requestData);
            break;
        case REQ_CLEAR_DATA:
            requestData = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                    REQ_CLEAR_DATA, 0 };
            requestData = CRCUtil.connectOrderCRC(requestData);
            break;

        default:
            break;
        }
        return requestData;
    }

    /**
     * The header length is the payload's element count cast to short, stored whole rather than
     * split as reqUpgradeN38 does. Header and payload each get their own CRC through
     * connectOrderCRC, and a null msg throws NullPointerException at msg.length.
     */
    public static short[] sendOrderInfoOrder(short[] msg) {
        // send string order info
        short[] requestData = new short[] {};
        outOfFF();
        short length = (short) msg.length;
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_SEND_ORDER_INFO, length };
        head = CRCUtil.connectOrderCRC(head);
        short[] data = CRCUtil.connectOrderCRC(msg);
        requestData = ToolsUtil.connectArray(head, data);
        return requestData;
    }

    /**
     * Same layout as sendOrderInfoOrder, with order code REQ_CARD and payload sh.
     */
    public static short[] requestCardOrder(short[] sh) {
        // request card order
        short[] requestData = new short[] {};
        outOfFF();
        short length = (short) sh.length;
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_CARD, length };
        head = CRCUtil.connectOrderCRC(head);
        short[] data = CRCUtil.connectOrderCRC(sh);
        requestData = ToolsUtil.connectArray(head, data);
        return requestData;
    }

    /**
     * Same header-plus-payload layout, with order code REQ_SENDING_DEAL (0x19).
     */
    public static short[] reqSwipeCardOrder(short[] sh) {
        // request swipe card (sending deal) order
        short[] requestData = new short[] {};
        outOfFF();
        short length = (short) sh.length;
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_SENDING_DEAL, length };
        head = CRCUtil.connectOrderCRC(head);
        short[] data = CRCUtil.connectOrderCRC(sh);
        requestData = ToolsUtil.connectArray(head, data);
        return requestData;
    }

    /**
     * Uses REQ_VERIFICATION_KEY like verificationKey, but with a payload of any size instead of
     * one value.
     */
    public static short[] requestQueryKvc(short[] kvcIndex) {
        short[] requestData = new short[] {};
        outOfFF();
        short length = (short) kvcIndex.length;
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_VERIFICATION_KEY, length };
        head = CRCUtil.connectOrderCRC(head);
        short[] data = CRCUtil.connectOrderCRC(kvcIndex);
        requestData = ToolsUtil.connectArray(head, data);
        return requestData;
    }

    /**
     * This builder and the three after it, up to queryKeyIsExist, differ only in order code:
     * REQ_SET_KEY, REQ_SET_TIMEOUT, REQ_ENCRYPT_MSG and REQ_QUERY_KEY.
     */
    public static short[] requestSetKeyInfo(short[] keyInfo) {
        short[] requestData = new short[] {};
        outOfFF();
        short length = (short) keyInfo.length;
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_SET_KEY, length };
        head = CRCUtil.connectOrderCRC(head);
        short[] data = CRCUtil.connectOrderCRC(keyInfo);
        requestData = ToolsUtil.connectArray(head, data);
        return requestData;
    }

    public static short[] requestSetTimeOut(short[] timeOutInfo) {
        short[] requestData = new short[] {};
        outOfFF();
        short length = (short) timeOutInfo.length;
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_SET_TIMEOUT, length };
        head = CRCUtil.connectOrderCRC(head);
        short[] data = CRCUtil.connectOrderCRC(timeOutInfo);
        requestData = ToolsUtil.connectArray(head, data);
        return requestData;
    }

    public static short[] requestEncryptMsg(short[] encryptInfo) {
        short[] requestData = new short[] {};
        outOfFF();
        short length = (short) encryptInfo.length;
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_ENCRYPT_MSG, length };
        head = CRCUtil.connectOrderCRC(head);
        short[] data = CRCUtil.connectOrderCRC(encryptInfo);
        requestData = ToolsUtil.connectArray(head, data);
        return requestData;
    }

    public static short[] queryKeyIsExist(short[] keyType) {
        short[] requestData = new short[] {};
        outOfFF();
        short length = (short) keyType.length;
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_QUERY_KEY, length };
        head = CRCUtil.connectOrderCRC(head);
        short[] data = CRCUtil.connectOrderCRC(keyType);
        requestData = ToolsUtil.connectArray(head, data);
        return requestData;
    }

    /**
     * Header-only packets like those of requestOrder, with length 0 and no payload. requestOrder
     * does not handle these codes, so each needs its own builder.
     */
    public static short[] sendClearErrorFlag() {
        short[] requestData = new short[] {};
        outOfFF();
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_CLEAN_SWIPE_ERROR_FLAG, 0 };
        requestData = CRCUtil.connectOrderCRC(head);
        return requestData;
    }

    public static short[] queryDeviceVersion() {
        short[] requestData = new short[] {};
        outOfFF();
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_QUERY_VERSION, 0 };
        requestData = CRCUtil.connectOrderCRC(head);
        return requestData;
    }

    public static short[] queryConsumeAmount() {
        short[] requestData = new short[] {};
        outOfFF();
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_QUERY_ORDER_AMOUNT, 0 };
        requestData = CRCUtil.connectOrderCRC(head);
        return requestData;
    }

    public static short[] queryOrderId() {
        short[] requestData = new short[] {};
        outOfFF();
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_QUERY_ORDER_ID, 0 };
        requestData = CRCUtil.connectOrderCRC(head);
        return requestData;
    }

    /**
     * Fixed payload length: the header says 0x01, and the payload is the single value i with its
     * own CRC.
     */
    public static short[] verificationKey(short i) {
        short[] requestData = new short[] {};
        outOfFF();
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_VERIFICATION_KEY, 0x01 };
        head = CRCUtil.connectOrderCRC(head);
        short[] data = CRCUtil.connectOrderCRC(new short[] { i });
        requestData = ToolsUtil.connectArray(head, data);
        return requestData;
    }

    /**
     * Keeps only the low four bits: 0x13 becomes 0x03 and 0x0F stays. The sequence thus wraps
     * within 0..15, which leaves the upper four bits of the slot free for the length in
     * reqUpgradeN38. Any short, negative ones included, ends up in 0..15.
     */
    private static void outOfFF() {
        PACKET_SEQUENCE &= 0x0F;
    }

    /**
     * Upgrade connect order
     */
    public static short[] reqConnectUpgrade(short[] upgradeInfo) {
        // REQ_CONNECT_UPGRADE_N38 is not final, so the code sent is whatever the field holds at
        // call time, 0x7f unless it has been changed.
        short[] requestData = new short[] {};
        outOfFF();
        short length = (short) upgradeInfo.length;
        short[] head = new short[] { PAKG_START_TAG, PACKET_SEQUENCE,
                REQ_CONNECT_UPGRADE_N38, length };
        head = CRCUtil.connectOrderCRC(head);
        short[] data = CRCUtil.connectOrderCRC(upgradeInfo);
        requestData = ToolsUtil.connectArray(head, data);
        return requestData;
    }

    /**
     * Handles payloads over 255 elements by splitting the length across the sequence slot and the
     * length slot.
     */
    public static short[] reqUpgradeN38(short[] upgradeInfo) {
        short[] requestData = new short[] {};
        outOfFF();
        int tempLen = upgradeInfo.length;
        // high part of the data length goes into the upper bits of the sequence byte
        short length = (short) ((tempLen / 256) << 4);
        length += PACKET_SEQUENCE;
        short dataLen = (short) (upgradeInfo.length % 256);
        // Example: 600 elements with sequence 5 give 600/256 = 2, shifted to 0x20, plus 5 = 0x25
        // in the sequence slot, and 600 % 256 = 88 in the length slot. Lengths up to 4095 keep the
        // high part within the upper four bits; longer ones spill past them.
        short[] head = new short[] { PAKG_START_TAG, length,
                REQ_UPGRADE_DEVICE, dataLen };
        head = CRCUtil.connectOrderCRC(head);
        short[] data = CRCUtil.connectOrderCRC(upgradeInfo);
        requestData = ToolsUtil.connectArray(head, data);
        return requestData;
    }

    /**
     * Estimates a wait in ms with integer arithmetic: (length + 512) * 10000 / BPS + 400. A
     * 6-element packet gives 5180000 / 4410 = 1174, plus 400 = 1574; an empty array gives 1160 +
     * 400 = 1560; null gives 500.
     */
    public static long reTransportTime(short[] transportData) {
        return transportData != null ? (transportData.length + 512) * 10 * 1000 / OrderConstant.BPS + 400 : 500;
    }
}
