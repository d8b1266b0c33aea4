/*
 * Shows a help page and an agreement page in one layout, switching between two ScrollViews from
 * the nav bar button, the nav back image and the back key, and logging each switch as an operation
 * record over HTTP. It also handles the device-binding exchange: dataReceived sorts replies for
 * request ids 4, 5 and 6 into handler messages, and the handler shows dialogs whose ids come back
 * through dialogOK. A bind state of K or U asks for confirmation, and confirming posts a bind
 * request whose reply (id 5) marks the device bound. Acknowledging that success calls limitAmt,
 * and an id 6 reply stores the single and daily amount limits in Helper.
 */
package com.selrelia.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MyTask;
import com.selrelia.android.controller.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class HelpActivity extends CustomActivity {

	private ImageButton navBackImg;
	private TextView navTitleTextView;
	private Button navAgreement;
	private ScrollView helpContentLayout;
	private ScrollView agreementContentLayout;
	/**
	 * Holds 0 while help is shown and 1 while the agreement is shown; onKeyDown reads it to decide
	 * whether back leaves the screen.
	 */
	private int viewCount; // 表示当前显示的是"帮助"还是"协议"

	/**
	 * The handler is created with the activity on its thread, so dialogs and toasts run there on
	 * whatever thread dataReceived is called. Its what values are set by dataReceived: 0 carries
	 * error text in obj, 5 is a bind-state reply, 6 is a finished bind, 8 is a limits reply and 15
	 * is an expired session; any other value is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msgs) {
			switch (msgs.what) {
			case 0:
				_activity.dialogDismiss();
				_activity.showDialogOK(_activity, msgs.obj.toString(), 2);
				break;
			case 5:
				_activity.dialogDismiss();
				MyApplication.getInstance().sysout(
						"case 5case 5case 5case 5:"
								+ _jsonData.get("BindStat"));
				// Reads the reply that dataReceived stored in the inherited _jsonData field. A
				// null, empty or unlisted BindStat shows no dialog, only the progress dialog's
				// dismissal.
				String bindState = _jsonData.get("BindStat");
				if (bindState != null && bindState.length() > 0) {
					if (bindState.equals("O")) {
						// 当前设备已被他人绑定，请插入其他设备
						showDialogOK(_activity, "当前设备已被他人绑定，请插入其他设备", 2);
					} else if (bindState.equals("N")) {
						// 当前设备已经绑定，请插入其他设备
						showDialogOK(_activity, "当前设备已经绑定，请插入其他设备", 2);
					} else if (bindState.equals("C")) {
						// 当前设备已经解绑作废，请插入其他设备
						showDialogOK(_activity, "当前设备已经解绑作废，请插入其他设备", 2);
					} else if (bindState.equals("K")
							|| bindState.equals("U")) {
						// 该设备可以进行绑定，是否确认绑定该设备？
						showDialogOKCancel(_activity, "该设备可以进行绑定，是否确认绑定该设备？",
								6);
					} else if (bindState.equals("I")) {
						// 设备未初始化密钥，请插入其他设备
						showDialogOK(_activity, "设备未初始化密钥，请插入其他设备", 2);
					}
				}
				break;
			case 6:
				_activity.dialogDismiss();
				// Dialog id 7 makes its OK call limitAmt in dialogOK.
				showDialogOK(_activity, "设备绑定成功！", 7);
				// Stores the current device number as the bound one and sets the connection state
				// to true.
				Helper.getInstance().setBoundDeviceNum(Helper.getInstance().getDeviceNum());
				Helper.getInstance().setDeviceConnectionState(true);
				break;
			case 8:
				showToast(_activity, "设备正常");
				// Set before either value is checked, so it is true even when the reply has
				// neither limit.
				Helper.getAmountLimit = true;
				_activity.dialogDismiss();
				// The match is on exact strings: "500.00" is stored as is, "0" or "0.00" becomes
				// "-1", "0.0" would be stored unchanged, and a null or empty value leaves the
				// previous limit. SumLimitAmt below follows the same rule.
				if(_jsonData.get("OneLimitAmt")!=null && !"".equals(_jsonData.get("OneLimitAmt")) && _jsonData.get("OneLimitAmt")!=null){
					if("0".equals(_jsonData.get("OneLimitAmt")) || "0.00".equals(_jsonData.get("OneLimitAmt"))){
						Helper.oneTradeMaxAmount = "-1";//无限额
					} else {
						Helper.oneTradeMaxAmount = _jsonData.get("OneLimitAmt");//单笔限额
					}
				}
				
				if(_jsonData.get("SumLimitAmt")!=null && !"".equals(_jsonData.get("SumLimitAmt")) && _jsonData.get("SumLimitAmt")!=null){
					if("0".equals(_jsonData.get("SumLimitAmt")) || "0.00".equals(_jsonData.get("SumLimitAmt"))){
						Helper.dayTradeMaxAmount = "-1";//无限额
					} else {
						Helper.dayTradeMaxAmount = _jsonData.get("SumLimitAmt");//日限额
					}
				}
				break;
			case 15:
				_activity.dialogDismiss();
				_activity.showNeedLoginAgainDialog(_activity,"您长时间未使用，请重新登录",false);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.help);

		helpContentLayout = (ScrollView) findViewById(R.id.helpContentLayout);
		agreementContentLayout = (ScrollView) findViewById(R.id.agreementContentLayout);
		// Starts on the help page, with viewCount set to match the hidden agreement view.
		agreementContentLayout.setVisibility(View.GONE);
		viewCount = 0;

		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// _deviceDao may be null; when it is present, each resume registers this activity as its
		// listener again, so device events come here while this screen is in front.
		if(_deviceDao != null){
			_deviceDao.setDeviceListener(this);
		}
	}

	/**
	 * Runs again on every return from the agreement, so it resets the nav bar to the help state,
	 * replaces the button listener and logs pos00007 each time.
	 */
	private void initView() {
		navBackImg = (ImageButton) findViewById(R.id.navLeft);
		navBackImg.setVisibility(View.GONE);
		
		// 导航栏文字
		navTitleTextView = (TextView) findViewById(R.id.navText);
		navTitleTextView.setText(getResources().getString(
				R.string.helpNavigationBarTitle));
		navAgreement = (Button) findViewById(R.id.navRight);
		navAgreement.setVisibility(View.VISIBLE);
		navAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpContentLayout.setVisibility(View.GONE);
				agreementContentLayout.setVisibility(View.VISIBLE);
				viewCount = 1;
				// 界面显示操作信息
				initAgreementView();
			}
		});
		// function_id is a shared static that setOperationData reads, so it must be set just
		// before that call.
		Helper.function_id = "pos00007";
		setOperationData();
	}

	private void initAgreementView() {
		navBackImg.setVisibility(View.VISIBLE);
		navAgreement.setVisibility(View.GONE);
		navTitleTextView.setText(getResources().getString(R.string.agreementText));
		// The back image is hidden in the help state, so this listener is reachable only from the
		// agreement page.
		navBackImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				helpContentLayout.setVisibility(View.VISIBLE);
				agreementContentLayout.setVisibility(View.GONE);
				viewCount = 0;
				// 界面显示操作信息
				initView();
			}
		});
		Helper.function_id = "pos00019";
		setOperationData();
	}

	@Override
	public void dataReceived(HashMap<String, String> _jsonData, int _msgId) {
		MyApplication.getInstance().println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>:  4");
		if (_msgId == 4) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {
					// 网络错误
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
					return;
				} else if (_jsonData.get("timeOut") != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
					return;
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
						// 取得返回值数据
						this._jsonData = _jsonData;
						Message msg = new Message();
						msg.what = 5;
						handler.sendMessage(msg);

						return;
					} else if (_jsonData.get("RespCode").equals("899")) {
						// session过期，重新登录验证
						Message msg = new Message();
						msg.what = 15;
						handler.sendMessage(msg);
						return;
					} else {
						// 处理错误信息并显示
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("RespDesc");
						handler.sendMessage(msg);
						return;
					}
				} else {
					// 服务器返回错误
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);

					return;
				}
			} else {
				// 服务器返回错误
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);

				return;
			}
		} else if (_msgId == 5) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {
					// 网络错误
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
					return;
				} else if (_jsonData.get("timeOut") != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
					return;
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
						// 取得返回值数据
						this._jsonData = _jsonData;
						Message msg = new Message();
						msg.what = 6;
						handler.sendMessage(msg);

						return;
					} else if (_jsonData.get("RespCode").equals("899")) {
						// session过期，重新登录验证
						Message msg = new Message();
						msg.what = 15;
						handler.sendMessage(msg);
						return;
					} else {
						// 处理错误信息并显示
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("RespDesc");
						handler.sendMessage(msg);
						return;
					}
				} else {
					// 服务器返回错误
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);

					return;
				}
			} else {
				// 服务器返回错误
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);

				return;
			}
		}else if(6 == _msgId ){
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {
					// 网络错误
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
					return;
				} else if (_jsonData.get("timeOut") != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
					return;
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
						// 取得返回值数据
						this._jsonData = _jsonData;
						Message msg = new Message();
						msg.what = 8;
						handler.sendMessage(msg);

						return;
					} else if (_jsonData.get("RespCode").equals("899")) {
						// session过期，重新登录验证
						Message msg = new Message();
						msg.what = 15;
						handler.sendMessage(msg);
						return;
					} else {
						// 处理错误信息并显示
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("RespDesc");
						handler.sendMessage(msg);
						return;
					}
				} else {
					// 服务器返回错误
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);

					return;
				}
			} else {
				// 服务器返回错误
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);

				return;
			}
		}
	}

	@Override
	public void dialogOK(int dialogIndex) {
		// Dialog 100 ends the app through MyApplication.exit.
		if (dialogIndex == 100) {
			MyApplication.getInstance().exit();
		} else if(dialogIndex == 6 ){//确认
			Helper.httpTag = 10;
			StringBuffer _stringBuffer = new StringBuffer();
			// For example, CustId "C1" and device "D9" give jsonStr={"CustId":"C1","MtId":"D9"}.
			// It is sent with id 5, so the reply lands in dataReceived's second branch.
			_stringBuffer.append("jsonStr=");
			_stringBuffer.append( "{\"CustId\":\"");
			_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
			_stringBuffer.append(",\"MtId\":\"");
			_stringBuffer.append(Helper.getInstance().getDeviceNum());
			_stringBuffer.append("\"}");
			Log.i("VSC", "Bind() ------\n " + _stringBuffer.toString());
			_activity.sendRequest(_stringBuffer
					.toString(), 5, "action/bind/bind", Helper.httpPayUrl,
					"post");
			_activity.dialogRemind("正在绑定，请稍候...");
		} else if(dialogIndex == 2 ) {
		} else if(dialogIndex == 7 ){//绑定成功
			limitAmt();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean _return = true;
		// Back on the agreement view swaps to help and returns true, which consumes the key; in
		// any other case the default handling applies.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (viewCount == 1) {// 点击返回按钮回到“帮助”
				helpContentLayout.setVisibility(View.VISIBLE);
				agreementContentLayout.setVisibility(View.GONE);
				viewCount = 0;
				initView();
			} else {
				_return = super.onKeyDown(keyCode, event);
			}
		} else {
			_return = super.onKeyDown(keyCode, event);
		}
		return _return;
	}
	/**
	 * 设置操作日志信息
	 */
	private void setOperationData() {
		// Builds a form-style query of fixed app fields plus function_id, MAC address, user id,
		// phone model and the current local time in year-month-day hours:minutes:seconds form.
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new Date());
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("act=postbe&");
		_stringBuffer.append("key=YOUR_POSTBE_KEY&");
		_stringBuffer.append("app_client=posmini_app&");
		_stringBuffer.append("app_platform=Android&");
		_stringBuffer.append("app_version=" + Helper.appVersion + "&");
		_stringBuffer.append("function_id=" + Helper.function_id + "&");
		_stringBuffer.append("id=" + Helper.getInstance().getMacAddress()+ "&");
		_stringBuffer.append("uid=" + Helper.getInstance().getUserId()+ "&");
		_stringBuffer.append("model=" + Helper.getInstance().getDeviceStyle()+ "&");// 手机型号
		_stringBuffer.append("channel=hiapk&");// 渠道标记
		_stringBuffer.append("mail=&");// 用户email
		_stringBuffer.append("date=" + date);// 系统时间

		// MyTask is given the URL and parameters and then executed; nothing here reads a result.
		MyTask taskGet = new MyTask();
		taskGet.httpUrl = Helper.httpUpdateUrl + "postbe.php?";
		taskGet.myparams = _stringBuffer.toString();
		taskGet.execute();
	}
}
