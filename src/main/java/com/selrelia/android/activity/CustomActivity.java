/*
 * Base screen that other activities extend. It combines three jobs: sending HTTP requests through
 * the shared processor and receiving the replies, showing confirm, OK, password and toast prompts
 * whose buttons report back through dialogOK or dialogCancel with an index, and reacting to
 * card-reader callbacks. Device callbacks drive a check sequence: the reported serial is compared
 * with the bound one, then the factory key is queried, then either the order id is checked or the
 * connection is marked good. Results go into static flags on LaunchActivity and Helper. Follow-up
 * work such as the bind query or the cancel notice is posted to myHandler by message code.
 */
package com.selrelia.android.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.DeviceListener;
import cn.welvimex.tech.api.impl.DeviceImpl;

import com.HttpProcessor.Helper;
import com.HttpProcessor.HttpProcessor;
import com.HttpProcessor.HttpRequestBlock;
import com.HttpProcessor.IhttpDataReceived;
import com.selrelia.android.controller.MyApplication;
import com.welmetro.IDialogDelegate;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses override dataReceived, dialogOK, dialogCancel and limitAmt to add screen-specific
 * behaviour; the device callbacks below are shared by every screen.
 */
public class CustomActivity extends Activity implements IhttpDataReceived, IDialogDelegate,DeviceListener {
	/**
	 * Self reference assigned in onCreate; the Handler and the device callbacks use it as the
	 * context for dialogs and toasts.
	 */
	CustomActivity _activity;
	AlertDialog okAndCancelDialog;
	AlertDialog okDialog;
	AlertDialog inputDialog ;
	/**
	 * Kept so showNeedLoginAgainDialog can dismiss the previous instance before showing a new one.
	 */
	AlertDialog needLoginAgainDialog;
	/**
	 * One progress-dialog slot; dialogRemind overwrites it, and dialogDismiss and the callbacks
	 * close whichever dialog it points to last.
	 */
	ProgressDialog pDialog = null;
	/**
	 * Static, so every screen shares the one device object created by the first activity after
	 * launch.
	 */
	public static DeviceDao _deviceDao;
	
	HashMap<String,String> _jsonData;
	/**
	 * Set to this in onCreate, so dialog buttons reach the subclass's overrides of dialogOK and
	 * dialogCancel.
	 */
	IDialogDelegate _delegate;
	/**
	 * One shared slot: each show call overwrites it, and a button reads it only when clicked, so
	 * it reports the index stored by the most recent show call.
	 */
	int _index;
	
	
	/**
	 * Built without a Looper argument, so it runs on the thread that created the activity.
	 * Callbacks post codes here: 1 checks a password, 2 starts the bind query, 3 shows the cancel
	 * notice, 4 re-enables the confirm button, 8 reports a successful unbind.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {		

			String inputPassword = null;
			switch (msg.what) {
	
			//密码验证
			case 1:
				// On a mismatch the prompt is shown again and cannot be cancelled, so the user is
				// asked repeatedly until the stored password is entered; arg1 carries the tag but
				// is not read here.
				inputPassword = (String) msg.obj;
				if(inputPassword == null || !inputPassword.equals(Helper.getInstance().getPwd()))
					_activity.showInputDialog(_activity, "密码错误，请重新输入", 1, false);
				break;
				
			//查询设备绑定关系
			case 2:
				queryBindStat();
			break;
					
			//操作取消提示
			case 3:
				// Index 102 has no action in the base dialogOK, so the dialog only informs unless
				// a subclass handles 102.
				showDialogOK(_activity, "操作取消！", 102);
			break;
			
			case 4:
			// Posted by every timeout, so the order confirm button becomes usable again after any
			// device timeout.
			if(PosActivity.orderConfirmButton!=null)PosActivity.orderConfirmButton.setClickable(true);
			showToast(_activity, "设备异常，请拔插重试");
			break;
		
			case 8:
				// Closes the spinner before the success notice; index 4 reaches dialogOK when the
				// user confirms.
				dialogDismiss();
				_activity.showDialogOK(_activity, "解绑成功！", 4);
			break;
			
			default:
			break;
			}
		}
	};
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any content is set, which is why it comes before subclasses call
		// setContentView after super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //不显示标题栏
		
		MyApplication.getInstance().addActivity(this);     //把这个activity添加到列表中，在退出程序的时候，全部销毁。
		_delegate = this;
	    Helper.isAppOnBackground = false;  //默认不置为后台
		_activity = this;
		// The shared helper always points at the most recently created screen, not necessarily the
		// one in front.
		Helper.getInstance().setContext(this);   //将全局变量的上下文设置为当前的上下文
		// Only the first screen after launch creates the device object and registers itself as
		// listener; the flag is then cleared, so later screens reuse the static instance and the
		// callbacks keep arriving at that first screen.
		if(LaunchActivity.isfirstActivity){   //LaunchActivity调用的第一个界面所设置，也就是设备连接的状态同步
			_deviceDao = new DeviceImpl(_activity);    
			_deviceDao.setDeviceListener(this);   //将底部返回的设备状态值，通知每个页面
		}
		LaunchActivity.isfirstActivity = false;
	}

	
	/**
	 * Spinner that cannot be cancelled by the user; it stays until dialogDismiss or a device
	 * callback closes it, for example after a key query or a timeout.
	 */
	protected void dialogRemind(String noticeString){
		  pDialog = new ProgressDialog(CustomActivity.this);
          pDialog.setCancelable(false);
		  pDialog.setMessage(noticeString);
		  pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		  pDialog.show();
	}

	/**
	 * url is passed as the method name, meaning the action path, and strHttpUrl is the base
	 * address. The reply is delivered to this activity's dataReceived with the same msgId, for
	 * example 4 for the bind query.
	 */
	protected void sendRequest(String params, int msgId,String url, String strHttpUrl,String method) {

		HttpProcessor httpProcessor = HttpProcessor.getInstance(); 
		HttpRequestBlock httpRequestBlock = new HttpRequestBlock();
		httpRequestBlock.setRequestParamString(params);
		httpRequestBlock.setDelegate(this);
		httpRequestBlock.setMethodName(url);  //传递action
		httpRequestBlock.setMsgId(msgId);
		httpRequestBlock.setHttpUrlString(strHttpUrl);
		httpRequestBlock.setHttpMethod(method); // get or post

		// 加入请求
		httpProcessor.addHttpRequest(httpRequestBlock);    //添加请求报文到HttpProcessor类
	}
	
	/**
	 * Does nothing when no spinner was ever created; the reference is kept afterwards, so later
	 * calls dismiss the same dialog again.
	 */
	protected void dialogDismiss(){
		if(pDialog != null){
			pDialog.dismiss();
		}
	}
	
	
	/**
	 * Empty in the base class; subclasses override it and branch on the msgId they passed to
	 * sendRequest.
	 */
	@Override
	public void dataReceived(HashMap<String,String> _jsonData, int _msgId) {	
	//接收底层app的返回值的业务处理，子类重写
	}


	@Override
	public void dataReceived(Bitmap bitmap, int _msgId) {

	}
	

	//按下返回按钮的弹出框
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { // 捕捉返回键
		// Consumes the back key instead of closing the screen and asks for confirmation with index
		// 100, which dialogOK turns into an app exit.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			showDialogOKCancel(this,"是否退出应用程序？",100);
			return true;
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * Only index 100 acts here; other indices used in this class (4, 102, 1000, 1002) do nothing
	 * unless a subclass overrides this method.
	 */
	@Override
	public void dialogOK(int _index) {
	
		//如果是按后退键，就退出APP
		if(_index == 100)
		{
			MyApplication.getInstance().exit();
		}
	}

	@Override
	public void dialogCancel(int _index) {
	
	}
	
	public void showDialogOKCancel(Context context,String noticeText,int index) {
		_index = index;
		okAndCancelDialog = new AlertDialog.Builder(context)
				.setPositiveButton("是", new DialogInterface.OnClickListener() { // 是
			@Override
			public void onClick(DialogInterface dialog,int which) {
				// The delegate is informed before the dialog closes, so a handler that opens a new
				// dialog does it while this one is still showing.
				if(_delegate != null)
					_delegate.dialogOK(_index);
				dialog.dismiss();
			}
		}).setNegativeButton("否", new DialogInterface.OnClickListener() { // 否
			@Override
			public void onClick(DialogInterface dialog,int which) {
				_delegate.dialogCancel(_index);
				dialog.dismiss();
			}
		}).setCancelable(false).setTitle("提示").setMessage(noticeText).show();
	}

	/**
	 * Dismissing any earlier instance first keeps a single re-login prompt on screen when several
	 * failures arrive.
	 */
	public void showNeedLoginAgainDialog(Context context,String noticeText,boolean cancelable)
	{
		if(needLoginAgainDialog != null)
			needLoginAgainDialog.dismiss();
		needLoginAgainDialog = new AlertDialog.Builder(context).setPositiveButton("确定", new DialogInterface.OnClickListener() { // 是
			@Override
			public void onClick(DialogInterface dialog,int which) {
				// Sets the flag before starting LoginActivity so the login screen can see that it
				// was opened for a forced re-login.
				Helper.needLoginAgain = true;   //调转到登录界面
				Intent intent = new Intent();		
	        	intent.setClass(CustomActivity.this, LoginActivity.class);
	        	startActivity(intent);
			}
		}).setCancelable(cancelable).setTitle("提示").setMessage(noticeText).show();
	}
	
	
	
		/**
		 * The password check is not done in the click handler; the text goes to myHandler as
		 * message 1, which shows this prompt again if the text is wrong.
		 */
		public void showInputDialog(Context context,String noticeText,final int tag,boolean cancelable) {
		
		// Password input type hides the typed characters.
		final EditText inputPassword = new EditText(this);
		inputPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);// 以密码格式显示
		 inputDialog = new AlertDialog.Builder(context).setIcon(android.R.drawable.ic_dialog_info).setView(inputPassword)
		             .setPositiveButton("确定", new DialogInterface.OnClickListener() { 
		        	 @Override
						public void onClick(DialogInterface dialog,int which) {
							
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = tag;
							msg.obj = inputPassword.getText().toString();
							myHandler.sendMessage(msg);
						}
					})
		             .setCancelable(cancelable).setTitle("提示").setMessage(noticeText).show();
	}
		
		
		
	/**
	 * Single-button notice; the button reports the stored index through the delegate, so a
	 * subclass decides what happens after confirmation.
	 */
	public void showDialogOK(Context context,String noticeText,int index) {
		_index = index;
		okDialog = new AlertDialog.Builder(context)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					_delegate.dialogOK(_index);
					dialog.dismiss();
				}
			}).setCancelable(false).setTitle("提示").setMessage(noticeText).show();
		}
	/**
	 * Same as the overload above, with a caller-supplied title instead of the fixed one.
	 */
	public void showDialogOK(Context context,String noticeText,String title,int index) {
		_index = index;
		okDialog = new AlertDialog.Builder(context)
			.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					_delegate.dialogOK(_index);
					dialog.dismiss();
				}
			}).setCancelable(false).setTitle(title).setMessage(noticeText).show();
		}
	
	
	/**
	 * One reused toast, so rapid messages replace the text on screen instead of queueing behind
	 * each other.
	 */
	private Toast mToast;
	public void showToast(Context context, String noticeText)
	{
		// Null context or text is ignored quietly.
		if(context == null || noticeText == null)
			return;
		// The toast is bound to the context passed on the first call; later calls reuse it even
		// when given another context.
		if(mToast == null){
			mToast = Toast.makeText(context,noticeText,Toast.LENGTH_SHORT);
		}else {
			mToast.setText(noticeText);
			mToast.setDuration(Toast.LENGTH_SHORT);
		}
		mToast.show();

	}
	public void cancelToast()
	{
		if(mToast!=null)
		{
			mToast.cancel();
		}
	}

	
	//查询绑定关系的Http请求接口
	private void queryBindStat(){
		// Tag 9 marks the pending HTTP call as the bind-status query. The body is form-style JSON:
		// with cust id C1 and device number SN9 it reads jsonStr={"CustId":"C1","MtId":"SN9"}.
		Helper.httpTag = 9;   //查询绑定关系
		StringBuffer _stringBuffer =new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId()+"\"");
		_stringBuffer.append(",\"MtId\":\"");
		_stringBuffer.append(Helper.getInstance().getDeviceNum());
		_stringBuffer.append("\"}");
		Log.i("VSC", "queryBindStat() ------\n "+_stringBuffer.toString());
		// Sent as POST with msgId 4, so the reply reaches dataReceived(map, 4).
		_activity.sendRequest(_stringBuffer.toString(),4,"action/query/queryBindStat", Helper.httpPayUrl, "post");  //设置好传递的字符串与网页地址action
	}
	//***********************以下函数是底层返回值接口的处理**************************************//
	@Override
	public void notifyAmountShow(boolean is_amount_ok) {
		MyApplication.getInstance().sysout("notifyAmountShow:"+is_amount_ok);
	}


	@Override
	public void notifyCardNo(String cardNo) {
		MyApplication.getInstance().sysout("notifyCardNo:"+cardNo);
	}

	//设备SN的获取，如果当前app已绑定设备，则查看和该账户绑定的SN
	@Override
	public void notifyDeviceSN(String deviceNum) {
		// The serial is stored first, so queryBindStat can send it if no bound number exists yet.
		MyApplication.getInstance().sysout("notifyDeviceSN:"+deviceNum);
		Helper.getInstance().setDeviceNum(deviceNum);  //存储设备的SN
		
		// With no bound device, or a matching one, the check continues with a factory-key query
		// answered in notifyQueryKey; a different device stops the check with a notice using index
		// 1000.
		if(Helper.getInstance().getBoundDeviceNum() == null || "".equals(Helper.getInstance().getBoundDeviceNum())){
			_deviceDao.queryKey(DeviceDao.FACTORY_KEY, 1); 
		}else{
			if(deviceNum.equals(Helper.getInstance().getBoundDeviceNum())){
				_deviceDao.queryKey(DeviceDao.FACTORY_KEY, 1); 
				MyApplication.getInstance().println("********************");
			}else{
				if(pDialog != null){
					dialogDismiss();
				}
				_activity.showDialogOK(_activity, "插入的设备不是该账户所绑定的设备", 1000);
			}
		}
		
	}

	
	//交易过程中设备状态返回值的处理
	@Override
	public void notifyDeviceStatus(int status) {
		switch (status) {
		case DEVICE_NOT_ACTIVE:  //设备状态未激活
			// The count only grows, so the toast appears just when this increment makes it 1;
			// later not-active reports are only logged.
			LaunchActivity.deviceNotActive++;
			if(LaunchActivity.deviceNotActive == 1){
				// 提示框提示
				showToast(_activity,"设备未激活,无法操作");
			}
			MyApplication.getInstance().sysout("DEVICE_NOT_ACTIVE");
			break;
		case TRANSACTION_COMPLETED: //交易完成
			MyApplication.getInstance().sysout("TRANSACTION_COMPLETED");
			// Asks for the transaction data and clears the flag that keeps the queryDeviceStatus
			// loop running.
			_deviceDao.reqTransactionData();
			LaunchActivity.shouldCheckDeviceState = false;  //关闭循环线程
			break;

		case SHOW_AMOUNT_SUCCESS: //显示交易金额成功
			MyApplication.getInstance().sysout("SHOW_AMOUNT_SUCCESS");
			break;
		case WAIT_SWIPE: //请刷卡或插卡
			MyApplication.getInstance().sysout("WAIT_SWIPE");
			break;
		case SWIPE_SUCCESS: //磁条卡读取成功
			MyApplication.getInstance().sysout("SWIPE_SUCCESS");
			// The card number arrives later through notifyCardNo.
			_deviceDao.reqCardNo();
			break;
		case PASSWORD_COMPLETED:
			break;
		case USER_CANCEL: //刷卡过程取消
			MyApplication.getInstance().sysout("USER_CANCEL:"+LaunchActivity.isCheckOk);
			// Acts only while the device is marked connected: stops the order check and the status
			// loop, and shows the cancel notice through message 3.
			if(Helper.getInstance().getDeviceConnectionState()){
				LaunchActivity.shouldCheckOrder = false;
				LaunchActivity.shouldCheckDeviceState = false;
				Message msg = new Message();
				msg.what = 3;
				myHandler.sendMessage(msg);
			}
			break;
		case LOW_POWER: //电量不足，无法进行后续交易
			// Same first-time-only rule as the not-active counter; the notice uses index 1002.
			LaunchActivity.deviceLowPowerCount++;
			if(LaunchActivity.deviceLowPowerCount == 1){
				showDialogOK(_activity, "posmini电量不足，无法继续操作！", 1002);
			}
			MyApplication.getInstance().sysout("LOW_POWER");
			break;
		case DEVICE_IDLE: //设备在空闲状态
			MyApplication.getInstance().sysout("DEVICE_IDLE");
			break;
		case SWIPE_FAIL: //磁条卡读取失败，请重试
			MyApplication.getInstance().sysout("SWIPE_FAIL");
			// The reset result comes back in notifyResetMagcardReader.
			_deviceDao.resetMagcardReader();
			break;
		case DEVICE_EXCEPTION: 
			MyApplication.getInstance().sysout("DEVICE_EXCEPTION");
			break;
		default: //设备异常，请重试
			// Any status not listed above is treated as a device error.
			showToast(_activity, "设备异常，请重试");
			break;

		}
	}

	@Override
	public void notifyDeviceVersion(String version) {
		MyApplication.getInstance().sysout("notifyDeviceVersion:"+version);
	}


	@Override
	public void notifyEncryptMsg(String encryptedMsg) {
		MyApplication.getInstance().sysout("notifyEncryptMsg:"+encryptedMsg);
	}


	@Override
	public void notifyException(int exception) {
		MyApplication.getInstance().sysout("notifyException:"+exception);
	}

	
	//设备插拔及连接状态的处理
	@Override
	public void notifyHeadSetState(int headsetstatus) {
		switch (headsetstatus) {
		//设备连接
		case DEVICE_CONNECTED:
			MyApplication.getInstance().sysout("DEVICE_CONNECTED:");
			break;
		//设备插入成功
		case DEVICE_HEAD_IN:
			MyApplication.getInstance().sysout("DEVICE_HEAD_IN:");
			// The self-check spinner shown here is closed later by the key-query result, a timeout
			// or unplugging.
			Helper.hasSetIn = true;
			dialogRemind("设备自检中，请稍后...");
			break;
		//设备拔出
		case DEVICE_HEAD_OUT:
			// Unplugging re-enables the confirm button, clears the inserted flag, closes any
			// spinner and marks the device disconnected.
			if(PosActivity.orderConfirmButton!=null)PosActivity.orderConfirmButton.setClickable(true);
			MyApplication.getInstance().sysout("DEVICE_HEAD_OUT:");
			showToast(_activity, "设备拔出");
			Helper.hasSetIn = false;
			if(pDialog != null)_activity.dialogDismiss();
			Helper.getInstance().setDeviceConnectionState(false);
			break;
		//设备请求连接超时
		case REQ_CONNECT_TIMEOUT:
			MyApplication.getInstance().sysout("REQ_CONNECT_TIMEOUT:");
			showToast(_activity, "设备异常，请重试");
			if(pDialog != null){
				pDialog.dismiss();
			}
			break;
		default:
			showToast(_activity, "设备异常，请重试");
			MyApplication.getInstance().sysout("default notifyHeadSetState timeout default notifyHeadSetState timeout ");
			break;
		}
		
	}


	@Override
	public void notifyKvc(int keyindex, int keytype, String kvc) {
		MyApplication.getInstance().sysout("come in customactivity notyfykc");
		
	}


	@Override
	public void notifyOrderAmount(double amount) {
		
	}

	
	
	@Override
	public void notifyOrderId(String orderId) {
		MyApplication.getInstance().println("orderId: "+orderId);

		
		if(pDialog != null){
			pDialog.dismiss();   //去除进度条
		}
		
		// The id is checked only during a payment check. It passes if it equals either the payment
		// order id or the refund order id; a pass marks the device connected and asks for its
		// status, while null or any other id marks the check as failed.
		if(LaunchActivity.shouldCheckOrder){   //支付过程中的订单查询
			if(orderId == null){      
				LaunchActivity.isCheckOk = false;
				Helper.getInstance().setDeviceConnectionState(false);
				showToast(_activity, "订单不一致");
			}else{
			
				if(orderId.equals(Helper.getInstance().get_orderId()) || orderId.equals(Helper.getInstance().getRefundOrderId())){
					showToast(_activity, "设备正常");
					Helper.getInstance().setDeviceConnectionState(true);
					_deviceDao.reqDeviceStatus();
					LaunchActivity.isCheckOk = true;
				}else{
					LaunchActivity.isCheckOk = false;
					Helper.getInstance().setDeviceConnectionState(false);
					MyApplication.getInstance().println(">>>orderId:"+orderId+";sys_wrong_order");
					showToast(_activity, "订单不一致");
				}
			}
		}
	}

	//*****************************************************************************

	// 查询设备钥匙的返回值
	@Override
	public void notifyQueryKey(int keytype, int keyindex, boolean success) {
		MyApplication.getInstance().println("notifyKeyExist:"+keytype+":: "+success);  
		
	    //如果该设备无钥匙
		if(!success){
			if(pDialog != null){
				pDialog.dismiss();
			}
			switch (keytype) {
			case DeviceDao.FACTORY_KEY: 					//查询无 出厂密钥
				LaunchActivity.isCheckOk = false;
				showToast(_activity, "设备无出场密钥");
				break;
			case DeviceDao.PIN_KEY:    					//查询无 PIN密钥
				LaunchActivity.isCheckOk = false;
				showToast(_activity, "设备无pin密钥");
				break;
			case DeviceDao.PACKAGE_KEY: 					//查询无 PACKAGE_KEY密钥
				LaunchActivity.isCheckOk = false;
				showToast(_activity, "设备无PACKAGE_KEY密钥");
				break;
			default:
				break;
			}
			
		}else{
			
			//查询有 出厂密钥
			switch (keytype) {
			case DeviceDao.FACTORY_KEY:
				MyApplication.getInstance().println("notifyKeyExist: "+success+">>>>>>>>>shouldCheckOrder="+LaunchActivity.shouldCheckOrder);
				
				// Outside an order check, only the function page also requires a bound device;
				// other screens accept the device once the factory key exists.
				if(!LaunchActivity.shouldCheckOrder){
					MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>inFunctionPage:"+Helper.inFunctionPage+";>>>>>>Helper.getInstance().getBoundDeviceNum():"+Helper.getInstance().getBoundDeviceNum());
					
					//在Function界面下，会与绑定账号的信息进行比较
					if(Helper.inFunctionPage){
						if(Helper.getInstance().getBoundDeviceNum() != null && Helper.getInstance().getBoundDeviceNum().length() > 0){
							if(pDialog != null){
								dialogDismiss();
							}
							LaunchActivity.isCheckOk = true;
							Helper.getInstance().setDeviceConnectionState(true);
							// When a limit query is wanted, limitAmt runs instead of the success
							// toast; it is empty here, so a subclass supplies the query.
							if(Helper.shouldQueryLimit){
								limitAmt();
							}else{
								showToast(_activity, "设备正常");
							}	
						}else{
							// No bound device number is stored yet, so message 2 starts
							// queryBindStat on the handler.
							Message msg = new Message();   //如果没存储绑定的设备号，首先要绑定设备
							msg.what = 2;
							myHandler.sendMessage(msg);
						}
					}else{
						if(pDialog != null){
							dialogDismiss();
						}
						showToast(_activity, "设备正常");
						LaunchActivity.isCheckOk = true;
						Helper.getInstance().setDeviceConnectionState(true);
					}
					
				}else{
					// During an order check the device is asked for its order id, which
					// notifyOrderId compares.
					_deviceDao.reqOrderId();               //如果等于true就会去查询订单号
				}	
				break;
		
			default:
				// An existing key of any type other than factory is treated as a device error.
				if(pDialog != null){
					dialogDismiss();
				}
				showToast(_activity, "设备异常，请重试");
				MyApplication.getInstance().sysout("default:"+keytype+":"+success);
				break;
			}
		}
		
	}


	@Override
	public void notifyRequestUpgrade(boolean success) {
		MyApplication.getInstance().sysout("notifyResetDeviceStatus:"+success);
	}


	@Override
	public void notifyResetDeviceStatus(boolean success) {
		MyApplication.getInstance().sysout("notifyResetDeviceStatus:"+success);
		// Each failed reset requests another, so resets repeat until one succeeds.
		if(!success)_deviceDao.resetDeviceStatus();
	}


	@Override
	public void notifyResetMagcardReader(boolean success) {
		// Success still means the swipe failed, so the user is asked to swipe again; a failed
		// reset is retried.
		if(success){
			MyApplication.getInstance().sysout("notifyResetMagcardReader:success");
			showToast(_activity, "刷卡失败，请重试");
		}else{
			MyApplication.getInstance().sysout("notifyResetMagcardReader:failed");
			_deviceDao.resetMagcardReader();
		}
	}


	@Override
	public void notifySetOperateTimeout(boolean success) {
		// Called after the operation timeout was set; success starts the card swipe for a payment
		// when swipeCardTag is 0 or a refund when it is 1, and any other tag starts nothing.
		MyApplication.getInstance().sysout("notifySetOperateTimeout"+success);		
		if(PosActivity.orderConfirmButton!=null)PosActivity.orderConfirmButton.setClickable(true);
		if(success){					
			if(Helper.swipeCardTag == 0){
				String tempOrderId = Helper.getInstance().get_orderId();
				
				try {
					// Requires a non-null order id because getBytes is called on it. Since
					// Android's default charset is UTF-8, this round trip gives back the same
					// text.
					tempOrderId = new String(tempOrderId.getBytes(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				Helper.getInstance().set_orderId(tempOrderId);
				// Order info joins cust id, order id and amount with bars: C1, O77 and 1250 give
				// C1|O77|1250.
				String orderInfo = Helper.getInstance().getCustId()+"|"+Helper.getInstance().get_orderId()+"|"+Helper.getInstance().get_orderAmount();
				
				MyApplication.getInstance().sysout(Helper.getInstance().get_orderId()+":"+Helper.getInstance().get_orderAmount()+":"+orderInfo);
	  			_deviceDao.reqSwipeCard(Helper.getInstance().get_orderId(), Helper.getInstance().get_orderAmount(), orderInfo, 2, 3);
			}else if(Helper.swipeCardTag == 1){
				String tempOrderId = Helper.getInstance().getRefundOrderId();
				
				try {
					tempOrderId = new String(tempOrderId.getBytes(), "utf-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				
				Helper.getInstance().setRefundOrderId(tempOrderId);
			
				String orderInfo = Helper.getInstance().getCustId()+"|"+Helper.getInstance().getRefundOrderId()+"|"+Helper.getInstance().getRefundOrderAmt();
				
				MyApplication.getInstance().sysout(Helper.getInstance().getRefundOrderId()+":"+Helper.getInstance().getRefundOrderAmt()+":"+orderInfo);
				_deviceDao.reqSwipeCard(Helper.getInstance().getRefundOrderId(), Helper.getInstance().getRefundOrderAmt(), orderInfo, 2, 3);		
			}
		}else{
			// Failure closes the spinner and asks the user to retry.
			dialogDismiss();
			showToast(_activity, "请求刷卡失败，请重试");
		}
		
		
	}

	@Override
	public void notifySwipeCard(int status) {

		
	}
	
	
	//各种超时属性的判断
	@Override
	public void notifyTimeOutStatus(int status) {
		// Posted before the switch for every status, so each timeout re-enables the confirm button
		// and shows the device-error toast, even for the cases below that only log.
		Message msg = new Message();
		msg.what = 4;
		myHandler.sendMessage(msg);    //超时后会将界面设置为可点击
		switch (status) {

		// 请求检测订单号超时
		case REQ_QUERY_ORDERID_TIMEOUT:
			// This timeout only logs; the spinner is left showing.
			MyApplication.getInstance().sysout("REQ_QUERY_ORDERID_TIMEOUT");  
			break;
			
		case REQ_SN_TIMEOUT:       //请求SN超时
			if(pDialog != null){
				dialogDismiss();
			}

			MyApplication.getInstance().sysout("REQ_SN_TIMEOUT");
			break;
		case REQ_SWIPE_TIMEOUT:      //请求刷卡超时
			if(pDialog != null){
				dialogDismiss();
			}
			MyApplication.getInstance().sysout("REQ_SWIPE_TIMEOUT");
			break;

		case REQ_CLEAN_DEVICE_TIMEOUT:  //请求清除密钥超时
			if(pDialog != null){
				dialogDismiss();
			}
			MyApplication.getInstance().sysout("REQ_CLEAN_DEVICE_TIMEOUT");
			break;

		case REQ_KVC_TIMEOUT:    //设置kvc超时
			if(pDialog != null){
				dialogDismiss();
			}
			
			MyApplication.getInstance().sysout("REQ_KVC_TIMEOUT");
			break;

		case REQ_SET_KEY_TIMEOUT:        //设置密钥超时
			if(pDialog != null){
				dialogDismiss();
			}
			
			MyApplication.getInstance().sysout("REQ_SET_KEY_TIMEOUT");
			break;

		case REQ_ENCRYPT_TIMEOUT:         //密钥加密数据超时
			if(pDialog != null){
				dialogDismiss();
			}
			
			MyApplication.getInstance().sysout("REQ_ENCRYPT_TIMEOUT");
			break;

		case REQ_QUERY_KEY_TIMEOUT:               // 查询密钥超时
			if(pDialog != null){
				dialogDismiss();
			}
			
			MyApplication.getInstance().sysout("REQ_QUERY_KEY_TIMEOUT");
			break;

		case REQ_VERSION_TIMEOUT:              // 查询版本信息超时
			if(pDialog != null){
				dialogDismiss();
			}
			
			MyApplication.getInstance().sysout("REQ_VERSION_TIMEOUT");
			break;

		case REQ_QUERY_AMOUNT_TIMEOUT:      // 请求检测金额超时
			if(pDialog != null){
				dialogDismiss();
			}
			
			MyApplication.getInstance().sysout("REQ_QUERY_AMOUNT_TIMEOUT");
			break;

		
		case REQ_SET_TIMEOUT:         // 设置金额超时
			if(pDialog != null){
				dialogDismiss();
			}
			
			MyApplication.getInstance().sysout("REQ_SET_TIMEOUT");
			break;

		case QUERY_DEVICE_STATUS_TIMEOUT:     // 检测设备状态超时
			if(pDialog != null){
				dialogDismiss();
			}
			
			MyApplication.getInstance().sysout("QUERY_DEVICE_STATUS_TIMEOUT");
			break;

		case MAGCARD_TIMEOUT:                //刷卡超时
			if(pDialog != null){
				dialogDismiss();
			}
			
			MyApplication.getInstance().sysout("MAGCARD_TIMEOUT");
			break;
			
		case GET_CARD_NO_TIMEOUT:        // 获取卡号超时
			if(pDialog != null){
				dialogDismiss();
			}
			
			MyApplication.getInstance().sysout("GET_CARD_NO_TIMEOUT");
			
			break;
		case GET_TRANSACTION_DATA_TIMEOUT: 
			MyApplication.getInstance().sysout("GET_TRANSACTION_DATA_TIMEOUT");
			// The request is repeated instead of closing the spinner, so this timeout retries the
			// transaction-data request.
			_deviceDao.reqTransactionData();
			break;
		default:
			if(pDialog != null){
				dialogDismiss();
			}
			
			showToast(_activity, "设备异常，请重试");
			MyApplication.getInstance().sysout("DEFAULT_TIMEOUT");
			break;

		}
		
	}
	



	@Override
	public void notifyTransactionData(String transactionData) {

		
	}


	@Override
	public void notifyUpgradeException(int expt) {
		// Codes -1 to -3 are ignored; any other upgrade exception shows the error toast.
		switch (expt) {
		case -3:
		case -2:
		case -1:
			break;
			
		default:
			showToast(_activity, "设备异常，请重试");
		}
		
	}


	@Override
	public void notifyUpgradePercent(int percent) {
		// Only full completion is logged; intermediate percentages are ignored.
		if(percent == 100){
			MyApplication.getInstance().sysout("device update success");
		}
		
	}


	@Override
	public void notifyinjectKeys(int status) {

			
	}
	
	//循环查询设备状态，间隔不大于0时使用500毫秒
	public void queryDeviceStatus(final int time){
		// The flag is raised before the thread starts so the loop's first check passes. It is
		// cleared by TRANSACTION_COMPLETED or USER_CANCEL, which stops every loop started here. A
		// time of 0 or less gives a 500 ms interval.
		LaunchActivity.shouldCheckDeviceState = true;
		int tempTime = time;
		if(time <= 0){
			tempTime = 500;
		}
		final int delay = tempTime;
		new Thread(){
			public void run() {
				while(LaunchActivity.shouldCheckDeviceState){
					try {
						// Requests first and sleeps afterwards, so the first poll is immediate; an
						// interruption is only logged and polling goes on.
						_deviceDao.reqDeviceStatus();
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
		
	}
	


	/**
	 * Empty hook called from the factory-key check when Helper.shouldQueryLimit is set; subclasses
	 * override it.
	 */
	public void limitAmt(){
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Marks the app as in the background only if no process of this package is in the
		// foreground, so switching between the app's own screens does not set the flag.
		if(!isAppOnForeground()){
			Helper.isAppOnBackground = true;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	public boolean isAppOnForeground() {
	    // Returns a list of application processes that are running on the device
	     
	    ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	    // Processes are matched by this package name, which is the default process name for the
	    // app.
	    String packageName = getApplicationContext().getPackageName();
	     
	    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
	            .getRunningAppProcesses();
	    // A null process list is treated as not in the foreground.
	    if (appProcesses == null)
	        return false;
	     
	    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	        // The name of the process that this object is associated with.
	        if (appProcess.processName.equals(packageName)
	                && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
	            return true;
	        }
	    }
	    return false;
	}
}
