package com.selrelia.android.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MyTask;
import com.selrelia.android.controller.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HtmlActivity extends CustomActivity{
	private String htmlUrl;
	private WebView webView;
	private String ordNo;//订单编号
	private String ordAmt;//订单金额
	private boolean canGoBack = false;
	private ProgressDialog pd;
	
	private Handler pdHandler = new Handler(){
		@Override  
        public void handleMessage(Message msg) {  
            super.handleMessage(msg);
            Log.i("VSC", "pdHandler");
            switch(msg.what){
            case 0:
            	if(pd != null){
            		pd.show();
            	}
            	break;
            case 1:
            	if(pd != null){
            		pd.hide();
            	}
            	break;
            }
        }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.html);
		htmlUrl = this.getIntent().getStringExtra("url");

		initView();
		if(this._deviceDao != null){
			this._deviceDao.setDeviceListener(this);
		}
		Helper.function_id = "pos00015";
		setOperationData();
	}

	private void initView(){
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);  
		pd.setMessage("正在加载页面，请稍候……");
		pdHandler.sendEmptyMessage(0);
		webView = (WebView)this.findViewById(R.id.webView);
		webView.loadUrl(htmlUrl);
		webView.requestFocus();
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
	    webView.setWebChromeClient(new WebChromeClient(){  
	  
	        @Override  
	        public void onProgressChanged(WebView view, int newProgress) {  
	            super.onProgressChanged(view, newProgress);  
	        }  
	  
	        @Override  
	        public boolean onJsAlert(WebView view, String url, String message,  
	                final JsResult result) {  
	        	Log.i("VSC", "onJsAlert = "+url+"  "+message);
	            return super.onJsAlert(view, url, message, result);  
	        }  
	    });
		MyWebViewClient myWebViewClient = new MyWebViewClient();
		webView.setWebViewClient(myWebViewClient);
	}
	
	private class MyWebViewClient extends WebViewClient{

		public MyWebViewClient() {
			super();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.e("\tVSC", "shouldOverrideUrlLoading url = " + url);
			boolean status = true;
			if(url.length() > 8 && url.startsWith("hf://pay")){

				URLAnalysis urlsamley = new URLAnalysis();
				urlsamley.analysis(url);
				ordNo = urlsamley.getParam("orderno");
				ordAmt = urlsamley.getParam("amount");

				System.out.println("orderno = " + ordNo);
				System.out.println("amount = " + ordAmt);
				ordAmt =  String.format("%.2f",Double.parseDouble(ordAmt));
				Intent data = new Intent();
				data.putExtra("pay", true);
				data.putExtra("ordNo", ordNo);
				data.putExtra("ordAmt", ordAmt);
				if(Helper.hasSetIn){
					if(Helper.getInstance().getBoundDeviceNum() == null){
						showToast(_activity, "请绑定设备");
					}
					if(Helper.getInstance().getDeviceConnectionState()){//判断设备与绑定手机端设备信息是否一致
						Helper.getInstance().set_orderAmount(ordAmt);//支付流程的订单金额赋值给全局变量；
						setResult(1,data);
						finish();
				}else{
					dialogDismiss();
					showToast(_activity, "设备不一致，请插入正确设备重试");
				}
				}else {
					dialogDismiss();
					showToast(_activity, "请连接刷卡器");
			}
			}else if(url.startsWith("hf://back")){
				HtmlActivity.this.finish();
			}else{				
				if(url.equals(htmlUrl) || url.equals(htmlUrl+"/")){
					canGoBack = false;
				}else{
					canGoBack = true;
				}
				pdHandler.sendEmptyMessage(0);
				webView.loadUrl(url);
				status = false;
			}
			return status;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.e("VSC", " onPageStarted  " + url);
			pdHandler.sendEmptyMessage(0);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.e("VSC", " onPageFinished  " + url);
			pdHandler.sendEmptyMessage(1);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			pdHandler.sendEmptyMessage(1);
			Log.e("VSC", " onReceivedError");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		boolean status = true;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if(pd != null && pd.isShowing()){
				pd.hide();
			}
			if(canGoBack){
				if (webView != null && webView.canGoBack()) {  
					webView.goBack();
				} 
				else{
					if(pd != null){
						pd.dismiss();
					}
					finish();
				}
			}
			else{
				if(pd != null){
					pd.dismiss();
				}
				finish();
			}
		}else{
			status = super.onKeyDown(keyCode, keyEvent);
		}
		return status;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (pd != null) pd.dismiss();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(this._deviceDao != null){
			this._deviceDao.setDeviceListener(this);
		}
	}
	/**
	 * 发送操作信息
	 */

	private void setOperationData() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new java.util.Date());
		MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>date:" + date);
		StringBuffer _stringBuffer = new StringBuffer();
		// 接口类型
		_stringBuffer.append("act=postbe&");
		// key
		_stringBuffer.append("key=YOUR_APP_KEY&");
		// 报文类型
		_stringBuffer.append("app_client=posmini_app&");
		// 平台
		_stringBuffer.append("app_platform=Android&");
		// APP版本号
		_stringBuffer.append("app_version="
				+ com.HttpProcessor.Helper.appVersion + "&");
		// 功能ID
		_stringBuffer.append("function_id="
				+ com.HttpProcessor.Helper.function_id + "&");
		// Mac地址
		_stringBuffer.append("id="
				+ Helper.getInstance().getMacAddress() + "&");
		// 用户ID
		_stringBuffer.append("uid=" + Helper.getInstance().getUserId()
				+ "&");
		// 型号
		_stringBuffer.append("model="
				+ Helper.getInstance().getDeviceStyle() + "&");
		// channel
		_stringBuffer.append("channel=hiapk&");
		// 邮件地址
		_stringBuffer.append("mail=&");
		// 时间的格式是YYYY-MM-DD HH:MM:SS。
		_stringBuffer.append("date=" + date);

		MyTask taskGet = new MyTask();
		taskGet.httpUrl = com.HttpProcessor.Helper.httpUpdateUrl
				+ "postbe.php?";
		// 请求服务器
		taskGet.myparams = _stringBuffer.toString();
		taskGet.execute();

	}
	public class URLAnalysis {  
	    private Map<String, String> paramMap = new HashMap<String, String>();  
	    public void analysis(String url){  
	        paramMap.clear();  
	        if(!"".equals(url)){  
	            url = url.substring(url.indexOf('?') + 1);  
	            String[] paramaters = url.split("&");  
	              
	            for(String s: paramaters){  
	                String[] values = s.split("=", 2);  
	                paramMap.put(values[0], values.length > 1 ? values[1] : "");  
	            }  
	        }  
	    }  
	      
	    public String getParam(String name){  
	        return paramMap.get(name);  
	    }  
	}  

	@Override
	public void dataReceived(HashMap<String, String> _jsonData, int _msgId) {
		Message msg;
		
		MyApplication.getInstance().println(
				">>>>>>>>>>>>>>>>>>>>>>>>>>>>:  4");
		if (_msgId == 4) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {
					msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else if (_jsonData.get("timeOut") != null) {
					msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
						this._jsonData = _jsonData;
						msg = new Message();
						msg.what = 5;
						handler.sendMessage(msg);

					}else if(_jsonData.get("RespCode").equals("899")){
						// 登陆过期
						msg = new Message();
						msg.what = 15;
						handler.sendMessage(msg);
					}else {
						msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("RespDesc");
						handler.sendMessage(msg);
					}
				} else {
					msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			} else {
				msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}
		}else if(_msgId == 5){
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {
					msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else if (_jsonData.get("timeOut") != null) {
					msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
						this._jsonData = _jsonData;
						msg = new Message();
						msg.what = 6;
						handler.sendMessage(msg);

					}else if(_jsonData.get("RespCode").equals("899")){
						// 登陆过期
						msg = new Message();
						msg.what = 15;
						handler.sendMessage(msg);
					}else {
						msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("RespDesc");
						handler.sendMessage(msg);
					}
				} else {
					msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			} else {
				msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}
		}
	}
	@Override
	public void dialogOK(int dialogIndex) {
		if(dialogIndex == 100){
			MyApplication.getInstance().exit();
		}else if (dialogIndex == 6) {
			Helper.httpTag =  10;
			StringBuffer _stringBuffer = new StringBuffer();
			_stringBuffer.append("jsonStr=");
			_stringBuffer.append("{\"CustId\":\"");
			_stringBuffer.append(Helper.getInstance().getCustId()+"\"");
			_stringBuffer.append(",\"MtId\":\"");
			_stringBuffer.append(Helper.getInstance().getDeviceNum());
			_stringBuffer.append("\"}");
			Log.i("VSC", "Bind() ------\n "+_stringBuffer.toString());
			_activity.sendRequest(_stringBuffer.toString(), 5, "action/bind/bind", Helper.httpPayUrl, "post");
			_activity.dialogRemind("正在绑定，请稍候...");
		}
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				_activity.dialogDismiss();
				_activity.showDialogOK(_activity, String.valueOf(msg.obj),
						2);
				break;
			case 15:
				_activity.dialogDismiss();
				_activity.showNeedLoginAgainDialog(_activity, "您长时间未使用，请重新登录", false);
				break;
			case 5:{
				_activity.dialogDismiss();
					MyApplication.getInstance().sysout("case 5case 5case 5case 5:"+_jsonData.get("BindStat"));
					String bindState = _jsonData.get("BindStat");
					if(bindState != null && bindState.length() > 0){
						if(bindState.equals("O")){
							showDialogOK(_activity, "当前设备已被他人绑定，请插入其他设备", 2);
						}else if(bindState.equals("N")){
							showDialogOK(_activity, "当前设备已经绑定，请插入其他设备", 2);
						}else if(bindState.equals("C")){
							showDialogOK(_activity, "当前设备已经解绑作废，请插入其他设备", 2);
						}else if(bindState.equals("K") || bindState.equals("U")){
							showDialogOKCancel(_activity, "该设备可以进行绑定，是否确认绑定该设备？", 6);
						}else if(bindState.equals("I")){
							showDialogOK(_activity, "设备未初始化密钥，请插入其他设备", 2);
						}
				}
			} 
				break;
			case 6:
				_activity.dialogDismiss();
				showDialogOK(_activity, "设备绑定成功！", 7);
				Helper.getInstance().setBoundDeviceNum(Helper.getInstance().getDeviceNum());
				Helper.getInstance().setDeviceConnectionState(true);
		}
	}
};

}
