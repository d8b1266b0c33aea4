/*
 * Runs the payment-confirmation screen: it shows the order, account and captured signature, and on
 * button press posts a signed pay request. If Helper.ordNo is empty it uses the plain pay path,
 * otherwise the provider-order path. Replies come back through dataReceived, which sorts them into
 * message codes for the Handler; the Handler shows result dialogs, starts result queries after a
 * timeout, and re-polls pending results every 20 seconds up to a retry limit. On success it
 * gathers the receipt fields and, once the dialog is confirmed, opens the e-receipt screen; other
 * dialog choices close this screen and the signature screen.
 */
package com.selrelia.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MD5Hash;
import com.HttpProcessor.MyTask;
import com.selrelia.android.controller.MyApplication;
import com.selrelia.android.method.ImageSplitter;
import com.selrelia.android.method.NetWorkCheck;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 交易确认界面
 */

public class TradeConfirmActivity extends CustomActivity {

	private ImageButton navBackImg; // 回退按钮
	private TextView tradeConfirmTitleTextview;// 交易确认导航条标题

	private TextView userAccountTextView;// 交易及下单用户帐号
	private TextView orderIdTextView; // 交易订单号
	private TextView orderAmountTextView; // 交易金额

	/**
	 * Shows the signature bitmap taken from Helper; signatrueBitmap keeps the same bitmap so pay()
	 * and payBusiness() can encode it, and stays null when Helper has none.
	 */
	private ImageView e_signatrueImg;
	private Bitmap signatrueBitmap;
	private Drawable drawable;
	private BitmapDrawable bitmapDrawable;
	/**
	 * Button background after the two splitter passes in initView; recycled in onDestroy.
	 */
	private Bitmap bitmap;

	private Button tradeConfirmButton; // 交易按钮

	private ImageSplitter _ImageSplitter; // 图片加工

	/**
	 * Last created instance, exposed through getActivity() so other screens can reach it; set in
	 * onCreate.
	 */
	private static Activity tradeConfirmActivity; // 该Activity

	/**
	 * Fixed once in onCreate from Helper.ordNo and read only by the confirm button to choose
	 * payBusiness() or pay().
	 */
	private boolean isPayFlag = false; // 判断是否为业务代理交易，false-非业务代理交易；true-业务代理交易

	/**
	 * Counts result-query outcomes, both pending ("I") replies in case 3 and query timeouts in
	 * case 4; the third one ends polling with the refund notice.
	 */
	private int checkAcount; // 确认交易结果次数
	/**
	 * Schedules the delayed re-query from newTask(); cancelled in onDestroy so no poll fires after
	 * the screen is gone.
	 */
	private Timer timer; // 定时器

	/**
	 * 定义Handler 处理类
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Codes come from dataReceived and newTask: 0 error text, 1 pay accepted, 2 pay
			// timeout, 3 query reply, 4 query timeout, 15 login expired, 100 delayed re-query.
			switch (msg.what) {
			// Shows the error or response description; its dialog index 200 makes OK close this
			// and the signature screen.
			case 0:
				_activity.dialogDismiss();
				_activity.showDialogOK(_activity, String.valueOf(msg.obj), 200);
				break;

			// 交易结果请求
			case 1:
				_activity.dialogDismiss();

				// _jsonData was stored by dataReceived just before code 1 was sent, so it holds
				// the reply that had RespCode "000".
				String payResult = _jsonData.get("TransStat");
				if (payResult != null) {
					if (payResult.equals("S")) {
						// Index 1 defers the jump to the receipt until the user presses OK; the
						// fields below must be filled before then, since dialogOK reads them.
						showDialogOK(_activity, "交易成功", 1);

						merName = _jsonData.get("MerName");
						ordId = _jsonData.get("OrdId");
						// Plain payments report the local customer id; provider-order payments
						// report ProviderCustId from the reply.
						if (Helper.ordNo.equals("")) {
							custId = Helper.getInstance().getCustId();
						} else {
							custId = _jsonData.get("ProviderCustId");
						}
						mtId = Helper.getInstance().getDeviceNum();
						cardNo = _jsonData.get("CardNo");

						// Date and time arrive as separate digit strings; joined they must be 14
						// characters (yyyyMMdd + HHmmss) to be reformatted, otherwise the joined
						// text is kept unchanged.
						time = _jsonData.get("CurrentDate")
								+ _jsonData.get("CurrentTime");
						if ((time != null) && (time.length() == 14)) {
							time = time.substring(0, 4) + "-"
									+ time.substring(4, 6) + "-"
									+ time.substring(6, 8) + " "
									+ time.substring(8, 10) + ":"
									+ time.substring(10, 12) + ":"
									+ time.substring(12, 14);
							Log.i("VSC", "time = " + time);
						}
						// The reply amount is stored with the yuan unit already appended, ready
						// for display on the receipt.
						ordAmt = _jsonData.get("OrdAmt") + "元";

					} else if (payResult.equals("F")) {
						showDialogOK(_activity, "交易失败", 2);
					} else if (payResult.equals("X")) {
						showDialogOK(_activity, "交易失败，若银行已扣款第二天会做退款处理。", 2);
					} else {
						// An unknown status gets an OK/Cancel dialog; both buttons handle index 2
						// and close this and the signature screen.
						showDialogOKCancel(_activity, "交易失败，若银行已扣款第二天会做退款处理。",
								2);
					}
				} else {
					showDialogOK(_activity, "交易失败，若银行已扣款第二天会做退款处理。", 2);
				}

				break;

			// 交易结果超时
			case 2:

				// A pay timeout does not mean failure, so the result is queried through the
				// endpoint that matches the payment path; without a network the user only sees a
				// notice (index 3 does nothing on OK).
				if (NetWorkCheck.isNetworkConnect(_activity)) {
					if (Helper.ordNo.equals("")) {
						queryPayOrder();
					} else {
						queryBusinessPayOrder();
					}
				} else {
					_activity.dialogDismiss();
					_activity
							.showDialogOK(_activity, "网络异常，请检查网络", 3);
				}

				break;

			// 交易结果查询请求
			case 3:

				// Counted before the status is checked, so every query reply that got this far
				// counts toward the limit.
				checkAcount += 1;
				String payStat = _jsonData.get("TransStat");
				// A missing, empty or literal "null" status is treated as final failure.
				if ((payStat == null) || (payStat.equals("null"))
						|| (payStat.length() <= 0)) {
					_activity.dialogDismiss();
					_activity
							.showDialogOK(_activity, "交易失败，若银行已扣款第二天会做退款处理。",
									200);
				} else {
					if ("S".equals(payStat)) {
						// The paid order's reply is read as the pay reply is.
						handleMessage(obtainMessage(1));
					} else if ("F".equals(payStat)) {
						_activity.dialogDismiss();
						showDialogOK(_activity, "交易失败", 2);
					} else if ("X".equals(payStat)) {
						_activity.dialogDismiss();
						showDialogOK(_activity, "交易失败，若银行已扣款第二天会做退款处理。",
								2);
					} else if ("I".equals(payStat)) {
						// Example: replies "I", "I", "I" raise the count to 1 and 2 (each
						// schedules another query 20 seconds later), then 3, which stops polling
						// with the refund notice.
						if (checkAcount < 3) {
							newTask();
						} else {
							_activity.dialogDismiss();
							_activity
									.showDialogOK(_activity,
											"交易失败，若银行已扣款第二天会做退款处理。", 200);
						}
					} else {
						_activity.dialogDismiss();
						_activity
								.showDialogOKCancel(_activity,
										"交易失败，若银行已扣款第二天会做退款处理。", 2);
					}
				}

				break;

			case 15:

				_activity.dialogDismiss();
				// RespCode "899" from any request ends up here.
				_activity.showNeedLoginAgainDialog(_activity, "您长时间未使用，请重新登录", false);
				
				break;

			// 交易结果超时
			case 4:
				// Query timeouts share the counter with pending replies, so a mix such as timeout,
				// "I", timeout also stops on the third.
				checkAcount += 1;
				if (checkAcount >= 3) {
					_activity.dialogDismiss();
					_activity
							.showDialogOK(_activity, "交易失败，若银行已扣款第二天会做退款处理。",
									200);
				} else {
					if (Helper.ordNo.equals("")) {
						queryPayOrder();
					} else {
						queryBusinessPayOrder();
					}
				}
				break;
			// Posted by the TimerTask in newTask(); it arrives on the Handler so the query starts
			// from the Handler's thread rather than the timer thread.
			case 100:
				if (Helper.ordNo.equals("")) {
					queryPayOrder();
				} else {
					queryBusinessPayOrder();
				}
				break;

			default:
				break;
			}
		}
	};

	// 成功的字段信息
	private String merName; // 商户名称
	/**
	 * Receipt fields filled in Handler case 1 and passed as extras to the e-receipt screen in
	 * dialogOK(1).
	 */
	private String ordId; // 交易订单号
	private String custId; // 商户客户号
	private String mtId; // 机具编号
	private String cardNo; // 交易卡号
	private String time; // 交易时间
	private String ordAmt; // 交易金额

	/** 返回当前Activity */
	public static Activity getActivity() {
		return tradeConfirmActivity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Stored before any other setup so getActivity() returns this instance once onCreate
		// starts.
		tradeConfirmActivity = this;

		MyApplication.getInstance().addActivity(this);

		setContentView(R.layout.payment);

		timer = new Timer();

		signatrueBitmap = null;

		_ImageSplitter = ImageSplitter.getInstance();

		checkAcount = 0;

		// An empty Helper.ordNo selects the plain path; any other value selects the provider-order
		// path.
		if (Helper.ordNo.equals("")) {
			isPayFlag = false;
		} else {
			isPayFlag = true;
		}

		initView();

		if (_deviceDao != null) {
			_deviceDao.setDeviceListener(this);
		}

		// 上传操作信息
		Helper.function_id = "pos00005"; // pos命令
		// function_id must be set before setOperationData, which copies it into the posted
		// parameters.
		setOperationData();

	}

	/** 包装操作数据，并向服务器发送 */
	private void setOperationData() {
		// 产生格式化的日期
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Local time as "yyyy-MM-dd HH:mm:ss", sent as the date parameter.
		String date = sDateFormat.format(new Date());
		MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>date:" + date);

		// Form-encoded key=value pairs joined by "&"; the last pair, date, has no trailing
		// separator.
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("act=postbe&");
		_stringBuffer.append("key=YOUR_POSTBE_KEY&");
		_stringBuffer.append("app_client=posmini_app&");
		_stringBuffer.append("app_platform=Android&");
		_stringBuffer.append("app_version=" + Helper.appVersion + "&");
		_stringBuffer.append("function_id=" + Helper.function_id + "&");
		_stringBuffer.append("id=" + Helper.getInstance().getMacAddress() + "&");
		_stringBuffer.append("uid=" + Helper.getInstance().getUserId() + "&");
		_stringBuffer.append("model=" + Helper.getInstance().getDeviceStyle()
				+ "&");
		_stringBuffer.append("channel=hiapk&");
		_stringBuffer.append("mail=&");
		_stringBuffer.append("date=" + date);

		MyTask taskGet = new MyTask();
		taskGet.httpUrl = Helper.httpUpdateUrl + "postbe.php?"; // 接口地址
		taskGet.myparams = _stringBuffer.toString(); // POST数据
		taskGet.execute();
	}

	/** 初始化控件 */
	private void initView() {

		navBackImg = (ImageButton) findViewById(R.id.navLeft);
		navBackImg.setVisibility(View.VISIBLE);

		tradeConfirmTitleTextview = (TextView) findViewById(R.id.navText);
		if (tradeConfirmTitleTextview != null) {
			tradeConfirmTitleTextview.setText(getResources().getString(
					R.string.tradeConfirmTitle));
		}

		navBackImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});

		userAccountTextView = (TextView) findViewById(R.id.tradeUserAccountContent);
		orderIdTextView = (TextView) findViewById(R.id.tradeConfirmOrderIdContent);
		orderAmountTextView = (TextView) findViewById(R.id.tradeConfirmOrderAmountContent);

		// Plain payments show the user name with the operator id in parentheses; provider-order
		// payments show a fixed merchant label.
		if (Helper.ordNo.equals("")) {
			userAccountTextView.setText(Helper.getInstance().getUserName()
					+ "(" + Helper.getInstance().getOperId() + ")");
		} else {
			userAccountTextView.setText("示例商户");
		}
		orderIdTextView.setText(Helper.getInstance().get_orderId());
		orderAmountTextView
				.setText(Helper.getInstance().get_orderAmount() + "元");

		e_signatrueImg = (ImageView) findViewById(R.id.tradeConfirmEsignatrueContent);
		// Without a signature bitmap in Helper, signatrueBitmap stays null and both pay paths stop
		// with the re-sign dialog.
		if (Helper.getInstance().getE_signatrueBitmap() != null) {
			e_signatrueImg.setBackgroundDrawable(new BitmapDrawable(Helper
					.getInstance().getE_signatrueBitmap()));
			signatrueBitmap = Helper.getInstance().getE_signatrueBitmap();
		}

		tradeConfirmButton = (Button) findViewById(R.id.tradeConfrimButton);
		drawable = getResources().getDrawable(R.drawable.reg_btn);
		bitmapDrawable = (BitmapDrawable) drawable;
		bitmap = bitmapDrawable.getBitmap();
		// The reg_btn image goes through y3Split with the screen width and then x3Split with a
		// tenth of the screen height, e.g. 1080 and 192 on a 1080x1920 screen.
		bitmap = _ImageSplitter.y3Split(bitmap,
				Helper.getInstance().getScreenW());
		bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance()
				.getScreenH() / 10);
		bitmapDrawable = new BitmapDrawable(bitmap);
		if (tradeConfirmButton != null) {
			tradeConfirmButton.setBackgroundDrawable(bitmapDrawable);
		}

		tradeConfirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Disabled at once so repeated taps cannot post the payment twice; the pay paths
				// and the pay-reply handling in dataReceived enable it again.
				tradeConfirmButton.setClickable(false);
				if (isPayFlag) {
					payBusiness();
				} else {
					pay();
				}
			}
		});

	}

	/** 非业务开通代理交易 */
	private void pay() {

		// Dialog index 4 closes only this screen, returning the user to the signature screen to
		// sign again.
		if (signatrueBitmap == null) {
			showDialogOK(_activity, "电子签名出现异常，请重新签名", 4);
			tradeConfirmButton.setClickable(true);
		} else {
			_activity.dialogRemind("正在交易，请稍候...");
			// Marks which request is in flight: 11 for the plain pay path, 20 for the
			// provider-order path.
			Helper.httpTag = 11;

			StringBuffer _stringBuffer = new StringBuffer();

			_stringBuffer.append("jsonStr=");

			// The signature is encoded with the argument 50 and sent as ESignature; it is not part
			// of the check value.
			String signatrueBase64 = Helper.getInstance().bitmaptoString(
					signatrueBitmap, 50);

			_stringBuffer.append("{\"CustId\":\"");
			_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
			_stringBuffer.append(",\"MtId\":\"");
			_stringBuffer.append(Helper.getInstance().getBoundDeviceNum()
					+ "\"");
			_stringBuffer.append(",\"OrdId\":\"");
			_stringBuffer.append(Helper.getInstance().get_orderId() + "\"");
			_stringBuffer.append(",\"OrdAmt\":\"");
			_stringBuffer
					.append(Helper.getInstance().get_orderAmount() + "\"");
			_stringBuffer.append(",\"InfoField\":\"");
			_stringBuffer.append(Helper.getInstance().getTermInfo() + "\"");
			_stringBuffer.append(",\"Longitude\":\"");
			_stringBuffer.append(Helper.Longitude + "\"");
			_stringBuffer.append(",\"Latitude\":\"");
			_stringBuffer.append(Helper.Latitude + "\"");
			_stringBuffer.append(",\"ESignature\":\"");
			_stringBuffer.append(signatrueBase64 + "\"");

			MD5Hash md5Hash = new MD5Hash();

			// Check value input is the pay key followed by customer id, device number, order id,
			// amount, terminal info, longitude and latitude in this order; any change in order or
			// fields changes the digest sent as ChkValue.
			String md5Value = Helper.payMd5Key + Helper.getInstance().getCustId()
					+ Helper.getInstance().getBoundDeviceNum()
					+ Helper.getInstance().get_orderId()
					+ Helper.getInstance().get_orderAmount()
					+ Helper.getInstance().getTermInfo() + Helper.Longitude
					+ Helper.Latitude;

			String md5Value02 = md5Hash.getMD5ofStr(md5Value);

			_stringBuffer.append(",\"ChkValue\":\"");
			_stringBuffer.append(md5Value02);
			_stringBuffer.append("\"}");

			Log.i("VSC", "pay() ------\n " + _stringBuffer.toString());
			// Request id 1 routes the reply to the first branch of dataReceived.
			_activity.sendRequest(_stringBuffer.toString(), 1,
					"action/trade/advanced/doPay", Helper.httpPayUrl, "post");
		}
	}

	/** 业务开通代理交易 */
	private void payBusiness() {
		if (signatrueBitmap == null) {
			showDialogOK(_activity, "电子签名出现异常，请重新签名", 4);
			tradeConfirmButton.setClickable(true);
		} else {
			_activity.dialogRemind("正在交易，请稍候...");
			Helper.httpTag = 20;

			StringBuffer _stringBuffer = new StringBuffer();

			_stringBuffer.append("jsonStr=");

			String signatrueBase64 = Helper.getInstance().bitmaptoString(
					signatrueBitmap, 50);

			_stringBuffer.append("{\"CustId\":\"");
			_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
			_stringBuffer.append(",\"MtId\":\"");
			_stringBuffer.append(Helper.getInstance().getBoundDeviceNum()
					+ "\"");
			_stringBuffer.append(",\"OrdId\":\"");
			_stringBuffer.append(Helper.getInstance().get_orderId() + "\"");

			_stringBuffer.append(",\"ProviderOrdId\":\"");
			// Adds the provider order number and transaction type to the fields the plain path
			// sends.
			_stringBuffer.append(Helper.ordNo + "\"");
			_stringBuffer.append(",\"TransType\":\"");
			_stringBuffer.append(Helper.transType + "\"");

			_stringBuffer.append(",\"OrdAmt\":\"");
			_stringBuffer
					.append(Helper.getInstance().get_orderAmount() + "\"");
			_stringBuffer.append(",\"InfoField\":\"");
			_stringBuffer.append(Helper.getInstance().getTermInfo() + "\"");
			_stringBuffer.append(",\"Longitude\":\"");
			_stringBuffer.append(Helper.Longitude + "\"");
			_stringBuffer.append(",\"Latitude\":\"");
			_stringBuffer.append(Helper.Latitude + "\"");
			_stringBuffer.append(",\"ESignature\":\"");
			_stringBuffer.append(signatrueBase64 + "\"");

			MD5Hash md5Hash = new MD5Hash();

			// Same as the plain path, but transType and ordNo come between the amount and the
			// terminal info.
			String md5Value = Helper.payMd5Key + Helper.getInstance().getCustId()
					+ Helper.getInstance().getBoundDeviceNum()
					+ Helper.getInstance().get_orderId()
					+ Helper.getInstance().get_orderAmount() + Helper.transType
					+ Helper.ordNo + Helper.getInstance().getTermInfo()
					+ Helper.Longitude + Helper.Latitude;

			String md5Value02 = md5Hash.getMD5ofStr(md5Value);

			_stringBuffer.append(",\"ChkValue\":\"");
			_stringBuffer.append(md5Value02);
			_stringBuffer.append("\"}");

			Log.i("VSC", "payBusiness() ------\n " + _stringBuffer.toString());
			// Request id 3 routes the reply to the third branch of dataReceived, which treats it
			// like a plain pay reply.
			_activity.sendRequest(_stringBuffer.toString(), 3,
					"action/trade/doPersonalPay", Helper.httpPayUrl, "post");
		}

	}

	@Override
	public void dataReceived(HashMap<String, String> _jsonData, int _msgId) {

		// Each branch checks keys in a fixed order: "error", then "timeOut", then RespCode ("000"
		// success, "899" login expired, others show RespDesc); a null map or a map with none of
		// these keys becomes a generic server error.
		if (_msgId == 1) {
			tradeConfirmButton.setClickable(true);
			if (_jsonData != null) {

				if (_jsonData.get("error") != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else if (_jsonData.get("timeOut") != null) {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {

					if (_jsonData.get("RespCode").equals("000")) {
						// Stored before the message is sent because the Handler reads this field,
						// not the message, to get the reply.
						this._jsonData = _jsonData;
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					} else if (_jsonData.get("RespCode").equals("899")) {
						Message msg = new Message();
						msg.what = 15;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("RespDesc");
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}

		} else if (_msgId == 2) {

			// Result-query replies; these send codes 4 and 3, so polling and its counter apply.
			if (_jsonData != null) {

				if (_jsonData.get("error") != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else if (_jsonData.get("timeOut") != null) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {

					if (_jsonData.get("RespCode").equals("000")) {
						this._jsonData = _jsonData;
						Message msg = new Message();
						msg.what = 3;
						handler.sendMessage(msg);
					} else if (_jsonData.get("RespCode").equals("899")) {
						Message msg = new Message();
						msg.what = 15;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("RespDesc");
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			} else {

				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}

		} else if (_msgId == 3) {

			// Provider-order pay replies reach the Handler with the same codes as plain pay
			// replies.
			tradeConfirmButton.setClickable(true);
			if (_jsonData != null) {

				if (_jsonData.get("error") != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else if (_jsonData.get("timeOut") != null) {
					Message msg = new Message();
					msg.what = 2;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {

					if (_jsonData.get("RespCode").equals("000")) {
						this._jsonData = _jsonData;
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					} else if (_jsonData.get("RespCode").equals("899")) {
						Message msg = new Message();
						msg.what = 15;
						handler.sendMessage(msg);
					}

					else {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("RespDesc");
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			} else {

				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}

		}

	}

	@Override
	public void dialogCancel(int dialogIndex) {
		// Index 2 Cancel also closes both screens and drops the stored signature list, but leaves
		// the needCheck and clear flags unset.
		if (dialogIndex == 2) {
			ESignatrueActivity.getActivity().finish();
			finish();
			Helper.getInstance().setE_signatrueList(null);
			MyApplication.getInstance().sysout(">>>>>>>>>dialogCancel");
		} else if (dialogIndex == 5) {
			ESignatrueActivity.getActivity().finish();
			finish();
			Helper.getInstance().setE_signatrueList(null);
			Helper.needCheckOrderInfo = true;
			Helper.needCheckAccountInfo = true;
			Helper.clearInputAmount = true;
		}
	}

	@Override
	public void dialogOK(int dialogIndex) {

		// Index 1 follows a successful payment: it opens the receipt with the fields gathered in
		// Handler case 1, then clears the signature list and sets the three flags.
		if (dialogIndex == 1) {
			// 跳转电子回单
			Intent intent = new Intent(TradeConfirmActivity.this,
					EReceiptActivity.class);

			intent.putExtra("merName", merName);
			intent.putExtra("ordId", ordId);
			intent.putExtra("custId", custId);
			intent.putExtra("mtId", mtId);
			intent.putExtra("cardNo", cardNo);
			intent.putExtra("time", time);
			intent.putExtra("ordAmt", ordAmt);

			startActivity(intent);

			Helper.getInstance().setE_signatrueList(null);
			Helper.needCheckOrderInfo = true;
			Helper.needCheckAccountInfo = true;
			Helper.clearInputAmount = true;

		} else if (dialogIndex == 2) {
			// 结束2个
			Helper.needCheckOrderInfo = true;
			// Index 2 sets the flags and closes the signature and confirmation screens but keeps
			// the signature list.
			Helper.needCheckAccountInfo = true;
			Helper.clearInputAmount = true;
			MyApplication.getInstance().sysout("dialogIndex==2");
			ESignatrueActivity.getActivity().finish();
			finish();
		} else if (dialogIndex == 200) {
			// 结束2个
			Helper.needCheckOrderInfo = true;
			// Index 200 (errors, retry limit, back-key confirm) closes both screens like index 2
			// and also clears the signature list.
			Helper.needCheckAccountInfo = true;
			Helper.clearInputAmount = true;
			ESignatrueActivity.getActivity().finish();
			finish();
			Helper.getInstance().setE_signatrueList(null);
		} else if (dialogIndex == 3) {

		} else if (dialogIndex == 4) {
			// Index 4 closes only this screen, leaving the signature screen open for signing
			// again.
			finish();
		}

	}

	/** 非业务交易查询 */
	private void queryPayOrder() {

		// Only customer id and order id are sent; the reply comes back with request id 2.
		StringBuffer _stringBuffer = new StringBuffer();

		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"OrdId\":\"");
		_stringBuffer.append(Helper.getInstance().get_orderId());
		_stringBuffer.append("\"}");

		Log.i("VSC", "queryPayOrder() ------\n " + _stringBuffer.toString());
		_activity.sendRequest(_stringBuffer.toString(), 2,
				"action/query/queryPayOrder", Helper.httpPayUrl, "post");

		System.out.println("checkAcount:" + checkAcount);

	}

	/** 业务交易查询 */
	private void queryBusinessPayOrder() {

		// Same body as queryPayOrder, sent to the provider-order query endpoint with request id 2.
		StringBuffer _stringBuffer = new StringBuffer();

		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"OrdId\":\"");
		_stringBuffer.append(Helper.getInstance().get_orderId());
		_stringBuffer.append("\"}");

		Log.i("VSC", "queryBusinessPayOrder() ------\n "
				+ _stringBuffer.toString());

		_activity
				.sendRequest(_stringBuffer.toString(), 2,
						"action/query/queryPersonalPayOrder",
						Helper.httpPayUrl, "post");

		System.out.println("checkAcount:" + checkAcount);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back is consumed and turned into a cancel prompt; OK goes through dialogOK(200) and
		// closes both screens.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			showDialogOKCancel(_activity, "是否取消交易？", 200);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any pending 20-second re-query so it does not post to a finished screen.
		timer.cancel();
		// Only the processed button bitmap is recycled; the signature bitmap comes from Helper and
		// is left alone.
		if (bitmap != null && !bitmap.isRecycled()) {
			// 在销毁时回收图片
			bitmap.recycle();
		}
		System.gc();
	}

	/** 20秒后再次查询交易结果 */
	private void newTask() {
		// Recreates the timer only when the field is null; otherwise the existing timer is reused.
		if (timer == null) {
			timer = new Timer();
		}
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 100;
				handler.sendMessage(message);
			}
		};
		// Fires once after 20000 ms and posts code 100, which sends the matching result query.
		timer.schedule(task, 1000 * 20);
	}
}
