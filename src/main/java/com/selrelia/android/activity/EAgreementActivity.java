/*
 * Shows the usage agreement in a scroll view and lets the user continue only once the end of the
 * text has been scrolled into view. Pressing the confirm button then saves a read flag and the
 * current version in the "data" preferences, opens LoginActivity and closes this screen; otherwise
 * a toast asks the user to finish reading. The confirm button's background is built at start from
 * a drawable resource through ImageSplitter, and onDestroy recycles that generated bitmap.
 */
package com.selrelia.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.HttpProcessor.Helper;
import com.selrelia.android.controller.MyApplication;
import com.selrelia.android.method.ImageSplitter;

/**
 * 业务说明界面
 */
public class EAgreementActivity extends CustomActivity{
	
	/** 业务说明的返回按钮 */
	private ImageButton navBackBt; 
	/** 业务界面的标题 */
	private TextView navTextView;
	/** 业务说明滚动视图 */
	private ScrollView agreementScrollView;
	/** 业务协议同意按钮 */
	private Button agreeConfirmBt;
	/** 业务说明内容布局 */
	private LinearLayout agreementContentLayout;
	
	private ImageSplitter _ImageSplitter;
	private BitmapDrawable bitmapDrawable;
	private Drawable drawable;
	private Bitmap bitmap;
	private Intent intent;
	private int mScreenWidth;
	private int mScreenHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//去掉标题栏
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    MyApplication.getInstance().addActivity(this);
		// Has to follow requestWindowFeature, because the platform rejects window feature requests
		// once content has been set.
		setContentView(R.layout.agreement);
		_ImageSplitter = ImageSplitter.getInstance();
		
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		
		initView();
		// _deviceDao is inherited from CustomActivity; when it exists, this activity registers as
		// its listener.
		if(_deviceDao != null){
			_deviceDao.setDeviceListener(this);
		}
	}
	/**
	 * 初始化组件
	 */
	private void initView(){
		//业务说明的返回按钮 
		navBackBt = (ImageButton) findViewById(R.id.navLeft);
		//业务界面的标题
		navTextView = (TextView) findViewById(R.id.navText);
		
		navBackBt.setVisibility(View.GONE);
		navTextView.setText("POSmini使用协议");
		
		navBackBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EAgreementActivity.this.finish();
			}
		});
		
		//滚动视图，里面放置的是LinearLayout
		agreementScrollView = (ScrollView) findViewById(R.id.agreementScrollView);
		agreementContentLayout = (LinearLayout) findViewById(R.id.agreementContent);
		//业务协议同意按钮
		agreeConfirmBt = (Button) findViewById(R.id.agreementConfirmButton);
		agreeConfirmBt.setText("同意许可协议");
		
		
		drawable = getResources().getDrawable(R.drawable.reg_btn);
		bitmapDrawable = (BitmapDrawable) drawable;
		// The resource bitmap goes through y3Split with the screen width less 20, then x3Split
		// with a tenth of the screen height; a 1080x1920 display gives 1060 and 192. The result
		// stays in the bitmap field so onDestroy can recycle it.
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(), mScreenWidth-20);
		bitmap = _ImageSplitter.x3Split(bitmap, mScreenHeight/10);
		bitmapDrawable = new BitmapDrawable(bitmap);
		if(agreeConfirmBt != null){
			agreeConfirmBt.setBackgroundDrawable(bitmapDrawable);
		}
		
		agreeConfirmBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
					//内容底部已滚动进可见区域时，视为协议已读完
					int bottom = agreementContentLayout.getMeasuredHeight() - agreementScrollView.getScrollY() - agreementScrollView.getHeight();
					if(bottom <= 0){
						//进行SharePreference 存储
						SharedPreferences sp = getSharedPreferences("data", Context.MODE_PRIVATE);
		            	SharedPreferences.Editor spEd = sp.edit();
		            	spEd.putBoolean("haveReadAgreement", true);
		            	spEd.putString("lastVersion", Helper.currentVersion);
		            	// commit writes synchronously, so both values are stored before
		            	// LoginActivity starts.
		            	spEd.commit();
		            	
		            	intent = new Intent();
						intent.setClass(EAgreementActivity.this, LoginActivity.class);
						startActivity(intent);
						// Finishing here keeps the agreement screen off the back stack behind
						// LoginActivity.
						finish();
					}else{
						System.out.println(String.valueOf(agreementContentLayout.getMeasuredHeight())+":"+agreementScrollView.getScrollY()+":"+(-agreementScrollView.getHeight()));
						showToast(_activity, "请阅读完协议");
					}
			}
		});
		System.out.println(String.valueOf(agreementContentLayout.getMeasuredHeight())+":"+agreementScrollView.getScrollY()+":"+(-agreementScrollView.getHeight()));
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only the split bitmap made in initView is recycled, and the isRecycled check skips it if
		// it is already released.
		if(bitmap != null){
			if(!bitmap.isRecycled()){
				bitmap.recycle();
				System.gc();
				MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>"+"distoryBitmap");
			}
		}
	}
}
