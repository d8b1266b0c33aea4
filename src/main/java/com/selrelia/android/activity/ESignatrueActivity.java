/*
 * Collects a handwritten signature on a MyView canvas and passes it on to trade confirmation.
 * Confirm checks that MyView.list holds strokes, takes the view's drawing cache as the static
 * signatrueBitmap, stores that bitmap and the stroke list in Helper, and starts
 * TradeConfirmActivity. The clear area empties the strokes and redraws a blank canvas. Each resume
 * reports page code pos00004 and reinitialises the canvas. Back and the nav back button both ask
 * whether to cancel, dialog OK codes choose between closing the screen and exiting the app, and
 * onDestroy recycles the static bitmaps.
 */
package com.selrelia.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MyTask;
import com.selrelia.android.controller.MyApplication;
import com.selrelia.android.method.ImageSplitter;
import com.selrelia.posmini.view.MyView;
import com.welmetro.IDialogDelegate;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ESignatrueActivity extends CustomActivity implements IDialogDelegate{
	
	/** 签名获取View */
	private MyView _mv;
	/** 签名区域清除按钮 */
	private RelativeLayout clearAutographRelative;
	private ImageButton navBackImg;
	private Button navEnsure;
	//签名界面的屏幕宽高，放大图片背景
	public static int screenWidth;
	public static int screenHeight;
	private ImageSplitter _ImageSplitter;
	private Drawable drawable;
	private BitmapDrawable bitmapDrawable;
	/**
	 * Both bitmaps are static, so they outlive this instance; distoryBitmap recycles them when the
	 * screen is destroyed.
	 */
	public static Bitmap bitmap;
	public static Bitmap signatrueBitmap;
	private static Activity e_signatrueActivity;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//去掉标题栏
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    e_signatrueActivity = this;
	    MyApplication.getInstance().addActivity(this);
		super.setContentView(R.layout.e_signatrue);
		
		//签名画布，在onResume()函数里面初始化
		_mv = (MyView)findViewById(R.id.MyView);
		_ImageSplitter = ImageSplitter.getInstance();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		
		
		initView();
		if(_deviceDao != null){
			_deviceDao.setDeviceListener(this);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Assigned just before setOperationData, which reads this global for its function_id
		// field. Because this runs in onResume, the event is sent again each time the screen
		// returns.
		Helper.function_id ="pos00004";
		setOperationData();
		if(_mv != null){
			// Dropping the old cache first means the next getDrawingCache on confirm is rebuilt
			// from the freshly initialised canvas rather than from an earlier signature.
			_mv.destroyDrawingCache();
			_mv.initBiamap();
		}
	}
	
	/**
	 * 上报签名界面的操作数据
	 */
	private void setOperationData(){
		
		SimpleDateFormat   sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sDateFormat.format(new   Date());
		MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>date:"+date);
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
	
	/**
	 * 初始化组件
	 */
	private void initView(){
		navBackImg = (ImageButton) findViewById(R.id.signatrue_navLeft);
		navEnsure =  (Button) findViewById(R.id.signatrue_navright);
		
		navEnsure.setText("确认");
		
		navBackImg.setVisibility(View.VISIBLE);
		navBackImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//显示取消交易确认框
				showDialogOKCancel(_activity, "是否取消交易？", 200);
			
			}
		});
		clearAutographRelative = (RelativeLayout) findViewById(R.id.clearRelativeLayout);
		clearAutographRelative.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The stroke list is static on MyView and also serves as the "has signed" test in
				// the confirm handler, so it must be emptied together with the canvas.
				MyView.list.clear(); 
				_mv.initBiamap();
				_mv.postInvalidate();
				// Discards the cached image so a later confirm cannot capture the cleared strokes.
				_mv.destroyDrawingCache();
				MyView.resetSignatureTip();
				System.gc();
			}
		});
		
		navEnsure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				

				// With no recorded strokes, only a toast is shown and no screen opens.
				if(MyView.list.size()<=0){
					Toast.makeText(getApplicationContext(), "请输入您的电子签名", Toast.LENGTH_SHORT).show();
				}else{
					
					_mv.setDrawingCacheEnabled(true);
					// getDrawingCache returns null when the platform cannot build the cache; that
					// case leads to dialog 1, whose OK exits the whole application.
					signatrueBitmap = _mv.getDrawingCache();
					if(signatrueBitmap == null){
						MyApplication.getInstance().sysout("////////////////////////////电子签名异常，请重新签名");
						showDialogOK(_activity, "电子签名异常，请重新启动客户端", 1);
					}else{
						MyApplication.getInstance().sysout("////////////////////////////signatrueBitmap.size:"+signatrueBitmap.getWidth());
						// EReceiptActivity later reads this bitmap from Helper and draws a scaled
						// copy of it.
						Helper.getInstance().setE_signatrueBitmap(signatrueBitmap);
						Helper.getInstance().setE_signatrueList(MyView.list);
						Intent intent = new Intent();
						intent.setClass(ESignatrueActivity.this, TradeConfirmActivity.class);
						startActivity(intent);
					}
					
					System.gc();
				
				}
					
			}
		});
		//设置确认按钮背景
		drawable = getResources().getDrawable(R.drawable.nav_btn_bg);
		bitmapDrawable = (BitmapDrawable) drawable;
		// Sized from a tenth of the screen width, which is 108 on a 1080-pixel-wide display; a
		// null result is only logged before being wrapped.
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(), screenWidth/10);
		if(bitmap==null){
			
			MyApplication.getInstance().println("1111111111111111111111");
		}
		bitmapDrawable = new BitmapDrawable(bitmap);
		
		if(navEnsure!=null){
			navEnsure.setBackgroundDrawable(bitmapDrawable);
		}
	}

	//200：取消交易，关闭界面；1：签名异常，退出客户端
	@Override
	public void dialogOK(int dialogIndex) {
		if(dialogIndex == 200){
			System.gc();
			finish();
		}else if(dialogIndex == 1){
			MyApplication.getInstance().exit();
		}
	}
	public static Activity getActivity(){
		return e_signatrueActivity;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		distoryBitmap();
		_mv.destroyDrawingCache();
		// Sets the stroke list held by Helper back to null once the signature screen goes away.
		Helper.getInstance().setE_signatrueList(null);
		System.gc();
	}
	
	private void distoryBitmap(){
		if(bitmap != null){
			// The isRecycled checks skip bitmaps that are already released, for example by an
			// earlier instance, because both fields are static.
			if(!bitmap.isRecycled()){
				bitmap.recycle();
				MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>>Esianatrue bitmap distoryBitmap ");
			}
		}
		if(signatrueBitmap != null){
			if(!signatrueBitmap.isRecycled()){
				signatrueBitmap.recycle();
				MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>>Esianatrue signatrueBitmap distoryBitmap ");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back is consumed and replaced by the cancel dialog with code 200, whose OK finishes this
		// screen.
		if(KeyEvent.KEYCODE_BACK == keyCode){
			//显示取消交易确认框
			showDialogOKCancel(_activity, "是否取消交易？", 200);
		}else{
			result =  super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
