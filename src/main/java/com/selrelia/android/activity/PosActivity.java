/*
 * Runs the card-reader sale flow on one screen with three panels: business selection, amount entry
 * (posLayout) and order confirmation (orderLayout). The field count records which panel is
 * showing: -1 for business, 0 for amount and 1 for order. The back key, the back arrow and
 * onResume all branch on it. Confirming an amount calls signIn, and the reply reaches dataReceived
 * with id 1. The handler then builds the PIN and package keys from that reply and injects them
 * into the reader. notifyinjectKeys opens the order panel when injection succeeds, and
 * notifySwipeCard starts WaitingSwipeCardActivity. Every server reply is passed through the
 * handler as a message code, and the handler reads the stored _jsonData.
 */
package com.selrelia.android.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.KeyInfo;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MyTask;
import com.selrelia.android.controller.MyApplication;
import com.selrelia.android.method.ImageSplitter;
import com.selrelia.posmini.view.MyView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * POS刷卡器交易（生成小订单）
 */
public class PosActivity extends CustomActivity {
	
	private LinearLayout orderLayout;
	private LinearLayout posLayout;
	private RelativeLayout navigationBar;
	private EditText getMoneyEditText;
	private TextView accountInfoTextView;
	private TextView OrderIdTextview;// 订单号
	private Button btPosConfirm;
	private Bitmap bitmap;
	private BitmapDrawable bitmapDrawable;
	private Drawable drawable;
	private ImageSplitter _ImageSplitter;
	private int mScreenWidth;
	private int mScreenHeight;
	/**
	 * Panel state: -1 business selection, 0 amount entry, 1 order confirmation. onResume,
	 * onKeyDown and the panel switches all read or set it.
	 */
	private int count;
	private TextView orderTansAmountTextvView;// 订单金额
	private TextView orderAccountInfoTextView;// 网点
	public static Button orderConfirmButton;
	private boolean isPay = false;				//判断是否为支付
	/**
	 * Last response map whose RespCode was "000". dataReceived stores it before posting a success
	 * code, and the handler cases read it.
	 */
	private HashMap<String, String> _jsonData;
	/**
	 * Order number passed back from WaitingSwipeCardActivity when it asks for payment. It is
	 * forwarded through Helper.ordNo on the next successful swipe request.
	 */
	private String ordNo;
	private TextView merchantNameTextView;
	private LinearLayout posLayoutButton;
	private RelativeLayout business;
	private TextView navTitleTextView;  // nav title message
	private ImageButton navBackImg;
	private String ordAmt;		//小订单的金额
	private Intent intent;
	/**
	 * Function id of the panel now showing. onResume copies it back into Helper.function_id before
	 * logging, because other screens overwrite that shared static.
	 */
	private String pageId;
	
	/**
	 * 监听消息状态
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		// Runs UI updates for the codes posted by dataReceived. Codes 5, 6, 8, 9 and 110 read
		// this._jsonData, so they rely on dataReceived having stored the successful map first.
		// Code 0 gets its text from msg.obj instead.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Generic failure: shows the error, timeout or RespDesc text carried in msg.obj, with
			// dialog index 2.
			case 0:
				_activity.showDialogOK(_activity, String.valueOf(msg.obj), 2);
				
				_activity.dialogDismiss();
				break;
			// Reply to the bind-state query. "K" or "U" offers to bind, through dialog index 6.
			// "O", "N", "C" and "I" each reject the device with their own message. Any other
			// value, or an empty or missing BindStat, only closes the progress dialog.
			case 5:
				_activity.dialogDismiss();
				MyApplication.getInstance().sysout("case 5case 5case 5case 5:"+_jsonData.get("BindStat"));
				String bindState = _jsonData.get("BindStat");
				if (bindState != null && bindState.length() > 0) {
					if (bindState.equals("O")) {
						showDialogOK(_activity, "当前设备已被他人绑定，请插入其他设备", 2);
					} else if (bindState.equals("N")) {
						showDialogOK(_activity, "当前设备已经绑定，请插入其他设备", 2);
					} else if (bindState.equals("C")) {
						showDialogOK(_activity, "当前设备已经解绑作废，请插入其他设备", 2);
					} else if (bindState.equals("K") || bindState.equals("U")) {
						showDialogOKCancel(_activity, "该设备可以进行绑定，是否确认绑定该设备？", 6);
					} else if (bindState.equals("I")) {
						showDialogOK(_activity, "设备未初始化密钥，请插入其他设备", 2);
					}
				}
				break;
			// Bind succeeded. The inserted device number becomes the bound number and the
			// connection is marked as matching. Dialog index 7 matches the dialogOK branch that
			// calls limitAmt.
			case 6:
				_activity.dialogDismiss();
				showDialogOK(_activity, "设备绑定成功！", 7);
				Helper.getInstance().setBoundDeviceNum(Helper.getInstance().getDeviceNum());
				Helper.getInstance().setDeviceConnectionState(true);
				
				break;
			// Limit reply. For each limit, "0" or "0.00" is stored as "-1", meaning no limit. A
			// null or empty value leaves the previous Helper value unchanged. For example,
			// OneLimitAmt "0.00" gives oneTradeMaxAmount "-1", while "5000" is stored as it is.
			case 8:
				showToast(_activity, "设备正常");
				Helper.getAmountLimit = true;
				_activity.dialogDismiss();
				
				//单笔限额
				if(null != _jsonData.get("OneLimitAmt") && !"".equals(_jsonData.get("OneLimitAmt")) && null !=_jsonData.get("OneLimitAmt"))
				{
					if("0".equals(_jsonData.get("OneLimitAmt"))||"0.00".equals(_jsonData.get("OneLimitAmt"))){
						//如果金额为零，替换为-1.表示不控制，可无限交易
						Helper.oneTradeMaxAmount ="-1";
					}else{
						Helper.oneTradeMaxAmount = _jsonData.get("OneLimitAmt");
					}
				}
				
				//每天限额
				if(null != _jsonData.get("SumLimitAmt") && !"".equals(_jsonData.get("SumLimitAmt")) && null !=_jsonData.get("SumLimitAmt"))
				{
					if("0".equals(_jsonData.get("SumLimitAmt"))||"0.00".equals(_jsonData.get("SumLimitAmt"))){
						//如果金额为零，替换为-1.表示不控制，可无限交易
						Helper.dayTradeMaxAmount ="-1";					
					}else{
						Helper.dayTradeMaxAmount = _jsonData.get("SumLimitAmt");
				}
				}
				
				// Sends both limits, as they now stand in Helper, in a broadcast with action
				// "broadcast" for whatever receivers are registered for it.
				intent = new Intent();
				intent.setAction("broadcast");
				intent.putExtra("onetrade", Helper.oneTradeMaxAmount);
				intent.putExtra("daytrade", Helper.dayTradeMaxAmount);
				sendBroadcast(intent);
				break;
			// Server code 899: asks the user to log in again.
			case 15:
				_activity.dialogDismiss();
				_activity.showNeedLoginAgainDialog(_activity, "您长时间未使用，请重新登录", false);
				break;
			// needBusinessChecked is cleared first and set again only if a flag has an unknown
			// value. For each flag, "N" opens the business, "C" closes it, any other non-empty
			// value asks for a later check, and null or empty leaves the flags unchanged.
			case 9:
				_activity.dialogDismiss();
				Helper.needBusinessChecked = false;
				String receive = _jsonData.get("RecvBusiSupport");
				if (receive != null && !receive.equals("")) {
					if (receive.equals("N")) {
						Helper.isOpenReceive = true;
					} else if (receive.equals("C")) {
						Helper.isOpenReceive = false;
					} else {
						Helper.needBusinessChecked = true;
					}
				}
				String business = _jsonData.get("PersonalBusiSupport");
				if (business != null && !business.equals("")) {
					if (business.equals("N")) {
						Helper.isOpenBusiness = true;
					} else if (business.equals("C")) {
						Helper.isOpenBusiness = false;
					} else {
						Helper.needBusinessChecked = true;
					}
				}

				break;
			// signIn reply. It stores the MD5 key when one is given and not the text "null",
			// records the order id, and fills the order panel in pay mode. It then builds and
			// injects the reader keys. The result comes back through notifyinjectKeys.
			case 110:
				//设置支付md5key
				if(_jsonData.get("Md5Key") != null && _jsonData.get("Md5Key").length() > 0  && !_jsonData.get("Md5Key").equals("null")){
					Helper.payMd5Key = _jsonData.get("Md5Key");
				}
				
				Helper.getInstance().set_orderId(_jsonData.get("OrdId"));
				MyApplication.getInstance().sysout("pinKeyKvc: "+_jsonData.get("PinKvc"));
				MyApplication.getInstance().sysout("packageKeyKvc: "+_jsonData.get("PackKvc"));
				
				// Pay mode takes its amount from ordAmt, which onActivityResult set. The normal
				// flow shows Helper's stored amount in initOrderView instead.
				if (isPay) {
					OrderIdTextview.setText(Helper.getInstance().get_orderId());
					orderTansAmountTextvView.setText(ordAmt);

				}
				// Each key stays null unless its KVC is longer than 8 characters. A KVC of exactly
				// 8 characters therefore leaves the key null. A 16-character KVC gives key + its
				// first 8 characters.
				String pinkey = null;
				String packKey = null;
				
				// 密钥后拼接KVC的前8位
				if (null != _jsonData.get("PinKvc")&&_jsonData.get("PinKvc").length()>8) {
					String pinKvc = _jsonData.get("PinKvc").substring(0, 8);
					pinkey = _jsonData.get("PinKey") + pinKvc;
				}
				
				if (null != _jsonData.get("PackKvc") && _jsonData.get("PackKvc").length()>8) {
					String packKvc = _jsonData.get("PackKvc").substring(0, 8);
					packKey = _jsonData.get("PackKey") + packKvc;
				}
				
				// The PIN key goes to index 2 and the package key to index 3. Both are sent in one
				// injectKeys call.
				KeyInfo keyInfo = new KeyInfo();
				keyInfo.setPinKey(pinkey);
				keyInfo.setPinKeyType(DeviceDao.PIN_KEY);
				keyInfo.setPinKeyIndex(2);
				keyInfo.setPackageKey(packKey);
				keyInfo.setPackageKeyType(DeviceDao.PACKAGE_KEY);
				keyInfo.setPackageKeyIndex(3);
				_deviceDao.injectKeys(keyInfo);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Starts on the business panel with both sub-panels hidden and count = -1. It records the
	 * screen size used to scale button backgrounds and registers this activity as the reader
	 * listener. It then logs page id "pos00012".
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		//添加到activity容器
		MyApplication.getInstance().addActivity(this);	
		// -1 means business selection, so onResume only refreshes the merchant name until the user
		// picks a business.
		count = -1;
		Helper.shouldQueryLimit = true;
		setContentView(R.layout.pos_parant);

		posLayout = (LinearLayout) findViewById(R.id.posLayout);
		posLayout.setVisibility(View.GONE);
		orderLayout = (LinearLayout) findViewById(R.id.orderLayout);
		orderLayout.setVisibility(View.GONE);

		business = (RelativeLayout) findViewById(R.id.business);

		_ImageSplitter = ImageSplitter.getInstance();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		initBusinessView();
		//设置监听
		if(_deviceDao !=null){
			_deviceDao.setDeviceListener(this);
		}
		
		Helper.function_id = "pos00012";
		pageId = Helper.function_id;
		setOperationData();
	}
	/**
	 * 业务选择初始化
	 */
	private void initBusinessView() {
		
		// Shows the business panel state: no navigation bar, and the merchant name with the user
		// name as fallback when merchantAbbrName is empty. It is called again on every return to
		// this panel, so the click listener is set again each time.
		navigationBar = (RelativeLayout) findViewById(R.id.navigationBar);
		navigationBar.setVisibility(View.GONE);
		merchantNameTextView = (TextView) findViewById(R.id.merchantName);
		if (Helper.merchantAbbrName.equals("")) {
			merchantNameTextView.setText(Helper.getInstance().getUserName());
		} else {
			merchantNameTextView.setText(Helper.merchantAbbrName);

		}
		
		posLayoutButton = (LinearLayout) findViewById(R.id.posLayoutButton);
		posLayoutButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v)
			{
				// Entering amount entry: clears the transaction type, leaves pay mode and sets
				// count to 0 before initView builds the panel.
				Helper.transType = "";
				isPay = false;
				count = 0;
				posLayout.setVisibility(View.VISIBLE);
				business.setVisibility(View.GONE);
				navigationBar.setVisibility(View.VISIBLE);
				initView();
			}
		});
		
	}
	
	/**
	 * 关闭软键盘输入法
	 */
	private void closeInputMethold() {
		 // Hides the keyboard only when some view has focus, because the window token comes from
		 // the focused view.
		 InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
			if (this.getCurrentFocus() != null)
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	/**
	 * 请求操作流水接口
	 */
	private void setOperationData() {
		// 获取系统时间
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Builds a URL-encoded parameter string that ends with '&'. It carries the current
		// Helper.function_id, device and user ids and the local time, and is sent through MyTask
		// to postbe.php. Callers must set Helper.function_id before calling.
		String date = sDateFormat.format(new Date());
		MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>date:" + date);

		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("act=postbe&");
		_stringBuffer.append("key=YOUR_POSTBE_KEY&");
		_stringBuffer.append("app_client=posmini_app&");
		_stringBuffer.append("app_platform=Android&");
		_stringBuffer.append("app_version=" + Helper.appVersion + "&");
		_stringBuffer.append("function_id=" + Helper.function_id + "&");
		_stringBuffer.append("id=" + Helper.getInstance().getMacAddress() + "&");// MAC地址
		_stringBuffer.append("uid=" + Helper.getInstance().getUserId() + "&");// 用户名
		_stringBuffer.append("model=" + Helper.getInstance().getDeviceStyle() + "&");// 手机型号
		_stringBuffer.append("channel=hiapk&");
		_stringBuffer.append("mail=&");
		_stringBuffer.append("date=" + date + "&");
		MyTask taskGet = new MyTask();
		taskGet.httpUrl = Helper.httpUpdateUrl + "postbe.php?";
		taskGet.myparams = _stringBuffer.toString();
		taskGet.execute();
	}
	/**
	 * Runs each time the activity returns to the front. It drops the signature bitmap and point
	 * list left by a previous signing screen, registers this activity as the reader listener
	 * again, and restores the panel that count says is showing.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		//销毁之前的签名
		if(MyView.cachebBitmap != null && !MyView.cachebBitmap.isRecycled()){
			MyView.cachebBitmap.recycle();
			MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>> pos order    MyView.cachebBitmap distoryBitmap");
		}

		if(null != MyView.list){
			MyView.list = null;
			System.gc();

			MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>>MyView.list size:"+MyView.list);
		}
		
		if(Helper.getInstance().getE_signatrueBitmap() != null){
			Helper.getInstance().setE_signatrueBitmap(null);
			System.gc();
		}

		//切换回本界面时，重设当前页面为deviceDao监听对象.
		if(_deviceDao !=null){
			_deviceDao.setDeviceListener(this);
		}

		// Back on amount entry: clears the amount if a finished or abandoned order asked for it.
		// It then refocuses the field and opens the keyboard after a 200 ms delay.
		if(count == 0){
			Helper.shouldQueryLimit = true;
			if (Helper.clearInputAmount) {
				getMoneyEditText.setText("");
				Helper.clearInputAmount = false;
			}
			getMoneyEditText.setFocusable(true);
			getMoneyEditText.setFocusableInTouchMode(true);
			getMoneyEditText.requestFocus();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override 
				public void run() { 
						InputMethodManager inputManager = (InputMethodManager) getMoneyEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
						inputManager.showSoftInput(getMoneyEditText, 0); 
				} 

			}, 200);
			accountInfoTextView.setText(Helper.getInstance().getUserName() + "(" + Helper.getInstance().getOperId() + ")");
		}else if (count == -1){
			if (Helper.merchantAbbrName.equals("")) {
				merchantNameTextView.setText(Helper.getInstance().getUserName());
			} else {
				merchantNameTextView.setText(Helper.merchantAbbrName);

			}
		}
		
		// Other screens may have changed Helper.function_id, so it is reset from pageId before the
		// visit is logged.
		Helper.function_id = pageId;
		setOperationData();
	}
	/*
	 * 刷卡器交易页面
	 */
	private void initOrderView() {
		// Builds the order confirmation panel. It is reached after key injection succeeds (count
		// 1) or from onActivityResult in pay mode. It hides the amount keyboard and logs page id
		// "pos00003".
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);   
		if (this.getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		
		navigationBar.setVisibility(View.VISIBLE);
		navTitleTextView = (TextView) findViewById(R.id.navText);
		navTitleTextView.setText("订单确认");

		navBackImg = (ImageButton) findViewById(R.id.navLeft);
		navBackImg.setVisibility(View.VISIBLE);
		navBackImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Pay mode goes back through dialogOK(8) to business selection. Otherwise it goes
				// back to amount entry with clearInputAmount false, so the typed amount is kept.
				if(isPay){		//支付返回为提示框
					dialogOK(8);
				}else{
					Helper.function_id = "pos00002";
					pageId = Helper.function_id;
					setOperationData();
					Helper.clearInputAmount = false;
					posLayout.setVisibility(View.VISIBLE);
					orderLayout.setVisibility(View.GONE);
					initView();
				}
				
			}
		});
		// The background is cut from reg_btn to the screen width minus 40 px and a tenth of the
		// screen height. On a 1080x1920 screen, for example, that is 1040 by 192.
		drawable = this.getResources().getDrawable(R.drawable.reg_btn);
		bitmapDrawable = (BitmapDrawable) drawable;
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(), mScreenWidth-40);
		bitmap = _ImageSplitter.x3Split(bitmap, mScreenHeight/10);
		bitmapDrawable = new BitmapDrawable(bitmap);
		orderAccountInfoTextView = (TextView) findViewById(R.id.order_content_account02);
		OrderIdTextview = (TextView) findViewById(R.id.order_content_order02);
		orderTansAmountTextvView = (TextView) findViewById(R.id.order_money);
		orderConfirmButton = (Button) findViewById(R.id.order_btPay);
		// In pay mode the order id and amount are filled later by handler code 110, which runs
		// after onActivityResult calls signIn.
		if(!isPay){		//支付不设置
			orderAccountInfoTextView.setText(Helper.getInstance().getUserName() + "(" + Helper.getInstance().getOperId() + ")");
			OrderIdTextview.setText(Helper.getInstance().get_orderId());
			orderTansAmountTextvView.setText(Helper.getInstance().get_orderAmount());
		}else{
			orderAccountInfoTextView.setText("示例商户");
		}
		// button 按钮的处理
		if (null != orderConfirmButton) {
			orderConfirmButton.setBackgroundDrawable(bitmapDrawable);
		}
		orderConfirmButton.setClickable(true);

		/**
		 * 确认交易的按钮监听
		 */
		orderConfirmButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Needs a reader inserted, a bound device number and a matching connection, in
				// that order. The button is disabled until the swipe result arrives, with a
				// 120-second operate timeout on the reader.
				if (Helper.hasSetIn) {//检测是否插入设备
					 if (Helper.getInstance().getBoundDeviceNum() == null) {
						showToast(_activity, "请绑定设备");
					 } else if (Helper.getInstance().getDeviceConnectionState()) {
							_deviceDao.setOperateTimeout(120);
							orderConfirmButton.setClickable(false);
							// Marks the amount for clearing, so amount entry starts empty after
							// this order.
							Helper.clearInputAmount = true;
							dialogRemind("正在请求刷卡，请稍候...");
							Helper.swipeCardTag = 0;

					} else{
						showToast(_activity, "设备不一致，请插入正确设备重试");
					}
						
					}
				else {
					showToast(_activity, "请插入设备");
				}

			}
		});
		Helper.function_id = "pos00003";
		pageId = Helper.function_id;
		setOperationData();
	}
	/*
	 * 密钥注入结果回调
	 */
	@Override
	public void notifyinjectKeys(int injectKeysStatus) {
		// Result of the injectKeys call made in handler code 110. Only success moves on, to the
		// order panel with count 1. Each failure code keeps the amount panel and shows a retry
		// toast.
		if(pDialog != null)
		{
			dialogDismiss();
		}
		switch (injectKeysStatus)
		{
		 case INJECT_SUCCESS:   
			 MyApplication.getInstance().sysout("DeviceListener.INJECT_SUCCESS s");
			 posLayout.setVisibility(View.GONE);
			 orderLayout.setVisibility(View.VISIBLE);
			 
			 count = 1;
			 // The order panel does not need the limit query that onCreate and onResume asked for.
			 Helper.shouldQueryLimit = false;
			 initOrderView();
		break;   
          
		 case INJECT_FAIL:
			 MyApplication.getInstance().sysout("DeviceListener.INJECT_FAIL ");
			 showToast(_activity, "生成订单失败，请重试");
		 break;   
          
		 case KEY_ERROR:
			 MyApplication.getInstance().sysout("DeviceListener.KEY_ERROR ");
			showToast(_activity, "生成订单失败，请重试");
		 break;   
		}
		
	}
	
	/*
	 * 请求刷卡结果回调
	 */
	@Override
	public void notifySwipeCard(int swipeCardStatus) {
		// Result of the swipe request started from the order panel. On success it opens
		// WaitingSwipeCardActivity with request code 2 and resets this screen to state -1. The
		// business panel is shown again later, in onActivityResult.
		if(pDialog != null)
		{
			dialogDismiss();
		}
		switch (swipeCardStatus) {
		case REQ_SWIPE_SUCCESS:
			if(isPay){
				// Helper.ordNo is the order number in pay mode and empty otherwise, so the waiting
				// screen can tell the two flows apart.
				Helper.ordNo = ordNo;
			}else{
				Helper.ordNo = "";
			}
			intent = new Intent();
			intent.setClass(_activity, WaitingSwipeCardActivity.class);
			startActivityForResult(intent, 2);
			//隐藏订单界面，回到业务选择状态
			orderLayout.setVisibility(View.GONE);
			count = -1;
			queryDeviceStatus(500);
			MyApplication.getInstance().sysout("REQ_SWIPE_SUCCESS");
			break;
		case SHOW_ORDER_FAIL:
			showToast(_activity, "请求刷卡失败，请重试");
			MyApplication.getInstance().sysout("REQ_SWIPE_FAIL");
			break;
		case ORDER_OVER_RANGE:
			showToast(this, "请求刷卡失败，请重试");
			MyApplication.getInstance().sysout("REQ_SWIPE_FAIL");
			break;
		case -2:
			showToast(_activity, "请求刷卡失败，请重试");
			MyApplication.getInstance().sysout("REQ_SWIPE_FAIL");
			break;
		case REQ_SWIPE_FAIL:
			showToast(_activity, "请求刷卡失败，请重试");
			MyApplication.getInstance().sysout("REQ_SWIPE_FAIL");
			break;
		case DEVICE_NOT_ACTIVE:
			showToast(_activity, "设备异常");
			MyApplication.getInstance().sysout("REQ_SWIPE_FAIL");
			break;
		}
	}
	/**
	 * Builds the amount entry panel. It wires the back arrow, the amount field with its cents
	 * formatter and the create-order button. It is called again on every entry to the panel, so
	 * each call adds another TextWatcher to the same EditText.
	 */
	private void initView() {
		
		navBackImg = (ImageButton) findViewById(R.id.navLeft);
		navBackImg.setVisibility(View.VISIBLE);
		
		navTitleTextView = (TextView) findViewById(R.id.navText);
		navTitleTextView.setText(this.getResources().getString(R.string.posTitle));
		navBackImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back from amount entry: logs page id "pos00012", returns to business selection,
				// marks the amount for clearing and sets count to -1.
				Helper.function_id = "pos00012";
				pageId = Helper.function_id;
				setOperationData();
				closeInputMethold();
				posLayout.setVisibility(View.GONE);
				business.setVisibility(View.VISIBLE);
				navigationBar.setVisibility(View.GONE);
				Helper.clearInputAmount = true;
				initBusinessView();
				count = -1;
			}
		});
		
		btPosConfirm = (Button) findViewById(R.id.pos_btPay);
		accountInfoTextView = (TextView) findViewById(R.id.pos_content_account02);
		getMoneyEditText = (EditText) findViewById(R.id.pos_content_getMoney);
		// Number input gives only digits, so the decimal point always comes from the watcher
		// below.
		getMoneyEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		accountInfoTextView.setText(Helper.getInstance().getUserName() + "(" + Helper.getInstance().getOperId() + ")");
		if (Helper.clearInputAmount) {
			getMoneyEditText.setText("");
			Helper.clearInputAmount = false;
		}
		getMoneyEditText.setFocusable(true);
		getMoneyEditText.setFocusableInTouchMode(true);
		getMoneyEditText.requestFocus();
		Timer timer = new Timer();
		  timer.schedule(new TimerTask() {

			  @Override 
			  public void run() { 
					InputMethodManager inputManager = (InputMethodManager) getMoneyEditText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
					inputManager.showSoftInput(getMoneyEditText, 0); 
			  } 

		  }, 200);
		// Keeps the field as an amount with two decimals: typed digits shift in from the right as
		// cents. Here count is the callback's count of inserted characters, which hides the field
		// of the same name. 0 means a deletion and 1 means one typed digit.
		getMoneyEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
					String s01 = s.toString();
					MyApplication.getInstance().println(s01);
					// Deletion moves the point one place left to keep two decimals. For example,
					// "54.2" becomes "5.42", "5.4" becomes "0.54", "0.5" becomes "0.05", and "0.0"
					// clears the field.
					if (count == 0){//删除状态
						
						if(s01.length() == 8 && s01.substring(6,7).equals(".")){
							StringBuffer sb = new StringBuffer("");
							sb = sb.append(s01.substring(0,5));
							sb.append(".");
							sb.append(s01.substring(5,6)).append(s01.substring(7));
							String s05 = sb.toString();
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
							
						}else if(s01.length() == 7 && s01.substring(5,6).equals(".")){
							StringBuffer sb = new StringBuffer("");
							sb = sb.append(s01.substring(0,4));
							sb.append(".");
							sb.append(s01.substring(4,5)).append(s01.substring(6));
							String s05 = sb.toString();
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
							
						}else if(s01.length() == 6 && s01.substring(4,5).equals(".")){
							StringBuffer sb = new StringBuffer("");
							sb = sb.append(s01.substring(0,3));
							sb.append(".");
							sb.append(s01.substring(3,4)).append(s01.substring(5));
							String s05 = sb.toString();
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
						}else if(s01.length() == 5 && s01.substring(3,4).equals(".")){
							StringBuffer sb = new StringBuffer("");
							sb = sb.append(s01.substring(0,2));
							sb.append(".");
							sb.append(s01.substring(2,3)).append(s01.substring(4));
							String s05 = sb.toString();
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
						}else if(s01.length() == 4 && s01.substring(2,3).equals(".")){
							StringBuffer sb = new StringBuffer("");
							sb = sb.append(s01.substring(0,1));
							sb.append(".");
							sb.append(s01.substring(1,2)).append(s01.substring(3));
							String s05 = sb.toString();
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
						}else if(s01.length() == 3 && s01.substring(1,2).equals(".") && !s01.startsWith("0")){
							StringBuffer sb = new StringBuffer("");
							sb.append("0.");
							sb.append(s01.substring(0,1));
							sb.append(s01.substring(2,3));
							String s05 = sb.toString();
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
						}else if(s01.length() == 3 && s01.startsWith("0.") && !s01.equals("0.0")){
							StringBuffer sb = new StringBuffer("");
							sb.append("0.0");
							sb.append(s01.substring(2,3));
							String s05 = sb.toString();
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
						}else if(s01.length() == 3 && s01.equals("0.0")){
							System.out.println("yes06");
							getMoneyEditText.setText("");
							
						}
					}else if(count == 1){//录入状态
						//1
						if(s.length() == 1){
							String s02 = "0.0"+s01;
							getMoneyEditText.setText(s02);
							getMoneyEditText.setSelection(s02.length());
						}else if(s01.length() == 5 && s01.startsWith("0.0")){		//0.054
							String s02 = s01.substring(3);		//54
							String s03 = "0."+s02;
							getMoneyEditText.setText(s03);
							getMoneyEditText.setSelection(s03.length());
						}else if(s01.length() == 5 && s01.startsWith("0.")){		//0.542
							String s02 = s01.substring(2);		//542
							String s03 = s02.substring(0, 1);		//5
							String s04 = s02.substring(1);		//42
							String s05 = s03 +"."+ s04;
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
							
							//1
						}else if(s01.length() == 5 && s01.substring(1,2).equals(".")){
							StringBuffer sb = new StringBuffer("");
							sb = sb.append(s01.substring(0,1));
							sb = sb.append(s01.substring(2,3));
							sb.append(".");
							sb.append(s01.substring(3));
							String s05 = sb.toString();
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
							//12
						}else if(s01.length() == 6 && s01.substring(2,3).endsWith(".")){
							StringBuffer sb = new StringBuffer("");
							sb = sb.append(s01.substring(0,2));
							sb = sb.append(s01.substring(3,4));
							sb.append(".");
							sb.append(s01.substring(4));
							String s05 = sb.toString();
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
							//123
						}else if(s01.length() == 7 && s01.substring(3,4).endsWith(".")){
							StringBuffer sb = new StringBuffer("");
							sb = sb.append(s01.substring(0,3));
							sb = sb.append(s01.substring(4,5));
							sb.append(".");
							sb.append(s01.substring(5));
							String s05 = sb.toString();
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
							//1234
						}else if(s01.length() == 8 && s01.substring(4,5).endsWith(".")){
							StringBuffer sb = new StringBuffer("");
							sb = sb.append(s01.substring(0,4));
							sb = sb.append(s01.substring(5,6));
							sb.append(".");
							sb.append(s01.substring(6));
							String s05 = sb.toString();
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
							//12345
						}else if(s01.length() == 9 && s01.substring(5,6).endsWith(".")){
							StringBuffer sb = new StringBuffer("");
							sb = sb.append(s01.substring(0,5));
							sb = sb.append(s01.substring(6,7));
							sb.append(".");
							sb.append(s01.substring(7));
							String s05 = sb.toString();
							getMoneyEditText.setText(s05);
							getMoneyEditText.setSelection(s05.length());
						}
					}
				}
				
	            
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
				
				public void afterTextChanged(Editable s) { }

				});
		
				drawable = this.getResources().getDrawable(R.drawable.reg_btn);
				bitmapDrawable = (BitmapDrawable) drawable;
				bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(), mScreenWidth-40);
				bitmap = _ImageSplitter.x3Split(bitmap, mScreenHeight/10);
				bitmapDrawable = new BitmapDrawable(bitmap);
				// button 按钮的处理
				if (null != btPosConfirm) {
					btPosConfirm.setBackgroundDrawable(bitmapDrawable);
				}
				btPosConfirm.setClickable(true);

				/**
				 * 生成订单的按钮监听
				 */
				btPosConfirm.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Rejects an empty field, then any amount below 0.10. It then makes the
						// same reader checks as the order button before it stores the amount in
						// Helper and calls signIn.
						String getMoneyString = getMoneyEditText.getText().toString();
						if(getMoneyString == null || getMoneyEditText.getText().toString().length() == 0){
							dialogDismiss();
							showToast(_activity, "请输入金额");
						}
						else{		//正式逻辑
							float nowAmount = Float.valueOf(getMoneyString);
							if (nowAmount >= 0.1) {
								if (Helper.hasSetIn) {//检测是否插入设备
									 if (Helper.getInstance().getBoundDeviceNum() == null) {
										 showToast(_activity, "请绑定设备");
									 } else if (Helper.getInstance().getDeviceConnectionState()) {
										 // Disabled until dataReceived handles the signIn reply,
										 // which blocks a second order request while one is
										 // pending.
										 btPosConfirm.setClickable(false);
										 // 弹出框提示
										 dialogRemind("正在生成订单，请稍候...");
										 
										 Helper.getInstance().set_orderAmount(getMoneyString);
										 signIn();
										 
									 }else{
										dialogDismiss();
										showToast(_activity, "设备不一致，请插入正确设备重试");
									 }
								}
								else {
									dialogDismiss();
									showToast(_activity, "请连接刷卡器");
								}
								
							} else {
								dialogDismiss();
								showDialogOK(_activity, "金额最小为0.10元", 2);
							}
						}
						
					}
				});

	}
	/**
	 * 签到并生成订单
	 */
	private void signIn() {
		// Posts CustId and the bound device number as JSON to action/trade/signIn. Request id 1
		// sends the reply to the first branch of dataReceived, which leads to handler code 110.
		Helper.httpTag = 8;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"MtId\":\"");
		_stringBuffer.append(Helper.getInstance().getBoundDeviceNum());
		_stringBuffer.append("\"}");
	
		Log.i("VSC", "signIn() ------" + "\n " + _stringBuffer.toString());
		_activity.sendRequest(_stringBuffer.toString(), 1, "action/trade/signIn", Helper.httpPayUrl, "post");
	}

	/**
	 * Maps each reply to a handler code by request id: 1→110, 4→5, 5→6, 6→8, 7→9. In every branch
	 * an "error" or "timeOut" entry comes first and becomes code 0 with its text. RespCode "000"
	 * stores the map and posts the success code, "899" posts 15, and any other RespCode posts
	 * RespDesc. A null map or a missing RespCode gives a generic server-data error.
	 */
	@Override
	public void dataReceived(HashMap<String, String> _jsonData, int _msgId) {
		MyApplication.getInstance().println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>:  1");
		if (_msgId == 1) //生成小订单
		{
			
			// Re-enabled on every signIn reply, including failures, so the user can retry.
			if(btPosConfirm!=null)
			{
				btPosConfirm.setClickable(true);
			}
			if(_jsonData !=null){
				if(_jsonData.get("error") != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				}else if(_jsonData.get("timeOut") != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				}else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
							// Stored only on success. The field then keeps the last good response,
							// and an error reply cannot overwrite the data the handler reads.
							this._jsonData = _jsonData;
							Message msg = new Message();
							msg.what = 110;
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
				} else 
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			}else 
			{
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}

			
		} else if (_msgId == 4) //判断设备绑定状态
		{
			
			if(_jsonData !=null){
				if(_jsonData.get("error") != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				}else if(_jsonData.get("timeOut") != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				}else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
							this._jsonData = _jsonData;
							Message msg = new Message();
							msg.what = 5;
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
				} else 
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			}else 
			{
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}

			
		}else if (_msgId == 5) //绑定设备
		{
			
			if(_jsonData !=null){
				if(_jsonData.get("error") != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				}else if(_jsonData.get("timeOut") != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				}else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
							this._jsonData = _jsonData;
							Message msg = new Message();
							msg.what = 6;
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
				} else 
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			}else 
			{
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}

			
		}else if(6 == _msgId) 	//查询当前设备的额度
		{
			if(_jsonData !=null){
				if(_jsonData.get("error") != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				}else if(_jsonData.get("timeOut") != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				}else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
							this._jsonData = _jsonData;
							Message msg = new Message();
							msg.what = 8;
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
				} else 
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			}else 
			{
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}
		}else if(7 == _msgId) 	//查询用户信息
		{
			
			if(_jsonData !=null){
				if(_jsonData.get("error") != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				}else if(_jsonData.get("timeOut") != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				}else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
							this._jsonData = _jsonData;
							Message msg = new Message();
							msg.what = 9;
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
				} else 
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			}else 
			{
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Handles the OK choice of dialogs shown with an index. 100 exits the app, 6 sends the bind
	 * request, 7 starts the limit query after a successful bind, and 8 leaves an order for
	 * business selection.
	 */
	@Override
	public void dialogOK(int dialogIndex)
	{
		if (dialogIndex == 100) {
		
			MyApplication.getInstance().exit();
		} else if (dialogIndex == 6) {//确认绑定设备
		
			// Binding uses the inserted device number, not the bound one. Request id 5 sends the
			// reply to handler code 6.
			Helper.httpTag = 10;
			StringBuffer _stringBuffer = new StringBuffer();
			_stringBuffer.append("jsonStr=");
			_stringBuffer.append("{\"CustId\":\"");
			_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
			_stringBuffer.append(",\"MtId\":\"");
			_stringBuffer.append(Helper.getInstance().getDeviceNum());
			_stringBuffer.append("\"}");
		
			Log.i("VSC", "Bind() ------" + "\n " + _stringBuffer.toString());
			_activity.sendRequest(_stringBuffer.toString(), 5, "action/bind/bind", Helper.httpPayUrl, "post");
			_activity.dialogRemind("正在绑定，请稍候...");
		} else if (dialogIndex == 7) {	
			limitAmt();
		} else if (dialogIndex == 8) {
			// Full reset to business selection. It leaves pay mode, hides the order panel and the
			// keyboard, and marks the amount for clearing.
			Helper.function_id = "pos00012";
			pageId = Helper.function_id;
			setOperationData();
			count = -1;
			closeInputMethold();
			isPay = false;
			Helper.clearInputAmount = true;
			orderLayout.setVisibility(View.GONE);
			business.setVisibility(View.VISIBLE);
			navigationBar.setVisibility(View.GONE);
			initBusinessView();
			
		}
	}
	/**
	 * The back key follows count: from the order panel it goes to amount entry, or through
	 * dialogOK(8) in pay mode, and from amount entry it goes to business selection. Only state -1
	 * and other keys reach the default handling, which may close the activity. A handled back key
	 * returns true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (count == 1) {
				if(isPay){		//支付返回为提示框
					dialogOK(8);
				}else{
					Helper.function_id = "pos00002";
					pageId = Helper.function_id;
					setOperationData();
					count = 0;
					Helper.clearInputAmount = false;
					posLayout.setVisibility(View.VISIBLE);
					orderLayout.setVisibility(View.GONE);
					initView();
				}
				
			} else if(count == 0){
				Helper.function_id = "pos00012";
				pageId = Helper.function_id;
				setOperationData();
				count = -1;
				closeInputMethold();
				posLayout.setVisibility(View.GONE);
				business.setVisibility(View.VISIBLE);
				navigationBar.setVisibility(View.GONE);
				Helper.clearInputAmount = true;
				initBusinessView();
			}
			else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/**
	 * Runs when the screen started with request code 2 returns. Its switch is on resultCode only.
	 * Result 1 with extra "pay" true starts a pay-mode order with the returned ordNo and ordAmt.
	 * Result 2 shows a toast. Any other result, including cancellation, goes back to business
	 * selection.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 1:
			isPay = data.getBooleanExtra("pay", false);
			if(isPay){
				ordNo = data.getStringExtra("ordNo");
				ordAmt = data.getStringExtra("ordAmt");
				orderLayout.setVisibility(View.VISIBLE);
				business.setVisibility(View.GONE);
				// count is set to 1 before signIn, so the back key treats the screen as the order
				// panel while the order request is pending.
				count = 1;
				initOrderView();
				
				// 弹出框提示
				dialogRemind("正在生成订单，请稍候...");
				
				signIn();
			}
			break;
		case 2:
			showToast(_activity, "error");
			break;

		default:
			count = -1;
			business.setVisibility(View.VISIBLE);
			initBusinessView();
			Helper.function_id = "pos00012";
			pageId = Helper.function_id;
			setOperationData();
			break;
		}
	}
}
