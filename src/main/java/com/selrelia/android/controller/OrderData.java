/*
 * Holds the current payment order's fields as static strings shared across the app; clean() nulls
 * all of them except merId, which keeps its initial value.
 */
package com.selrelia.android.controller;

public class OrderData {


    /**
     * 当前交易订单ID
     */
    private static String currOrderId = null;

    static String getCurrOrderId() {
        return currOrderId;
    }
    /**
     * Resets the per-order state, so getCurrOrderId() returns null until currOrderId is set again.
     */
    static void clean() {
        currOrderId = null;
        ordId = null;
        ordAmt = null;
        div = null;
        termId = null;
        termInfo = null;
        cardNo = null;
        pinKey = null;
        pinKeyKvc = null;
        packageKey = null;
        packageKeyKvc = null;
    }

    /**
     * 用户号
     */
    public static String merId = "510010";
    /**
     * 返回参数
     */
    public static String ordAmt, ordId, div, termId, termInfo, cardNo;
    /**
     * 密码
     */
    public static String pinKey, pinKeyKvc;
    /**
     * 包密钥
     */
    public static String packageKey, packageKeyKvc;
}
