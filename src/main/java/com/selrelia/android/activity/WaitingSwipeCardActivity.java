/*
 * Shows a card-swipe waiting screen with a 120-second countdown and, once a connected device
 * reports a swipe, either opens the signature screen (swipeCardTag 0) or runs a refund
 * (swipeCardTag 1). A background thread counts down through the shared static count and posts
 * ticks to the handler, and setting count to -2 is how other methods stop it. Refund and
 * status-query replies arrive in dataReceived, which turns them into message codes for the
 * handler; the handler updates the screen, retries queries and shows dialogs. dialogOK then maps
 * each dialog index to a result code and finishes the activity.
 */
package com.selrelia.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MD5Hash;
import com.HttpProcessor.MyTask;
import com.selrelia.android.controller.MyApplication;
import com.selrelia.android.method.NetWorkCheck;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 等待刷卡页
 */
public class WaitingSwipeCardActivity extends CustomActivity {

	private TextView countText;
	private ImageView cardImg;
	/**
	 * Written by the countdown thread and by the main thread; any value below zero ends the
	 * countdown loop.
	 */
	public static int count;
	/**
	 * Counts refund status queries across both timeout replies (case 5) and pending replies (case
	 * 6), so together they allow at most three before giving up.
	 */
	private int checkAccount;

	/**
	 * Kept so dialogOK can hand the starting intent back through setResult in refund mode.
	 */
	private Intent getIntent;
	private ImageButton navBackImg;  
	private TextView navTitleTextView;
	private TranslateAnimation translateAnimation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Registers with the application, presumably for later batch finishing.
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.swipe_card);
		getIntent = getIntent();
		// Must run before leavetime, because the handler's tick case writes to countText, which is
		// assigned here.
		initComponent();

		// Starts at 119 because the first tick is posted one second after start. The label is
		// already set to 120, so the display reads 120, 119, and so on down to 0.
		count = 119;
		checkAccount = 0;
		LaunchActivity.shouldCheckOrder = true;
		if (_deviceDao != null)
			_deviceDao.setDeviceListener(this);
		
		// Set before setOperationData, which copies function_id into the request it sends.
		Helper.function_id = "pos00009";
		setOperationData();
		
		leavetime();
		Helper.shouldQueryLimit = false;
	}

	/**
	 * Sends a one-off report of this operation, with the current time in yyyy-MM-dd HH:mm:ss, as a
	 * form-style parameter string; the reply from MyTask is not read here.
	 */
	private void setOperationData(){
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new Date());
		MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>date:" + date);
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("act=postbe&");
		_stringBuffer.append("key=YOUR_APP_KEY&");
		_stringBuffer.append("app_client=posmini_app&");
		_stringBuffer.append("app_platform=Android&");
		_stringBuffer.append("app_version=" + Helper.appVersion + "&");
		_stringBuffer.append("function_id=" + Helper.function_id + "&");
		_stringBuffer.append("id=" + Helper.getInstance().getMacAddress() + "&");
		_stringBuffer.append("uid=" + Helper.getInstance().getUserId() + "&");
		_stringBuffer.append("model="
				+ Helper.getInstance().getDeviceStyle() + "&");
		_stringBuffer.append("channel=hiapk&");
		// The mail parameter is sent empty.
		_stringBuffer.append("mail=&");
		_stringBuffer.append("date=" + date); 

		MyTask taskGet = new MyTask();
		taskGet.httpUrl = Helper.httpUpdateUrl +"postbe.php?";
		taskGet.myparams = _stringBuffer.toString();
		taskGet.execute();
	}
	
	private void initComponent() {
		navBackImg = (ImageButton) findViewById(R.id.navLeft);
		// The navigation back button is hidden, so leaving goes through the back key and the
		// cancel dialog.
		navBackImg.setVisibility(View.GONE);  
		
		navTitleTextView = (TextView)findViewById(R.id.navText);
		if (Helper.swipeCardTag == 1)
			navTitleTextView.setText(getResources().getString(R.string.refundSwipeTitle));
		else
			navTitleTextView.setText(getResources().getString(R.string.posTitle));
		countText = (TextView) findViewById(R.id.count);
		cardImg = (ImageView) findViewById(R.id.card_img);
		countText.setText(String.format(getResources().getString(R.string.swipeLeaveTime), 120));
		
		AnimationSet animationSet = new AnimationSet(true);
		// Slides the card image from half its width left to half its width right of its own
		// position, with no vertical motion.
		translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		translateAnimation.setDuration(2000);
		translateAnimation.setRepeatCount(Animation.INFINITE);
		// Each 2-second pass restarts from the left and repeats without end until the view is
		// gone.
		translateAnimation.setRepeatMode(Animation.RESTART);
		animationSet.addAnimation(translateAnimation);
		
		cardImg.startAnimation(animationSet);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void notifyTransactionData(String transactionData) {
		MyApplication.getInstance().sysout("notifyTransactionData: " + transactionData);
		// Ignores swipe data unless the device reports it is connected.
		if (Helper.getInstance().getDeviceConnectionState()) {
			// Stops the countdown thread so no timeout dialog follows a successful swipe.
			count = -2;
			// The stored term info is later sent by refund() as InfoField and is also part of its
			// signed string.
			Helper.getInstance().setTermInfo(transactionData);
			MyApplication.getInstance().sysout(" Helper.getInstance().getTermInfo():" + Helper.getInstance().getTermInfo());
			_deviceDao.resetDeviceStatus();
			
			LaunchActivity.shouldCheckOrder = false;

			if (Helper.swipeCardTag == 0) {
				Intent intent = new Intent();
				intent.setClass(_activity, ESignatrueActivity.class);
				startActivity(intent);
				_activity.finish();
			} else if (Helper.swipeCardTag == 1) {
				Message m = new Message();
				m.what = 1;
				// Goes through the handler so refund() and its dialog run on the handler's thread
				// rather than the device callback's thread.
				handler.sendMessage(m);
			}
		}
	}

	private void queryRefundOrder() {
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"RefOrdId\":\"");
		_stringBuffer.append(Helper.getInstance().getRefundNewOrderId());
		_stringBuffer.append("\"}");

		Log.i("VSC", "queryRefundOrder() ------\n "
				+ _stringBuffer.toString());
		// Request id 2 routes the reply to the _msgId == 2 branch of dataReceived.
		_activity.sendRequest(_stringBuffer.toString(), 2,
				"action/query/queryRefundOrder", Helper.httpPayUrl, "post");
	}

	private void leavetime() {
		new Thread() {
			public void run() {
				super.run();
				// After count reaches 0 it becomes -1 and the loop ends. A value of -2 set
				// elsewhere ends it after the current sleep.
				while ( count >= 0) {

					try {

						Message m = new Message();
						Thread.sleep(1000);
						MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>:" + count);
						m.what = 0;
						// If count was set to -2 during the sleep, this tick carries -2, and the
						// handler's countTemp >= 0 check drops it.
						m.arg1 = count;
						count--;
						handler.sendMessage(m);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

			}

		}.start();
	}

	@Override
	public void dialogOK(int dialogIndex) {
		// Indexes 100 to 103 all end with result 101 in refund mode; only 104, shown for a
		// successful refund, returns 100 and asks for account info to be checked again. Outside
		// refund mode no result is set.
		if (dialogIndex == 100) {
			if (Helper.swipeCardTag == 1)
				setResult(101, getIntent);
			finish();
		} else if (dialogIndex == 101) {
			if (Helper.swipeCardTag == 1)
				setResult(101, getIntent);
			finish();
		} else if (dialogIndex == 103) {
			if (Helper.swipeCardTag == 1)
				setResult(101, getIntent);
			finish();
		} else if (dialogIndex == 102) {
			if (Helper.swipeCardTag == 1)
				setResult(101, getIntent);
			finish();
		} else if (dialogIndex == 104) {
			Helper.needCheckAccountInfo = true;
			if (Helper.swipeCardTag == 1)
				setResult(100, getIntent);
			finish();
		}

	}

	// 点击返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back only offers the cancel dialog (index 100) when a device is inserted and
			// connected; otherwise it just shows a toast.
			if (Helper.hasSetIn) {
				if (Helper.getInstance().getDeviceConnectionState()) {
					 showDialogOKCancel(this._activity, "是否取消操作？", 100);
				} else
					showToast(_activity, "请插入正确设备");
			} else
				showToast(_activity, "请插入设备");
			break;
		}

		// Every key event is reported as handled, so the default back behaviour never finishes
		// this activity.
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LaunchActivity.shouldCheckOrder = false;
		// Ends the countdown thread if it is still running.
		count = -2;
		if (Helper.getInstance().getDeviceConnectionState()) {
		 _deviceDao.resetDeviceStatus();
		}
		 LaunchActivity.shouldCheckDeviceState = false;
	}

	// 退款
	private void refund() {
		// Sets the global httpTag before sending.
		Helper.httpTag = 12;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"MtId\":\"");
		_stringBuffer.append(Helper.getInstance().getBoundDeviceNum() + "\"");
		_stringBuffer.append(",\"OrdId\":\"");
		_stringBuffer.append(Helper.getInstance().getRefundNewOrderId() + "\"");
		_stringBuffer.append(",\"OrdAmt\":\"");
		_stringBuffer.append(Helper.getInstance().getRefundOrderAmt() + "\"");
		_stringBuffer.append(",\"PayOrdId\":\"");
		_stringBuffer.append(Helper.getInstance().getRefundOrderId() + "\"");
		_stringBuffer.append(",\"InfoField\":\"");
		// Field values are concatenated directly, so any quote in them would break the JSON text.
		_stringBuffer.append(Helper.getInstance().getTermInfo() + "\"");

		// ChkValue：密钥加上述字段的 MD5 签名，一共7个Key值
		MD5Hash md5Hash = new MD5Hash();
		
		// The signature input is the key followed by the six field values in JSON order, with no
		// separators. For example, key K, CustId c1 and MtId m1 give "Kc1m1" and then the rest.
		String md5Value = Helper.refundMd5Key + Helper.getInstance().getCustId() + Helper.getInstance().getBoundDeviceNum()
				+ Helper.getInstance().getRefundNewOrderId() + Helper.getInstance().getRefundOrderAmt() 
				+ Helper.getInstance().getRefundOrderId() + Helper.getInstance().getTermInfo();
		String md5Value02 = md5Hash.getMD5ofStr(md5Value);
		_stringBuffer.append(",\"ChkValue\":\"");
		_stringBuffer.append(md5Value02);
		
		_stringBuffer.append("\"}");

		Log.i("VSC", "refund() ------\n " + _stringBuffer.toString());
		// Request id 1 routes the reply to the _msgId == 1 branch of dataReceived.
		_activity.sendRequest(_stringBuffer.toString(), 1,
				"action/trade/doCancel", Helper.httpPayUrl, "post");
		_activity.dialogRemind("正在请求退款，请稍候...");
	}

	// 处理接收到的消息
	public void dataReceived(HashMap<String, String> _jsonData, int _msgId) {
		// Maps the refund reply to handler codes: error gives 3, timeout gives 4, RespCode 000
		// gives 2, 899 gives 15, any other code gives 3 with RespDesc, and a null map or one
		// without RespCode gives 3 with a fixed text.
		if (_msgId == 1) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else if (_jsonData.get("timeOut") != null) {
					Message msg = new Message();
					msg.what = 4;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
						// Stored in the inherited _jsonData field, which handler cases 2 and 6
						// read.
						this._jsonData = _jsonData;
						Message msg = new Message();
						msg.what = 2;
						handler.sendMessage(msg);
					}else if (_jsonData.get("RespCode").equals("899")) {
						Message msg = new Message();
						msg.what = 15;  //客户token已失效
						handler.sendMessage(msg);
					}else {
						Message msg = new Message();
						msg.what = 3;
						msg.obj = _jsonData.get("RespDesc");
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}
		} else if (_msgId == 2) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else if (_jsonData.get("timeOut") != null) {
					Message msg = new Message();
					msg.what = 5;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
						this._jsonData = _jsonData;
						Message msg = new Message();
						msg.what = 6;
						handler.sendMessage(msg);
					}else if (_jsonData.get("RespCode").equals("899")) {
						Message msg = new Message();
						msg.what = 15;  //客户token已失效
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.what = 3;
						msg.obj = "网络或系统异常";
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = 3;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			} else {
				Message msg = new Message();
				msg.what = 3;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Created during activity construction, so its messages are handled on the main thread that
	 * built the activity.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			super.handleMessage(msg);
			switch (msg.what) {
			case 0: // 倒计时
				int countTemp = msg.arg1;
				if (countTemp >= 0) {
					countText.setText(String.format(getResources()
							.getString(R.string.swipeLeaveTime), countTemp));
					
					// The zero tick shows the timeout dialog (index 101), reusing okDialog if one
					// exists.
					if (countTemp == 0) {
						if (okDialog != null) {
							okDialog.setMessage("刷卡超时！");
							okDialog.show();
						} else {
							showDialogOK(_activity, "刷卡超时！", 101);
						}
					}
				}

				break;

			case 1: // 刷卡完成，发起退款
				refund();
				break;
			case 2: // 退款请求结果
				// S means refunded, A sends a status query, and anything else, including missing,
				// empty or the text "null", counts as failed.
				String TransStat = _jsonData.get("TransStat");
				if (TransStat != null && !TransStat.equals("null")
						&& TransStat.length() > 0) {
					if ("S".equals(TransStat)) {
						dialogDismiss();
						showDialogOK(_activity, "退款成功", 104);
					} else if ("A".equals(TransStat)) {
						queryRefundOrder();
					} else {
						dialogDismiss();
						showDialogOK(_activity, "退款失败", 103);
					}
				} else {
					dialogDismiss();
					showDialogOK(_activity, "退款失败", 103);
				}
				break;

			case 3: // 显示错误信息
				dialogDismiss();
				_activity.showDialogOK(_activity, String.valueOf(msg.obj), 103);
				break;
				
			case 4:
				// A refund request that timed out is followed by a status query only when a
				// network is present.
				if (NetWorkCheck.isNetworkConnect(_activity)) {
					queryRefundOrder();
				}else{
					_activity.dialogDismiss();
					_activity.showDialogOK(_activity, "网络异常,请检查网络",102);
				}
				break;
				
			case 5:
				checkAccount++;
				// For example, three query timeouts in a row make checkAccount 3 and stop the
				// retries with dialog 102.
				if(checkAccount>=3){
					_activity.dialogDismiss();
					_activity.showDialogOK(_activity, "网络异常请稍后再查或拨打客服电话人工查询",102);
				}else{
					queryRefundOrder();
				}
				break;
				
			case 6:
				checkAccount++;
				MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>checktransstat:"+_jsonData.get("TransStat")+"   ;checkAccount:"+checkAccount );
				// Dismissed before any re-query, so later queries run without the waiting dialog.
				_activity.dialogDismiss();
				String payStat = _jsonData.get("TransStat");
				if(payStat !=null && !payStat.equals("null")&& payStat.length()> 0){
						if ("S".equals(payStat)) {
							showDialogOK(_activity, "退款成功",104);
						} else if ("I".equals(payStat)) {
							if (checkAccount < 3) {
								queryRefundOrder();
							} else {
								_activity.showDialogOK(_activity, "网络异常请稍后再查或拨打客服电话人工查询",102);
							}
							
						} else if ("A".equals(payStat)) {
							if (checkAccount < 3) {
								queryRefundOrder();
							} else {
								_activity.showDialogOK(_activity, "网络异常请稍后再查或拨打客服电话人工查询",102);
							}
						} else {
							// Any other status shows failure with index 102, not 103 as in case 2.
							_activity.showDialogOK(_activity, "退款失败",102);
						}
				} else {
					_activity.showDialogOK(_activity, "网络异常请稍后再查或拨打客服电话人工查询",102);
				}
				break;
				
			case 15:
				_activity.dialogDismiss();
				_activity.showNeedLoginAgainDialog(_activity,
						"您长时间未使用，请重新登录", false);
				break;

			}

		};
	};
}
