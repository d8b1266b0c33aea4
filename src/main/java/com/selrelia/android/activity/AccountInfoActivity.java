/*
 * Shows the merchant's account summary and lets the user open three sub-screens: setting the
 * withdrawal bank card, unbinding the card reader device with an SMS code, and editing merchant
 * details. Screens are kept as a stack of inflated views in viewList. showLastView displays the
 * top entry, and the matching init method then rebinds widget fields and listeners against it, so
 * each push or pop in the code is followed by such an init call. Each server call builds a form
 * body starting with jsonStr= and passes a numeric id to sendRequest. dataReceived turns that id
 * and the reply's response code into a handler message, and handleMessage updates the UI on the
 * main thread from the stored _jsonData. Province and area choices come from a SQLite file copied
 * out of the app assets, and confirmation dialogs return through dialogOK with an index that picks
 * the follow-up action.
 */
package com.selrelia.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MyTask;
import com.selrelia.android.controller.MyApplication;
import com.selrelia.android.method.ImageSplitter;
import com.welmetro.IDialogDelegate;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AccountInfoActivity extends CustomActivity implements IDialogDelegate {

	/**
	 * Widgets of the account summary screen. initView looks them up again each time the summary
	 * view is put back on screen, so after a pop they point at the widgets that are actually
	 * displayed.
	 */
	private ImageButton accountNavBackImg;
	private TextView accountNavTitleTextView;
	/**
	 * Shared splitter used by every init method. Each background drawable is passed through
	 * y3Split with a width derived from the screen and then x3Split with a height derived from the
	 * screen before it is wrapped as a new BitmapDrawable.
	 */
	private ImageSplitter _ImageSplitter;
	/**
	 * Scratch holders that every background block overwrites in turn. Their values only matter
	 * inside the block that just set them, although one built drawable is sometimes applied to
	 * several rows before the next block replaces it.
	 */
	private Drawable drawable;
	private BitmapDrawable bitmapDrawable;
	private Bitmap bitmap;
	private ImageView accountBankResetImg;
	
	/**
	 * Summary labels filled by handler case 110 and by the limit updates. accountInfoCardNum
	 * doubles as state, because the bank row's click listener reads its text to decide what to
	 * open.
	 */
	private TextView accountInfoName;
	private TextView accountInfoCardNum;
	private TextView accountMerchantReceiptTextView;
	private TextView accountOneTradeMaxAmountTextView;
	private TextView accountDayTradeMaxAmountTextView;
	private TextView accountDeviceNumTextView;
	private ImageView accountDeviceResetImg;
	
	/**
	 * Widgets of the bank card setting screen, bound by initBankView after that layout is pushed
	 * onto the stack.
	 */
	private ImageButton bankNavBackImg;
	private TextView bankNavTitleTextView;
	private Button bankSetingButton;
	private Button bankSettingResetButton;
	/**
	 * Chosen province and area names for the bank screen, or the placeholder 请选择 (please select)
	 * while nothing is chosen. The confirm button and the area row test for that placeholder with
	 * equals, so any other reset value would bypass those checks.
	 */
	private String bankSettingProString;
	private String bankSettingLocationString;
	/**
	 * Card number captured when confirm is pressed. dialogOK(1) masks this same string for display
	 * after the server accepts it.
	 */
	private String bankSettingCardIdString;
	private TextView bankSettingProTextView;
	private TextView bankSettingLocationTextView;
	private TextView bankSettingUserNameTextView;
	private EditText bankSettingCardIdEditText;
	
	/**
	 * Widgets of the merchant information screen, bound by initMerchantView and filled by handler
	 * case 9.
	 */
	private ImageButton merchantNavBackImg;
	private TextView merchantNavTitleTextView;
	private TextView merchantSettingTextView;
	private Button merchantSettingButton;
	private Button merchantSettingResetButton;
	/**
	 * Chosen province and area names for the merchant screen. The placeholders here are 所在省份 and
	 * 所在地区, which are different from the bank screen's, and the merchant checks compare against
	 * these.
	 */
	private String merchantSettingProString;
	private String merchantSettingLocationString;
	private TextView merchantSettingProTextView;
	private TextView merchantSettingLocationTextView;
	private EditText merchantFullNameEditText;
	private EditText merchantAbbrNameEditText;
	private EditText merchantAddressEditText;
	private EditText merchantTelEditText1;
	private EditText merchantTelEditText2;
	
	/**
	 * Database ids of the province and area last picked. The bank and merchant screens share them.
	 * Each screen's init and reset clear them to empty, the pickers fill them through getProvId
	 * and getCityId, and setBank or modifyMerchantInfo sends them. Handler case 9 can also load
	 * them straight from a server reply.
	 */
	private String provId;
	private String cityId;
	
	/**
	 * Function id of the screen last opened. onCreate sets it to pos00001, each sub-screen's init
	 * replaces it, and onResume copies it back to Helper.function_id before reporting it.
	 */
	private String pageId;
	
	/**
	 * Inflater kept so that click handlers can inflate sub-screen layouts on demand.
	 */
	private LayoutInflater inflater;

	/**
	 * Stack of inflated screens. Index 0 is the summary view inflated in onCreate, and the last
	 * entry is the one shown. Back actions remove the last entry and redisplay what is left, and
	 * onResume only refreshes account data while the size is 1.
	 */
	private List<View> viewList;
	
	/**
	 * Widgets and values of the device unbinding screen, set by initReleaseView. phoneNumberString
	 * is sent both with the SMS request and with the unbind request.
	 */
	private ImageButton releaseNavBackImg;
	private TextView releaseNavTitleTextView;
	private TextView phoneNumberTextView;
	private TextView deviceNumberTextView;
	private String phoneNumberString;
	private String deviceNumberString;
	private EditText smsCheckNumEditText;
	private Button getCheckNumberButton;
	/**
	 * Seconds left on the SMS resend countdown. A negative value means no countdown is running:
	 * initReleaseView and a back-key pop set it to -2, case 101 starts it at 60 only while it is
	 * negative, and leavetime's thread lowers it until it drops below zero. The countdown thread
	 * writes it and the main thread reads it.
	 */
	private int count;
	private Button releaseConfirmButton;
	
	/**
	 * Province names loaded once in onCreate. A null value means the database could not be
	 * prepared or has no rows.
	 */
	private String[] proItems;
	/**
	 * Area names for the province picked most recently. They are reloaded by each province choice
	 * and by handler case 9, and the area pickers show this array.
	 */
	private String[] locationItems;
	
	/**
	 * Becomes true on the first tap of the get-code button. Its only assignment sets it to true,
	 * so after one request the confirm button's "request a code first" check passes for the rest
	 * of the activity's life.
	 */
	private boolean hasClickedGetSmsNumButton = false;
	/**
	 * Updates the two limit labels from the action registered in registerHeadsetPlugReceiver.
	 * Either extra may be missing, and a missing extra leaves its label unchanged. The value "-1"
	 * is the shared marker for no limit and shows 无限额 (unlimited); any other value gets the 元
	 * unit, so "500" shows as 500元.
	 */
	private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("onetrade")){
            	if("-1".equals(intent.getStringExtra("onetrade"))){
            		accountOneTradeMaxAmountTextView.setText("无限额");
            	}else{
            		accountOneTradeMaxAmountTextView.setText(intent.getStringExtra("onetrade")+"元");
            	}
            }
            if (intent.hasExtra("daytrade")){
            	if("-1".equals(intent.getStringExtra("daytrade"))){
            		accountDayTradeMaxAmountTextView.setText("无限额");
            	}else{
            		accountDayTradeMaxAmountTextView.setText(intent.getStringExtra("daytrade")+"元");
            	}
            }
        }
    };
    
    /**
     * Province and area database opened in onCreate. It is null if copying the asset failed, and
     * every lookup method then returns null.
     */
    private SQLiteDatabase database;
	/**
	 * Sets up the view stack with the summary view as its only entry, shows it, binds its widgets
	 * and at once asks the server for account information. The order matters: initView needs the
	 * content view set by showLastView, and getProv needs database, which is opened just before
	 * it. The device listener is attached only when _deviceDao is present.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before any content view is set, and
		// showLastView sets one below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Registers this activity with the application object, which dialogOK(100) later uses to
		// exit.
		MyApplication.getInstance().addActivity(this);
		viewList = new ArrayList<View>();
		inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view1 = inflater.inflate(R.layout.account_info02, null,false);
		viewList.add(view1);
		_ImageSplitter = ImageSplitter.getInstance();
		showLastView();
		initView();
		checkAccount("正在查询账户信息，请稍候...");
		if(_deviceDao != null)
			_deviceDao.setDeviceListener(this);
		database = getDatabase();
		proItems = getProv();
		Helper.inFunctionPage = true;
		pageId = "pos00001";
		// Registration here is paired with unregisterReceiver in onDestroy.
		registerHeadsetPlugReceiver();
		
	}
	
	/**
	 * Requests the account summary. With a customer id of 1001 the body reads
	 * jsonStr={"CustId":"1001"}. Id 1 routes the reply through dataReceived's first branch, whose
	 * success path posts message 110 to fill the summary. The caller's text appears as the
	 * progress message, and the handler dismisses it.
	 */
	private void checkAccount(String miString){
		Helper.httpTag = 2;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId());
		_stringBuffer.append("\"}");
		Log.i("VSC", "checkAccount() ------\n " + _stringBuffer.toString());
		sendRequest(_stringBuffer.toString(), 1, "action/query/mini/queryUserInfo", Helper.httpPayUrl, "post");
		dialogRemind(miString);
	}
	
	/**
	 * Copies prov_area.sqlite from the app assets into the app's databases directory in 1 KB
	 * chunks and then opens it. Any exception while copying returns null, and every lookup method
	 * treats a null database as having no data.
	 */
	private SQLiteDatabase getDatabase(){
		String DB_PATH = "/data/data/com.selrelia.android.activity/databases/";
		String DB_NAME = "prov_area.sqlite";
		File dbFile = new File("DB_PATH + DB_NAME");
		if(dbFile.exists())
			dbFile.delete();
		try {
			if(!dbFile.exists()){
				File file = new File(DB_PATH);
				// mkdir creates only the last directory level, so it relies on the parent package
				// data directory already existing.
				if(!file.exists())
					file.mkdir();
				try (InputStream is = this.getBaseContext().getAssets().open(DB_NAME);
						OutputStream os = new FileOutputStream(DB_PATH + DB_NAME)) {
					byte[] buffer =new byte[1024];
					int length;
					// read returns -1 at end of stream, so the loop ends there; a zero-length read
					// would also stop it.
					while ((length = is.read(buffer)) > 0) {
						os.write(buffer, 0, length);
					}
					os.flush();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// Opens the copied file, or creates an empty database if the file is missing. An empty one
		// makes every lookup return null because the areas table is absent.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_PATH + DB_NAME, null);
		return db;
	}
	
	/**
	 * Returns all distinct province names ordered by Id, or null when there is no database or the
	 * table has no rows. The array is sized from getCount and filled as the cursor walks forward,
	 * so if three provinces exist, indexes 0 to 2 hold them in query order.
	 */
	private String[] getProv(){
		if (database != null) {
			Cursor cursor = database.rawQuery("select distinct ProvinceName from areas order by Id asc", null);
			int count = cursor.getCount();
			MyApplication.getInstance().sysout("countcountcountcount:" + count);
			int i = 0;
			String[] provs = new String[count];
			if (count > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					MyApplication.getInstance().sysout("province:" + cursor.getString(0) + " i:  " + i);
					provs[i] = cursor.getString(0);
					i ++;
					cursor.moveToNext();
				}
				if (cursor != null) {
					cursor.close();
				}
				return provs;
			}
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Returns every area name whose ProvinceName equals the argument, or null when none match. The
	 * name is bound as a parameter, and String.valueOf turns a null name into the text "null",
	 * which matches no real province. The placeholder names match nothing either, which is how
	 * handler case 9 ends up with a null list when no province came back.
	 */
	private String[] getCity(String provinceName){
		if (database != null) {
			Cursor cursor = database.rawQuery("select AreaName from areas where ProvinceName=?", new String[]{String.valueOf(provinceName)});
			int count = cursor.getCount();
			MyApplication.getInstance().sysout("countcountcountcount:" + count);
			int i = 0;
			String[] cities = new String[count];
			if (count > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					MyApplication.getInstance().sysout("city:" + cursor.getString(0) + " i:  " + i);
					cities[i] = cursor.getString(0);
					i ++;
					cursor.moveToNext();
				}
				if (cursor != null) {
					cursor.close();
				}
				return cities;
			}
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Returns the id for a province name from the first matching row, or null. Callers store the
	 * result in provId, which setBank and modifyMerchantInfo send unchanged.
	 */
	private String getProvId(String provinceName){
		if (database != null) {
			Cursor cursor = database.rawQuery("select distinct ProvinceId from areas where ProvinceName=?", new String[]{String.valueOf(provinceName)});
			int count = cursor.getCount();
			MyApplication.getInstance().sysout("countcountcountcount:" + count);
			if (count > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					MyApplication.getInstance().sysout("ProvId:" + cursor.getString(0));
					String provinceId = cursor.getString(0);
					if (cursor != null) {
						cursor.close();
					}
					return provinceId;
				}
			}
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Returns the id for an area name from the first matching row, or null. For the seven names
	 * the pickers treat as single-area provinces, the area name passed in is the province name
	 * itself.
	 */
	private String getCityId(String areaName){
		if (database != null) {
			Cursor cursor = database.rawQuery("select distinct AreaId from areas where AreaName=?", new String[]{String.valueOf(areaName)});
			int count = cursor.getCount();
			MyApplication.getInstance().sysout("countcountcountcount:" + count);
			if (count > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					MyApplication.getInstance().sysout("cityId:" + cursor.getString(0));
					String areaId = cursor.getString(0);
					if (cursor != null) {
						cursor.close();
					}
					return areaId;
				}
			}
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Reverse lookup used by handler case 9 to turn a province id from the server into the name
	 * shown and used for getCity.
	 */
	private String getProvName(String provinceId){
		if (database != null) {
			Cursor cursor = database.rawQuery("select distinct ProvinceName from areas where ProvinceId=?", new String[]{String.valueOf(provinceId)});
			int count = cursor.getCount();
			MyApplication.getInstance().sysout("countcountcountcount:" + count);
			if (count > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					MyApplication.getInstance().sysout("provName:" + cursor.getString(0));
					String provinceName = cursor.getString(0);
					if (cursor != null) {
						cursor.close();
					}
					return provinceName;
				}
			}
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Reverse lookup used by handler case 9 to turn the server's area id into the name shown in
	 * the area field.
	 */
	private String getCityName(String areaId){
		if (database != null) {
			Cursor cursor = database.rawQuery("select distinct AreaName from areas where AreaId=?", new String[]{String.valueOf(areaId)});
			int count = cursor.getCount();
			MyApplication.getInstance().sysout("countcountcountcount:" + count);
			if (count > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					MyApplication.getInstance().sysout("cityId:" + cursor.getString(0));
					String areaName = cursor.getString(0);
					if (cursor != null) {
						cursor.close();
					}
					return areaName;
				}
			}
			cursor.close();
		}
		return null;
	}
	
	/**
	 * Shows the top of the view stack. The layout is inflated fresh only when the stack is empty.
	 */
	private void showLastView(){
		if(viewList.size() > 0) {
			View view = viewList.get(viewList.size()-1);
			setContentView(view);
			
		} else {
			setContentView(R.layout.account_info02);
		}
	}
	
	/**
	 * Binds the summary screen's widgets against the current content view, rebuilds their
	 * backgrounds and reattaches the row click listeners. It runs after onCreate and after every
	 * pop back to the summary. The limit rows and the merchant row are hidden again on each call.
	 * Row backgrounds are scaled to screen width minus 40 and one eighth of screen height, so a
	 * 1080x1920 screen gives 1040 and 240.
	 */
	private void initView() {
		accountNavBackImg = (ImageButton)findViewById(R.id.navLeft);
		// The summary is the root of the stack, so it has no back arrow; the sub-screens make the
		// same shared navLeft button visible.
		accountNavBackImg.setVisibility(View.GONE);
		accountNavTitleTextView = (TextView) findViewById(R.id.navText);
		accountNavTitleTextView.setText(getResources().getString(R.string.accountInfoNavigationBarTitle));
		accountBankResetImg = (ImageView) findViewById(R.id.accountEnchashmentImage);
		
        drawable = this.getResources().getDrawable(R.drawable.info_bg_top);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 8);
        bitmapDrawable = new BitmapDrawable(bitmap);
        RelativeLayout accountInfoLayout = (RelativeLayout) findViewById(R.id.accountInfoLayout);
        if (accountInfoLayout != null && bitmapDrawable != null)
        	accountInfoLayout.setBackgroundDrawable(bitmapDrawable);
        
        accountInfoName = (TextView) findViewById(R.id.accountInfoTextView);
        
        drawable = this.getResources().getDrawable(R.drawable.info_bg_mid);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 8);
        bitmapDrawable = new BitmapDrawable(bitmap);
        
        RelativeLayout accountEnchashmentLayout = (RelativeLayout) findViewById(R.id.accountEnchashmentLayout);
        if (accountEnchashmentLayout != null && bitmapDrawable != null)
        	accountEnchashmentLayout.setBackgroundDrawable(bitmapDrawable);
        // Uses the card label's text as state. While it is empty the summary reply has not arrived
        // and a tap does nothing. 未设置 (not set) pushes the bank setting screen directly. Any other
        // value asks for confirmation with index 5, and dialogOK(5) pushes the same screen.
        accountEnchashmentLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(accountInfoCardNum.getText().toString() !=null && accountInfoCardNum.getText().toString().length() > 0){
					if (accountInfoCardNum.getText().toString().equals("未设置")) {
						View view = inflater.inflate(R.layout.bank_setting, null,false);
						viewList.add(view);
						showLastView();
						initBankView();
						
					} else {
						_activity.showDialogOKCancel(_activity, "是否重置取现账户？", 5);
					}
					
				}
			}
		});
        // Assigned after the listener above is attached. The listener reads this field only when
        // the row is tapped, and this lookup has run by then.
        accountInfoCardNum = (TextView) findViewById(R.id.accountEnchashmentBankTextView);
        
        
        RelativeLayout accountMerchantReceiptLayout = (RelativeLayout) findViewById(R.id.accountMerchantReceiptLayout);
        if (accountMerchantReceiptLayout != null && bitmapDrawable != null)
        	accountMerchantReceiptLayout.setBackgroundDrawable(bitmapDrawable);
        accountMerchantReceiptTextView = (TextView) findViewById(R.id.accountMerchantReceiptTextView);
        
        RelativeLayout accountOneTradeMaxAmountLayout = (RelativeLayout) findViewById(R.id.accountOneTradeMaxAmountLayout);
        if (accountOneTradeMaxAmountLayout != null && bitmapDrawable != null)
        	accountOneTradeMaxAmountLayout.setBackgroundDrawable(bitmapDrawable);
        accountOneTradeMaxAmountTextView = (TextView) findViewById(R.id.accountOneTradeMaxAmountTextView);
        // The limit rows stay hidden, but their labels are still written by the receiver, by
        // handler case 8 and by onResume.
        accountOneTradeMaxAmountLayout.setVisibility(View.GONE);
        
        RelativeLayout accountDayTradeMaxAmountLayout = (RelativeLayout) findViewById(R.id.accountDayTradeMaxAmountLayout);
        if (accountDayTradeMaxAmountLayout != null && bitmapDrawable != null)
        	accountDayTradeMaxAmountLayout.setBackgroundDrawable(bitmapDrawable);
        accountDayTradeMaxAmountTextView = (TextView) findViewById(R.id.accountDayTradeMaxAmountTextView);
        accountDayTradeMaxAmountLayout.setVisibility(View.GONE);
        
        drawable = this.getResources().getDrawable(R.drawable.info_bg_btm);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 8);
        bitmapDrawable = new BitmapDrawable(bitmap);
        RelativeLayout accountDeviceNumLayout = (RelativeLayout) findViewById(R.id.accountDeviceNumLayout);
        if (accountDeviceNumLayout != null && bitmapDrawable != null)
        	accountDeviceNumLayout.setBackgroundDrawable(bitmapDrawable);
        accountDeviceNumTextView = (TextView) findViewById(R.id.accountDeviceNumTextView);
        accountDeviceResetImg = (ImageView) findViewById(R.id.accountDeviceReset);
        // Opens the unbinding screen only when a device number is shown. The label is compared
        // with the literal 未绑定 (not bound), which dialogOK(4) writes after a successful unbind.
        accountDeviceNumLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(accountDeviceNumTextView.getText().toString() !=null && accountDeviceNumTextView.getText().toString().length() > 0 && !accountDeviceNumTextView.getText().toString().equals("未绑定")){
					View view = inflater.inflate(R.layout.release, null,false);
					viewList.add(view);
					showLastView();
					initReleaseView();
				}
			}
		});
        drawable = this.getResources().getDrawable(R.drawable.info_bg_btm);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 8);
        bitmapDrawable = new BitmapDrawable(bitmap);
        RelativeLayout merchantSettingLayout = (RelativeLayout) findViewById(R.id.merchantSettingLayout);
        if (merchantSettingLayout != null && bitmapDrawable != null)
        	merchantSettingLayout.setBackgroundDrawable(bitmapDrawable);
        // The merchant row is hidden here, so its listener below only runs if the row is made
        // visible again.
        merchantSettingLayout.setVisibility(View.GONE);
        merchantSettingTextView = (TextView)findViewById(R.id.merchantSettingTextView);
        // Shows the cached short name, or 未配置 (not configured) when the cache is empty.
        if(Helper.merchantAbbrName.equals("")) {
        	merchantSettingTextView.setText("未配置");
        } else {
        	merchantSettingTextView.setText(Helper.merchantAbbrName);
        }
        // Pushes the merchant screen and then queries the stored details. initMerchantView has to
        // run first so that handler case 9 finds the screen's EditTexts when the reply arrives.
        merchantSettingLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				View view = inflater.inflate(R.layout.merchant_info_setting, null,false);
				viewList.add(view);
				showLastView();
				initMerchantView();
				queryMerchantInfo();
				
			}
		});
	}
	
	/**
	 * Returns the bank screen state to the placeholders and empty ids before binding widgets, so
	 * choices from an earlier visit are dropped. Rows use one ninth of screen height and buttons
	 * one tenth. The method ends by recording function id pos00008 and reporting it.
	 */
	private void initBankView() {
		bankSettingProString = "请选择";
		bankSettingLocationString = "请选择";
		bankSettingCardIdString = "";
		provId = "";
		cityId = "";
		
		bankSettingProTextView = (TextView)findViewById(R.id.bankSettingProTextView);
		bankSettingLocationTextView = (TextView)findViewById(R.id.bankSettingLocationTextView);
		bankSettingUserNameTextView = (TextView)findViewById(R.id.bankSettingUserNameTextView);
		bankSettingUserNameTextView.setText(Helper.getInstance().getUserName());
		bankSettingCardIdEditText = (EditText)findViewById(R.id.bankSettingCardIdEditText);
		// Limits the card field to digits on the soft keyboard; the confirm handler still checks
		// its length.
		bankSettingCardIdEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
		
		bankNavBackImg = (ImageButton)findViewById(R.id.navLeft);
		bankNavBackImg.setVisibility(View.VISIBLE);
		bankNavTitleTextView = (TextView) findViewById(R.id.navText);
		bankNavTitleTextView.setText(getResources().getString(R.string.enchashmentNavTitle));
		// Pops this screen, rebinds the summary and hides the keyboard. The keyboard is closed
		// after the view switch, so it acts on whichever view has focus at that point.
		bankNavBackImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				viewList.remove(viewList.size()-1);
				showLastView();
				initView();
				closeInputMethold();
			}
		});
		
		drawable = this.getResources().getDrawable(R.drawable.info_bg_top);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        RelativeLayout bankSettingCardIdLayout = (RelativeLayout) findViewById(R.id.bankSettingCardIdLayout);
        if (bankSettingCardIdLayout != null && bitmapDrawable != null)
        	bankSettingCardIdLayout.setBackgroundDrawable(bitmapDrawable);
        
        drawable = this.getResources().getDrawable(R.drawable.info_bg_mid);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        RelativeLayout bankSettingProLayout = (RelativeLayout) findViewById(R.id.bankSettingProLayout);
        if (bankSettingProLayout != null && bitmapDrawable != null)
        	bankSettingProLayout.setBackgroundDrawable(bitmapDrawable);
        // Picker index 1 makes showSelectDialog store the choice as the bank province and reload
        // the area list.
        bankSettingProLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {

				showSelectDialog("选择省份" , proItems, 1);
			}
		});
        
        RelativeLayout accountMerchantReceiptLayout = (RelativeLayout) findViewById(R.id.bankSettingLocationLayout);
        if (accountMerchantReceiptLayout != null && bitmapDrawable != null)
        	accountMerchantReceiptLayout.setBackgroundDrawable(bitmapDrawable);
        // An area can only be chosen after a province. For the seven single-area names the
        // province picker has already set the area to the province name, so no dialog opens.
        accountMerchantReceiptLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (bankSettingProString.equals("请选择")) {
					Toast.makeText(_activity, "请先选择开户省份", 0).show();
				} else {
					if (bankSettingProString.equals("北京") || bankSettingProString.equals("天津") ||
							bankSettingProString.equals("上海") || bankSettingProString.equals("重庆") ||
							bankSettingProString.equals("香港") || bankSettingProString.equals("澳门") ||
							bankSettingProString.equals("台湾")) {
					} else {
						showSelectDialog("选择地区" , locationItems, 2);
					}
				}
			}
		});
        
        drawable = this.getResources().getDrawable(R.drawable.info_bg_btm);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        RelativeLayout bankSettingUserNameLayout = (RelativeLayout) findViewById(R.id.bankSettingUserNameLayout);
        if (bankSettingUserNameLayout != null && bitmapDrawable != null)
        	bankSettingUserNameLayout.setBackgroundDrawable(bitmapDrawable);
        
        
        bankSetingButton = (Button) findViewById(R.id.bankSettingButton);
        drawable = this.getResources().getDrawable(R.drawable.reg_btn);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 10);
        bitmapDrawable = new BitmapDrawable(bitmap);
        if (bankSetingButton != null)
        	bankSetingButton.setBackgroundDrawable(bitmapDrawable);
        // Checks the fields in order and stops at the first failure: the card number must be
        // present and 8 to 20 characters long, then a province and an area must be chosen. A
        // 7-digit number stops at the length message. A 19-digit number with both places chosen
        // closes the keyboard and calls setBank.
        bankSetingButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("VSC", "click 确认");
				// The number is saved before validation. dialogOK(1) later masks whatever was
				// saved by the last successful press.
				bankSettingCardIdString = bankSettingCardIdEditText.getText().toString();
				if (bankSettingCardIdEditText.getText().toString().length() == 0) {
					_activity.showToast(_activity, "请填写银行卡号");
				} else {
					if (bankSettingCardIdString.length() < 8 || bankSettingCardIdString.length() > 20) {
						_activity.showToast(_activity, "您输入8-20位的银行卡号");
					} else {
						if (bankSettingProString.equals("请选择")) {
							_activity.showToast(_activity, "请选择开户省份");
						} else if (bankSettingLocationString.equals("请选择")) {
							_activity.showToast(_activity, "请选择开户地区");
						} else {
							closeInputMethold();
							setBank();
						}
					}
				}
			}
		});
        
        // The reset button reuses the confirm button's scaled background.
        bankSettingResetButton = (Button) findViewById(R.id.bankSettingResetButton);
        if (bankSettingResetButton != null)
        	bankSettingResetButton.setBackgroundDrawable(bitmapDrawable);
        bankSettingResetButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetBankView();
			}
		});
        
        // Records this screen's function id so that onResume reports it again after the activity
        // returns to the front.
        Helper.function_id = "pos00008";
        pageId = Helper.function_id;
        setOperationData();
	}
	
	/**
	 * Prepares the merchant screen with its own placeholders and empty ids, binds widgets and
	 * backgrounds, and records function id pos00014. The back arrow is hidden while
	 * Helper.merchantFirstFlag is set, so a first-time merchant cannot leave through it, and
	 * onKeyDown also stops popping in that state.
	 */
	private void initMerchantView() {
		merchantSettingProString = "所在省份";
		merchantSettingLocationString = "所在地区";
		provId = "";
		cityId = "";
		
		merchantSettingProTextView = (TextView)findViewById(R.id.merchantSettingProTextView);
		merchantSettingLocationTextView = (TextView)findViewById(R.id.merchantSettingLocationTextView);
		merchantFullNameEditText = (EditText) findViewById(R.id.merchantFullNameEditText);
		merchantAbbrNameEditText = (EditText) findViewById(R.id.merchantAbbrNameEditText);
		merchantAddressEditText = (EditText) findViewById(R.id.merchantAddressEditText); 
		merchantTelEditText1 = (EditText) findViewById(R.id.merchantTelEditText1);
		merchantTelEditText2 = (EditText) findViewById(R.id.merchantTelEditText2);
		merchantSettingProTextView.setText(merchantSettingProString);
		merchantSettingLocationTextView.setText(merchantSettingLocationString);
		
		merchantNavBackImg = (ImageButton)findViewById(R.id.navLeft);
		if(Helper.merchantFirstFlag) {
			merchantNavBackImg.setVisibility(View.GONE);
		} else {
			merchantNavBackImg.setVisibility(View.VISIBLE);
		}
		merchantNavTitleTextView = (TextView) findViewById(R.id.navText);
		merchantNavTitleTextView.setText(getResources().getString(R.string.merchantSettingTitle));
		merchantNavBackImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				viewList.remove(viewList.size()-1);
				showLastView();
				initView();
				closeInputMethold();
			}
		});
		
		drawable = this.getResources().getDrawable(R.drawable.info_bg_top);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        RelativeLayout merchantFullNameLayout = (RelativeLayout) findViewById(R.id.merchantFullNameLayout);
        if (merchantFullNameLayout != null && bitmapDrawable != null)
        	merchantFullNameLayout.setBackgroundDrawable(bitmapDrawable);
        
        drawable = this.getResources().getDrawable(R.drawable.info_bg_mid);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        RelativeLayout merchantAbbrNameLayout = (RelativeLayout) findViewById(R.id.merchantAbbrNameLayout);
        if (merchantAbbrNameLayout != null && bitmapDrawable != null)
        	merchantAbbrNameLayout.setBackgroundDrawable(bitmapDrawable);
        
        RelativeLayout merchantSettingProLayout = (RelativeLayout) findViewById(R.id.merchantSettingProLayout);
        if (merchantSettingProLayout != null && bitmapDrawable != null)
        	merchantSettingProLayout.setBackgroundDrawable(bitmapDrawable);
        // The keyboard is closed before the dialog opens so that it does not cover the list. Index
        // 3 updates the merchant province.
        merchantSettingProLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				closeInputMethold();
				showSelectDialog("选择省份" , proItems, 3);
			}
		});
        
        RelativeLayout merchantSettingLocationLayout = (RelativeLayout) findViewById(R.id.merchantSettingLocationLayout);
        if (merchantSettingLocationLayout != null && bitmapDrawable != null)
        	merchantSettingLocationLayout.setBackgroundDrawable(bitmapDrawable);
        // Same rule as the bank area row, but using the merchant placeholders. Index 4 stores the
        // choice as the merchant area.
        merchantSettingLocationLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				closeInputMethold();
				if (merchantSettingProString.equals("所在省份")) {
					Toast.makeText(_activity, "请先选择开户省份", 0).show();
				} else {
					if (merchantSettingProString.equals("北京") || merchantSettingProString.equals("天津") ||
							merchantSettingProString.equals("上海") || merchantSettingProString.equals("重庆") ||
							merchantSettingProString.equals("香港") || merchantSettingProString.equals("澳门") ||
							merchantSettingProString.equals("台湾")) {
					} else {
						showSelectDialog("选择地区" , locationItems, 4);
					}
				}
			}
		});
        
        drawable = this.getResources().getDrawable(R.drawable.info_bg_mid);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        RelativeLayout merchantAddressLayout = (RelativeLayout) findViewById(R.id.merchantAddressLayout);
        if (merchantAddressLayout != null && bitmapDrawable != null)
        	merchantAddressLayout.setBackgroundDrawable(bitmapDrawable);
        
        drawable = this.getResources().getDrawable(R.drawable.info_bg_btm);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        RelativeLayout merchantTelLayout = (RelativeLayout) findViewById(R.id.merchantTelLayout);
        if (merchantTelLayout != null && bitmapDrawable != null)
        	merchantTelLayout.setBackgroundDrawable(bitmapDrawable);
        
        merchantSettingButton = (Button) findViewById(R.id.merchantSettingButton);
        drawable = this.getResources().getDrawable(R.drawable.reg_btn);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 10);
        bitmapDrawable = new BitmapDrawable(bitmap);
        if (merchantSettingButton != null)
        	merchantSettingButton.setBackgroundDrawable(bitmapDrawable);
        // Checks the fields in order and stops at the first failure: full name 1 to 16 characters,
        // short name 1 to 6, province and area chosen, address 1 to 13, area code 1 to 4
        // characters starting with 0, phone number 1 to 8. Lengths count UTF-16 units, so each
        // Chinese character counts as one. Area code 0123 with number 4567890 passes, while 123
        // stops at the leading-zero check.
        merchantSettingButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String fullName = merchantFullNameEditText.getText().toString();
				if (fullName.length() == 0) {
					_activity.showToast(_activity, "请填写商户全称");
				} else {
					if (fullName.length() > 16) {
						_activity.showToast(_activity, "商户全称最多只可输入16个中文");
					} else {
						String abbrName = merchantAbbrNameEditText.getText().toString();
						if (abbrName.length() == 0) {
							_activity.showToast(_activity, "请填写商户简称");
						} else {
							if (abbrName.length() > 6) {
								_activity.showToast(_activity, "商户简称最多只可输入6个中文");
							} else {
								if (merchantSettingProString.equals("所在省份")) {
									_activity.showToast(_activity, "请选择开户省份");
								} else {
									if (merchantSettingLocationString.equals("所在地区")) {
										_activity.showToast(_activity, "请选择开户地区");
									} else {
										String addressString = merchantAddressEditText.getText().toString();
										if (addressString.length() == 0) {
											_activity.showToast(_activity, "请填写商户地址");
										} else {
											if (addressString.length() > 13) {
												_activity.showToast(_activity, "商户地址最多只可输入13个中文");
											} else {
												String num1 = merchantTelEditText1.getText().toString();
												if (num1.length() == 0) {
													_activity.showToast(_activity, "请填写区号");
												} else {
													if (!num1.startsWith("0")) {
														_activity.showToast(_activity, "请填写正确区号");
													} else {
														if (num1.length() > 4) {
															_activity.showToast(_activity, "区号最多只能为4位");
														} else {
															String num2 = merchantTelEditText2.getText().toString();
															if (num2.length() == 0) {
																_activity.showToast(_activity, "请填写座机号");
															} else {
																if (num2.length() > 8) {
																	_activity.showToast(_activity, "区号最多只能为8位");
																} else {
																	closeInputMethold();
																	modifyMerchantInfo();
																}
															}
														}	
													}
												}
											}
										} 
									}
								}	
							}
						}
					}
				}
			}
		});
        
        // The reset button reuses the confirm button's scaled background.
        merchantSettingResetButton = (Button) findViewById(R.id.merchantSettingResetButton);
        if (merchantSettingResetButton != null)
        	merchantSettingResetButton.setBackgroundDrawable(bitmapDrawable);
        merchantSettingResetButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				resetMerchantView();
			}
		});
        
        Helper.function_id = "pos00014";
        pageId = Helper.function_id;
        setOperationData();
	}
	
	/**
	 * Puts the merchant form back to its placeholders and empty fields and clears the shared ids.
	 * A province picked earlier then has to be picked again before the area row opens.
	 */
	private void resetMerchantView() {
		merchantSettingProString = "所在省份";
		merchantSettingLocationString = "所在地区";
		provId = "";
		cityId = "";
		merchantSettingProTextView.setText(merchantSettingProString);
		merchantSettingLocationTextView.setText(merchantSettingLocationString);
		merchantFullNameEditText.setText("");
		merchantAbbrNameEditText.setText("");
		merchantAddressEditText.setText(""); 
		merchantTelEditText1.setText("");
		merchantTelEditText2.setText("");
	}
	
	/**
	 * Fetches the stored merchant details. Id 8 routes the reply through dataReceived, and on
	 * success message 9 fills the form.
	 */
	private void queryMerchantInfo() {
		Helper.httpTag = 16;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId());
		_stringBuffer.append("\"}");
		Log.i("VSC", "queryMerchantInfo() ------\n " + _stringBuffer.toString());
		_activity.sendRequest(_stringBuffer.toString(), 8, "action/mer/queryMerInfo", Helper.httpPayUrl, "post");
		_activity.dialogRemind("查询商户信息中，请稍候...");
	}
	
	/**
	 * Builds the update body. Free-text fields go through JSONObject.quote, which adds the
	 * surrounding quotes and escapes characters such as quotes and backslashes. The ids and phone
	 * parts are placed between literal quotes. A four-character area code loses its first
	 * character, so 0123 with 4567890 is sent as "123-4567890", and 012 stays "012-4567890".
	 * Handler case 9 adds the 0 back when it loads the value.
	 */
	private void modifyMerchantInfo() {
		Helper.httpTag = 15;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"UsrName\":");
		_stringBuffer.append(JSONObject.quote(merchantFullNameEditText.getText().toString()));
		_stringBuffer.append(",\"ShortName\":");
		_stringBuffer.append(JSONObject.quote(merchantAbbrNameEditText.getText().toString()));
		_stringBuffer.append(",\"UsrProv\":\"");
		_stringBuffer.append(provId + "\"");
		_stringBuffer.append(",\"UsrArea\":\"");
		_stringBuffer.append(cityId + "\"");
		_stringBuffer.append(",\"MerTel\":\"");
		String num1 = merchantTelEditText1.getText().toString();
		if (num1.length() == 4) {
			num1 = num1.substring(1, num1.length());
		}
		String num2 = merchantTelEditText2.getText().toString();
		_stringBuffer.append(num1);
		_stringBuffer.append("-");
		_stringBuffer.append(num2 + "\"");
		_stringBuffer.append(",\"MerAddr\":");
		_stringBuffer.append(JSONObject.quote(merchantAddressEditText.getText().toString()));
		_stringBuffer.append("}");
		Log.i("VSC", "modifyMerchantInfo() ------\n " + _stringBuffer.toString());
		// Id 7 routes the reply to the branch whose success message 10 updates the cached user
		// name and short name.
		_activity.sendRequest(_stringBuffer.toString(), 7, "action/mer/modifyMerInfo", Helper.httpPayUrl, "post");
		_activity.dialogRemind("设置商户信息中，请稍候...");
	}
	
	/**
	 * Shows the operator id as the phone number, together with the bound device number. count is
	 * set to -2 so that the first tap on get-code sends a request instead of showing the wait
	 * message. Function id pos00011 is recorded at the end.
	 */
	private void initReleaseView() {
		phoneNumberString = Helper.getInstance().getOperId();
		deviceNumberString = Helper.getInstance().getBoundDeviceNum();
		phoneNumberTextView = (TextView) findViewById(R.id.phoneNumberTextView);
		deviceNumberTextView = (TextView) findViewById(R.id.deviceNumberTextView);
		smsCheckNumEditText = (EditText) findViewById(R.id.smsCheckNumEditText);
		getCheckNumberButton = (Button) findViewById(R.id.getCheckNumberButton);
		phoneNumberTextView.setText(phoneNumberString);
		deviceNumberTextView.setText(deviceNumberString);
		count = -2;
		
		releaseNavBackImg = (ImageButton)findViewById(R.id.navLeft);
		releaseNavBackImg.setVisibility(View.VISIBLE);
		releaseNavTitleTextView = (TextView) findViewById(R.id.navText);
		releaseNavTitleTextView.setText(getResources().getString(R.string.release));
		releaseNavBackImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				viewList.remove(viewList.size()-1);
				showLastView();
				initView();
				closeInputMethold();
			}
		});
		
		drawable = this.getResources().getDrawable(R.drawable.radius);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        RelativeLayout phoneNumberLayout = (RelativeLayout) findViewById(R.id.phoneNumberLayout);
        if (phoneNumberLayout != null && bitmapDrawable != null)
        	phoneNumberLayout.setBackgroundDrawable(bitmapDrawable);
        
        RelativeLayout deviceNumberLayout = (RelativeLayout) findViewById(R.id.deviceNumberLayout);
        if (deviceNumberLayout != null && bitmapDrawable != null)
        	deviceNumberLayout.setBackgroundDrawable(bitmapDrawable);
        
        drawable = this.getResources().getDrawable(R.drawable.radius);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        // The code entry row is one third of screen width and the get-code button is half, so both
        // fit on one line.
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() / 3);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        RelativeLayout smsCheckNumLayout = (RelativeLayout) findViewById(R.id.smsCheckNumLayout);
        if (smsCheckNumLayout != null && bitmapDrawable != null)
        	smsCheckNumLayout.setBackgroundDrawable(bitmapDrawable);
        
        getCheckNumberButton = (Button) findViewById(R.id.getCheckNumberButton);
        drawable = this.getResources().getDrawable(R.drawable.message_code_bg);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() / 2);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        if (getCheckNumberButton != null)
        	getCheckNumberButton.setBackgroundDrawable(bitmapDrawable);
        // The tap is recorded before the check, so a tap during the countdown also counts as
        // having asked for a code. While count is at least 0, a toast gives the seconds left;
        // otherwise a new code is requested.
        getCheckNumberButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hasClickedGetSmsNumButton = true;
				closeInputMethold();
				if(count >= 0){
					showToast(_activity, "请在"+count+"秒后点击重新获取验证码");
				}else{
					getMessageCode();
				}
			}
		});
        
        releaseConfirmButton = (Button) findViewById(R.id.releaseConfirmButton);
        drawable = this.getResources().getDrawable(R.drawable.reg_btn);
        bitmapDrawable = (BitmapDrawable) drawable;
        bitmap = bitmapDrawable.getBitmap();
        bitmap = _ImageSplitter.y3Split(bitmap, Helper.getInstance().getScreenW() - 40);
        bitmap = _ImageSplitter.x3Split(bitmap, Helper.getInstance().getScreenH() / 9);
        bitmapDrawable = new BitmapDrawable(bitmap);
        if (releaseConfirmButton != null)
        	releaseConfirmButton.setBackgroundDrawable(bitmapDrawable);
        // Unbinding needs an earlier get-code tap and a non-empty code. It then asks for
        // confirmation with index 3, and dialogOK(3) calls release.
        releaseConfirmButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closeInputMethold();
				if (hasClickedGetSmsNumButton) {
					if(smsCheckNumEditText != null && smsCheckNumEditText.getText().toString().equals("")){
						_activity.showToast(AccountInfoActivity.this, "请输入短信验证码");
					}else{
						_activity.showDialogOKCancel(_activity, "确认解绑该设备？", 3);
					}
				} else {
					_activity.showToast(AccountInfoActivity.this, "请先获取短信验证码");
				}
			}
		});
        
        Helper.function_id = "pos00011";
        pageId = Helper.function_id;
        setOperationData();
	}
	
	/**
	 * Requests an unbinding SMS code for the bound device and the shown phone number. Id 10 routes
	 * the reply to message 101, which starts the 60-second countdown.
	 */
	private void getMessageCode() {
		Helper.httpTag = 17;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"MtId\":\"");
		_stringBuffer.append(Helper.getInstance().getBoundDeviceNum() + "\"");
		_stringBuffer.append(",\"UserMp\":\"");
		_stringBuffer.append(phoneNumberString);
		_stringBuffer.append("\"}");
		Log.i("VSC", "getMessageCode() ------\n " + _stringBuffer.toString());MyApplication.getInstance().sysout("getMessageCode:" + _stringBuffer.toString());
		_activity.sendRequest(_stringBuffer.toString(), 10, "action/bind/releaseSendSms", Helper.httpPayUrl, "post");
		_activity.dialogRemind("正在获取短信验证码，请稍候...");
	}
	
	/**
	 * Created during construction on the main thread, so its messages run on the main looper. It
	 * applies results posted by dataReceived and ticks from the countdown thread. Every case
	 * except 3 dismisses the progress dialog. Cases 0 and 7 show text from msg.obj. Cases 1, 4, 6
	 * and 10 confirm a bank setting, an unbind, a bind and a merchant update. Cases 5, 8, 9 and
	 * 110 read _jsonData.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				_activity.dialogDismiss();
				// Dialog index 2 has no follow-up in dialogOK, so the error only needs to be
				// acknowledged.
				_activity.showDialogOK(_activity, String.valueOf(msg.obj), 2);
				break;
				
			case 1:
				_activity.dialogDismiss();
				_activity.showDialogOK(_activity, "设置取现银行成功！", 1);
				break;
				
			case 2:
				_activity.dialogDismiss();
				showDialogOK(_activity, "请连接网络" , 600);
				break;
			case 3:
				// arg1 carries count before its decrement, so a countdown started at 60 first
				// shows the label followed by 59, and the tick carrying 0 restores the plain
				// label.
				int i = msg.arg1;
				if(i > 0){
					getCheckNumberButton.setText(getResources().getString(R.string.clickToGetSmsCheckNumber)+" "+(i-1));
				}else{
					getCheckNumberButton.setText(getResources().getString(R.string.clickToGetSmsCheckNumber));
				}
				break;
			case 4:
				_activity.dialogDismiss();
				// Clears the cached bound device before the dialog, so onResume no longer shows
				// it. dialogOK(4) then resets the label and pops the screen.
				Helper.getInstance().setBoundDeviceNum(null);
				showDialogOK(_activity, "设备解除绑定成功！", 4);
				break;
			case 5:
				_activity.dialogDismiss();
				
				MyApplication.getInstance().sysout("case 5case 5case 5case 5:" + _jsonData.get("BindStat"));
				
				String bindState = _jsonData.get("BindStat");
				if (bindState != null && bindState.length() > 0) {
					if (bindState.equals("O")) {
						showDialogOK(_activity, "当前设备已被他人绑定，请插入其他设备", 2);
					} else if (bindState.equals("N")) {
						showDialogOK(_activity, "当前设备已经绑定，请插入其他设备", 2);
					} else if (bindState.equals("C")) {
						showDialogOK(_activity, "当前设备已经解绑作废，请插入其他设备", 2);
					}  else if (bindState.equals("K") || bindState.equals("U")) {
						showDialogOKCancel(_activity, "该设备可以进行绑定，是否确认绑定该设备？", 6);
					} else if (bindState.equals("I")) {
						showDialogOK(_activity, "设备未初始化密钥，请插入其他设备" , 2);
					}
				}
				break;
			case 6:
				_activity.dialogDismiss();
				// After a successful bind, the bound number is taken from the connected device
				// number, and the summary is updated before the dialog appears.
				Helper.getInstance().setBoundDeviceNum(Helper.getInstance().getDeviceNum());
				accountDeviceResetImg.setVisibility(View.VISIBLE);
				accountDeviceNumTextView.setText(Helper.getInstance().getBoundDeviceNum());
				Helper.getInstance().setDeviceConnectionState(true);
				showDialogOK(_activity, "设备绑定成功！", 7);
				break;
			case 7:
				_activity.dialogDismiss();
				_activity.showDialogOK(_activity, String.valueOf(msg.obj), 8);
				break;
			case 8:
				showToast(_activity, "设备正常");
				Helper.getAmountLimit = true;
				_activity.dialogDismiss();
				if (_jsonData.get("OneLimitAmt") != null && _jsonData.get("OneLimitAmt") != "" && _jsonData.get("OneLimitAmt") != null) {
					// A limit of 0 or 0.00 is stored as "-1", the marker that the receiver and
					// onResume show as unlimited. Other values are stored and shown with 元, so
					// "2000.00" shows as 2000.00元.
					if("0".equals(_jsonData.get("OneLimitAmt"))||"0.00".equals(_jsonData.get("OneLimitAmt"))){
						Helper.oneTradeMaxAmount = "-1";
						accountOneTradeMaxAmountTextView.setText("无限额");
					}else{
						Helper.oneTradeMaxAmount = _jsonData.get("OneLimitAmt");
						accountOneTradeMaxAmountTextView.setText(Helper.oneTradeMaxAmount + "元");
					}
				}
				if (_jsonData.get("SumLimitAmt") != null && _jsonData.get("SumLimitAmt") != "" && _jsonData.get("SumLimitAmt") != null) {
					if("0".equals(_jsonData.get("SumLimitAmt"))|| "0.00".equals(_jsonData.get("SumLimitAmt"))){
						Helper.dayTradeMaxAmount = "-1";
						accountDayTradeMaxAmountTextView.setText("无限额");
					}else{
						Helper.dayTradeMaxAmount = _jsonData.get("SumLimitAmt");
						accountDayTradeMaxAmountTextView.setText(Helper.dayTradeMaxAmount + "元");
					}
				}
				break;
			case 9:
				_activity.dialogDismiss();
				// For each field, a missing value, an empty string or the text "null" clears the
				// field. A real short name also updates the cached Helper.merchantAbbrName.
				String merchantFullNameString = _jsonData.get("UsrName");
				if (merchantFullNameString != null && !merchantFullNameString.equals("") && !merchantFullNameString.equals("null")) {
					merchantFullNameEditText.setText(merchantFullNameString);
				} else {
					merchantFullNameEditText.setText("");
				}
				String merchantAbbrNameString = _jsonData.get("ShortName");
				if (merchantAbbrNameString != null && !merchantAbbrNameString.equals("") && !merchantAbbrNameString.equals("null")) {
					merchantAbbrNameEditText.setText(merchantAbbrNameString);
					Helper.merchantAbbrName = merchantAbbrNameString;
				} else {
					merchantAbbrNameEditText.setText("");
				}
				String merchantAddressString = _jsonData.get("MerAddr");
				if (merchantAddressString != null && !merchantAddressString.equals("") && !merchantAddressString.equals("null")) {
					merchantAddressEditText.setText(merchantAddressString);
				} else {
					merchantAddressEditText.setText("");
				}
				String merchantTelString = _jsonData.get("MerTel");
				MyApplication.getInstance().println("merchantTelString>>>>:" + merchantTelString);
				if (merchantTelString != null && !merchantTelString.equals("") && !merchantTelString.equals("null")) {
					//区号与座机号以"-"分隔
					String[] strings = merchantTelString.split("-");
					if (strings[0].startsWith("0")) {
						merchantTelEditText1.setText(strings[0]);
					} else {
						merchantTelEditText1.setText("0" + strings[0]);
					}
					if (strings.length == 2) {
						merchantTelEditText2.setText(strings[1]);
					} else {
						merchantTelEditText2.setText("");
					}
				} else {
					merchantTelEditText1.setText("");
					merchantTelEditText2.setText("");
				}
				// The province id is turned into a name through the database. locationItems is
				// then rebuilt from that name so the area picker lists the right areas. Without an
				// id, the name stays at the placeholder set by initMerchantView, and getCity
				// returns null.
				provId = _jsonData.get("UsrProv");
				if (provId != null && !provId.equals("") && !provId.equals("null")) {
					merchantSettingProString = getProvName(provId);
					merchantSettingProTextView.setText(merchantSettingProString);
				} else {
					merchantSettingProTextView.setText("");
				}
				locationItems = getCity(merchantSettingProString);
				cityId = _jsonData.get("UsrArea");
				if (cityId != null && !cityId.equals("") && !cityId.equals("null")) {
					merchantSettingLocationString = getCityName(cityId);
					merchantSettingLocationTextView.setText(merchantSettingLocationString);
				} else {
					merchantSettingLocationTextView.setText("");
				}
				break;
			case 10:
				// The server accepted the form, so the cached names are taken from what was sent.
				Helper.getInstance().setUserName(merchantFullNameEditText.getText().toString());
				Helper.merchantAbbrName = merchantAbbrNameEditText.getText().toString();
				_activity.dialogDismiss();
				_activity.showDialogOK(_activity, "修改商户信息配置成功！", 9);
				break;
			case 110:
				// A real card number is cached and shown. Otherwise 未设置 (not set) is shown, which
				// the summary's bank row reads to open the setting screen without asking.
				String cashCardNo = _jsonData.get("CashCardNo");
				
				if (cashCardNo != null && !cashCardNo.equals("") && !cashCardNo.equals("null")) {
					Helper.getInstance().setCardId(cashCardNo);
					accountInfoCardNum.setText(Helper.getInstance().getCardId());
				}else {
					accountInfoCardNum.setText("未设置");
				}
				String BoundDeviceNum = _jsonData.get("BindedMtId");
				MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>>>>BindedMtId：" + BoundDeviceNum);
				if (BoundDeviceNum != null && BoundDeviceNum.length() > 0 && !BoundDeviceNum.equals("null")) {
					Helper.getInstance().setBoundDeviceNum(BoundDeviceNum);
				}else {
					Helper.getInstance().setBoundDeviceNum(null);
				}
				
				accountInfoName.setText(Helper.getInstance().getUserName());
				// Shows total amount and order count, so 120.50 and 3 display as 120.50元(3笔). A
				// key missing from the reply prints as null.
				accountMerchantReceiptTextView.setText(_jsonData.get("TotalOrdAmt") + "元(" + _jsonData.get("TotalOrdCnt") + "笔)");
				
				if (Helper.getInstance().getBoundDeviceNum() != null && !Helper.getInstance().getBoundDeviceNum().equals("null")) {
					accountDeviceResetImg.setVisibility(View.VISIBLE);
					accountDeviceNumTextView.setText(Helper.getInstance().getBoundDeviceNum());
				} else {
					accountDeviceResetImg.setVisibility(View.GONE);
					accountDeviceNumTextView.setText(AccountInfoActivity.this.getResources().getString(R.string.accountDeviceNOBinding));
				}
				_activity.dialogDismiss();
				// The device counts as connected only when the bound number and the connected
				// device number are both present, not "null", and equal. Only in that case, and
				// only while Helper.hasSetIn is set, are the limits fetched through limitAmt.
				if(Helper.getInstance().getBoundDeviceNum() != null && Helper.getInstance().getBoundDeviceNum().length() > 0 &&  !Helper.getInstance().getBoundDeviceNum().equals("null")&& Helper.getInstance().getDeviceNum() != null && Helper.getInstance().getDeviceNum().length() > 0 &&  !Helper.getInstance().getDeviceNum().equals("null")){
					if(Helper.getInstance().getBoundDeviceNum().equals(Helper.getInstance().getDeviceNum())){ 
						if(Helper.hasSetIn){
							limitAmt();
						}
						Helper.getInstance().setDeviceConnectionState(true);
					}else{
						Helper.getInstance().setDeviceConnectionState(false);
					}
				}else {
					Helper.getInstance().setDeviceConnectionState(false);
				}
				
				
				//商户配置信息
				if (Helper.merchantFirstFlag) {
					View view = inflater.inflate(R.layout.merchant_info_setting, null,false);
					viewList.add(view);
					showLastView();
					initMerchantView();
				}
				break;
			case 15:
				_activity.dialogDismiss();
				// Response code 899 from any request ends up here and asks the user to log in
				// again.
				_activity.showNeedLoginAgainDialog(_activity, "您长时间未使用，请重新登录", false);
				break;
			
			case 101:
				_activity.dialogDismiss();
				_activity.showToast(_activity, "获取短信验证码成功，请注意查收");
				if(smsCheckNumEditText != null)
					smsCheckNumEditText.setText("");
				// A countdown is started only when none is running, so a second code received
				// mid-countdown does not start a second thread.
				if(count < 0){
					count = 60;
					leavetime();
				}
				break;
						
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Runs the countdown on a background thread. Once a second, it posts a tick carrying the
	 * current count and decreases it, and it exits when count drops below 0. Setting count to -2
	 * from the back key or from initReleaseView ends the loop at its next check. Ticks go through
	 * handler, so the button text changes on the main thread.
	 */
	private void leavetime() {
		new Thread(){
			public void run() {
				super.run();
				while (count >= 0) {
					 try {
						Message message = new Message();
						Thread.sleep(1000);
						message.what = 3;
						message.arg1 = count;
						count -- ;
						handler.sendMessage(message);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
		}.start();
	}
	
	/**
	 * Hides the soft keyboard only when some view has focus; without focus there is no window
	 * token to pass.
	 */
	private void closeInputMethold() {
		InputMethodManager imm = (InputMethodManager) 
		getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getCurrentFocus() != null)
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
			InputMethodManager.HIDE_NOT_ALWAYS);
	};
	
	/**
	 * Opens a single-choice list with item 0 pre-checked. Picking an item dismisses the dialog,
	 * and index decides what is updated: 1 is the bank province, 2 the bank area, 3 the merchant
	 * province and 4 the merchant area. The picked name comes from the same array passed in, so it
	 * always matches what was shown.
	 */
	private void showSelectDialog(String titleString , String[] items , final int index) {
		final String[] getchoiceItems = items;
		final int getIndex = index;
		new AlertDialog.Builder(this)  
        .setTitle(titleString)  
        .setIcon(android.R.drawable.ic_dialog_info)  
        .setSingleChoiceItems(items, 0,   
          new DialogInterface.OnClickListener() {  
   
              public void onClick(DialogInterface dialog, int which) {  
                dialog.dismiss();  
                switch (getIndex) {
				case 1:
					// The area is reset first and the area list reloaded for the new province. For
					// the seven single-area names, the area becomes the province name itself and
					// its id is looked up by that name. Otherwise the area waits for a choice and
					// cityId is cleared. provId is looked up last, from the new province.
					bankSettingLocationString = "请选择";
					bankSettingLocationTextView.setText(bankSettingLocationString);
	                bankSettingProString = getchoiceItems[which];  
	                bankSettingProTextView.setText(bankSettingProString);
	                locationItems = getCity(bankSettingProString);
	                //北京 天津 上海 重庆 香港 澳门 台湾
	                if (bankSettingProString.equals("北京") || bankSettingProString.equals("天津") ||
							bankSettingProString.equals("上海") || bankSettingProString.equals("重庆") ||
							bankSettingProString.equals("香港") || bankSettingProString.equals("澳门") ||
							bankSettingProString.equals("台湾")) {
	                	bankSettingLocationString = bankSettingProString;
						bankSettingLocationTextView.setText(bankSettingLocationString);
						cityId = getCityId(bankSettingLocationString);
					} else {
						bankSettingLocationString = "请选择";
						bankSettingLocationTextView.setText(bankSettingLocationString);
						cityId = "";
					}
	                provId = getProvId(bankSettingProString);
					break;
				case 2:
					// Stores the bank area and looks up its id. The list comes from the province
					// last picked.
					bankSettingLocationString = getchoiceItems[which];
					bankSettingLocationTextView.setText(bankSettingLocationString);
					cityId = getCityId(bankSettingLocationString);
					break;
					
				case 3:
					merchantSettingLocationString = "所在地区";
					merchantSettingLocationTextView.setText(merchantSettingLocationString);
	                // Same steps as case 1, but using the merchant fields and their placeholder
	                // 所在地区.
	                merchantSettingProString = getchoiceItems[which];  
	                merchantSettingProTextView.setText(merchantSettingProString);
	                locationItems = getCity(merchantSettingProString);
	                //北京 天津 上海 重庆 香港 澳门 台湾
	                if (merchantSettingProString.equals("北京") || merchantSettingProString.equals("天津") ||
							merchantSettingProString.equals("上海") || merchantSettingProString.equals("重庆") ||
							merchantSettingProString.equals("香港") || merchantSettingProString.equals("澳门") ||
							merchantSettingProString.equals("台湾")) {
	                	merchantSettingLocationString = merchantSettingProString;
	                	merchantSettingLocationTextView.setText(merchantSettingLocationString);
						cityId = getCityId(merchantSettingLocationString);
					} else {
						merchantSettingLocationString = "所在地区";
						merchantSettingLocationTextView.setText(merchantSettingLocationString);
						cityId = "";
					}
	                provId = getProvId(merchantSettingProString);
					
					break;
				case 4:
					// Stores the merchant area and looks up its id for modifyMerchantInfo.
					merchantSettingLocationString = getchoiceItems[which];
					merchantSettingLocationTextView.setText(merchantSettingLocationString);
					cityId = getCityId(merchantSettingLocationString);
					break;
				default:
					break;
				}
              }  
            })  
       .show();  
	}
	
	/**
	 * Clears the bank form to its placeholders. The user name label is left alone because it comes
	 * from Helper.
	 */
	private void resetBankView(){
		bankSettingProString = "请选择";
		bankSettingLocationString = "请选择";
		provId = "";
		cityId = "";
		bankSettingProTextView.setText(bankSettingProString);
		bankSettingLocationTextView.setText(bankSettingLocationString);
		bankSettingCardIdEditText.setText("");
	}
	/**
	 * While Helper.merchantFirstFlag is set, every key goes to the default handling, so Back does
	 * not pop the required merchant screen. Otherwise Back pops one screen when more than one is
	 * stacked, rebinds the summary and sets count to -2 so that a running countdown thread stops.
	 * On the summary, Back falls through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
		if(Helper.merchantFirstFlag) {
			flag = super.onKeyDown(keyCode, event);
		} else {
			if (KeyEvent.KEYCODE_BACK == keyCode ) {
				if(viewList.size() > 1){
					viewList.remove(viewList.size()-1);
					showLastView();
					initView();
					count = -2;
				}else{
					flag = super.onKeyDown(keyCode, event);
				}
			}else{
				flag = super.onKeyDown(keyCode, event);
			}
		}
		return flag;
	}
	
	/**
	 * Receives the parsed reply with the id that was given to sendRequest. Each id branch checks
	 * in the same order. A null map gives generic error text. An "error" or "timeOut" key gives
	 * that key's text. A missing RespCode gives generic error text. "000" stores the map in
	 * _jsonData and posts the success message. "899" posts 15, and any other code posts RespDesc.
	 */
	@Override
	public void dataReceived(HashMap<String, String> _jsonData, int _msgId) {
		MyApplication.getInstance().println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>:  3");
		// Id 1 is the account query. Its failures post message 7, whose dialog index 8 returns the
		// user to the login screen, while the other ids post message 0.
		if (_msgId == 1) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {

					Message msg = new Message();
					msg.what = 7;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else {

					if (_jsonData.get("timeOut") != null) {

						Message msg = new Message();
						msg.what = 7;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					} else {

						if (_jsonData.get("RespCode") != null) {

							if (_jsonData.get("RespCode").equals("000")) {
								// Clears the flag so that onResume does not query again for data
								// just received.
								Helper.needCheckAccountInfo = false;
								// The handler reads this field instead of the message, so the map
								// must be stored before the message is posted.
								this._jsonData = _jsonData;
								Message msg = new Message();
			    				msg.what = 110;
			    				handler.sendMessage(msg);
							}else if (_jsonData.get("RespCode").equals("899")) {

								Message msg = new Message();
								msg.what = 15;
								handler.sendMessage(msg);
							} else {
								
								Message msg = new Message();
								msg.what = 7;
								msg.obj = _jsonData.get("RespDesc");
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
			} else {

				Message msg = new Message();
				msg.what = 7;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}
		} else if (_msgId == 2) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {

					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else {

					if (_jsonData.get("timeOut") != null) {

						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					} else {

						if (_jsonData.get("RespCode") != null) {

							if (_jsonData.get("RespCode").equals("000")) {
								this._jsonData = _jsonData;
								Message msg = new Message();
								msg.what = 1;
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
						} else {

							Message msg = new Message();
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
		} else if (_msgId == 3) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {

					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else {

					if (_jsonData.get("timeOut") != null) {

						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					} else {

						if (_jsonData.get("RespCode") != null) {

							if (_jsonData.get("RespCode").equals("000")) {
								this._jsonData = _jsonData;
								Message msg = new Message();
								msg.what = 4;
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
						} else {

							Message msg = new Message();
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
		} else if (_msgId == 4) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {

					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else {

					if (_jsonData.get("timeOut") != null) {

						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					} else {

						if (_jsonData.get("RespCode") != null) {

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
						} else {

							Message msg = new Message();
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
		} else if (_msgId == 5) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {

					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else {

					if (_jsonData.get("timeOut") != null) {

						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					} else {

						if (_jsonData.get("RespCode") != null) {

							if (_jsonData.get("RespCode").equals("000")) {
								this._jsonData = _jsonData;
								Message msg = new Message();
								msg.what = 6;
								handler.sendMessage(msg);
							}else if (_jsonData.get("RespCode").equals("899")) {

								Message msg = new Message();
								msg.what = 15;
								handler.sendMessage(msg);
							} else {
								
								Message msg = new Message();
								msg.what = 0;
								msg.obj = _jsonData.get("RespDesc");
								handler.sendMessage(msg);
							}
						} else {

							Message msg = new Message();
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
		}  else if (6 == _msgId) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {

					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else {

					if (_jsonData.get("timeOut") != null) {

						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					} else {

						if (_jsonData.get("RespCode") != null) {

							if (_jsonData.get("RespCode").equals("000")) {
								this._jsonData = _jsonData;
								Message msg = new Message();
								msg.what = 8;
								handler.sendMessage(msg);
							}else if (_jsonData.get("RespCode").equals("899")) {

								Message msg = new Message();
								msg.what = 15;
								handler.sendMessage(msg);
							} else {
								
								Message msg = new Message();
								msg.what = 0;
								msg.obj = _jsonData.get("RespDesc");
								handler.sendMessage(msg);
							}
						} else {

							Message msg = new Message();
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
		} else if (7 == _msgId) {
			if (_jsonData != null) {
				Log.i("VSC","------7 " + _jsonData.toString());
				if (_jsonData.get("error") != null) {

					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else {

					if (_jsonData.get("timeOut") != null) {

						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					} else {

						if (_jsonData.get("RespCode") != null) {

							if (_jsonData.get("RespCode").equals("000")) {
								this._jsonData = _jsonData;
								Message msg = new Message();
								msg.what = 10;
								handler.sendMessage(msg);
							}else if (_jsonData.get("RespCode").equals("899")) {

								Message msg = new Message();
								msg.what = 15;
								handler.sendMessage(msg);
							} else {
								
								Message msg = new Message();
								msg.what = 0;
								msg.obj = _jsonData.get("RespDesc");
								handler.sendMessage(msg);
							}
						} else {

							Message msg = new Message();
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
		} else if (8 == _msgId) {
			if (_jsonData != null) {
				Log.i("VSC","------8" + _jsonData.toString());
				if (_jsonData.get("error") != null) {

					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else {

					if (_jsonData.get("timeOut") != null) {

						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					} else {

						if (_jsonData.get("RespCode") != null) {

							if (_jsonData.get("RespCode").equals("000")) {
								this._jsonData = _jsonData;
								Message msg = new Message();
								msg.what = 9;
								handler.sendMessage(msg);
							}else if (_jsonData.get("RespCode").equals("899")) {

								Message msg = new Message();
								msg.what = 15;
								handler.sendMessage(msg);
							} else {
								
								Message msg = new Message();
								msg.what = 0;
								msg.obj = _jsonData.get("RespDesc");
								handler.sendMessage(msg);
							}
						} else {

							Message msg = new Message();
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
		} else if (10 == _msgId) {
			if (_jsonData != null) {
				Log.i("VSC","------10 " + _jsonData.toString());
				if (_jsonData.get("error") != null) {

					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else {

					if (_jsonData.get("timeOut") != null) {

						Message msg = new Message();
						msg.what = 0;
						msg.obj = _jsonData.get("timeOut");
						handler.sendMessage(msg);
					} else {

						if (_jsonData.get("RespCode") != null) {

							if (_jsonData.get("RespCode").equals("000")) {
								this._jsonData = _jsonData;
								Message msg = new Message();
								msg.what = 101;
								handler.sendMessage(msg);
							}else if (_jsonData.get("RespCode").equals("899")) {

								Message msg = new Message();
								msg.what = 15;
								handler.sendMessage(msg);
							} else {
								
								Message msg = new Message();
								msg.what = 0;
								msg.obj = _jsonData.get("RespDesc");
								handler.sendMessage(msg);
							}
						} else {

							Message msg = new Message();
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
	}

	/**
	 * Runs the follow-up for a confirmed dialog. The index is the one passed to showDialogOK or
	 * showDialogOKCancel in this file. Indexes 1, 4 and 9 pop a sub-screen, 5 pushes the bank
	 * screen, 3 and 6 send unbind or bind, 8 goes to login, and 100 exits.
	 */
	@Override
	public void dialogOK(int dialogIndex) {
		if (dialogIndex == 1) {
			// After a bank card is set, the screen is popped and the summary rebound, and then the
			// saved number is masked. Numbers longer than 10 keep the first 6 and last 4 digits,
			// with stars grouped in fours between them. 1234567890123456 shows as 123456 **** **
			// 3456. Numbers of 8 to 10 digits are shown as entered.
			viewList.remove(viewList.size()-1);
			showLastView();
			initView();
			Helper.getInstance().setCardId(bankSettingCardIdString);
			//卡号保留前6位和后4位，中间用*遮盖
			if (bankSettingCardIdString.length() > 10) {
				String sHead = bankSettingCardIdString.substring(0, 6);
				StringBuffer sMiddle = new StringBuffer();
				for (int i = 0; i < bankSettingCardIdString.length() - 10; i ++) {
					sMiddle.append("*");
					if ((i + 1) % 4 == 0 && (i+1) != (bankSettingCardIdString.length() - 10)) {
						sMiddle.append(" ");
					}
				}
				String sLast = bankSettingCardIdString.substring(bankSettingCardIdString.length() - 4, bankSettingCardIdString.length());
				String sResult = sHead + " " + sMiddle.toString() + " " + sLast;
				Helper.getInstance().setCardId(sResult);
				accountInfoCardNum.setText(sResult);
				return;
			}
			accountInfoCardNum.setText(bankSettingCardIdString);
		} else if (dialogIndex == 100) {
			// Exits through the application object that onCreate registered this activity with.
			MyApplication.getInstance().exit();
		}else if (dialogIndex == 2) {
			
		}else if (dialogIndex == 3) {
			release();
		}else if (dialogIndex == 4) {
			// Puts the summary into the unbound state and leaves the unbinding screen. The label
			// text matches the literal the device row's listener checks for.
			accountDeviceNumTextView.setText("未绑定");
			accountDeviceResetImg.setVisibility(View.GONE);
			viewList.remove(viewList.size()-1);
			showLastView();
			initView();
		}else if (dialogIndex == 5) {
			View view = inflater.inflate(R.layout.bank_setting, null,false);
			viewList.add(view);
			showLastView();
			initBankView();
		}else if (dialogIndex == 6) {
			bind();
		}else if (dialogIndex == 7) {
			// After a bind is confirmed, the summary shows the bound device and the limits are
			// fetched through limitAmt.
			accountDeviceResetImg.setVisibility(View.VISIBLE);
			accountDeviceNumTextView.setText(Helper.getInstance().getBoundDeviceNum());
			Helper.getInstance().setDeviceConnectionState(true);
			limitAmt();
		}else if (dialogIndex == 8) {
			// Reached from account query failures, which report through message 7. The user is
			// sent to the login screen and this activity is finished.
			Intent intent = new Intent();
			intent.setClass(AccountInfoActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		} else if (9 == dialogIndex) {
			// Both branches cache the short name, pop the merchant screen and query the account
			// again. The first-time branch also clears merchantFirstFlag, so the back arrow and
			// the back key work normally from then on.
			if (Helper.merchantFirstFlag) {
				Helper.merchantAbbrName = merchantAbbrNameEditText.getText().toString();
				Helper.merchantFirstFlag = false;
				viewList.remove(viewList.size()-1);
				showLastView();
				initView();
				checkAccount("正在查询账户信息，请稍候...");
			} else {
				Helper.merchantAbbrName = merchantAbbrNameEditText.getText().toString();
				viewList.remove(viewList.size()-1);
				showLastView();
				initView();
				checkAccount("正在查询账户信息，请稍候...");
			}
		}
	}
	
	/**
	 * Binds the connected device number (not the bound one) to the customer. Id 5 routes the reply
	 * to message 6.
	 */
	private void bind(){
		Helper.httpTag = 10;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"MtId\":\"");
		_stringBuffer.append(Helper.getInstance().getDeviceNum());
		_stringBuffer.append("\"}");
		Log.i("VSC", "bind() ------\n " + _stringBuffer.toString());
		_activity.sendRequest(_stringBuffer.toString(), 5, "action/bind/bind", Helper.httpPayUrl, "post");
		_activity.dialogRemind("正在绑定，请稍候...");
	}
	
	/**
	 * Asks the server to unbind the bound device. It sends the SMS code typed by the user and the
	 * phone number the code was requested for, both placed between literal quotes. Id 3 routes the
	 * reply to message 4.
	 */
	private void release() {
		Helper.httpTag = 3;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"MtId\":\"");
		_stringBuffer.append(Helper.getInstance().getBoundDeviceNum() + "\"");
		_stringBuffer.append(",\"SmsCode\":\"");
		_stringBuffer.append(smsCheckNumEditText.getText().toString() + "\"");
		_stringBuffer.append(",\"UserMp\":\"");
		_stringBuffer.append(phoneNumberString);
		_stringBuffer.append("\"}");
		Log.i("VSC", "release() ------");
		_activity.sendRequest(_stringBuffer.toString(), 3, "action/bind/v2/release", Helper.httpPayUrl, "post");
		_activity.dialogRemind("正在请求解绑，请稍候...");
	}
	
	/**
	 * Sends the chosen province and area ids, the card number and the cached user name as the card
	 * holder name. Id 2 routes the reply to message 1, and dialogOK(1) then updates the summary.
	 */
	private void setBank() {
		Helper.httpTag = 4;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"ProvId\":\"");
		_stringBuffer.append(provId + "\"");
		_stringBuffer.append(",\"AreaId\":\"");
		_stringBuffer.append(cityId + "\"");
		_stringBuffer.append(",\"CardId\":\"");
		_stringBuffer.append(bankSettingCardIdString + "\"");
		_stringBuffer.append(",\"CardName\":\"");
		_stringBuffer.append(Helper.getInstance().getUserName());
		_stringBuffer.append("\"}");
		_activity.sendRequest(_stringBuffer.toString(), 2, "action/management/autoCashCardSetting", Helper.httpPayUrl, "post");
		_activity.dialogRemind("设置取现银行中，请稍候...");
	}
	
	/**
	 * Runs each time the activity returns to the front. It shows the cached bound device and
	 * re-renders the cached limits, using "-1" for unlimited. The account is queried again only
	 * when Helper.needCheckAccountInfo is set and the summary is on top, since that reply writes
	 * to summary widgets. Finally it reports pageId.
	 */
	protected void onResume() {
		super.onResume();
		Helper.shouldQueryLimit=true;
		if (Helper.getInstance().getBoundDeviceNum() != null && Helper.getInstance().getBoundDeviceNum().length() != 0) {
			accountDeviceResetImg.setVisibility(View.VISIBLE);
			accountDeviceNumTextView.setText(Helper.getInstance().getBoundDeviceNum());
		}
		if (Helper.needCheckAccountInfo) {
			if (viewList.size() == 1) {
				checkAccount("正在更新账户信息，请稍候...");
			}
		}
		if (Helper.oneTradeMaxAmount != null && ""!=Helper.oneTradeMaxAmount) {
			if("-1".equals(Helper.oneTradeMaxAmount)){
				accountOneTradeMaxAmountTextView.setText("无限额");
			}else{
				accountOneTradeMaxAmountTextView.setText(Helper.oneTradeMaxAmount + "元");
			}
		}
		if (Helper.dayTradeMaxAmount != null && ""!=Helper.dayTradeMaxAmount) {
			if("-1".equals(Helper.dayTradeMaxAmount)){
				accountDayTradeMaxAmountTextView.setText("无限额");
			}else{
				accountDayTradeMaxAmountTextView.setText(Helper.dayTradeMaxAmount + "元");
			}
		}
		Helper.function_id = pageId;
		setOperationData();
	}
	
	/**
	 * Sends a usage record for Helper.function_id to postbe.php on the update host through a
	 * MyTask. The fields are joined into a query string with &. The date uses the pattern
	 * year-month-day hour:minute:second in the device's default time zone.
	 */
	@SuppressLint("SimpleDateFormat")
	private void setOperationData() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");    
		String date = sDateFormat.format(new Date());  
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("act=postbe&");
		_stringBuffer.append("key=YOUR_API_KEY&");
		_stringBuffer.append("app_client=posmini_app&");
		_stringBuffer.append("app_platform=Android&");
		_stringBuffer.append("app_version=" + Helper.appVersion + "&");
		_stringBuffer.append("function_id=" + Helper.function_id + "&");
		_stringBuffer.append("id=" + Helper.getInstance().getMacAddress() + "&");
		_stringBuffer.append("uid=" + Helper.getInstance().getUserId() + "&");
		_stringBuffer.append("model=" + Helper.getInstance().getDeviceStyle() + "&");
		_stringBuffer.append("channel=hiapk&");
		_stringBuffer.append("mail=&");
		_stringBuffer.append("date=" + date);
		MyApplication.getInstance().println("ssssssssssssssssssssss:" + _stringBuffer.toString());
		MyTask taskGet = new MyTask();
		taskGet.httpUrl = Helper.httpUpdateUrl + "postbe.php?";
		taskGet.myparams = _stringBuffer.toString();
		taskGet.execute();
	}
	
	/**
	 * Balances the registration made in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(headsetPlugReceiver);
	}

	/**
	 * Listens only for the action string "broadcast", whose onetrade and daytrade extras the
	 * receiver reads.
	 */
	private void registerHeadsetPlugReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast");
        registerReceiver(headsetPlugReceiver, intentFilter);
    }
}
