/*
 * Shows the sale receipt for a card payment. Merchant name, order id, customer id, merchant
 * number, card number, time and amount come from the launching Intent's extras, and the signature
 * image comes from Helper, where ESignatrueActivity stored it. On creation the screen sets
 * Helper.function_id and reports a page event to the server through MyTask. The send button
 * forwards every extra to SendActivity. The not-send button, and OK on the back-key dialog, finish
 * ESignatrueActivity, TradeConfirmActivity and this activity, so the whole payment flow closes.
 */
package com.selrelia.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MyTask;
import com.selrelia.android.controller.MyApplication;
import com.selrelia.android.method.ImageSplitter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EReceiptActivity extends CustomActivity {
	
	/** 商户名称文本视图 */
	private TextView merNameTextView;
	/** 订单编号文本视图  */
	private TextView ordIdTextView;
	/** 用户ID */
	private TextView custIdTextView;
	/** 商户号码文本视图  */
	private TextView mtIdTextView;
	/** 支付卡号文本视图  */
	private TextView cardNoTextView;
	/** 支付时间文本视图  */
	private TextView timeTextView;
	/** 支付金额文本视图  */
	private TextView ordAmtTextView;
	/** 输入签名图片   */
	private ImageView esignatureImageView;
	private ImageButton navBackImg;
	private TextView navTitleTextView;
	
	
	private ImageSplitter _ImageSplitter;
	private BitmapDrawable bitmapDrawable;
	private Drawable drawable;
	private Bitmap bitmap;
	private Button sendButton;
	private Button notSendButton;
	private Intent intent;
	
	/**
	 * Set to the newest instance in onCreate and returned by getActivity, so other screens can
	 * reach and finish it.
	 */
	private static Activity eReceptActivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before initView, which fills the text views from this Intent's extras.
		intent = this.getIntent();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		eReceptActivity = this;
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.e_receipt);
		_ImageSplitter = ImageSplitter.getInstance();
		
		initView();
		if(_deviceDao != null){
			_deviceDao.setDeviceListener(this);
		}
		// setOperationData reads the global Helper.function_id, so the page code must be assigned
		// before the call.
		Helper.function_id = "pos00018";
		setOperationData();
	}


	public static Activity getActivity(){
		return eReceptActivity;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Other activities register themselves with _deviceDao in their own onCreate, so this
		// screen takes the listener back each time it returns to the foreground.
		if(_deviceDao != null){
			_deviceDao.setDeviceListener(this);
		}
	}


	/**
	 *UI组件的初始话
	 */
	private void initView(){
		merNameTextView = (TextView) findViewById(R.id.merNameTextView);
		ordIdTextView = (TextView) findViewById(R.id.ordIdTextView);
		custIdTextView = (TextView) findViewById(R.id.custIdTextView);
		mtIdTextView = (TextView) findViewById(R.id.mtIdTextView);
		cardNoTextView = (TextView) findViewById(R.id.cardNoTextView);
		timeTextView = (TextView) findViewById(R.id.timeTextView);
		ordAmtTextView = (TextView) findViewById(R.id.ordAmtTextView);
		esignatureImageView = (ImageView) findViewById(R.id.esignatureImageView);
		
		merNameTextView.setText(intent.getStringExtra("merName"));
		ordIdTextView.setText(intent.getStringExtra("ordId"));
		// An empty Helper.ordNo selects the customer id held by Helper; otherwise the id passed in
		// the extras is shown.
		if(Helper.ordNo.equals("")){
			custIdTextView.setText(Helper.getInstance().getCustId());
		}else{
			custIdTextView.setText(intent.getStringExtra("custId"));
		}
		
		mtIdTextView.setText(intent.getStringExtra("mtId"));
		cardNoTextView.setText(intent.getStringExtra("cardNo"));
		timeTextView.setText(intent.getStringExtra("time"));
		ordAmtTextView.setText(intent.getStringExtra("ordAmt"));
		
		if(Helper.getInstance().getE_signatrueBitmap()!=null){
			Bitmap bitmap = Helper.getInstance().getE_signatrueBitmap();
			Matrix matrix = new Matrix();
			matrix.postScale(0.3f,0.3f); //长和宽放大缩小的比例
	        // Scales the image to 30% in both directions with filtering, so a 1000x400 signature
	        // becomes 300x120. The scaled result is a separate bitmap, and the one in Helper is
	        // not altered.
	        Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			esignatureImageView.setImageBitmap(dstbmp);
		}
		
		sendButton = (Button) findViewById(R.id.sendButton);
		notSendButton = (Button)findViewById(R.id.notSendButton);
		navTitleTextView  = (TextView) findViewById(R.id.navText);
		navTitleTextView.setText("签购单");
		navBackImg = (ImageButton) findViewById(R.id.navLeft);
		navBackImg.setVisibility(View.GONE);
		drawable = getResources().getDrawable(R.drawable.reg_btn);
		bitmapDrawable = (BitmapDrawable) drawable;
		// Both button backgrounds use a third of the screen width and a ninth of its height; a
		// 1080x1920 screen gives 360 and 213.
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(), Helper.getInstance().getScreenW()/3);
		bitmap = _ImageSplitter.x3Split(bitmap,Helper.getInstance().getScreenH()/9);
		bitmapDrawable = new BitmapDrawable(bitmap);
		
		if(sendButton!=null){
			sendButton.setBackgroundDrawable(bitmapDrawable);
		}
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intentToSend = new Intent(EReceiptActivity.this, SendActivity.class);
				// putExtras(Intent) copies all of this screen's extras, so SendActivity receives
				// the same receipt fields.
				intentToSend.putExtras(intent);
				startActivity(intentToSend);
			}
		});
		
		
		drawable = getResources().getDrawable(R.drawable.blue_btn);
		bitmapDrawable = (BitmapDrawable) drawable;
		// Reassigns the bitmap field, so after initView it holds the not-send background, and that
		// is the bitmap onDestroy recycles.
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(), Helper.getInstance().getScreenW()/3);
		bitmap = _ImageSplitter.x3Split(bitmap,Helper.getInstance().getScreenH()/9);
		bitmapDrawable = new BitmapDrawable(bitmap);
		
		if(notSendButton!=null){
			notSendButton.setBackgroundDrawable(bitmapDrawable);
		}
		
		notSendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Closes the signature and trade-confirm screens before this one, so the user
				// leaves the whole payment flow at once.
				ESignatrueActivity.getActivity().finish();
				TradeConfirmActivity.getActivity().finish();
				EReceiptActivity.this.finish();
			}
		});
	}


	@Override
	public void dialogOK(int dialogIndex) {
		// Index 1 belongs to the back-key dialog below; OK on it ends the flow the same way as the
		// not-send button.
		if(dialogIndex == 1){
			ESignatrueActivity.getActivity().finish();
			TradeConfirmActivity.getActivity().finish();
			EReceiptActivity.this.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back is consumed by returning true and only opens the confirmation dialog; every other
		// key keeps its default handling.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			showDialogOKCancel(eReceptActivity,"是否返回我的业务？",1);
		}else{
			result =  super.onKeyDown(keyCode, event);
		}
		return result;
	}


	/**
	 * 上报签购单界面的操作数据
	 */
	@SuppressLint("SimpleDateFormat")
	private void setOperationData(){
		
		SimpleDateFormat   sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new   Date());
		MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>date:"+date);
		// Parameters are joined as key=value pairs separated by "&", with the date last, and the
		// string is passed to MyTask as myparams along with the postbe.php address.
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("act=postbe&");
		_stringBuffer.append("key=POSTBE_KEY_PLACEHOLDER&");
		_stringBuffer.append("app_client=posmini_app&");
		_stringBuffer.append("app_platform=Android&");
		_stringBuffer.append("app_version="+ Helper.appVersion +"&");
		_stringBuffer.append("function_id="+Helper.function_id+"&");
		_stringBuffer.append("id="+Helper.getInstance().getMacAddress()+"&");
		_stringBuffer.append("uid="+Helper.getInstance().getUserId()+"&");
		_stringBuffer.append("model="+Helper.getInstance().getDeviceStyle()+"&");
		_stringBuffer.append("channel=hiapk&");
		_stringBuffer.append("mail=&");
		_stringBuffer.append("date="+date);
		MyTask taskGet = new MyTask();
		taskGet.httpUrl=Helper.httpUpdateUrl+"postbe.php?";
		taskGet.myparams=_stringBuffer.toString();
		taskGet.execute();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(bitmap !=null){
			if(!bitmap.isRecycled()){
				bitmap.recycle();
			}
		}
		System.gc();
	}
}
