/*
 * Registration screen: it lays out a form with stretched backgrounds, downloads a captcha image,
 * asks the server for an SMS code, and then submits the sign-up. Server replies come into
 * dataReceived, which turns each one into a numbered Message; handler then updates views on the
 * main thread, stores the session and customer ids in Helper, saves the login locally and opens
 * FunctionActivity. The field count holds the SMS cooldown and is shared with a background thread:
 * -2 when idle, 60 after a successful SMS request, then lowered once per second. A captcha fetch
 * has to come before an SMS request, because each fetch creates the codeImgSessionId that the SMS
 * request sends.
 */
package com.selrelia.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MD5Hash;
import com.selrelia.android.controller.MyApplication;
import com.selrelia.android.method.ImageSplitter;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

/**
 * Form activity whose network callbacks and countdown thread report back only through handler, so
 * views are changed only inside handleMessage or on the thread that clicked.
 */
public class RegisterActivity extends CustomActivity {
	private TextView navTitleTextView;
	private ImageButton navBackImg;
	private ImageSplitter _ImageSplitter;
	/**
	 * Screen size in pixels, read once in onCreate; every stretched background and every captcha
	 * scale factor is computed from these two values.
	 */
	private int mScreenHeight, mScreenWidth;
	private Drawable drawable;
	/**
	 * bitmapDrawable02 is the full-width row background, and that single instance is set on the
	 * account, name, ID, password and confirm-password rows.
	 */
	private BitmapDrawable bitmapDrawable, bitmapDrawable02;
	private Bitmap bitmap;
	private Button btgetCodeImg;
	// -----------------
	private int count;
	private Button btConfirmRegister;
	private Button btSendMessage;
	private EditText messageEditText;
	private EditText messageImgEditText;
	private ImageButton regGetMessageCodeImgButton;
	private EditText phoneNumEditText;
	private EditText userNameEditText;
	private EditText identitycardEditText;
	private EditText pwdEditText;
	private EditText confirmPwdEditText;
	private RelativeLayout regAccountInputLayout;
	
	/**
	 * Captcha bitmap handed over by dataReceived(Bitmap, int); handler case 6 replaces it with a
	 * scaled copy.
	 */
	private Bitmap imgCode ;
	   @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Registers this screen with the application object, alongside its other activities.
			MyApplication.getInstance().addActivity(this);
			setContentView(R.layout.register_info);
			// getCodeImg downloads the captcha on this thread, which Android refuses by default.
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(StrictMode.getThreadPolicy())
					.permitNetwork().build());
			 // Shared ImageSplitter; each background below passes the bitmap through y3Split with
			 // a size taken from screen width, then through x3Split with a size taken from screen
			 // height.
			 _ImageSplitter = ImageSplitter.getInstance();
			
			DisplayMetrics dm = this.getResources().getDisplayMetrics();
			mScreenWidth = dm.widthPixels;
			mScreenHeight = dm.heightPixels;
			phoneNumEditText = (EditText) this.findViewById(R.id.regAccountEdit);
			phoneNumEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
			messageEditText = (EditText) this.findViewById(R.id.regMessageCodeEdit);
			messageImgEditText = (EditText) this.findViewById(R.id.regMessageCodeImgEdit);
			regGetMessageCodeImgButton = (ImageButton) this.findViewById(R.id.regGetMessageCodeImgButton);
			userNameEditText = (EditText) this.findViewById(R.id.regNameEdit);
			identitycardEditText = (EditText) this.findViewById(R.id.regIdEdit);
			pwdEditText = (EditText) this.findViewById(R.id.regPasswordEdit);
			confirmPwdEditText = (EditText) this.findViewById(R.id.regConfirmPasswordEdit);
			btgetCodeImg = (Button) this.findViewById(R.id.regGetCodeButton);
			
			// -2 means no countdown is running: the send button only rejects clicks while count >=
			// 0, and case 101 starts a countdown only when count < 0.
			count = -2;
			// Starting captcha session id; getSessionIdStr replaces it each time a captcha is
			// fetched.
			codeImgSessionId = "88221053";
			
			initView();
		}
	   
		/**
		 * Must run after onCreate has read the screen size and looked up btgetCodeImg and the edit
		 * texts, because it sizes bitmaps from the screen and attaches listeners to those views.
		 */
		@SuppressWarnings("deprecation")
		private void initView(){
			//----------------topview
			this.navBackImg = (ImageButton) findViewById(R.id.navLeft);
			this.navBackImg.setVisibility(View.VISIBLE);
			this.navTitleTextView = (TextView) findViewById(R.id.navText);
			this.navTitleTextView.setText(this.getResources().getString(R.string.regButton));
			navBackImg.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Setting count below zero makes the countdown loop in leavetime stop after
					// its current sleep.
					count = -2;
					RegisterActivity.this.finish();
				}
			});
			
			//-----------------布局
			drawable = this.getResources().getDrawable(R.drawable.radius);
			bitmapDrawable = (BitmapDrawable) drawable;
			
			// Example on a 1080x1920 screen: sizes 1040 and 192 (1920/10); this bitmap becomes the
			// shared row background.
			bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),mScreenWidth - 40);
			bitmap = _ImageSplitter.x3Split(bitmap,mScreenHeight / 10);
			bitmapDrawable02 = new BitmapDrawable(bitmap);
			//手机号账户输入布局
			regAccountInputLayout = (RelativeLayout) this.findViewById(R.id.regAccountInputLayout);
			if (regAccountInputLayout != null && bitmapDrawable02 != null) {
				regAccountInputLayout.setBackgroundDrawable(bitmapDrawable02);
			}
			
			//图片验证码输入框
			drawable = this.getResources().getDrawable(R.drawable.radius);
			bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),
					mScreenWidth / 3);
			bitmap = _ImageSplitter.x3Split(bitmap, mScreenHeight / 11);
			bitmapDrawable = new BitmapDrawable(bitmap);
			// The captcha input uses a narrower box, e.g. 360 by 174 (1080/3, 1920/11) on a
			// 1080x1920 screen.
			if (messageImgEditText != null ) {
				  messageImgEditText.setBackgroundDrawable(bitmapDrawable);
			}
			//图片验证码按钮
			if(regGetMessageCodeImgButton!=null){
		    	regGetMessageCodeImgButton.setImageDrawable(getResources().getDrawable(R.drawable.message_img));
		    }
			// Tapping the captcha image fetches a new captcha when Helper.needNetWork is set;
			// otherwise it shows the bundled placeholder image again.
			regGetMessageCodeImgButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v){
					if (Helper.needNetWork) {
						getCodeImg(codeHttpUrl);
					}else {
						regGetMessageCodeImgButton.setImageDrawable(getResources().getDrawable(R.drawable.message_img));
					}
				}
			});
			
			//短信验证码输入框
			drawable = this.getResources().getDrawable(R.drawable.radius);
			bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),
					mScreenWidth / 3);
			bitmap = _ImageSplitter.x3Split(bitmap, mScreenHeight / 10);
			bitmapDrawable = new BitmapDrawable(bitmap);
			if (messageEditText != null) {
				messageEditText.setBackgroundDrawable(bitmapDrawable);
			}
			
			//短信验证码按钮
			drawable = this.getResources().getDrawable(R.drawable.message_code_bg);
			bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),
					mScreenWidth - 40);
			bitmap = _ImageSplitter.x3Split(bitmap, mScreenHeight / 10);
			// One drawable instance serves as background for both btSendMessage and btgetCodeImg.
			bitmapDrawable = new BitmapDrawable(bitmap);
			btSendMessage = (Button) this.findViewById(R.id.regGetMessageCodeButton);
			if (btSendMessage != null) {
				btSendMessage.setBackgroundDrawable(bitmapDrawable);
			}
			if (btgetCodeImg != null) {
				btgetCodeImg.setBackgroundDrawable(bitmapDrawable);
			}
			// First captcha request. Offline it shows the placeholder and swaps this button for
			// the image button; online, getCodeImg hides the button only if a bitmap was decoded.
			btgetCodeImg.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (!Helper.needNetWork) {//本地测试绘制验证码图片
						regGetMessageCodeImgButton.setImageDrawable(getResources().getDrawable(R.drawable.message_img));
						regGetMessageCodeImgButton.setVisibility(View.VISIBLE);
						btgetCodeImg.setVisibility(View.GONE);
					}else {
						getCodeImg(codeHttpUrl);
					}
				}
			});
			// Checks run in this order: exactly 11 characters, then a leading "1", then a
			// non-empty captcha, then a captcha of exactly 4 characters, then the cooldown. For
			// example, an 11-digit entry that starts with "2" gets the "enter a correct number"
			// dialog.
			btSendMessage.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(phoneNumEditText.getText().toString().length()!=11){
						_activity.showDialogOK(_activity, "请输入11位手机号码!", 1);
					}else if(phoneNumEditText.getText().toString().length()==11&&
							phoneNumEditText.getText().toString().startsWith("1")){
						if(messageImgEditText.getText().toString().length()==0){
							_activity.showDialogOK(_activity, "请输入图片验证码，可图片点击刷新!", 1);
						}else if(messageImgEditText.getText().toString().length()!=4){
							_activity.showDialogOK(_activity, "图片验证码为四位", 1);
						}else if (count >= 0){
							showToast(_activity,"请在"+count+"秒后点击重新获取验证码");
						}else{
						  getMessageCode();	
						}
					}else{
						_activity.showDialogOK(_activity, "请输入正确的手机号码", 1);
					}
				}
			});
			
			
			//用户姓名输入框
			RelativeLayout regNameInputLayout = (RelativeLayout) this.findViewById(R.id.regNameInputLayout);
			// All four rows below use the same bitmapDrawable02 instance as the account row.
			if (regNameInputLayout != null) {
				regNameInputLayout.setBackgroundDrawable(bitmapDrawable02);
			}
			
			//身份证输入框
			RelativeLayout regIdInputLayout = (RelativeLayout) this.findViewById(R.id.regIdInputLayout);
			if (regIdInputLayout != null) {
				regIdInputLayout.setBackgroundDrawable(bitmapDrawable02);
			}
			
			//登录密码输入框
			RelativeLayout regPasswordInputLayout = (RelativeLayout) this.findViewById(R.id.regPasswordInputLayout);
			if (regPasswordInputLayout != null) {
				regPasswordInputLayout.setBackgroundDrawable(bitmapDrawable02);
			}
			
			//确认密码输入框
			RelativeLayout regConfirmPasswordInputLayout = (RelativeLayout) this.findViewById(R.id.regConfirmPasswordInputLayout);
			if (regConfirmPasswordInputLayout != null) {
				regConfirmPasswordInputLayout.setBackgroundDrawable(bitmapDrawable02);
			}
			//注册按钮
			btConfirmRegister = (Button) this.findViewById(R.id.regButton);
			drawable = this.getResources().getDrawable(R.drawable.reg_btn);
			bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),
					mScreenWidth - 40);
			bitmap = _ImageSplitter.x3Split(bitmap, mScreenHeight / 10);
			bitmapDrawable = new BitmapDrawable(bitmap);
			if (btConfirmRegister != null) {
				btConfirmRegister.setBackgroundDrawable(bitmapDrawable);
			}
			// Validation is by length and equality only: phone 11 characters starting with "1",
			// SMS code 6, captcha 4, name non-empty, ID 18, password 6 to 12, confirm non-empty
			// and equal to the password. register() runs only when every check passes.
			btConfirmRegister.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(phoneNumEditText.getText().toString().length()==11&&
							phoneNumEditText.getText().toString().startsWith("1")){
						if(messageEditText.getText().toString().length()!=6){
							_activity.showDialogOK(_activity, "请输入6位短信验证码!", 1);
						}else if (messageImgEditText.getText().toString().length()!=4) {
							_activity.showDialogOK(_activity, "请输入4位图片验证码!", 1);
						}else if(userNameEditText.getText().toString().length()<=0){
							_activity.showDialogOK(_activity,"请输入本人姓名!" ,1);
						}else if(identitycardEditText.getText().toString().length()!=18){
							_activity.showDialogOK(_activity,"请输入18位身份证号码!" ,1);
						}else if (pwdEditText.getText().toString().length()<6 || pwdEditText.getText().toString().length()>12) {
							_activity.showDialogOK(_activity, "请输入6-12位数字或字母!", 1);
						}else if (confirmPwdEditText.getText().toString().length()==0) {
							_activity.showDialogOK(_activity,"请输入确认密码!" ,1);
						}else if (!pwdEditText.getText().toString().equals(confirmPwdEditText.getText().toString())) {
							_activity.showDialogOK(_activity, "两次输入密码不一致!", 1);
						}else{
							register();
						}
					}else{
						_activity.showDialogOK(_activity, "请输入11位手机号码!", 1);
					}
				}
			});
		}
	   /**
	    * Created during construction, so it is bound to the main thread's looper; dataReceived and
	    * the countdown thread post here instead of touching views themselves.
	    */
	   Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Generic error dialog showing the text carried in msg.obj.
				case 0:
					_activity.showDialogOK(_activity, String.valueOf(msg.obj), 1);
					break;
				// arg1 is the value count had before the thread lowered it, so the label shows one
				// less. Example: arg1 60 shows "label 59", arg1 1 shows "label 0", and arg1 0
				// shows the plain label.
				case 1:
					int arg1 = msg.arg1;
					if (arg1 > 0) {
						btSendMessage.setText(getResources().getString(R.string.reggetMessageCodeButton)+" "+(arg1-1));
					} else {
						btSendMessage.setText(getResources().getString(R.string.reggetMessageCodeButton));
					}
					break;
				case 3:
					_activity.dialogDismiss();
					showDialogOK(_activity, "获取图片验证码失败", 1);
					break;
				// Dialog indices 11 and 12 are the ones dialogOK handles; both fetch a new
				// captcha.
				case 4:
					_activity.showDialogOK(_activity, String.valueOf(msg.obj), 11);
					break;
				case 5:
					_activity.showDialogOK(_activity, String.valueOf(msg.obj), 12);
					break;	
				case 6:
					dialogDismiss();
					MyApplication.getInstance().println("9999999999999999999");
					if (imgCode != null) {
						MyApplication.getInstance().println(imgCode.getHeight()+";"+imgCode.getWidth());
						// Scales the captcha to one third of screen width and one twelfth of
						// screen height. Example: a 120x40 image on 1080x1920 gives factors 3.0
						// and 4.0, producing 360x160.
						float widthF = (mScreenWidth/3) / (float) imgCode.getWidth();
						float heightF = (mScreenHeight/12) / (float) imgCode.getHeight();
						Matrix matrix = new Matrix();
						matrix.postScale(widthF, heightF);
						imgCode = Bitmap.createBitmap(imgCode, 0, 0, imgCode.getWidth(),imgCode.getHeight(), matrix, true);
					}
					// On success the text button stays hidden and the old captcha answer is
					// cleared, because it belonged to the previous image.
					if (imgCode != null) {
						btgetCodeImg.setVisibility(View.GONE);
						regGetMessageCodeImgButton.setImageBitmap(imgCode);
						if (messageImgEditText != null){
							messageImgEditText.setText("");
						}
						
					}
					break;
				// Index 10 is not one that dialogOK acts on, so confirming this dialog does
				// nothing more here.
				case 7:
					_activity.showDialogOK(_activity, "获取验证码失败，点击验证码图片区域重新获取", 10);
					break;
				case 20:
					_activity.dialogDismiss();
					if (codeImgBitmap != null) {
						regGetMessageCodeImgButton.setImageBitmap(codeImgBitmap);
					}
					break;
				case 100:
					// _jsonData is set by dataReceived just before message 100 or 101 is sent. The
					// literal string "null" is treated the same as a missing value.
					if (_jsonData.get("SessionId") != null&& !_jsonData.get("SessionId").equals("null")) {
						Helper.getInstance().setSessionId(_jsonData.get("SessionId"));
					}
					MyApplication.getInstance().sysout(">>>>>>>>>>>>custid:"+_jsonData.get("CustId"));
					if (_jsonData.get("CustId") != null && !_jsonData.get("CustId").equals("null")) {
						Helper.getInstance().setCustId(_jsonData.get("CustId"));
					}
					MyApplication.getInstance().sysout("Helper.getInstance().getCustId():  "+Helper.getInstance().getCustId());
					if (userNameEditText.getText().toString() != null) {
						Helper.getInstance().setUserName(userNameEditText.getText().toString());
					}
					if (phoneNumEditText.getText().toString() != null) {
						Helper.getInstance().setOperId(phoneNumEditText.getText().toString());
					}
					if (pwdEditText.getText().toString() != null) {
						Helper.getInstance().setPwd(pwdEditText.getText().toString());
					}
					
					// Saves the login and then finishes both this screen and the login screen, so
					// going back from FunctionActivity does not return to either one.
					saveLoginInfo();
					intent = new Intent();
					intent.setClass(RegisterActivity.this, FunctionActivity.class);
					RegisterActivity.this.startActivity(intent);
					RegisterActivity.this.finish();
					LoginActivity.login.finish();	
					// Message 100 from dataReceived never carries obj, so the fixed success text
					// is the toast that appears in practice.
					if (msg.obj == null) {
						Toast.makeText(getApplicationContext(), "注册成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getApplicationContext(),String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
					}
					break;
					
				case 101:
					//getMessageCode
					Helper.getInstance().setSessionId(_jsonData.get("SessionId"));
					MyApplication.getInstance().sysout(">>>>>>>>>>>>>count" +count);
					_activity.showDialogOK(_activity, "获取短信验证码成功，请注意查收", 1);
					if (messageEditText != null) {
						messageEditText.setText("");
					}
					// The countdown starts only if none is running; an earlier one keeps its
					// remaining seconds.
					if (count<0) {
						count = 60;
						leavetime();
					}
					break;
				}
				// Runs after every case, including countdown ticks, so any progress dialog closes
				// whenever any message arrives.
				_activity.dialogDismiss();
			}
		};
		/**
		 * Called with the dialog's index. Index 11 follows a failed SMS request; index 12 follows
		 * a failed registration and also clears both codes, since the new captcha makes them
		 * stale.
		 */
		@Override
		public void dialogOK(int dialogIndex) {// 重新获取图片验证码
			if (dialogIndex == 11) {
				getCodeImg(codeHttpUrl);
			}else if (dialogIndex==12) {// 重新获取短信验证码和图片验证码
				getCodeImg(codeHttpUrl);
				if (messageEditText != null) {
					messageEditText.setText("");
				}
				if (messageImgEditText != null) {
					messageImgEditText.setText("");
				}
			}
		}

		/**
		 * Sorts server replies by _msgId: 1 is registration, 2 is the SMS request, 6 is the
		 * captcha. Within each, "error" is checked before "timeOut", which is checked before
		 * "RespCode"; a RespCode of "000" counts as success.
		 */
		@Override
		public void dataReceived(HashMap<String, String> _jsonData, int _msgId) {
			MyApplication.getInstance().println("_msgId:"+_msgId);
			if (_msgId == 1) {//register
				if (_jsonData != null) {
					if (_jsonData.get("error") != null) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("error");
						handler.sendMessage(msg);
					} else if (_jsonData.get("timeOut") != null) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					} else if (_jsonData.get("RespCode") != null) {
						if (_jsonData.get("RespCode").equals("000")) {
							// Stored before posting so that handler case 100 reads this reply's
							// fields.
							this._jsonData = _jsonData;
							Message msg = new Message();
							msg.what = 100;
							handler.sendMessage(msg);
						} else {//register
							Message msg = new Message();
							msg.what = 5;
							msg.obj = _jsonData.get("RespDesc");
							// Code "837" replaces the server's description with a fixed
							// registration-failed text.
							if (_jsonData.get("RespCode") != null&&_jsonData.get("RespCode").equals("837")) {
								msg.obj = "注册失败";
							}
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
				
			}else if (_msgId == 2) {//短信验证码
				if (_jsonData != null) {
					if (_jsonData.get("error") != null) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("error");
						handler.sendMessage(msg);
					} else if (_jsonData.get("timeOut") != null) {
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					} else if (_jsonData.get("RespCode") != null) {
						if (_jsonData.get("RespCode").equals("000")) {
							this._jsonData = _jsonData;
							Message msg = new Message();
							msg.what = 101;
							handler.sendMessage(msg);
						} else {//get message code
							Message msg = new Message();
							msg.what = 4;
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
				
			}else if (6 == _msgId) {//获取图片验证码
				   dialogDismiss();
				if (_jsonData != null) {
					if (_jsonData.get("error") != null) {
						Message msg = new Message();
						msg.what = 7;
						msg.obj = _jsonData.get("error");
						handler.sendMessage(msg);
					} else if (_jsonData.get("timeOut") != null) {
						Message msg = new Message();
						msg.what = 7;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					}
				} else {
					Message msg = new Message();
					msg.what = 7;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			}
		}
		
		/**
		 * Back resets the countdown so the background loop ends, then closes the screen and
		 * reports the key as consumed.
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			boolean flag;
			if (KeyEvent.KEYCODE_BACK == keyCode) {
				count = -2;
				RegisterActivity.this.finish();
				flag = true;
			} else {
				flag = super.onKeyDown(keyCode, event);
			}
			return flag;
		}
		
		//----------------------------------------------------
		private Intent intent;
		/**
		 * Writes the phone number and an MD5 of Helper.passwordMd5Key plus the password into the
		 * private "data" preferences. This is the same hash form sent as LoginPwd in register().
		 * commit writes synchronously.
		 */
		private void saveLoginInfo(){
			SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
			Editor spEd = sp.edit();
			spEd.putString("userAccount", phoneNumEditText.getText().toString());
			spEd.putString("passWord", new MD5Hash().getMD5ofStr(Helper.passwordMd5Key + pwdEditText.getText().toString()));
			spEd.commit();
		}
		
		/**
		 * Countdown loop. Each pass sleeps one second, sends the current count, then lowers it.
		 * Starting from 60 it sends 61 messages (arg1 60 down to 0) and stops once count reaches
		 * -1, or earlier if onKeyDown or the back button set it to -2. An interrupt is logged and
		 * the loop keeps going.
		 */
		private void leavetime(){
			new Thread(){
				@Override
				public void run() {
					super.run();
					while(count>=0){
						try {
							Message m = new Message();
							Thread.sleep(1000);
							m.what = 1;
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
		//----------------------------------------------------
		private String codeHttpUrl = Helper.captchaUrl;
		private Bitmap codeImgBitmap;
		private String codeImgSessionId;
		/**
		 * Blocks the calling (click) thread while it downloads and decodes the image. On any
		 * exception it shows dialog index 10 and leaves bitmap null, so the views stay unchanged.
		 */
		private void getCodeImg(final String imageUrl) {
			_activity.dialogRemind("正在获取图片验证码，请稍候...");
			Bitmap bitmap = null;
			InputStream is = null;
			try {
				URL myurl = null;
				HttpURLConnection conn = null;
				// getSessionIdStr both appends a fresh id to the URL and stores it in
				// codeImgSessionId, so the next SMS request sends the id tied to this image.
				myurl = new URL(imageUrl+getSessionIdStr());
				if(imageUrl.startsWith("https://")){
					MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>codeimgurl:"+myurl);
					HttpsURLConnection https = null;
					https = (HttpsURLConnection) myurl.openConnection();
					https.setDoInput(true);
					// Only the HTTPS branch sets a 30-second connect timeout; the plain HTTP
					// branch keeps the connection's default.
					https.setConnectTimeout(30000);
					https.connect();
					is = https.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				}else{
					conn = (HttpURLConnection) myurl.openConnection();
					conn.setDoInput(true);
					conn.connect();
					is = conn.getInputStream();
					bitmap = BitmapFactory.decodeStream(is);
					is.close();
				}
				
			} catch (Exception e) {
				_activity.dialogDismiss();
				_activity.showDialogOK(_activity, "获取验证码失败，点击验证码图片区域重新获取", 10);
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// 获取验证码图片结束
			_activity.dialogDismiss();// 关闭进度

			if (bitmap != null) {
				// Same scaling as handler case 6: one third of screen width by one twelfth of
				// screen height.
				float widthF = (mScreenWidth/3) / (float) bitmap.getWidth();
				float heightF = (mScreenHeight/12) / (float) bitmap.getHeight();
				Matrix matrix = new Matrix();
				matrix.postScale(widthF, heightF);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0,
						bitmap.getWidth(), bitmap.getHeight(), matrix,
						true);
			}
			if (bitmap != null) {
				btgetCodeImg.setVisibility(View.GONE);
				regGetMessageCodeImgButton.setImageBitmap(bitmap);
				if (messageImgEditText != null){
					messageImgEditText.setText("");
				}
				
			}
		}
		
		/**
		 * 36 symbols, the ten digits and the 26 lowercase letters, so any index from 0 to 35 is
		 * valid.
		 */
		private static final String[] sessionIdStr = {"0","1","2","3","4","5","6","7","8","9",
			"q","w","e","r","t","y","u","i","o","p","a","s","d","f","g","h","j","k","l","z","x","c","v","b","n","m"};
		/**
		 * Builds an 8-character id from random picks. Math.random() is below 1, so
		 * (int)(random*36) is at most 35 and never runs past the table. It also overwrites
		 * codeImgSessionId as a side effect.
		 */
		public String getSessionIdStr() {
			String codesession = "";
			for (int i = 0; i < 8; i++) {
				int a = (int) (Math.random() * 36) ;
				codesession += sessionIdStr[a];
			}
			codeImgSessionId = codesession;
			MyApplication.getInstance().sysout("codesession:"+codesession);
			return codeImgSessionId;
		}
		
		/**
		 * Sends {"UserMp":…,"Captcha":…,"CaptchaSessionId":"…"} as a jsonStr= form body with
		 * message id 2, so the reply reaches the SMS branch of dataReceived.
		 */
		private void getMessageCode(){
			Helper.httpTag = 5;
			StringBuffer _stringBuffer = new StringBuffer();
			_stringBuffer.append("jsonStr=");
			_stringBuffer.append("{\"UserMp\":");
			// JSONObject.quote adds the surrounding quotes and escapes the user's text. The
			// session id is inserted raw because it only ever contains digits and lowercase
			// letters.
			_stringBuffer.append(JSONObject.quote(phoneNumEditText.getText().toString()));
			_stringBuffer.append(",\"Captcha\":");
			_stringBuffer.append(JSONObject.quote(messageImgEditText.getText().toString()));
			_stringBuffer.append(",\"CaptchaSessionId\":\"");
			_stringBuffer.append(codeImgSessionId);
			_stringBuffer.append("\"}");
			MyApplication.getInstance().sysout("getMessageCode:"+_stringBuffer.toString());
			this._activity.sendRequest(_stringBuffer.toString(), 2, "registerSendSms", Helper.httpPayUrl, "post");
			_activity.dialogRemind("正在获取短信验证码，请稍候...");
		}
		
		/**
		 * Sends the registration with message id 1 and then shows a progress dialog; handler
		 * closes it when the reply is processed.
		 */
		private void register(){
			Helper.httpTag = 6;
			StringBuffer _stringBuffer = new StringBuffer();
			_stringBuffer.append("jsonStr=");
			_stringBuffer.append("{\"LoginId\":");
			_stringBuffer.append(JSONObject.quote(phoneNumEditText.getText().toString()));
			_stringBuffer.append(",\"UserName\":");
			_stringBuffer.append(JSONObject.quote(userNameEditText.getText().toString()));
			_stringBuffer.append(",\"CertId\":");
			_stringBuffer.append(JSONObject.quote(identitycardEditText.getText().toString()));	
			_stringBuffer.append(",\"SmsCode\":");
			_stringBuffer.append(JSONObject.quote(messageEditText.getText().toString()));	
			MD5Hash md5Hash = new MD5Hash();
			_stringBuffer.append(",\"LoginPwd\":\"");
			// Hashes the confirm field, which the click handler has already checked equals the
			// password field, using the same key prefix as saveLoginInfo.
			_stringBuffer.append(md5Hash.getMD5ofStr(Helper.passwordMd5Key+confirmPwdEditText.getText().toString())+"\"");
			_stringBuffer.append("}");
			MyApplication.getInstance().sysout(">>register");
			this._activity.sendRequest(_stringBuffer.toString(), 1, "register", Helper.httpPayUrl, "post");
			_activity.dialogRemind("正在注册，请稍候...");
		}
		//----------------------------------------------------
		@Override
		protected void onDestroy() {
			// Recycles bitmaps after the base teardown, once the views no longer need to draw.
			super.onDestroy();
			destroyBitmap();
		}
		/**
		 * Recycles the bitmaps behind five views' backgrounds. Recycling the account row's
		 * background also frees the bitmap shared by the other four rows, and recycling
		 * btSendMessage's background also frees the one shared with btgetCodeImg.
		 */
		private void destroyBitmap() {
			if (regAccountInputLayout != null&&regAccountInputLayout.getBackground() != null) {
					drawable = regAccountInputLayout.getBackground();
					if (drawable != null && drawable instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
			}
			if (regGetMessageCodeImgButton != null&&regGetMessageCodeImgButton.getBackground() != null) {
					drawable = regGetMessageCodeImgButton.getBackground();
					if (drawable != null && drawable instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
			}
			if (messageEditText != null&&messageEditText.getBackground() != null) {
					drawable = messageEditText.getBackground();
					if (drawable != null && drawable instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
			}
			if (btConfirmRegister != null&&btConfirmRegister.getBackground() != null) {
					drawable = btConfirmRegister.getBackground();
					if (drawable != null && drawable instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
			}
			if (btSendMessage != null&&btSendMessage.getBackground() != null) {
					drawable = btSendMessage.getBackground();
					if (drawable != null && drawable instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
						Bitmap bitmap = bitmapDrawable.getBitmap();
						if (bitmap != null) {
							bitmap.recycle();
						}
					}
			}
		}

		/**
		 * Stores the decoded captcha in imgCode before posting message 6, so handler scales and
		 * shows it on the main thread. _msgId is not read.
		 */
		@Override
		public void dataReceived(Bitmap bitmap, int _msgId) {
			Message msg  = new Message();
			msg.what = 6;
			imgCode = bitmap;
			handler.sendMessage(msg);
		}
}
