package com.selrelia.android.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.KeyInfo;

import com.HttpProcessor.Helper;
import com.HttpProcessor.MyTask;
import com.selrelia.adapter.ListItemAdapter;
import com.selrelia.android.controller.MyApplication;
import com.selrelia.android.controller.MyDatePickerDialog;
import com.selrelia.android.method.ImageSplitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen with four panels in a single layout. viewCount tracks the visible panel: 0 daily
 * list, 1 date-range statistics, 2 detail list, 3 refund. The back button and onResume branch on
 * it.
 */
public class CheckActivity extends CustomActivity{
	// 当前日期
	public static String s_checkDate;
	// 开始日期
	private String beginTime;
	// 结束日期
	private String _endTime;

	// 查询按钮
	private Button queryButton;
	// 查询详情按钮
	private Button detailButton;
	// 从哪天哪天的文本
	private TextView queryTimeTextview;
	// 查看更多
	private Button checkMoreButton;
	// 详情的更多
	private Button getMoreButton;
	// 退款
	private Button refundConfirmButton;
	// 前一天
	private TextView queryPreDayTextView;
	// 下一天
	private TextView queryNextDayTextView;
	// 日期查询
	private Button navQueryButton;
	// 头部回退按钮
	private ImageButton navBackImg;
	// 标题
	private TextView navTitleTextView;
	// 查询列表
	private ListView queryListView;
	// 显示详情的列表
	private ListView queryDetailListView;
	// 普通查询界面
	private LinearLayout queryLayout;
	// 退款界面
	private LinearLayout refundLayout;
	// 日期查询界面
	private LinearLayout dateQueryLayout;
	// 详情查询界面
	private LinearLayout detailQueryLayout;
	/**
	 * One list is shared by both adapters. Each row holds itemDate, itemOrderId, itemOrderAmount,
	 * orderState, cardId and BusiType. initRefundView calls toString on the first four, so those
	 * must not be null.
	 */
	private List<HashMap<String, Object>> data;
	// 退款交易时间
	private TextView refundOrderTimeTextView;
	// 退款订单号
	private TextView refundOrderIdTextView;
	// 退款订单金额
	private TextView refundOrderAmountTextView;
	// 退款订单状态
	private TextView refundOrderStateTextView;
	// 退款金额
	private TextView refundAmountTextView;
	private int refundPosition;
	private String[] businessTypeItems = { "收款", "付款", "全部" };
	private ListItemAdapter _listitemadapter;
	private ListItemAdapter queryDetailListAdapter;
	private ImageSplitter _ImageSplitter;
	private Bitmap bitmap;
	private Drawable drawable;
	private BitmapDrawable bitmapDrawable;

	private RelativeLayout beginDateLayout;
	private RelativeLayout endDateLayout;
	private RelativeLayout businessTypeLayout;
	private RelativeLayout queryAmountLayout;

	private TextView beginDateTextView;
	private TextView endDateTextView;
	private TextView businessTypeTextView;

	private String beginYearString;
	private String beginMonthString;
	private String beginDayString;
	private String endYearString;
	private String endMonthString;
	private String endDayString;
	private String yearString;
	private String monthString;
	private String dayString;
	private String dateFromDateString;
	private String detailFromDateString;
	private String dateToDateString;
	private String detailToDateString;
	// 交易类型
	private String businessTypeString;
	private String currentDetailType;
	private TextView dateQueryFromDateTextView;
	private TextView dateQueryToDateTextView;
	private TextView dateQueryDayCountTextView;
	private TextView dateQueryOrderCountTextView;
	private TextView dateQueryRefundCountTextView;
	private TextView dateQueryPayCountTextView;
	private TextView dateQueryAmountTextView;
	private TextView detailFromDateTextView;
	private TextView detailToDateTextView;

	private int businessTypeIndex = 0;
	private int mScreenWidth;
	private int mScreenHeight;
	private int viewCount;
	/**
	 * The page to request next. It starts at 1 and is reset to 1 with every cleared list.
	 */
	private int pageNum;
	private int paseSize;
	private int TotalNum;
	/**
	 * Days in the chosen range, counted inclusively.
	 */
	private int dayCount = 1;
	/**
	 * The page id last reported; onResume reports it again.
	 */
	private String pageId;
	private String detail_beginTime;
	private String detail_endTime;
	private MyDatePickerDialog _mp;
	private CustomActivity _activity;
	private Intent intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyApplication.getInstance().addActivity(this); 
		setContentView(R.layout.query_parant);
		// 设置要显示的view
		queryLayout = (LinearLayout) findViewById(R.id.query);
		refundLayout = (LinearLayout) findViewById(R.id.refund);
		// 8 is View.GONE; only the daily list is visible at start.
		refundLayout.setVisibility(8);
		dateQueryLayout = (LinearLayout) findViewById(R.id.dateQueryLayout);
		dateQueryLayout.setVisibility(8);
		detailQueryLayout = (LinearLayout) findViewById(R.id.detailQueryLayout);
		detailQueryLayout.setVisibility(8);

		_ImageSplitter = ImageSplitter.getInstance();
		DisplayMetrics dm = getResources().getDisplayMetrics();
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;

		viewCount = 0;
		pageNum = 1;
		paseSize = 0;
		TotalNum = 0;
		_activity = this;

		// 初始日期为空，由服务器返回当前日期
		beginTime = "";
		_endTime = "";
		yearString = "2012";
		monthString = "12";
		dayString = "25";
		// Views and the adapter must exist before the first query, because the response updates
		// the footer and the adapter.
		initCheckView();
		checkOrderInfo(beginTime, _endTime);
	
		if (_deviceDao != null) {
			_deviceDao.setDeviceListener(this);
		}
	}

	private void initCheckView() {
		queryPreDayTextView = (TextView) findViewById(R.id.queryPreDayTextView);
		queryNextDayTextView = (TextView) findViewById(R.id.queryNextDayTextView);
		queryTimeTextview = (TextView) findViewById(R.id.queryTimeTextView);
		queryPreDayTextView.setText("<前一天");
		queryNextDayTextView.setText("后一天>");
		navQueryButton = (Button) findViewById(R.id.navRight);
		navQueryButton.setVisibility(View.VISIBLE);
		navQueryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				queryLayout.setVisibility(View.GONE);
				dateQueryLayout.setVisibility(View.VISIBLE);
				viewCount = 1;
				initDateQueryView();
			}
		});
		navBackImg = (ImageButton) findViewById(R.id.navLeft);
		navBackImg.setVisibility(View.GONE);

		navTitleTextView = (TextView) findViewById(R.id.navText);
		navTitleTextView
				.setText(getResources().getString(R.string.queryTitle));
		queryListView = (ListView) findViewById(R.id.queryListView);

		// initCheckView creates a new footer and a new list each time it is called, so callers
		// remove the old footer from queryListView first. An adapter built earlier keeps the old
		// list.
		checkMoreButton = new Button(this);
		checkMoreButton.setBackgroundColor(Color.WHITE);
		checkMoreButton.setFocusable(true);
		checkMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkOrderInfo(s_checkDate, s_checkDate);
				MyApplication.getInstance().sysout(
						"more more pagenum:" + pageNum);
			}
		});
		// The footer is added before setAdapter, which older ListView versions require.
		queryListView.addFooterView(checkMoreButton);
		data = new ArrayList<HashMap<String, Object>>();

		_listitemadapter = new ListItemAdapter(this.getApplicationContext(),
				data, handler);
		queryListView.setAdapter(_listitemadapter);
		queryTimeTextview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_mp != null) _mp.show();
			}
		});
		// 点击查询前一天
		queryPreDayTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Clearing before the query makes the response start a fresh page 1. If
				// s_checkDate is null, parsing throws, the exception is swallowed, and the list
				// stays empty with no query sent.
				data.removeAll(data);
				try {
					SimpleDateFormat dateformat = new SimpleDateFormat(
							"yyyyMMdd");
					Date date = dateformat.parse(s_checkDate);
					Calendar ca = Calendar.getInstance();
					ca.setTime(date);
					// Calendar rolls over month and year ends, e.g. 20130101 minus one day gives
					// 20121231.
					ca.add(Calendar.DAY_OF_MONTH, -1);
					date = ca.getTime();
					s_checkDate = dateformat.format(date);
					beginTime = dateformat.format(date);
					_endTime = dateformat.format(date);
					pageNum = 1;
					paseSize = 0;
					TotalNum = 0;
					checkOrderInfo(beginTime, _endTime);
				} catch (Exception e) {

				}

			}
		});

		// 点击查询后一天
		queryNextDayTextView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				data.removeAll(data);
				if (s_checkDate != null) {
					try {
						SimpleDateFormat dateformat = new SimpleDateFormat(
								"yyyyMMdd");
						Date date = dateformat.parse(s_checkDate);
						Calendar ca = Calendar.getInstance();
						ca.setTime(date);
						ca.add(Calendar.DAY_OF_MONTH, 1);
						date = ca.getTime();
						s_checkDate = dateformat.format(date);
						beginTime = dateformat.format(date);
						_endTime = dateformat.format(date);
						pageNum = 1;
						paseSize = 0;
						TotalNum = 0;
						checkOrderInfo(beginTime, _endTime);
					} catch (Exception e) {
					}
				}
			}
		});

		// The page id reported by setOperationData; pageId keeps it so onResume can send it again.
		Helper.function_id = "pos00006";
		pageId = Helper.function_id;
		setOperationData();
	}

	private void initDateQueryView() {

		navQueryButton = (Button) findViewById(R.id.navRight);
		queryButton = (Button) findViewById(R.id.queryButton);
		detailButton = (Button) findViewById(R.id.detailButton);
		navBackImg = (ImageButton) findViewById(R.id.navLeft);

		beginDateLayout = (RelativeLayout) findViewById(R.id.beginDateLayout);
		endDateLayout = (RelativeLayout) findViewById(R.id.endDateLayout);
		businessTypeLayout = (RelativeLayout) findViewById(R.id.businessTypeLayout);

		beginDateTextView = (TextView) findViewById(R.id.beginDateTextView);
		endDateTextView = (TextView) findViewById(R.id.endDateTextView);
		businessTypeTextView = (TextView) findViewById(R.id.businessTypeTextView);

		queryAmountLayout = (RelativeLayout) findViewById(R.id.queryAmountLayout);
		navTitleTextView = (TextView) findViewById(R.id.navText);

		dateQueryFromDateTextView = (TextView) findViewById(R.id.dateQueryFromDateTextView);
		dateQueryToDateTextView = (TextView) findViewById(R.id.dateQueryToDateTextView);
		dateQueryDayCountTextView = (TextView) findViewById(R.id.dateQueryDayCountTextView);
		dateQueryOrderCountTextView = (TextView) findViewById(R.id.dateQueryOrderCountTextView);
		dateQueryPayCountTextView = (TextView) findViewById(R.id.dateQueryPayCountTextView);
		dateQueryRefundCountTextView = (TextView) findViewById(R.id.dateQueryRefundCountTextView);
		dateQueryAmountTextView = (TextView) findViewById(R.id.dateQueryAmountTextView);

		queryAmountLayout.setVisibility(View.GONE);

		businessTypeIndex = 0;
		navTitleTextView.setText(getResources().getString(
				R.string.dateQueryTitle));
		navQueryButton.setVisibility(View.GONE);
		navBackImg.setVisibility(View.VISIBLE);
		navBackImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewCount = 0;
				queryLayout.setVisibility(View.VISIBLE);
				dateQueryLayout.setVisibility(View.GONE);
				data.removeAll(data);
				if(queryListView != null)
					queryListView.removeFooterView(checkMoreButton);
				initCheckView();
				pageNum = 1;
				paseSize = 0;
				TotalNum = 0;
				checkOrderInfo(s_checkDate, s_checkDate);
			}
		});
		businessTypeString = businessTypeItems[0];
		businessTypeTextView.setText(businessTypeString);
		// The range starts on Helper's current date, or on the listed day when Helper has none.
		beginTime = Helper.getInstance().getNowDate();
		_endTime = Helper.getInstance().getNowDate();

		Date date = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		try {
			if (Helper.getInstance().getNowDate() != null&&!Helper.getInstance().getNowDate().equals("")) {
				date = dateFormat.parse(Helper.getInstance().getNowDate());
			} else {
				date = dateFormat.parse(s_checkDate);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat outDateFormat = new SimpleDateFormat("yyyy年MM月dd日");
		String dateString = outDateFormat.format(date);
		dateFromDateString = dateString;
		dateToDateString = dateString;
		beginDateTextView.setText(dateString);
		endDateTextView.setText(dateString);

		outDateFormat = new SimpleDateFormat("yyyy");
		dateString = outDateFormat.format(date);
		beginYearString = dateString;
		endYearString = dateString;
		outDateFormat = new SimpleDateFormat("MM");
		dateString = outDateFormat.format(date);
		beginMonthString = dateString;
		endMonthString = dateString;
		outDateFormat = new SimpleDateFormat("dd");
		dateString = outDateFormat.format(date);
		beginDayString = dateString;
		endDayString = dateString;

		drawable = getResources().getDrawable(R.drawable.info_bg_top);
		bitmapDrawable = (BitmapDrawable) drawable;
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),
				Helper.getInstance().getScreenW() - 40);
		bitmap = _ImageSplitter.x3Split(bitmap,
				Helper.getInstance().getScreenH() / 9);
		bitmapDrawable = new BitmapDrawable(bitmap);
		if (beginDateLayout != null && bitmapDrawable != null) {
			beginDateLayout.setBackgroundDrawable(bitmapDrawable);
		}

		// The picker is created on each tap so that it opens on the currently stored begin date.
		beginDateLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_mp = new MyDatePickerDialog(_activity,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(
									DatePicker view,
									int year,
									int monthOfYear,
									int dayOfMonth) {
								MyApplication.getInstance()
										.sysout("MyDatePickerDialog>>确定");
								beginYearString = String.valueOf(year);
								// DatePicker months start at 0, so 0–8 become "01"–"09" and 9
								// becomes "10". The picker is seeded with month − 1 for the same
								// reason.
								if (monthOfYear < 9) {
									beginMonthString = "0"
											+ String
													.valueOf(monthOfYear + 1);
								} else {
									beginMonthString = String
											.valueOf(monthOfYear + 1);
								}

								if (dayOfMonth < 10) {
									beginDayString = "0"
											+ String.valueOf(dayOfMonth);
								} else {
									beginDayString = String
											.valueOf(dayOfMonth);
								}
								// Only the stored range changes here; nothing is queried until the
								// query button is pressed.
								beginTime = beginYearString+beginMonthString+beginDayString;
								StringBuffer sb = new StringBuffer();
								sb.append(beginYearString);
								sb.append("年");
								sb.append(beginMonthString);
								sb.append("月");
								sb.append(beginDayString);
								sb.append("日");
								dateFromDateString = sb.toString();
								beginDateTextView.setText(dateFromDateString);
							}
						}, Integer.valueOf(beginYearString).intValue(), Integer
								.valueOf(beginMonthString).intValue() - 1,
						Integer.valueOf(beginDayString).intValue());
				_mp.show();
			}
		});

		drawable = getResources().getDrawable(R.drawable.info_bg_mid);
		bitmapDrawable = (BitmapDrawable) drawable;
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),
				Helper.getInstance().getScreenW() - 40);
		bitmap = _ImageSplitter.x3Split(bitmap,
				Helper.getInstance().getScreenH() / 9);
		bitmapDrawable = new BitmapDrawable(bitmap);
		if (endDateLayout != null && bitmapDrawable != null) {
			endDateLayout.setBackgroundDrawable(bitmapDrawable);
		}

		endDateLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				_mp = new MyDatePickerDialog(_activity,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(
									DatePicker view,
									int year,
									int monthOfYear,
									int dayOfMonth) {
								MyApplication.getInstance()
										.sysout("MyDatePickerDialog>>确定");
								endYearString = String.valueOf(year);
								if (monthOfYear < 9) {
									endMonthString = "0"
											+ String
													.valueOf(monthOfYear + 1);
								} else {
									endMonthString = String
											.valueOf(monthOfYear + 1);
								}

								if (dayOfMonth < 10) {
									endDayString = "0"
											+ String.valueOf(dayOfMonth);
								} else {
									endDayString = String
											.valueOf(dayOfMonth);
								}
								_endTime = endYearString+endMonthString+endDayString;
								StringBuffer sb = new StringBuffer();
								sb.append(endYearString);
								sb.append("年");
								sb.append(endMonthString);
								sb.append("月");
								sb.append(endDayString);
								sb.append("日");
								dateToDateString = sb.toString();
								endDateTextView.setText(dateToDateString);
							}
						}, Integer.valueOf(endYearString).intValue(), Integer
								.valueOf(endMonthString).intValue() - 1,
						Integer.valueOf(endDayString).intValue());
				_mp.show();
			}
		});

		drawable = getResources().getDrawable(R.drawable.info_bg_btm);
		bitmapDrawable = (BitmapDrawable) drawable;
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),
				Helper.getInstance().getScreenW() - 40);
		bitmap = _ImageSplitter.x3Split(bitmap,
				Helper.getInstance().getScreenH() / 9);
		bitmapDrawable = new BitmapDrawable(bitmap);
		if (businessTypeLayout != null && bitmapDrawable != null) {
			businessTypeLayout.setBackgroundDrawable(bitmapDrawable);
		}

		businessTypeLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// 1 selects the business-type case in showSelectDialog.
				showSelectDialog("选择业务类型", businessTypeItems, 1);
			}
		});

		drawable = getResources().getDrawable(R.drawable.reg_btn);
		bitmapDrawable = (BitmapDrawable) drawable;
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),
				Helper.getInstance().getScreenW() - 40);
		bitmap = _ImageSplitter.x3Split(bitmap,
				Helper.getInstance().getScreenH() / 10);
		bitmapDrawable = new BitmapDrawable(bitmap);

		if (queryButton != null) {
			queryButton.setBackgroundDrawable(bitmapDrawable);
		}
		queryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				System.out.print("开始时间:");
				String str1 = beginTime;
				System.out.println("\n结束时间:");
				String str2 = _endTime;
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyyMMdd");

				Date date1 = null;
				try {
					date1 = simpleDateFormat.parse(str1);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				Date date2 = null;
				try {
					date2 = simpleDateFormat.parse(str2);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				GregorianCalendar cal = new GregorianCalendar();
				GregorianCalendar cal1 = new GregorianCalendar();
				cal.setTime(date1);
				cal1.setTime(date2);
				// Whole days between the two picked dates, using integer division of milliseconds
				// by 86,400,000 (the day length). 0 to 30 is accepted, so at most 31 calendar days
				// are covered, e.g. 20121201 to 20121231 gives 30 and dayCount 31. An end before
				// the begin date gives a negative value and is rejected.
				double time = ((cal1.getTimeInMillis() - cal.getTimeInMillis()) / (1000L * 3600 * 24));
				System.out.println("\n相差" + time + "天");
				if (time < 0) {
					// 开始结束日期设置错误
					showToast(_activity, "查询日期设置错误！");
				} else if (time > 30) {
					// 查询天数不能超过31天
					showToast(_activity, "查询天数不能超过31天！");
				} else {
					dayCount = (int)time + 1;
					// The range and type are copied at the moment statistics are requested, so the
					// detail list shown from this panel uses the same range and type as the
					// totals, even if the pickers change afterwards.
					detail_beginTime = beginTime;
					detail_endTime = _endTime;
					detailFromDateString = dateFromDateString;
					detailToDateString = dateToDateString;
					currentDetailType = businessTypeString;
					checkAmount(beginTime, _endTime);
				}
			}
		});

		drawable = getResources().getDrawable(R.drawable.reg_btn);
		bitmapDrawable = (BitmapDrawable) drawable;
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),
				Helper.getInstance().getScreenW() / 4);
		bitmap = _ImageSplitter.x3Split(bitmap,
				Helper.getInstance().getScreenH() / 10);
		bitmapDrawable = new BitmapDrawable(bitmap);

		if (detailButton != null) {
			detailButton.setBackgroundDrawable(bitmapDrawable);
		}
		detailButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The detail list reuses the shared data list, so it is cleared before page 1 is
				// loaded.
				viewCount = 2;
				detailQueryLayout.setVisibility(View.VISIBLE);
				dateQueryLayout.setVisibility(View.GONE);
				data.removeAll(data);
				// isDetailQuery must be set before the query. checkOrderInfo reads it to send the
				// BusiType, dataReceived to choose the row time format, and the handler to choose
				// which footer to update.
				Helper.isDetailQuery = true;
				initDetailQueryView();
				pageNum = 1;
				paseSize = 0;
				TotalNum = 0;
				checkOrderInfo(detail_beginTime, detail_endTime);
			}
		});
		Helper.function_id = "pos00016";
		pageId = Helper.function_id;
		setOperationData();
	}

	private void initDetailQueryView() {
		navTitleTextView.setText(getResources().getString(
				R.string.detail));
		detailFromDateTextView = (TextView)findViewById(R.id.detailFromDateTextView);
		detailToDateTextView = (TextView)findViewById(R.id.detailToDateTextView);
		detailFromDateTextView.setText("从" + detailFromDateString);
		detailToDateTextView.setText("至" + detailToDateString);
		queryDetailListView = (ListView) findViewById(R.id.queryDetailListView);

		getMoreButton = new Button(this);
		getMoreButton.setBackgroundColor(Color.WHITE);
		getMoreButton.setFocusable(true);
		getMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkOrderInfo(detail_beginTime, detail_endTime);
				MyApplication.getInstance().sysout(
						"more more pagenum:" + pageNum);
			}
		});

		navBackImg.setVisibility(View.VISIBLE);
		// Going back from the detail panel replaces this listener with one that leads to the daily
		// list, because the date panel's own back listener was overwritten when the detail panel
		// opened.
		navBackImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				viewCount = 1;
				Helper.isDetailQuery = false;

				navTitleTextView.setText(getResources().getString(
						R.string.dateQueryTitle));
				detailQueryLayout.setVisibility(View.GONE);
				dateQueryLayout.setVisibility(View.VISIBLE);

				// The footer is removed so that opening the detail panel again, which adds a new
				// one, leaves a single footer.
				queryDetailListView.removeFooterView(getMoreButton);

				navBackImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						viewCount = 0;
						queryLayout.setVisibility(View.VISIBLE);
						dateQueryLayout.setVisibility(View.GONE);
						data.removeAll(data);
						queryListView.removeFooterView(checkMoreButton);
						initCheckView();
						pageNum = 1;
						paseSize = 0;
						TotalNum = 0;
						checkOrderInfo(s_checkDate, s_checkDate);
					}
				});
				Helper.function_id = "pos00016";
				pageId = Helper.function_id;
				setOperationData();
			}
		});
		queryDetailListAdapter = new ListItemAdapter(this.getApplicationContext(),
				data, handler);
		// The footer is added before the adapter, as in initCheckView.
		queryDetailListView.addFooterView(getMoreButton);
		queryDetailListView.setAdapter(queryDetailListAdapter);
		Helper.function_id = "pos00017";
		pageId = Helper.function_id;
		setOperationData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (resultCode) {
		case 100: {
			refundLayout.setVisibility(View.GONE);
			queryLayout.setVisibility(View.VISIBLE);
			navBackImg.setVisibility(View.GONE);
			navTitleTextView.setText(getResources().getString(
					R.string.queryTitle));
			navQueryButton.setVisibility(View.VISIBLE);
			viewCount = 0;
			// Result 100 marks the refunded row in place. The size check is there because the list
			// may have been reloaded since the row was chosen. Result 101 only returns to the
			// list.
			if(this.data.size()>refundPosition){
				this.data.get(refundPosition).put("orderState", "已退款");
				_listitemadapter.notifyDataSetChanged();
			}
			break;
		}
		case 101: {
			refundLayout.setVisibility(View.GONE);
			queryLayout.setVisibility(View.VISIBLE);
			navBackImg.setVisibility(View.GONE);
			navQueryButton.setVisibility(View.VISIBLE);
			navTitleTextView.setText(getResources().getString(
					R.string.queryTitle));
			viewCount = 0;
			break;
		}
		default:
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Helper.shouldQueryLimit = true;
		if (_deviceDao != null) {
			_deviceDao.setDeviceListener(this);
		}
		// A refresh on return happens only when Helper asks for one and the listed day is today.
		// The date panel (viewCount 1) is left as it is, and the detail panel is rebuilt and
		// reloaded.
		if (Helper.needCheckOrderInfo&&Helper.getInstance().getNowDate() != null && s_checkDate != null&&Helper.getInstance().getNowDate().equals(s_checkDate)) {
			if(viewCount == 0){
				data.remove(data);
				data.clear();
				MyApplication.getInstance().sysout("????????????????????size:"+data.size());
				pageNum = 1;
				paseSize = 0;
				TotalNum = 0;
				checkOrderInfo(s_checkDate, s_checkDate);
			}
			else if(viewCount == 1){
				
			}
			else if(viewCount == 2){
				data.removeAll(data);
				Helper.isDetailQuery = true;
				queryDetailListView.removeFooterView(getMoreButton);
				initDetailQueryView();
				pageNum = 1;
				paseSize = 0;
				TotalNum = 0;
				checkOrderInfo(detail_beginTime, detail_endTime);
			}
		}
		Helper.function_id = pageId;
		setOperationData();
	}

	@Override
	public void notifyinjectKeys(int code) {
		switch (code) {
		case INJECT_SUCCESS:
			MyApplication.getInstance().sysout(
					"DeviceListener.INJECT_SUCCESS s");
			// After the keys are injected, the order id and amount are stored again from the
			// chosen row, so the swipe step uses that row.
			_deviceDao.setOperateTimeout(120);
			Helper.getInstance().setRefundOrderId(
					data.get(refundPosition).get("itemOrderId").toString());
			Helper.getInstance().setRefundOrderAmt(
					data.get(refundPosition).get("itemOrderAmount").toString());
			break;
		case INJECT_FAIL:
			if (pDialog != null) {
				dialogDismiss();
			}
			MyApplication.getInstance().sysout("DeviceListener.INJECT_FAIL ");
			showToast(_activity, "请求刷卡失败，请重试");
			break;
		case KEY_ERROR:
			if (pDialog != null) {
				dialogDismiss();
			}

			MyApplication.getInstance().sysout("DeviceListener.KEY_ERROR ");
			showToast(_activity, "请求刷卡失败，请重试");
			break;
		default:
			if (pDialog != null) {
				dialogDismiss();
			}
			break;
		}
	}

	@Override
	public void notifyKvc(int code, int index, String kvc) {
	}

	@Override
	public void notifySwipeCard(int code) {
		switch (code) {
		// Code 0 opens the waiting screen with request code 10 and starts polling the device;
		// every other code only closes the progress dialog, and some also show a message.
		case REQ_SWIPE_SUCCESS:
			intent = new Intent();
			intent.setClass(_activity, WaitingSwipeCardActivity.class);
			startActivityForResult(intent, 10);
			queryDeviceStatus(500);
			if (pDialog != null) {
				dialogDismiss();
			}
			MyApplication.getInstance().sysout("REQ_SWIPE_SUCCESS");
			break;
		case REQ_SWIPE_FAIL:
			if (pDialog != null) {
				dialogDismiss();
			}
			showToast(_activity, "请求刷卡失败，请重试");
			MyApplication.getInstance().sysout("REQ_SWIPE_FAIL");
			break;
		case -2:
			if (pDialog != null) {
				dialogDismiss();
			}
			showToast(_activity, "请求刷卡失败，请重试");
			MyApplication.getInstance().sysout("REQ_SWIPE_FAIL");
			break;
		case DEVICE_NOT_ACTIVE:
			if (pDialog != null) {
				dialogDismiss();
			}
			showToast(_activity, "设备异常");
			MyApplication.getInstance().sysout("REQ_SWIPE_FAIL");
			break;
		case ORDER_OVER_RANGE:
			if (pDialog != null) {
				dialogDismiss();
			}
			showToast(this, "请求刷卡失败，请重试");
			MyApplication.getInstance().sysout("REQ_SWIPE_FAIL");

			break;
		case SHOW_ORDER_FAIL:
			if (pDialog != null) {
				dialogDismiss();
			}
			showToast(_activity, "请求刷卡失败，请重试");
			MyApplication.getInstance().sysout("REQ_SWIPE_FAIL");
			break;
		default:
			if (pDialog != null) {
				dialogDismiss();
			}

			break;
		}
	}

	private void initRefundView() {
		navTitleTextView.setText(getResources().getString(R.string.refundTitle));
		navBackImg.setVisibility(View.VISIBLE);
		navQueryButton = (Button) findViewById(R.id.navRight);
		navQueryButton.setVisibility(View.GONE);
		navBackImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				navTitleTextView.setText(getResources().getString(
						R.string.queryTitle));
				navBackImg.setVisibility(View.GONE);
				refundLayout.setVisibility(View.GONE);
				queryLayout.setVisibility(View.VISIBLE);
				navQueryButton.setVisibility(View.VISIBLE);
				viewCount = 0;
				Helper.function_id = "pos00006";
				pageId = Helper.function_id;
				setOperationData();
				refundAmountTextView.setText("");
			}
		});
		refundOrderTimeTextView = (TextView) findViewById(R.id.refundTansTimeContent);
		refundOrderIdTextView = (TextView) findViewById(R.id.refundOrderIdContent);
		refundOrderAmountTextView = (TextView) findViewById(R.id.refundTransAmountContent);
		refundOrderStateTextView = (TextView) findViewById(R.id.refundOrderStateContent);
		refundAmountTextView = (TextView) findViewById(R.id.refundAmount);
		refundConfirmButton = (Button) findViewById(R.id.refundConfirmButton);
		drawable = getResources().getDrawable(R.drawable.reg_btn);
		bitmapDrawable = (BitmapDrawable) drawable;
		bitmap = _ImageSplitter.y3Split(bitmapDrawable.getBitmap(),
				mScreenWidth - 40);
		bitmap = _ImageSplitter.x3Split(bitmap, mScreenHeight / 10);
		bitmapDrawable = new BitmapDrawable(bitmap);

		if (refundConfirmButton != null) {
			refundConfirmButton.setBackgroundDrawable(bitmapDrawable);
		}
		refundConfirmButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Refunding needs a connected reader (hasSetIn) that is also the bound device
				// (connection state). The button stays unclickable until the sign-in response
				// re-enables it in dataReceived, which stops a second tap from sending a second
				// sign-in.
				if (Helper.hasSetIn) {
					if (Helper.getInstance().getDeviceConnectionState()) {
						refundConfirmButton.setClickable(false);
						// 进度条显示
						dialogRemind("正在请求刷卡，请稍候...");
						// 先执行签到请求
						signIn();
					} else {
						showToast(_activity, "设备不一致，请插入正确设备重试");
					}
				} else {
					showToast(_activity, "请连接刷卡器");
				}
			}
		});

		refundOrderTimeTextView.setText(data.get(refundPosition)
				.get("itemDate").toString());
		refundOrderIdTextView.setText(data.get(refundPosition).get("itemOrderId").toString());
		refundOrderAmountTextView.setText(data.get(refundPosition)
				.get("itemOrderAmount").toString());
		refundOrderStateTextView.setText(data.get(refundPosition)
				.get("orderState").toString());
		refundAmountTextView.setText(data.get(refundPosition)
				.get("itemOrderAmount").toString());
		Helper.getInstance().setRefundOrderId(
				data.get(refundPosition).get("itemOrderId").toString());
		Helper.getInstance().setRefundOrderAmt(
				data.get(refundPosition).get("itemOrderAmount").toString());
		Helper.function_id = "pos00010";
		pageId = Helper.function_id;
		setOperationData();
	}

	/**
	 * Every response arrives here, keyed by the id given to sendRequest: 1 is the order list, 2
	 * the sign-in, 5 the bind and 11 the statistics, while 4 and 6 lead to handler codes 5 and 8.
	 * Each branch checks "error", then "timeOut", then RespCode, in that order. "000" is success,
	 * "899" asks for a new login, and a missing map or a missing RespCode both show the same
	 * server-data error. Views are never touched here; the result is handed to the handler as a
	 * Message.
	 */
	@Override
	public void dataReceived(HashMap<String, String> _jsonData, int _msgId) {
		MyApplication.getInstance().println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>:  2");
		if (_msgId == 1) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else if (_jsonData.get("timeOut") != null) {// 超时
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
						this._jsonData = _jsonData;
						Helper.needCheckOrderInfo = false;
						// The server date is taken only when no day is chosen yet (null or empty),
						// so a later page or refresh never moves the user off the day picked with
						// the arrows or the picker. It also becomes Helper's current date, which
						// the arrows and onResume compare against.
						if(_jsonData.get("CurrentDate") != null&&(s_checkDate == null||s_checkDate.equals(""))){
							s_checkDate = _jsonData.get("CurrentDate");
							Helper.getInstance().setNowDate(s_checkDate);
						}
						
						MyApplication.getInstance().sysout("_jsonDataCurrentDate:"+_jsonData.get("CurrentDate")+";s_checkDate:"+s_checkDate);
						Log.i("thread", "" + _jsonData.toString()+ "    ？>>>>>>>>");
						try {
							JSONArray the_json_array = new JSONArray(_jsonData
									.get("OrdersInfo"));
							int size = the_json_array.length();
							MyApplication.getInstance().sysout(
									">>>>>>>>>>>>>>>>>>>>>size:" + size);
							// Rows are appended, never replaced, because paging relies on data
							// accumulating across pages. Every caller that starts again from page
							// 1 clears data first. If parsing fails part way, the rows added so
							// far stay, and code 110 is still sent.
							for (int i = 0; i < size; i++) {
								JSONObject temp_object = the_json_array
										.getJSONObject(i);
								HashMap<String, Object> item = new HashMap<String, Object>();
								String SysTime = temp_object.get("SysTime").toString();
								int timeLength = 0;
								if(SysTime != null)
									timeLength = SysTime.length();
								if(Helper.isDetailQuery)
									item.put("itemDate", getDetailTimeFormat(temp_object
										.get("SysTime").toString(),temp_object
										.get("AcctDate").toString()));
								else
									item.put("itemDate", getShortTimeFormat(temp_object
										.get("SysTime").toString()));
								MyApplication.getInstance().sysout(
										"itemDate:" + getShortTimeFormat(temp_object
												.get("SysTime").toString())
												+"itemDate02:" + temp_object
												.get("AcctDate").toString());
								item.put("itemOrderId",
										temp_object.get("OrdId"));
								MyApplication.getInstance().sysout(
										"itemOrderId:" + temp_object.get("OrdId"));
								item.put("itemOrderAmount",
										temp_object.get("OrdAmt"));
								MyApplication.getInstance().sysout(
										"itemOrderAmount:" + temp_object.get("OrdAmt"));
								// Only status "R" is shown as refunded; every other status is
								// shown as paid.
								if (temp_object.get("OrdStat").toString()
										.equals("R")) {
									item.put("orderState", "已退款");
								} else {
									item.put("orderState", "已支付");
								}
								MyApplication.getInstance().sysout(
										"OrdStat:" + temp_object.get("OrdStat").toString());
								MyApplication.getInstance().sysout(
										"cardId:" + temp_object.get("PayCard"));
								item.put("cardId", temp_object.get("PayCard"));
								item.put("BusiType", temp_object.get("BusiType"));
								MyApplication.getInstance().sysout(
										"itemBusiType:" + temp_object.get("BusiType"));
								data.add(item);
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
						MyApplication.getInstance().sysout("data:" + data);
						Message msg = new Message();
						msg.what = 110;
						handler.sendMessage(msg);
					} else if (_jsonData.get("RespCode").equals("899")) {// key值过时
						Message msg = new Message();
						msg.what = 15;
						handler.sendMessage(msg);
					} else {
						this._jsonData = _jsonData;
						
						// On failure the date is taken only when s_checkDate is null, so an empty
						// string stays as it is.
						if(_jsonData.get("CurrentDate") != null&&s_checkDate == null){
							s_checkDate = _jsonData.get("CurrentDate");
							Helper.getInstance().setNowDate(s_checkDate);
						}
						Message msg = new Message();
						msg.what = 7;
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
		} else if (_msgId == 2) {
			// The refund button becomes usable again whatever the sign-in result is.
			refundConfirmButton.setClickable(true);
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else if (_jsonData.get("timeOut") != null) {// 超时
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
						this._jsonData = _jsonData;
						Message msg = new Message();
						msg.what = 1;
						handler.sendMessage(msg);
					} else if (_jsonData.get("RespCode").equals("899")) {// key值过时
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
				} else if (_jsonData.get("timeOut") != null) {// 超时
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {// 验证成功
						this._jsonData = _jsonData;
						Message msg = new Message();
						msg.what = 5;
						handler.sendMessage(msg);
					} else if (_jsonData.get("RespCode").equals("899")) {// key值过时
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
				} else if (_jsonData.get("timeOut") != null) {// 超时
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {// 验证成功
						this._jsonData = _jsonData;
						Message msg = new Message();
						msg.what = 6;
						handler.sendMessage(msg);
					} else if (_jsonData.get("RespCode").equals("899")) {// key值过时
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
			} else {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}
		} else if (6 == _msgId) {

			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else if (_jsonData.get("timeOut") != null) {// 超时
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {// 验证成功
						this._jsonData = _jsonData;
						Message msg = new Message();
						msg.what = 8;
						handler.sendMessage(msg);
					} else if (_jsonData.get("RespCode").equals("899")) {// key值过时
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
			} else {
				Message msg = new Message();
				msg.what = 0;
				msg.obj = "服务器数据错误!";
				handler.sendMessage(msg);
			}
		} else if (_msgId == 11) {
			if (_jsonData != null) {
				if (_jsonData.get("error") != null) {
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("error");
					handler.sendMessage(msg);
				} else if (_jsonData.get("timeOut") != null) {// 超时
					Message msg = new Message();
					msg.what = 0;
					msg.obj = _jsonData.get("timeOut");
					handler.sendMessage(msg);
				} else if (_jsonData.get("RespCode") != null) {
					if (_jsonData.get("RespCode").equals("000")) {
						Message msg = new Message();
						this._jsonData = _jsonData;
						msg.what = 111;
						handler.sendMessage(msg);
					} else if (_jsonData.get("RespCode").equals("899")) {// key值过时
						Message msg = new Message();
						msg.what = 15;
						handler.sendMessage(msg);
					} else {
						this._jsonData = _jsonData;
						if(_jsonData.get("CurrentDate") != null&&s_checkDate == null){
							s_checkDate = _jsonData.get("CurrentDate");
							Helper.getInstance().setNowDate(s_checkDate);
						}
						Message msg = new Message();
						msg.what = 7;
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
		}
	}

	/**
	 * All view changes after a request go through this handler. Its codes are: 0 error dialog, 1
	 * inject keys after sign-in, 2 refund row tapped, 5 bind state, 6 bind done, 7 empty or failed
	 * list, 8 limits, 15 login again, 110 list page, 111 statistics. Code 2 comes from the list
	 * adapters, which are given this handler.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				_activity.dialogDismiss();
				_activity
						.showDialogOK(_activity, String.valueOf(msg.obj), 2);
				break;
			case 1:
				// The MD5 key is replaced only by a non-empty value, so an earlier one is kept
				// otherwise.
				if (_jsonData.get("Md5Key") != null
						&& _jsonData.get("Md5Key").length() > 0) {
					Helper.refundMd5Key = _jsonData.get("Md5Key");
				}
				Helper.getInstance().setRefundNewOrderId(_jsonData.get("OrdId"));
				MyApplication.getInstance().sysout(
						"pinKeyKvc: " + _jsonData.get("PinKvc"));
				MyApplication.getInstance().sysout(
						"packageKeyKvc: " + _jsonData.get("PackKvc"));
				String pinKvc = null;
				String packKvc = null;
				String pinkey = null;
				String packKey = null;
				// The KVC is cut to its first 8 characters and appended to its key, but only when
				// it is longer than 8 characters. Otherwise that key stays null when passed to the
				// device.
				if (_jsonData.get("PinKvc") != null
						&& _jsonData.get("PinKvc").length() > 8) {
					pinKvc = _jsonData.get("PinKvc").substring(0, 8);
					pinkey = _jsonData.get("PinKey") + pinKvc;
				}
				if (_jsonData.get("PackKvc") != null
						&& _jsonData.get("PackKvc").length() > 8) {
					packKvc = _jsonData.get("PackKvc").substring(0, 8);
					packKey = _jsonData.get("PackKey") + packKvc;
				}
				// Key types and indexes 2 and 3 are passed to the device as they are. The device
				// answers through notifyinjectKeys.
				KeyInfo keyinfo = new KeyInfo();
				keyinfo.setPinKey(pinkey);
				keyinfo.setPinKeyType(DeviceDao.PIN_KEY);
				keyinfo.setPinKeyIndex(2);
				keyinfo.setPackageKey(packKey);
				keyinfo.setPackageKeyType(DeviceDao.PACKAGE_KEY);
				keyinfo.setPackageKeyIndex(3);
				_deviceDao.injectKeys(keyinfo);
				break;
			case 15:
				_activity.dialogDismiss();
				_activity.showNeedLoginAgainDialog(_activity,
						"您长时间未使用，请重新登录", false);
				break;
			case 2:
				_activity.showDialogOKCancel(_activity, "是否确认退款？",
						3);
				// arg1 is the tapped row in data. It is stored before the user confirms, and the
				// refund view and key injection later read the row at this index, so data must not
				// be reloaded in between.
				refundPosition = msg.arg1;
				break;
			case 110:
				_activity.dialogDismiss();
				
				String totalNum = _jsonData.get("TotalNum");
				// A missing, empty or "0" TotalNum is treated as no records, and the footer is
				// left visible but unclickable as a label.
				if (totalNum != null && totalNum.length() > 0 && !totalNum.equals("0")) {
					int TotalNum = Integer.valueOf(totalNum);
					MyApplication.getInstance().sysout("totalNum:"+TotalNum+"listsize:"+data.size());
					// TotalNum is the server's count for the whole query. While the rows held are
					// fewer than that, the footer offers more and pageNum moves to the next page.
					// For example, TotalNum 75 with 30 rows held leads to pageNum 2, then 3, and
					// at 75 rows the footer hides and pageNum returns to 1.
					if (TotalNum>data.size()) {
						if(Helper.isDetailQuery){
							getMoreButton.setText("更多>>");
							getMoreButton.setClickable(true);
							getMoreButton.setVisibility(View.VISIBLE);
						}
						else{
							checkMoreButton.setText("更多>>");
							checkMoreButton.setClickable(true);
							checkMoreButton.setVisibility(View.VISIBLE);
						}
						pageNum++;
					} else {
						if(Helper.isDetailQuery)
							getMoreButton.setVisibility(View.GONE);
						else
							checkMoreButton.setVisibility(View.GONE);
						pageNum = 1;
					}
				} else {
					if(Helper.isDetailQuery){
						getMoreButton.setText("无交易记录");
						getMoreButton.setClickable(false);
						getMoreButton.setVisibility(View.VISIBLE);
					}
					else{
						checkMoreButton.setClickable(false);
						checkMoreButton.setVisibility(View.VISIBLE);
						checkMoreButton.setText("无交易记录");
					}
				}
				if(Helper.getInstance().getNowDate() != null&&s_checkDate != null){
					MyApplication.getInstance().sysout(Helper.getInstance().getNowDate()+":"+s_checkDate);
					if(Helper.getInstance().getNowDate().equals(s_checkDate)){
						queryPreDayTextView.setVisibility(View.VISIBLE);
						queryNextDayTextView.setVisibility(View.GONE);
					}
					else if(Integer.valueOf(Helper.getInstance().getNowDate()).intValue()> Integer.valueOf(s_checkDate).intValue()){
						queryPreDayTextView.setVisibility(View.VISIBLE);
						queryNextDayTextView.setVisibility(View.VISIBLE);
					}
				}
				// 设置查询日期
				_listitemadapter.notifyDataSetChanged();
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
				try {
					Date date = dateFormat.parse(s_checkDate);
					SimpleDateFormat outDateFormat = new SimpleDateFormat(
							"yyyy年MM月dd日");
					String dateString = outDateFormat.format(date);
					queryTimeTextview.setText(dateString);
					MyApplication.getInstance().sysout(dateString);

					outDateFormat = new SimpleDateFormat("yyyy");
					dateString = outDateFormat.format(date);
					yearString = dateString;
					outDateFormat = new SimpleDateFormat("MM");
					dateString = outDateFormat.format(date);
					monthString = dateString;
					outDateFormat = new SimpleDateFormat("dd");
					dateString = outDateFormat.format(date);
					dayString = dateString;

					// The picker is rebuilt after each page, seeded with the listed day, so
					// opening it starts on that day. Choosing a day clears the list and queries
					// page 1 of that day.
					_mp = new MyDatePickerDialog(_activity,
							new DatePickerDialog.OnDateSetListener() {
								public void onDateSet(DatePicker view, int year,
										int monthOfYear, int dayOfMonth) {
									MyApplication.getInstance().sysout(
											"MyDatePickerDialog>>确定");
									String beginMonthString;
									if (monthOfYear < 9) {
										beginMonthString = "0"
												+ String
														.valueOf(monthOfYear + 1);
									} else {
										beginMonthString = String
												.valueOf(monthOfYear + 1);
									}

									String beginDayString;
									if (dayOfMonth < 10) {
										beginDayString = "0"
												+ String.valueOf(dayOfMonth);
									} else {
										beginDayString = String
												.valueOf(dayOfMonth);
									}
									s_checkDate = String.valueOf(year)
											+ beginMonthString
											+ beginDayString;
									data.removeAll(data);
									pageNum = 1;
									paseSize = 0;
									TotalNum = 0;
									checkOrderInfo(s_checkDate, s_checkDate);
								}
							}, Integer.valueOf(yearString).intValue(),
							Integer.valueOf(monthString).intValue() - 1,
							Integer.valueOf(dayString).intValue());

				} catch (ParseException e) {
					e.printStackTrace();
				}
				if(Helper.isDetailQuery)
					queryDetailListAdapter.notifyDataSetChanged();
				break;
			case 5:
				_activity.dialogDismiss();
				MyApplication.getInstance().sysout(
						"case 5case 5case 5case 5:"
								+ _jsonData.get("BindStat"));
				// 根据设备绑定状态提示
				String bindState = _jsonData.get("BindStat");
				if (bindState != null && bindState.length() > 0) {
					if (bindState.equals("O")) {
						showDialogOK(_activity, "当前设备已被他人绑定，请插入其他设备",
								2);
					} else if (bindState.equals("N")) {
						showDialogOK(_activity, "当前设备已经绑定，请插入其他设备",
								2);
					} else if (bindState.equals("C")) {
						showDialogOK(_activity, "当前设备已经解绑作废，请插入其他设备",
								2);
					} else if (bindState.equals("K") || bindState.equals("U")) {
						showDialogOKCancel(_activity,
								"该设备可以进行绑定，是否确认绑定该设备？", 6);
					} else if (bindState.equals("I")) {
						showDialogOK(_activity, "设备未初始化密钥，请插入其他设备",
								2);
					}
				}
				break;
			case 6:
				_activity.dialogDismiss();
				showDialogOK(_activity, "设备绑定成功！", 7);
				// The device just bound becomes the bound device, so the next sign-in uses it.
				Helper.getInstance().setBoundDeviceNum(
						Helper.getInstance().getDeviceNum());
				Helper.getInstance().setDeviceConnectionState(true);
				break;
			case 7:
				_activity.dialogDismiss();
				if(Helper.isDetailQuery){
					getMoreButton.setText("无交易记录");
					getMoreButton.setClickable(false);
					getMoreButton.setVisibility(View.VISIBLE);
				}
				else{
					checkMoreButton.setText("无交易记录");
					checkMoreButton.setClickable(false);
					checkMoreButton.setVisibility(View.VISIBLE);
				}
	
				_activity.showDialogOK(_activity, String.valueOf(msg.obj), 2);
				
				// This rebuilds the picker as in case 110, but only when a day is known, because a
				// failed first query may leave s_checkDate null.
				if (s_checkDate != null) {
					dateFormat = new SimpleDateFormat("yyyyMMdd");
					try {
						Date date = dateFormat.parse(s_checkDate);
						SimpleDateFormat outDateFormat = new SimpleDateFormat(
								"yyyy年MM月dd日");
						String dateString = outDateFormat.format(date);
						queryTimeTextview.setText(dateString);
						MyApplication.getInstance().sysout(dateString);

						outDateFormat = new SimpleDateFormat("yyyy");
						dateString = outDateFormat.format(date);
						yearString = dateString;
						outDateFormat = new SimpleDateFormat("MM");
						dateString = outDateFormat.format(date);
						monthString = dateString;
						outDateFormat = new SimpleDateFormat("dd");
						dateString = outDateFormat.format(date);
						dayString = dateString;

						_mp = new MyDatePickerDialog(_activity,
								new DatePickerDialog.OnDateSetListener() {
									public void onDateSet(DatePicker view,
											int year, int monthOfYear,
											int dayOfMonth) {
										String beginMonthString;
										if (monthOfYear < 9) {
											beginMonthString = "0"
													+ String
															.valueOf(monthOfYear + 1);
										} else {
											beginMonthString = String
													.valueOf(monthOfYear + 1);
										}

										String beginDayString;
										if (dayOfMonth < 10) {
											beginDayString = "0"
													+ String
															.valueOf(dayOfMonth);
										} else {
											beginDayString = String
													.valueOf(dayOfMonth);
										}
										s_checkDate = String.valueOf(year)
												+ beginMonthString
												+ beginDayString;
										data.removeAll(data);
										pageNum = 1;
										paseSize = 0;
										TotalNum = 0;
										checkOrderInfo(s_checkDate, s_checkDate);
									}
								}, Integer.valueOf(yearString).intValue(),
								Integer.valueOf(monthString).intValue() - 1,
								Integer.valueOf(dayString).intValue());

					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				break;
			case 8:
				showToast(_activity, "设备正常");
				Helper.getAmountLimit = true;
				_activity.dialogDismiss();
				// A limit of "0" or "0.00" is stored as "-1" and broadcast as such, so receivers
				// get -1 for those.
				if (_jsonData.get("OneLimitAmt") != null
						&& !"".equals(_jsonData.get("OneLimitAmt"))
						&& _jsonData.get("OneLimitAmt") != null) {
					if ("0".equals(_jsonData.get("OneLimitAmt"))
							|| "0.00".equals(_jsonData.get("OneLimitAmt"))) {
						Helper.oneTradeMaxAmount = "-1";
					} else {
						Helper.oneTradeMaxAmount = _jsonData
								.get("OneLimitAmt");
					}

				}

				if (_jsonData.get("SumLimitAmt") != null
						&& !"".equals(_jsonData.get("SumLimitAmt"))
						&& _jsonData.get("SumLimitAmt") != null) {
					if ("0".equals(_jsonData.get("SumLimitAmt"))
							|| "0.00".equals(_jsonData.get("SumLimitAmt"))) {
						Helper.dayTradeMaxAmount = "-1";
					} else {
						Helper.dayTradeMaxAmount = _jsonData
								.get("SumLimitAmt");
					}

				}
				intent = new Intent();
				intent.setAction("broadcast");
				intent.putExtra("onetrade", Helper.oneTradeMaxAmount);
				intent.putExtra("daytrade", Helper.dayTradeMaxAmount);
				sendBroadcast(intent);

				break;
			case 111:
				_activity.dialogDismiss();
				queryAmountLayout.setVisibility(View.VISIBLE);
				dateQueryFromDateTextView.setText("从" + dateFromDateString);
				dateQueryToDateTextView.setText("至" + dateToDateString);
				dateQueryDayCountTextView.setText(String.valueOf(dayCount));
				dateQueryOrderCountTextView.setText(_jsonData.get(
						"TotalNum").toString());
				// Paid count is total minus refunded, e.g. 10 and 3 give 7. The amount is netted
				// the same way and shown with two decimals, e.g. 150.00 − 20.50 gives "129.50".
				// Missing fields throw.
				int totalNumber = Integer.parseInt(_jsonData.get(
						"TotalNum").toString());
				int refundedNumber = Integer.parseInt(_jsonData.get(
						"RefundedNum").toString());
				dateQueryPayCountTextView.setText(""
						+ (totalNumber - refundedNumber));
				dateQueryRefundCountTextView.setText("" + refundedNumber);

				double totalAmount = Double.parseDouble(_jsonData.get(
						"TotalAmount").toString());
				double refundedAmount = Double.parseDouble(_jsonData.get(
						"RefundedAmount").toString());
				dateQueryAmountTextView.setText(String.format("%.2f",
						(totalAmount - refundedAmount)));
				// Details make sense only when the range has orders, so the button is hidden for
				// 0.
				if(totalNumber <= 0){
					detailButton.setVisibility(View.GONE);
				}
				else{
					detailButton.setVisibility(View.VISIBLE);
				}
				break;
			default:
				_activity.dialogDismiss();
				break;
			}
		}
	};
	/**
	 * Detail rows show the month and day of AcctDate (yyyyMMdd) with the hour and minute of
	 * SysTime (HHmmss), e.g. "20121225" and "143005" give "12/25\t14:30". Shorter strings throw.
	 */
	private String getDetailTimeFormat(String timeString,String dateString) {
		return new StringBuilder(dateString.substring(4, 6))
				.append("/").append(dateString.substring(6,8))
				.append("\t")
                .append(timeString.substring(0, 2)).append(":").append(timeString.substring(2,4)).toString();
	}
	/**
	 * SysTime as HHmmss, e.g. "143005" becomes "14时30分05秒". Fewer than 6 characters throws.
	 */
	private String getShortTimeFormat(String timeString) {
		return new StringBuilder(timeString.substring(0, 2))
				.append("时").append(timeString.substring(2,4)).append("分")
                .append(timeString.substring(4, 6)).append("秒").toString();
	}

	/**
	 * Refund step one: signing in with the bound device number. The response (id 2) leads to
	 * handler code 1, which injects the returned keys, and then to notifyinjectKeys.
	 */
	private void signIn() {
		// 签到请求
		Helper.httpTag = 8;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");

		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");

		_stringBuffer.append(",\"MtId\":\"");
		_stringBuffer.append(Helper.getInstance().getBoundDeviceNum());
		_stringBuffer.append("\"}");
		Log.i("VSC", "signIn() ------\n " + _stringBuffer.toString());
		_activity.sendRequest(_stringBuffer.toString(), 2,
				"action/trade/signIn", Helper.httpPayUrl, "post");
		Helper.swipeCardTag = 1;
	}

	@Override
	public void dialogOK(int index) {
		// Index 3 confirms the refund and opens the refund panel for refundPosition; 6 binds, and
		// 7 follows the bind success dialog.
		if (index == 3) {
			queryLayout.setVisibility(View.GONE);
			refundLayout.setVisibility(View.VISIBLE);
			initRefundView();
			viewCount = 3;
		} else if (index == 100) {
			MyApplication.getInstance().exit();
		} else if (index == 2) {

		}else if(index == 6){
			bind();
		}else if(index == 7){
			limitAmt();
		}
	}

	/**
	 * This binds the device that is currently inserted (getDeviceNum), while signIn uses the bound
	 * one. The response is id 5.
	 */
	private void bind() {
		// 绑定设备
		Helper.httpTag = 10;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"MtId\":\"");
		_stringBuffer.append(Helper.getInstance().getDeviceNum());
		_stringBuffer.append("\"}");

		Log.i("VSC", "bind() ------\n " + _stringBuffer.toString());
		_activity.sendRequest(_stringBuffer.toString(), 5,
				"action/bind/bind", Helper.httpPayUrl, "post");
		_activity.dialogRemind("正在绑定，请稍候...");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back button does the same as the header back buttons for panels 1–3; only panel 0
		// falls through to the default behavior.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// 处理退款、详情及日期查询界面的返回键
			if (viewCount == 3) {
				Helper.isDetailQuery = false;
				navTitleTextView.setText(getResources().getString(
						R.string.queryTitle));
				navBackImg.setVisibility(View.GONE);
				refundLayout.setVisibility(View.GONE);
				queryLayout.setVisibility(View.VISIBLE);
				navQueryButton.setVisibility(View.VISIBLE);
				viewCount = 0;
				Helper.function_id = "pos00006";
				pageId = Helper.function_id;
				setOperationData();
				refundAmountTextView.setText("");
				return true;
			} else if (viewCount == 2) {
				viewCount = 1;
				Helper.isDetailQuery = false;
				navTitleTextView.setText(getResources().getString(
						R.string.dateQueryTitle));
				detailQueryLayout.setVisibility(View.GONE);
				dateQueryLayout.setVisibility(View.VISIBLE);
				queryDetailListView.removeFooterView(getMoreButton);
				navBackImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Helper.isDetailQuery = false;
						viewCount = 0;
						queryLayout.setVisibility(View.VISIBLE);
						dateQueryLayout.setVisibility(View.GONE);
						data.removeAll(data);
						queryListView.removeFooterView(checkMoreButton);
						initCheckView();
						pageNum = 1;
						paseSize = 0;
						TotalNum = 0;
						checkOrderInfo(s_checkDate, s_checkDate);
					}
				});
				Helper.function_id = "pos00016";
				pageId = Helper.function_id;
				setOperationData();
				return true;
			}else if (viewCount == 1) {
				Helper.isDetailQuery = false;
				viewCount = 0;
				queryLayout.setVisibility(View.VISIBLE);
				dateQueryLayout.setVisibility(View.GONE);
				data.removeAll(data);
				// 删除的时候需要判断，有时候会为空
				if(queryListView != null)
					queryListView.removeFooterView(checkMoreButton);
				initCheckView();
				pageNum = 1;
				paseSize = 0;
				TotalNum = 0;
				checkOrderInfo(s_checkDate, s_checkDate);
				return true;
			}

		}

		return super.onKeyDown(keyCode, event);
	}

	private void checkOrderInfo(String beginDate, String endDate) {
		// 查询订单
		Helper.httpTag = 7;
		StringBuffer _stringBuffer = new StringBuffer();
		// The body is a form field jsonStr holding JSON built by hand, so values are inserted
		// without escaping.
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"BeginDate\":\"");
		_stringBuffer.append(beginDate + "\"");
		_stringBuffer.append(",\"EndDate\":\"");
		_stringBuffer.append(endDate + "\"");
		_stringBuffer.append(",\"TransStat\":\"");
		_stringBuffer.append("S\"");
		_stringBuffer.append(",\"PageNum\":\"");
		_stringBuffer.append(String.valueOf(pageNum) + "\"");
		
		_stringBuffer.append(",\"BusiType\":\"");
		// BusiType is sent only for the detail list, mapped from the display text: 收款 becomes R,
		// 付款 becomes P, and anything else is empty. Renaming an entry in businessTypeItems changes
		// what is sent. currentDetailType must already be set here, which the statistics query
		// does.
		if(Helper.isDetailQuery){
			if(currentDetailType.equals("收款")){
				_stringBuffer.append("R\"");
			}else if(currentDetailType.equals("付款")){
				_stringBuffer.append("P\"");
			}else
				_stringBuffer.append("\"");
		}else{
			_stringBuffer.append("\"");
		}
		
		_stringBuffer.append(",\"PageSize\":\"");
		// Page size is fixed at 30, and the paging in handler case 110 counts against it only
		// through TotalNum and the list size.
		_stringBuffer.append("30");
		_stringBuffer.append("\"}");
		

		Log.i("VSC", "checkOrderInfo() ------\n " + _stringBuffer.toString());
		sendRequest(_stringBuffer.toString(), 1, "action/query/mini/v2/queryPayOrders",
				Helper.httpPayUrl, "post");
		_activity.dialogRemind("正在查询交易信息，请稍候...");
	}

	/**
	 * Statistics use the type selected now, not the copy kept for the detail list. The response is
	 * id 11.
	 */
	private void checkAmount(String beginDate, String endDate) {
		// 根据日期段和交易类型，查询金额统计信息
		Helper.httpTag = 21;
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("jsonStr=");
		_stringBuffer.append("{\"CustId\":\"");
		_stringBuffer.append(Helper.getInstance().getCustId() + "\"");
		_stringBuffer.append(",\"BeginDate\":\"");
		_stringBuffer.append(beginDate + "\"");
		_stringBuffer.append(",\"EndDate\":\"");
		_stringBuffer.append(endDate + "\"");
		_stringBuffer.append(",\"BusiType\":\"");
		if (businessTypeString.equals("收款")) {
			_stringBuffer.append("R");
		} else if (businessTypeString.equals("付款")) {
			_stringBuffer.append("P");
		} else {
			_stringBuffer.append("");
		}
		_stringBuffer.append("\"}");

		Log.i("VSC", "checkAmount() ------\n " + _stringBuffer.toString());
		sendRequest(_stringBuffer.toString(), 11,
				"action/query/mini/statisticsSuccPayOrders",Helper.httpPayUrl, "post");
		_activity.dialogRemind("正在查询统计信息，请稍候...");
	}
		
	/**
	 * This reports a page visit, with function_id and the local time, in a request started here
	 * whose result is not used.
	 */
	private void setOperationData(){
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        String date = sDateFormat.format(new java.util.Date());
        MyApplication.getInstance().sysout(">>>>>>>>>>>>>>>>>>>date:"+date);
		StringBuffer _stringBuffer = new StringBuffer();
		_stringBuffer.append("act=postbe&");
		_stringBuffer.append("key=YOUR_API_KEY&");
		_stringBuffer.append("app_client=posmini_app&");
		_stringBuffer.append("app_platform=Android&");
		_stringBuffer.append("app_version="+Helper.appVersion+"&");
		_stringBuffer.append("function_id="+Helper.function_id+"&");
		_stringBuffer.append("id="+Helper.getInstance().getMacAddress()+"&");
		_stringBuffer.append("uid="+Helper.getInstance().getUserId()+"&");
		_stringBuffer.append("model="+Helper.getInstance().getDeviceStyle()+"&");
		_stringBuffer.append("channel=hiapk&");
		_stringBuffer.append("mail=&");
		_stringBuffer.append("date="+date+"&");

		MyTask taskGet = new MyTask();
		taskGet.httpUrl = Helper.httpUpdateUrl + "postbe.php?";
		taskGet.myparams = _stringBuffer.toString();
		taskGet.execute();
	}
	private void showSelectDialog(String title, final String[] choiceItems,
			final int index) {
		final int getIndex = index;
		final String[] getchoiceItems = choiceItems;
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(choiceItems, businessTypeIndex,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								switch (getIndex) {
								case 1:
									businessTypeIndex = which;
									businessTypeString = getchoiceItems[which];
									businessTypeTextView
											.setText(businessTypeString);
									break;

								default:
									break;
								}
							}
						}

				).show();
	}
}
