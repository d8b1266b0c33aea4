/*
 * Runs the login screen: it restores the saved account, password and device identifiers, checks
 * the phone number and password, posts the login request, and routes each server reply back to the
 * UI. Replies arrive in dataReceived keyed by a message id (1 login, 10 user id, 2 merchant data)
 * and are turned into handler messages (0 error, 100 login success, 7 user id, 3 merchant data).
 * The handler does the UI work, fills the shared Helper singleton and opens FunctionActivity.
 * State is shared through the "data" preferences in sp02, the inherited _jsonData map and Helper's
 * static flags.
 */
package com.selrelia.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MD5Hash;
import com.selrelia.android.controller.MyApplication;
import com.selrelia.android.method.ImageSplitter;
import com.selrelia.android.method.NetWorkCheck;
import com.welmetro.IDialogDelegate;

import java.util.HashMap;
import java.util.regex.Pattern;

public class LoginActivity extends CustomActivity implements IDialogDelegate
{
	private EditText accountEditText;
	private EditText passwordEditText;
	private CheckBox saveLoginInfoCheckBox;
	private CheckBox savePasswordCheckBox;
	private Button btLogin;
	private Button btRegister;
	private LinearLayout loginInputRelativeLayout;
	private ImageSplitter _ImageSplitter;
	private BitmapDrawable bitmapDrawable;
	private Drawable drawable;
	/**
	 * Set in onCreate before initView, because initView sizes both backgrounds from it.
	 */
	private int mScreenWidth;
	private Bitmap bitmap;
	private Intent intent;
	private String getAccount;
	/**
	 * The "data" preferences holding firstLogin, userAccount, passWord, mac, model and userid.
	 */
	private SharedPreferences sp02;
	/**
	 * Static reference to the live instance, set in onCreate.
	 */
	public static Activity login;
	private LocationManager locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Order matters below: sp02 and mScreenWidth must be set before initView, and initView
		// must look up the fields and check boxes before getLoginInfo writes into them.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registers the inherited _activity with the application-wide activity list.
		MyApplication.getInstance().addActivity(_activity);

		setContentView(R.layout.login);
		sp02 = this.getSharedPreferences("data",
				Context.MODE_PRIVATE);
		login = this;
		Helper.needNetWork = true;
		_ImageSplitter = ImageSplitter.getInstance();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;

		// 保存屏幕宽度
		Helper.getInstance().setScreenW(dm.widthPixels);
		// 保存屏幕高度
		Helper.getInstance().setScreenH(dm.heightPixels);

		// Cleared while this screen is shown; the success branch of the handler sets it true
		// again.
		Helper.inFunctionPage = false;
		initView();
		getLoginInfo();
		if (getAccount != null)
		{
			accountEditText.setText(getAccount);
		}
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

	}

	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the activity; dataReceived posts here so dialogs and navigation happen on that thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			// Error path: msg.obj holds the text to show. Dialog index 10 hits the default branch
			// of dialogOK, so OK only closes it.
			case 0:
				_activity.dialogDismiss();
				_activity.showDialogOK(_activity,String.valueOf(msg.obj), 10);
				break;
			case 3:
				_activity.dialogDismiss();
				// Case 3 reads the _jsonData field that dataReceived stored for message id 2, not
				// msg.obj, which is empty for this code.
				String merchantAbbrName = _jsonData.get("ShortName");
				if (merchantAbbrName != null && !merchantAbbrName.equals(""))
				{
					Helper.merchantAbbrName = merchantAbbrName;
				}
				else
				{
					Helper.merchantAbbrName = "";
				}

				String merchantTel = _jsonData.get("MerTel");
				// A phone value that is null, empty or the literal text "null" marks the merchant
				// as first-time.
				if (merchantTel != null
						&& !merchantTel.equals("")
						&& !merchantTel.equals("null"))
				{
					Helper.merchantFirstFlag = false;

				}
				else
				{
					Helper.merchantFirstFlag = true;
				}

				intent = new Intent();
				intent.setClass(LoginActivity.this, FunctionActivity.class);
				startActivity(intent);
				finish();
				break;
			case 100:
				// Kept in the inherited field as well, so later code can read the whole login
				// reply.
				_jsonData = (HashMap<String, String>) msg.obj;
				_activity.dialogDismiss();

				// The server may send the text "null"; such values are skipped so that an earlier
				// Helper value is kept.
				if (_jsonData.get("SessionId")!=null&&!
						_jsonData.get("SessionId").equals("null"))
				{
					Helper.getInstance().setSessionId(_jsonData.get("SessionId"));
				}
				if (_jsonData.get("CustId")!=null&&!
						_jsonData.get("CustId").equals("null"))
				{
					Helper.getInstance().setCustId(_jsonData.get("CustId"));
				}
				if (_jsonData.get("UserName")!=null&&!
						_jsonData.get("UserName").equals("null"))
				{
					Helper.getInstance().setUserName(_jsonData.get("UserName"));
				}

				// Runs before the operator id is updated. loginPwd inside it compares against the
				// old stored password, because the new one is committed only at the end of
				// saveLoginInfo.
				saveLoginInfo();

				// On a normal login FunctionActivity always opens. After a forced re-login it
				// opens only when the typed account differs from the stored operator id; for the
				// same account, or with no operator id, this screen just finishes and the screen
				// beneath it returns.
				if (!Helper.needLoginAgain)
				{
					intent = new Intent();
					intent.setClass(LoginActivity.this, FunctionActivity.class);
					startActivity(intent);
				}
				else
				{
					if (Helper.needLoginAgain)
					{
						if (Helper.getInstance().getOperId() != null)
						{
							if (!Helper.getInstance().getOperId()
									.equals(accountEditText.getText().toString()))
							{
								intent = new Intent();
								intent.setClass(LoginActivity.this,
										FunctionActivity.class);
								startActivity(intent);
							}

						}
					}

				}

				_activity.dialogDismiss();
				// Resets the re-login and background flags so the next return to the app starts
				// from a logged-in state.
				Helper.needLoginAgain = false;
				Helper.inFunctionPage = true;
				Helper.isAppOnBackground = false;
				// The typed account becomes the operator id that the re-login check above compares
				// with next time.
				if (saveLoginInfoCheckBox.isChecked())
				{
					Helper.getInstance().setOperId(accountEditText.getText().toString());
				}
				else
				{
					Helper.getInstance().setOperId(accountEditText.getText().toString());
				}
				if (savePasswordCheckBox.isChecked())
				{
					Helper.getInstance().setPwd(passwordEditText.getText().toString());

				}
				else
				{
					Helper.getInstance().setPwd(passwordEditText.getText().toString());
				}
				finish();
				break;
			// The uid is saved under "userid", so getLoginInfo skips the uid request on later
			// launches.
			case 7:
				String userId = ((HashMap<String, String>) msg.obj).get("uid");
				if (userId != null)
				{
					Helper.getInstance().setUserId(userId);

					SharedPreferences.Editor edit = sp02.edit();
					edit.putString("userid", userId);
					edit.commit();
				}
				MyApplication.getInstance().sysout(
						"用户手机行为检测Id:" + Helper.getInstance().getUserId());
				break;
			}
		}
	};

	private void initView()
	{
		loginInputRelativeLayout = (LinearLayout) findViewById(R.id.loginInputLinearLayout);
		drawable = getResources().getDrawable(R.drawable.login_inout_bg);
		bitmapDrawable = (BitmapDrawable) drawable;
		// Shrinks the input-area background to the screen width minus 40 pixels; the result is
		// wrapped in a new drawable below.
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),
				mScreenWidth - 40);
		bitmapDrawable = new BitmapDrawable(bitmap);
		if (loginInputRelativeLayout != null)
			loginInputRelativeLayout.setBackgroundDrawable(bitmapDrawable);
		accountEditText = (EditText) findViewById(R.id.loginAccountEdit);
		passwordEditText = (EditText) findViewById(R.id.loginPasswordEdit);
		if (Helper.getInstance().getOperId() != null)
			accountEditText.setText(Helper.getInstance().getOperId());
		saveLoginInfoCheckBox = (CheckBox) findViewById(R.id.loginSaveAccountCheckBox);
		savePasswordCheckBox = (CheckBox) findViewById(R.id.loginSavePasswordCheckBox);
		btLogin = (Button) findViewById(R.id.loginButton);
		drawable = getResources().getDrawable(R.drawable.login_btn_bg);
		bitmapDrawable = (BitmapDrawable) drawable;
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),
				mScreenWidth - 40);
		// This drawable is also set as the register button background, so both buttons share one
		// bitmap.
		bitmapDrawable = new BitmapDrawable(bitmap);
		if (btLogin != null)
		{
			btLogin.setText(getResources().getString(R.string.loginButtonTitle));
			btLogin.setBackgroundDrawable(bitmapDrawable);
		}

		btLogin.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// With location off, dialog index 2 is shown; its OK opens the system location
				// settings in dialogOK.
				if(!LaunchActivity.lbsIsOpenJudge()){
					showDialogOKCancel(_activity, "请打开定位服务", 2);
				}else{

					// Accepts exactly 11 digits starting with 1. The length test runs first, so a
					// 10-digit entry gets the 11-digit message, while "23800138000" passes the
					// length test and fails here.
					Pattern patternTell = Pattern.compile("^1[0-9]\\d{9}$");
					if (accountEditText.getText().toString().length() < 11)
					{
						showDialogOK(_activity, "请输入11位手机号!", 1);
					}
					else if (!patternTell.matcher(accountEditText.getText().toString()).matches())
					{
						showDialogOK(_activity, "请输入正确的手机号!", 1);
					}
					else if (passwordEditText.getText().toString().length() == 0)
					{
						showDialogOK(_activity, "请输入登录密码!", 1);
					}
					else if (passwordEditText.getText().toString().length() < 6)
					{
						showDialogOK(_activity, "密码长度至少为6位!", 1);
					}
					else
					{
						// Validation passed; the request is sent only when a network is connected.
						if (NetWorkCheck.isNetworkConnect(_activity))
						{
							login();
						}
						else
						{
							showToast(_activity, "网络未连接，请检查网络");
						}
					}
				}
			}
		});
		btRegister = (Button) findViewById(R.id.loginRegButton);
		if (btRegister != null)
		{
			btRegister.setText(getResources().getString(
					R.string.loginRegisterButton));
			btRegister.setBackgroundDrawable(bitmapDrawable);
		}
		btRegister.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}
		});

		// Unchecking save-account also unchecks save-password, so a password is never kept without
		// its account.
		saveLoginInfoCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						if (!isChecked)
						{
							savePasswordCheckBox.setChecked(false);
						}
					}

				});

		// Checking save-password also checks save-account, the other half of the same rule.
		savePasswordCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{

					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						if (isChecked)
						{
							saveLoginInfoCheckBox.setChecked(true);
						}
					}

				});

	}

	/**
	 * Callback for responses to sendRequest, with the message id given when the request was sent.
	 * Replies are checked in a fixed order: error, then timeOut, then RespCode, where "000" is
	 * success and any other code shows RespDesc. A null map, or one with none of those keys, shows
	 * a generic server error.
	 */
	public void dataReceived(HashMap<String, String> _jsonData, int _msgId)
	{
		if (_msgId == 1)
		{
			if (_jsonData != null)
			{

				if (_jsonData.get("error") != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				}
				else if (_jsonData.get("timeOut") != null)
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				}
				else if (_jsonData.get("RespCode") != null)
				{
					if (_jsonData.get("RespCode").equals("000"))
					{
						Message msg = new Message();
						msg.obj = _jsonData;
						msg.what = 100;
						handler.sendMessage(msg);
					}
					else
					{
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("RespDesc");
						handler.sendMessage(msg);
					}
				}
				else
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			}
			else
			{
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}
		}
		else if (_msgId == 10)
		{
			// A uid reply is dropped without any message unless return_code is "1".
			if (_jsonData != null
					&& _jsonData.get("return_code") != null
					&& _jsonData.get("return_code").equals("1"))
			{
				Message msg = new Message();
				msg.obj = _jsonData;
				msg.what = 7;
				handler.sendMessage(msg);
			}
		}
		else
		{
			if (_msgId == 2)
			{
				if (_jsonData != null)
				{

					if (_jsonData.get("error") != null)
					{
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("error");
						handler.sendMessage(msg);
					}
					else if (_jsonData.get("timeOut") != null)
					{
						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					}
					else if (_jsonData.get("RespCode") != null)
					{
						if (_jsonData.get("RespCode").equals("000"))
						{
							// Stored in the field because handler case 3 reads the merchant data
							// from it.
							this._jsonData = _jsonData;
							Message msg = new Message();
							msg.what = 3;
							handler.sendMessage(msg);
						}
						else
						{
							Message msg = new Message();
							msg.what = 0;
							msg.obj = _jsonData.get("RespDesc");
							handler.sendMessage(msg);
						}
					}
					else
					{
						Message msg = new Message();
						msg.what = 0;
						msg.obj = "服务器数据错误!";
						handler.sendMessage(msg);
					}
				}
				else
				{
					Message msg = new Message();
					msg.what = 0;
					msg.obj = "服务器数据错误!";
					handler.sendMessage(msg);
				}
			}
		}
		// The response carries the session id, so only the message id is logged
		Log.i("Thread", "dataReceived " + _msgId);
	}

	public void dialogOK(int dialogIndex)
	{
		super.dialogOK(dialogIndex);
		// Index 2 is the location-off prompt; other indexes need no action here.
		switch (dialogIndex)
		{
		case 2:
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
			startActivity(intent);
			
			break;
		default:
			break;
		}
		
	}

	private void getLoginInfo()
	{
		// firstLogin defaults to true, so on first run both boxes start checked and the fields
		// stay empty.
		if (!sp02.getBoolean("firstLogin", true))
		{
			// A non-empty saved password implies both boxes checked and both fields filled;
			// otherwise only a non-empty saved account is restored.
			if (sp02.getString("passWord", null) != null
					&& sp02.getString("passWord", null).length() > 0)
			{
				saveLoginInfoCheckBox.setChecked(true);
				savePasswordCheckBox.setChecked(true);
				if (sp02.getString("userAccount", null) != null)
				{
					accountEditText.setText(sp02.getString("userAccount", null));
				}
				passwordEditText.setText(sp02.getString("passWord", null));
			}
			else
			{
				if (sp02.getString("userAccount", null) != null
						&& sp02.getString("userAccount", null).length() > 0)
				{
					saveLoginInfoCheckBox.setChecked(true);
					accountEditText.setText(sp02.getString("userAccount", null));
				}
			}

		}
		else
		{
			saveLoginInfoCheckBox.setChecked(true);
			savePasswordCheckBox.setChecked(true);
		}
		// The MAC address and model are each read once and then served from preferences.
		if (sp02.getString("mac", null) == null)
		{
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			Helper.getInstance().setMacAddress(info.getMacAddress());
			SharedPreferences.Editor edit = sp02.edit();
			edit.putString("mac", info.getMacAddress());
			edit.commit();
		}
		else
		{
			Helper.getInstance().setMacAddress(sp02.getString("mac", ""));
		}
		if (sp02.getString("model", null) == null)
		{
			String mtype = android.os.Build.MODEL;
			Helper.getInstance().setDeviceStyle(mtype);
			SharedPreferences.Editor edit = sp02.edit();
			edit.putString("model", mtype);
			edit.commit();
		}
		else
		{
			Helper.getInstance().setDeviceStyle(sp02.getString("model", ""));
		}

		// No stored uid triggers the request, whose reply comes back as message id 10 and is saved
		// by handler case 7.
		if (sp02.getString("userid", null) == null)
		{

			getUserId_2();

		}
		else
		{
			Helper.getInstance().setUserId(sp02.getString("userid", null));
		}
	}

	private void saveLoginInfo()
	{
		SharedPreferences sp = getSharedPreferences("data",
				MODE_PRIVATE);
		SharedPreferences.Editor spEd = sp.edit();
		spEd.putBoolean("firstLogin", false);
		// Three outcomes: save-password keeps account and password, save-account alone keeps the
		// account and blanks the password, neither blanks both.
		if ((savePasswordCheckBox != null)
				&& (savePasswordCheckBox.isChecked()))
		{
			spEd.putString("userAccount", accountEditText.getText().toString());
			spEd.putString("passWord", loginPwd());
		}
		else
		{
			if (saveLoginInfoCheckBox.isChecked())
			{
				spEd.putString("userAccount", accountEditText.getText().toString());
				spEd.putString("passWord", "");
			}
			else
			{
				spEd.putString("userAccount", "");
				spEd.putString("passWord", "");
			}

		}

		spEd.commit();
	}

	/** The password as login sends it: the saved one as it was kept, a typed one hashed. */
	private String loginPwd()
	{
		String pwd = passwordEditText.getText().toString();
		// A field prefilled from preferences holds the stored value and is sent unchanged; a
		// freshly typed password, such as "abc123", is hashed after Helper.passwordMd5Key is put
		// in front of it.
		return pwd.equals(sp02.getString("passWord", "")) ? pwd
				: new MD5Hash().getMD5ofStr(Helper.passwordMd5Key + pwd);
	}

	private void getUserId_2()
	{
		// Tags the request so the shared HTTP code can tell it apart from the login request (tag
		// 1).
		Helper.httpTag = 20;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("act=get_uid&");
		_stringBuffer.append("key=YOUR_API_KEY&");
		_stringBuffer.append("mac_id="
				+ Helper.getInstance().getMacAddress());
		// Message id 10 sends the reply to the uid branch of dataReceived.
		_activity.sendRequest(_stringBuffer.toString(), 10, "postbe.php",
				Helper.httpUpdateUrl, "post");
	}

	private void login()
	{
		Helper.httpTag = 1;
		StringBuffer _stringBuffer = new StringBuffer();
		// Sends the form field jsonStr with a JSON object of LoginId and LoginPwd, with the
		// password taken from loginPwd.
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"LoginId\":\"");
		_stringBuffer.append(accountEditText.getText().toString() + "\"");
		_stringBuffer.append(",\"LoginPwd\":\"");
		_stringBuffer.append(loginPwd());
		_stringBuffer.append("\"}");
		Log.i("VSC", "login() ------");
		// Message id 1 sends the reply to the login branch of dataReceived; the progress dialog
		// opened next is closed in the handler.
		_activity.sendRequest(_stringBuffer.toString(), 1, "mini/login",
				Helper.httpPayUrl, "post");
		_activity.dialogRemind("正在登录中，请稍候...");
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		destroyBitmap();
	}

	/**
	 * Recycles the bitmaps behind the three backgrounds on destroy, so these views must not be
	 * drawn afterwards. The instanceof test also rules out null.
	 */
	private void destroyBitmap()
	{
		Drawable drawable;
		if (loginInputRelativeLayout != null
				&& loginInputRelativeLayout.getBackground() != null)
		{
			drawable = loginInputRelativeLayout.getBackground();
			if (drawable != null && drawable instanceof BitmapDrawable)
			{
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				if (bitmap != null)
				{
					bitmap.recycle();
				}
			}
		}
		if (btLogin != null && btLogin.getBackground() != null)
		{
			drawable = btLogin.getBackground();
			if (drawable != null && drawable instanceof BitmapDrawable)
			{
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				if (bitmap != null)
				{
					bitmap.recycle();
				}
			}
		}
		if (btRegister != null && btRegister.getBackground() != null)
		{
			drawable = btRegister.getBackground();
			if (drawable != null && drawable instanceof BitmapDrawable)
			{
				BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
				Bitmap bitmap = bitmapDrawable.getBitmap();
				if (bitmap != null)
				{
					bitmap.recycle();
				}
			}
		}

	}
	/**
	 * True when either the network or the GPS location provider is enabled.
	 */
	private boolean lbsJudge() {
		boolean net = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		return (net || gps);
	}
}
