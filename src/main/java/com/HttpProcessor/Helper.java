/*
 * Holds process-wide state in two layers. Public static fields are read and written directly by
 * any class. Instance fields are reached through the singleton that getInstance creates lazily.
 * HttpProcessor.post reads the session id from that singleton on every request and sends it as a
 * header, so setSessionId has to run before any request that relies on it. Nothing in this class
 * resets a field: a value stays until some caller overwrites it or the process ends.
 */
package com.HttpProcessor;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * The app's global state. The static fields are settings and flags shared by every page; the
 * instance members hold the logged-in account, the card reader and the current order.
 */
public class Helper {

	/**
	 * The single instance, or null before the first getInstance call. AppTest sets it back to null
	 * by reflection before each test, so a reference kept from an earlier test points at an object
	 * the app no longer uses.
	 */
	static Helper s_instance;

	/**
	 * Returns the same object on every call until s_instance is cleared. The first call builds it
	 * with every instance field at its default: null, 0 or false.
	 */
	public static Helper getInstance() {
		if (s_instance == null) {
			s_instance = new Helper();
		}
		return s_instance;
	}

	// 服务器地址（设置项，以/结尾）
	public static String httpPayUrl = "https://pay.example/";
	public static String httpUpdateUrl = "https://update.example/";
	// 图片验证码地址（设置项），后接8位sessionID
	public static String captchaUrl = "https://captcha.example/captchacenter/service/saturn_captcha?sessionID=";
	/**
	 * Text put in front of the password before it is hashed with MD5Hash. The tests store each
	 * account under the MD5 of this key followed by the password, so changing it stops existing
	 * stored hashes from matching.
	 */
	public static String passwordMd5Key = "posmini";
	/**
	 * Equal to the lastVersion text that AppTest.launchToLogin writes to the "data" preferences
	 * before it launches the app.
	 */
	public static String appVersion = "2.2.0";
	public static String currentVersion = "";

	public static String Latitude = "";
	public static String Longitude = "";
	public static String function_id = "";
	public static String oneTradeMaxAmount = "";
	public static String dayTradeMaxAmount = "";
	public static String merchantAbbrName = "";
	public static String ordNo = "";
	public static String transType = "";
	public static String payMd5Key = "";
	public static String refundMd5Key = "";

	public static int httpTag;
	public static int swipeCardTag;

	public static boolean clearInputAmount;
	public static boolean getAmountLimit;
	public static boolean hasSetIn;
	public static boolean inFunctionPage;
	public static boolean isAppOnBackground;
	public static boolean isDetailQuery;
	public static boolean isOpenBusiness;
	public static boolean isOpenReceive;
	public static boolean merchantFirstFlag = false;
	public static boolean needBusinessChecked;
	public static boolean needCheckAccountInfo;
	/**
	 * CheckTest sets this to true and then switches away from the query tab and back. After that,
	 * the detail list has been reloaded to its first page of 30 rows.
	 */
	public static boolean needCheckOrderInfo;
	public static boolean needLoginAgain;
	public static boolean needNetWork;
	public static boolean shouldQueryLimit;

	private Context context;
	/**
	 * Sent as the SessionId header of every HttpProcessor.post while it is not null.
	 */
	private String sessionId;
	private String boundDeviceNum;
	private String cardId;
	private String custId;
	/**
	 * The tests wait for this to turn true after the reader bound to the logged-in account is
	 * plugged in.
	 */
	private boolean deviceConnectionState;
	private String deviceNum;
	private String deviceStyle;
	private Bitmap e_signatrueBitmap;
	private List<List> e_signatrueList;
	private String macAddress;
	private String nowDate;
	private String operId;
	private String pwd;
	private String refundNewOrderId;
	private String refundOrderAmt;
	private String refundOrderId;
	private int screenH;
	private int screenW;
	private String termInfo;
	private String userId;
	private String userName;
	private String orderAmount;
	private String orderId;

	/**
	 * The picture as JPEG of the given quality, in Base64 without line breaks, so it can stand
	 * inside the hand-built JSON of a request.
	 */
	public String bitmaptoString(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Writes the JPEG bytes into the in-memory stream. Quality runs from 0 to 100, so a lower
		// value gives a shorter string.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// NO_WRAP leaves out the newlines that Base64.DEFAULT inserts every 76 output characters.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}

	public void setContext(Context context) { this.context = context; }

	public String getSessionId() { return sessionId; }
	public void setSessionId(String sessionId) { this.sessionId = sessionId; }

	public String getBoundDeviceNum() { return boundDeviceNum; }
	public void setBoundDeviceNum(String boundDeviceNum) { this.boundDeviceNum = boundDeviceNum; }

	public String getCardId() { return cardId; }
	public void setCardId(String cardId) { this.cardId = cardId; }

	public String getCustId() { return custId; }
	public void setCustId(String custId) { this.custId = custId; }

	public boolean getDeviceConnectionState() { return deviceConnectionState; }
	public void setDeviceConnectionState(boolean state) { this.deviceConnectionState = state; }

	public String getDeviceNum() { return deviceNum; }
	public void setDeviceNum(String deviceNum) { this.deviceNum = deviceNum; }

	public String getDeviceStyle() { return deviceStyle; }
	public void setDeviceStyle(String deviceStyle) { this.deviceStyle = deviceStyle; }

	public Bitmap getE_signatrueBitmap() { return e_signatrueBitmap; }
	public void setE_signatrueBitmap(Bitmap bitmap) { this.e_signatrueBitmap = bitmap; }

	public List<List> getE_signatrueList() { return e_signatrueList; }
	public void setE_signatrueList(List<List> list) { this.e_signatrueList = list; }

	public String getMacAddress() { return macAddress; }
	public void setMacAddress(String macAddress) { this.macAddress = macAddress; }

	public String getNowDate() { return nowDate; }
	public void setNowDate(String nowDate) { this.nowDate = nowDate; }

	public String getOperId() { return operId; }
	public void setOperId(String operId) { this.operId = operId; }

	public String getPwd() { return pwd; }
	public void setPwd(String pwd) { this.pwd = pwd; }

	public String getRefundNewOrderId() { return refundNewOrderId; }
	public void setRefundNewOrderId(String id) { this.refundNewOrderId = id; }

	public String getRefundOrderAmt() { return refundOrderAmt; }
	public void setRefundOrderAmt(String amount) { this.refundOrderAmt = amount; }

	public String getRefundOrderId() { return refundOrderId; }
	public void setRefundOrderId(String id) { this.refundOrderId = id; }

	public int getScreenH() { return screenH; }
	public void setScreenH(int screenH) { this.screenH = screenH; }

	public int getScreenW() { return screenW; }
	public void setScreenW(int screenW) { this.screenW = screenW; }

	public String getTermInfo() { return termInfo; }
	public void setTermInfo(String termInfo) { this.termInfo = termInfo; }

	public String getUserId() { return userId; }
	public void setUserId(String userId) { this.userId = userId; }

	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }

	public String get_orderAmount() { return orderAmount; }
	public void set_orderAmount(String amount) { this.orderAmount = amount; }

	public String get_orderId() { return orderId; }
	public void set_orderId(String id) { this.orderId = id; }
}
