/*
 * Hosts four child screens as tabs and drives them from a RadioGroup instead of the stock tab bar.
 * onCreate wires the group's listener, builds one Intent per screen, then adds the tabs in a fixed
 * order (shop, check, info, help), so index 2 is the account info tab, which is shown first. Each
 * radio change switches to the matching tab tag and swaps the four top icons so only the chosen
 * button shows its hover image. While Helper.merchantFirstFlag is set, it instead warns the user
 * and forces the info tab back.
 */
package com.selrelia.android.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.HttpProcessor.Helper;
import com.selrelia.android.controller.MyApplication;

/**
 * 功能页
 * 
 */
public class FunctionActivity extends TabActivity implements
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Assigned in setupIntent before its setChecked call, which can fire onCheckedChanged, so that
	 * handler never sees it null.
	 */
	private TabHost mTabHost;

	// 各个Activty的Intent
	private Intent mPosIntent;
	private Intent mCheckIntent;
	private Intent mInfoIntent;
	private Intent mHelpIntent;

	/**
	 * Each selection on one of its buttons reaches onCheckedChanged with that button's view id.
	 */
	private RadioGroup mainTab;
	/**
	 * This is radio_button2, the button that matches the info tab; the code checks it whenever it
	 * forces that tab.
	 */
	private RadioButton accountInfoRadio;

	// Tab标识
	private static final String TAB_TAG_POS = "tab_tag_pos";
	/**
	 * Each tag links a radio case to its tab, so it must match the tag passed to buildTabSpec in
	 * setupIntent.
	 */
	private static final String TAB_TAG_CHECK = "tab_tag_check";
	private static final String TAB_TAG_INFO = "tab_tag_info";
	
	private static final String TAB_TAG_HELP = "tab_tag_help";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MyApplication.getInstance().addActivity(this);
		setContentView(R.layout.function);
		mainTab = (RadioGroup) findViewById(R.id.main_tab);
		// The listener is set before setupIntent, so the setChecked at the end of setupIntent runs
		// onCheckedChanged and sets the icons if button 2 was not already checked in the layout.
		mainTab.setOnCheckedChangeListener(this);
		// 首先对部分控件进行赋值
		accountInfoRadio = (RadioButton) findViewById(R.id.radio_button2);
		
		// prepareIntent has to run first, because buildTabSpec uses the intent fields as the tab
		// content.
		prepareIntent();
		setupIntent();
	}

	/* 初始化TAB */
	private void setupIntent() {
		mTabHost = this.getTabHost();
		final TabHost localTabHost = mTabHost;

		localTabHost.addTab(buildTabSpec(TAB_TAG_POS, R.string.tab01Title,
				R.drawable.shop_icon, mPosIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_CHECK, R.string.tab02Title,
				R.drawable.select_icon, mCheckIntent));
		localTabHost.addTab(buildTabSpec(TAB_TAG_INFO, R.string.tab03Title,
				R.drawable.info_icon, mInfoIntent));
		//help
		localTabHost.addTab(buildTabSpec(TAB_TAG_HELP, R.string.tab04Title,
				R.drawable.help_icon, mHelpIntent));
		
		// 设置默认首页
		mTabHost.setCurrentTab(2);
		accountInfoRadio.setChecked(true);
	}

	/**
	 * Resolves the label string and icon drawable from their resource ids; the TabHost starts the
	 * given intent as the tab's child activity.
	 */
	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		return mTabHost.newTabSpec(tag)
				.setIndicator(getString(resLabel), // 设置tab名称
						getResources().getDrawable(resIcon))// 设置tab图标
				.setContent(content);
	}

	/* 初始化Intent */
	private void prepareIntent() {
		mPosIntent = new Intent(this, PosActivity.class);

		mCheckIntent = new Intent(this, CheckActivity.class);

		mInfoIntent = new Intent(this, AccountInfoActivity.class);

		mHelpIntent = new Intent(this, HelpActivity.class);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// While the flag is set, every selection is undone by showing the info tab and rechecking
		// button 2. If another button was checked, that recheck calls this method once more with
		// button 2's id, which takes this same branch.
		if(Helper.merchantFirstFlag) {
			Toast.makeText(this, "请先完成商户信息配置", Toast.LENGTH_SHORT).show();
			mTabHost.setCurrentTab(2);
			accountInfoRadio.setChecked(true);
		} else {
			// Each case sets the top drawable (the second argument) of all four buttons, the hover
			// image for the chosen one and the plain image for the rest. For example,
			// radio_button1 puts select_icon_hover on button 1 and shop_icon, info_icon and
			// help_icon on the others, so a new tab needs a line in every case.
			switch (checkedId) {
			case R.id.radio_button0:
				mTabHost.setCurrentTabByTag(TAB_TAG_POS);
				((RadioButton) findViewById(R.id.radio_button0))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.shop_icon_hover, 0, 0);
				((RadioButton) findViewById(R.id.radio_button1))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.select_icon, 0, 0);
				((RadioButton) findViewById(R.id.radio_button2))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.info_icon, 0, 0);
				((RadioButton) findViewById(R.id.radio_button3))
				.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.help_icon, 0, 0);
				break;
			case R.id.radio_button1:
				mTabHost.setCurrentTabByTag(TAB_TAG_CHECK);
				((RadioButton) findViewById(R.id.radio_button0))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.shop_icon, 0, 0);
				((RadioButton) findViewById(R.id.radio_button1))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.select_icon_hover, 0, 0);
				((RadioButton) findViewById(R.id.radio_button2))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.info_icon, 0, 0);
				
				((RadioButton) findViewById(R.id.radio_button3))
				.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.help_icon, 0, 0);
				
				break;
			case R.id.radio_button2:
				mTabHost.setCurrentTabByTag(TAB_TAG_INFO);
				((RadioButton) findViewById(R.id.radio_button0))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.shop_icon, 0, 0);
				((RadioButton) findViewById(R.id.radio_button1))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.select_icon, 0, 0);
				((RadioButton) findViewById(R.id.radio_button2))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.info_icon_hover, 0, 0);
				((RadioButton) findViewById(R.id.radio_button3))
				.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.help_icon, 0, 0);
				break;
			case R.id.radio_button3:
				mTabHost.setCurrentTabByTag(TAB_TAG_HELP);
				
				((RadioButton) findViewById(R.id.radio_button0))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.shop_icon, 0, 0);
				((RadioButton) findViewById(R.id.radio_button1))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.select_icon, 0, 0);
				((RadioButton) findViewById(R.id.radio_button2))
						.setCompoundDrawablesWithIntrinsicBounds(0,
								R.drawable.info_icon, 0, 0);
				
				((RadioButton) findViewById(R.id.radio_button3))
				.setCompoundDrawablesWithIntrinsicBounds(0,
						R.drawable.help_icon_hover, 0, 0);
				break;
			}
		}
	}

}
