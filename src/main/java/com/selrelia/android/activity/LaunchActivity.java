/*
 * Runs the launch screen. It animates four dots while it asks a server whether the app must be
 * updated, then routes to an update dialog, the agreement screen or the login screen. Two timers
 * post messages to one main-thread handler: message 100 animates the dots and message 101 starts
 * the update check. Server replies reach dataReceived, which stores the parsed map in _jsonData
 * and posts message 0 for failures or 1 for success. The handler then reads that map, and dialogOK
 * acts on the index of the dialog the user confirms.
 */
package com.selrelia.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ImageView;

import com.HttpProcessor.Helper;
import com.HttpProcessor.HttpProcessor;
import com.HttpProcessor.HttpRequestBlock;
import com.HttpProcessor.IhttpDataReceived;
import com.selrelia.android.controller.MyApplication;
import com.selrelia.android.method.NetWorkCheck;
import com.welmetro.IDialogDelegate;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

//启动Activity类
public class LaunchActivity extends CustomActivity implements
		IhttpDataReceived, IDialogDelegate {
	private ImageView[] imageItem = null;
	private String newVersionUrl;
	private Timer timer;
	private boolean haveReadAgreement;
	int _index;
	static boolean isfirstActivity = true;
	static boolean isCheckOk;
	static boolean isfirstDeviceIn = true;
	static boolean isDeviceOk;
	static boolean shouldCheckDeviceState;
	static boolean shouldCheckOrder;
	static int deviceLowPowerCount = 0;
	static int deviceNotActive = 0;

	/**
	 * Filled once in onCreate from the message_img drawable and held statically, so it outlives
	 * this activity.
	 */
	public static Bitmap codeBitmap;
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏掉
		//添加Activity
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.launch);
		
				
		// 为了下次不再出现此界面
		haveReadAgreement = false;
		// Must run before launchOver can be reached, because launchOver reads haveReadAgreement to
		// choose the next screen.
		getReadTag();
		codeBitmap=((BitmapDrawable) (getResources().getDrawable(R.drawable.message_img))).getBitmap();
		
		imageItem = new ImageView[]{
				(ImageView)findViewById(R.id.imageRound1),
				(ImageView)findViewById(R.id.imageRound2),
				(ImageView)findViewById(R.id.imageRound3),
				(ImageView)findViewById(R.id.imageRound4)};
		
		
		
		// The first dot starts green before any tick, since the first animation message only comes
		// after the 500 ms timer delay.
		imageItem[0].setBackgroundResource(R.drawable.greenicon);
		// Registers this activity as the dialog delegate, so confirming a dialog calls back into
		// dialogOK.
		_delegate = this;
		_index=0;
		timer = new Timer();
		// Posts message 100 every 300 ms after a 500 ms delay, which drives the dot animation
		// until dataReceived or networkRemind cancels the timer.
		timer.schedule(task, 500, 300);
		
		// Set before task02 fires, so message 101 takes the connectivity check and checkUpdate
		// branch.
		Helper.needNetWork = true;
		locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		myProvider = LocationManager.NETWORK_PROVIDER;
		
		Timer timer02 = new Timer();
		// Fires once, after 500 ms, to post message 101 and start the update check.
		timer02.schedule(task02, 500);
	}
	
	private static String myProvider;
	private static LocationManager locationManager;
    private static LocationListener locationListener;
    
    private AlertDialog networkDialog;
	/**
	 * The dialog cannot be cancelled, so its only way out is the button, which finishes the
	 * activity and ends the process.
	 */
	private void networkRemind(String noticeText){
		networkDialog= new AlertDialog.Builder(this)
		.setPositiveButton("确定",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
						int which) {
					dialog.dismiss();
					finish();
					System.exit(0);
				}
		}).setCancelable(false).setTitle("提示").setMessage(noticeText)
		.show();
	}

	/**
	 * Back ends the whole process, not just this screen.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode){
			finish();
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	TimerTask task = new TimerTask() {
		public void run() {
			Message message = new Message();
			message.what = 100;
			handler.sendMessage(message);
		}
	};

	TimerTask task02 = new TimerTask() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 101;
			handler.sendMessage(message);
		}
	};
	/**
	 * Created during activity construction on the main thread, so every message is handled there
	 * even when the timer threads post it.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Passes dialog index 1, which dialogOK answers by exiting the app.
				showDialogOK(_activity, String.valueOf(msg.obj),1);
				break;
			case 1:
				// Reads the map that dataReceived stored. For example, is_need_update "1" with
				// force_update "1" shows the forced dialog, and force_update "0" goes straight on.
				// A missing force_update, or a missing is_need_update, shows the error dialog
				// instead.
				if(Helper.needNetWork){
					String isupdate = _jsonData.get("is_need_update");
					String title = "提示";
					String updateContent;
					String version = _jsonData.get("latest_version");
					updateContent = _jsonData.get("string");
					newVersionUrl = _jsonData.get("update_url");
					
					if(updateContent == null || updateContent.length()==0){
						updateContent = "当前软件有新版本，请更新！";
					}
					if(version != null && version.length() > 0){
						// For example, a latest_version of "2.3.0" is appended to the title prefix
						// to make the dialog title.
						title = "软件升级至"+version+"版本";					
					}
					
					if(isupdate != null && isupdate.length() > 0){
						if("1".equals(isupdate)){
							String isrudeupdate = _jsonData.get("force_update");
							if(isrudeupdate != null && isrudeupdate.length() > 0){
								if("1".equals(isrudeupdate)){	//强制升级，不升级无法进入APP
									// Index 2 makes dialogOK open update_url and then exit, so the
									// app cannot be used without updating.
									showDialogOK(_activity,updateContent,title,2);
								}else{
									launchOver();
								}
							}else{
								showDialogOK(_activity,"网络或系统异常，请稍候再试",1);
							}
							
						}else{
							launchOver();
						}
					}else{
						showDialogOK(_activity,"网络或系统异常，请稍候再试",1);
					}
				}else{
					// In this branch msg.obj holds RespDesc, which is compared with the two
					// upgrade texts. Index 2 forces the update and index 3 lets the user continue.
					if(msg.obj.toString().equals("升级")){
						showDialogOK(_activity,"当前软件有新版本了,请更新!",2);
					}else if(msg.obj.toString().equals("建议升级")){
						showDialogOK(_activity,"当前软件有新版本了,快去看看吧!",3);
						MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>launchactivity dataReceived:"+msg.obj.toString());
					}else{
						launchOver();
					}
				}
				break;
			case 100:
				// Lights only the dot at _index. With _index 2, dot 2 turns green and the rest
				// gray, then _index moves to 3 and the next tick wraps it to 0.
				for (int i = 0; i < imageItem.length; i++) {
					if (i == _index) {
						imageItem[i].setImageDrawable(getBaseContext()
								.getResources().getDrawable(
										R.drawable.greenicon));
					} else {
						imageItem[i].setImageDrawable(getBaseContext()
								.getResources().getDrawable(R.drawable.grayicon));
					}

				}
				_index = _index + 1;
				if (_index > 3) {
					_index = 0;
				}
				break;
			case 101:
				if(Helper.needNetWork){
					if(NetWorkCheck.isNetworkConnect(_activity)){//有网络
						checkUpdate();
					}else{
						// Stops the dot animation before the blocking dialog appears.
						timer.cancel();
						networkRemind("网络异常请稍候再试");
					}
				}else {
					// Builds a fixed key=value query and queues it on HttpProcessor with message
					// id 1, with this activity as the delegate.
					HttpProcessor processor = HttpProcessor.getInstance();
					HttpRequestBlock block = new HttpRequestBlock();
					block.setDelegate(_activity);
					StringBuffer _stringBuffer = new StringBuffer();
					_stringBuffer.append("AppVersion=10.2&");
					_stringBuffer.append("CmdId=" + "EPosUpgrade" + "&");
					_stringBuffer.append("TerminalType="+"01"+"&");
					_stringBuffer.append("Version=10");
					MyApplication.getInstance().sysout(_stringBuffer.toString());
					block.setRequestParamString(_stringBuffer.toString());
					block.setMsgId(1);
					processor.addHttpRequest(block);
					Helper.httpTag = 0;
				}
				break;
			}
		}
	};

	public void dataReceived(HashMap<String, String> _jsonData, int _msgId) {
		// Any reply, including an error, stops the dot animation.
		timer.cancel();
		if (_jsonData != null) {
			Message msg = new Message();
			// An "error" entry is checked before "timeOut". Either value becomes the text of the
			// exit dialog.
			if (_jsonData.get("error") != null) {
				msg.what = 0;
				msg.obj = _jsonData.get("error");
				handler.sendMessage(msg);
			}else if(_jsonData.get("timeOut") != null){
				msg.what = 0;
				msg.obj = _jsonData.get("timeOut");
				handler.sendMessage(msg);
			} else {
				if(Helper.needNetWork){
					// A success reply needs return_code "1" here, or RespCode "000" in the other
					// mode. Only then is the map kept in _jsonData for message 1 to read.
					if (_jsonData.get("return_code") != null) {
						
						if (_jsonData.get("return_code").equals("1")) {
							this._jsonData = _jsonData;
							msg.what = 1;
							handler.sendMessage(msg);
						} else {
							msg.what = 0;
							msg.obj = "网络或系统异常";
							handler.sendMessage(msg);
						}
					} else {
						msg.what = 0;
						msg.obj = "服务器数据错误!";
						handler.sendMessage(msg);
					}
				}else{
					if (_jsonData.get("RespCode") != null) {	
						if (_jsonData.get("RespCode").equals("000")) {
							this._jsonData = _jsonData;
							msg.what = 1;
							msg.obj = _jsonData.get("RespDesc");
							handler.sendMessage(msg);
						} else {
							msg.what = 0;
							msg.obj = "网络或系统异常";
							handler.sendMessage(msg);
						}
					} else {
						msg.what = 0;
						msg.obj = "服务器数据错误!";
						handler.sendMessage(msg);
					}
				}
			}
		} else {
			Message msg = new Message();
			msg.what = 0;
			msg.obj = "服务器数据错误!";
			handler.sendMessage(msg);
		}
		
	}

	/**
	 * Index 1 exits, 3 continues to the next screen, and 2 opens the update URL when one was
	 * received before exiting. Any other index does nothing.
	 */
	public void dialogOK(int dialogIndex) {
		if(dialogIndex == 1){
			MyApplication.getInstance().exit();
		}else if(dialogIndex == 3){
			launchOver();
		}else if(dialogIndex == 2){
			if(newVersionUrl != null){
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(newVersionUrl));
				startActivity(intent);
			}
			MyApplication.getInstance().exit();
		}
	}

	public void dialogCancel(int dialogIndex) {

	}

	private void launchOver() {
		Intent intent = new Intent();
		// The agreement screen appears when it has never been accepted, or when checkVersion
		// reports a first start of this version.
		if (checkVersion() || !haveReadAgreement) {
			intent.setClass(this, EAgreementActivity.class);
		} else {
			intent.setClass(this, LoginActivity.class);
		}
		startActivity(intent);
	}

	/**
	 * Sends the client name, platform and Helper.appVersion as a form-encoded POST with message id
	 * 1.
	 */
	private void checkUpdate() {
		Helper.httpTag = 0;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("key=APP_KEY_PLACEHOLDER&");
		_stringBuffer.append("app_client=posmini_app&");
		_stringBuffer.append("app_platform=Android&");
		_stringBuffer.append("app_version=" + Helper.appVersion);
		_activity.sendRequest(_stringBuffer.toString(), 1,
				"checkupdate_posmini.php", Helper.httpUpdateUrl, "post");

	}

	/**
	 * Reads the flag from the private "data" preferences. It defaults to false, so a fresh install
	 * goes to the agreement screen.
	 */
	private void getReadTag() {
		SharedPreferences read = getSharedPreferences("data", Context.MODE_PRIVATE);
		haveReadAgreement = read.getBoolean("haveReadAgreement", false);
	}
	/**
	 * Registers a listener on myProvider with a 2000 ms and 5 m minimum. Exceptions from
	 * registering are caught, so Helper's coordinates then keep their old values.
	 */
	private static void getLocation() {
		 try {
			locationListener = new LocationListener(){
			        public void onStatusChanged(String provider, int status,
			                Bundle extras) {
			            Log.i("VSC", "onStatusChanged ");

			        }

			        public void onProviderEnabled(String provider) {
			            Log.i("VSC", "onProviderEnabled ");

			        }

			        public void onProviderDisabled(String provider) {
			            Log.i("VSC", "onProviderDisabled ");

			        }

			        public void onLocationChanged(Location location) {
			            if (location != null) {
			                Log.i("VSC", "location != null ");

			                String jingdu = location.getLongitude()+"";
			                // Values longer than 12 characters are cut to their first 11, so
			                // "116.40739712345" becomes "116.4073971". A 12-character value is
			                // kept whole.
			                if(jingdu.length() > 12){
			                	Helper.Longitude = jingdu.substring(0, 11);
			                }else{
			                	Helper.Longitude = jingdu;
			                }			
			                
			                String weidu = location.getLatitude()+"";
			                if(weidu.length() > 12){
			                	Helper.Latitude = weidu.substring(0, 11);
			                }else{
			                	Helper.Latitude = weidu;
			                }		
			                
			                Log.i("VSC", "Longitude = " + Helper.Longitude
			                        + " Latitude = " + Helper.Latitude);
			                MyApplication.getInstance().println("jindu:" + Helper.Longitude +";weidu:" +Helper.Latitude);
			                // Unregisters itself after the first non-null fix, so only one
			                // position is recorded per registration.
			                locationManager.removeUpdates(this);
			            }
			        
			    }
			};
			locationManager.requestLocationUpdates(myProvider, 2000, 5,
					locationListener);
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Returns the installed versionName, or "" if the package lookup throws.
	 */
	public String getVersion() { 	  
	    String version = ""; 	  
	    try { 	  
	    	PackageManager manager = this.getPackageManager();  
	        PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);  
	        version = info.versionName;  
	    } catch (Exception e) { 	  
	        e.printStackTrace(); 	  
	    } 	      
	    return version; 	  
	}
	
	/**
	 * Depends on locationManager, which onCreate assigns. The network provider is preferred to
	 * GPS. When neither is enabled it returns false without registering a listener.
	 */
	public static boolean lbsIsOpenJudge(){
        boolean netlocation = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpslocation = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(netlocation){
        	myProvider = LocationManager.NETWORK_PROVIDER;
        }else if(gpslocation){
        	myProvider = LocationManager.GPS_PROVIDER;
        }
        System.out.println("net:" + netlocation+";gps:"+gpslocation);
        if(!netlocation && !gpslocation){
        	return false;
        }else{
        	getLocation();
        	return true;
        }
    }
	
	/**
	 * Also stores the installed version in Helper.currentVersion as a side effect.
	 */
	public boolean checkVersion(){
		Helper.currentVersion = getVersion(); //获取当前应用程序版本号
		String lastVersion;
		SharedPreferences read = getSharedPreferences(
				"data", Context.MODE_PRIVATE);
		lastVersion = read.getString("lastVersion",
				"");
		Log.i("TTTTTTTTTT", " haveReadAgreement"+haveReadAgreement);
		Log.i("TTTTTTTTTT", " currentVersion "+Helper.currentVersion);
		Log.i("TTTTTTTTTT", " lastVersion "+lastVersion);
		// True only when the installed version is "2.2.0" and differs from the saved lastVersion.
		// A saved "2.1.0" gives true, and a saved "2.2.0" gives false.
		if(!Helper.currentVersion.equals(lastVersion) && Helper.currentVersion.equals("2.2.0")){
			return true;
		}else
			return false;
	}
}
