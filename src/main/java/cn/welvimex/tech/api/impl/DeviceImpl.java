/*
 * Maps each DeviceDao call onto a RequestDevice instance: request methods pack their arguments
 * into short arrays, mostly with ToolsUtil, and pass them to one RequestDevice send method, while
 * the upgrade and kernel-version methods return RequestDevice's result unchanged. The Context
 * constructor also registers a HeadsetPlugReceiver for headset plug broadcasts, which
 * unregisterHeadSetPlugReceiver releases; the no-argument constructor registers nothing and leaves
 * context null. The listener given to setDeviceListener is kept in a static field, so it is shared
 * by every instance.
 */
package cn.welvimex.tech.api.impl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import cn.welvimex.tech.api.HeadsetPlugReceiver;
import cn.welvimex.tech.api.constant.ToolsUtil;
import cn.welvimex.tech.api.controller.RequestDevice;
import cn.welvimex.tech.api.dao.DeviceDao;
import cn.welvimex.tech.api.dao.DeviceListener;
import cn.welvimex.tech.api.dao.KeyInfo;

import java.io.InputStream;

public class DeviceImpl implements DeviceDao{

	private static final String TAG  = "DeviceImpl";
	private Context context;
	private RequestDevice reqDevices;
	private HeadsetPlugReceiver headsetPlugReceiver;

	/**
	 * Registers the headset receiver at once, so an instance built this way should later have
	 * unregisterHeadSetPlugReceiver called on it.
	 */
	public DeviceImpl(Context context) {
		this.context = context;
		headsetPlugReceiver = new HeadsetPlugReceiver(context);
		reqDevices = new RequestDevice();
		registerHeadsetPlugReceiver();
	}

	private void registerHeadsetPlugReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(headsetPlugReceiver, intentFilter);
	}

	/**
	 * Call only on an instance built with the Context constructor, since the no-argument
	 * constructor leaves context null and registers no receiver.
	 */
	public void unregisterHeadSetPlugReceiver() {
		context.unregisterReceiver(headsetPlugReceiver);
	}

	/**
	 * Static and public, so the last non-null listener passed to any instance replaces the one
	 * held for all instances.
	 */
	public static DeviceListener devicesListener;

	public DeviceImpl() {
		reqDevices = new RequestDevice();
	}

	@Override
	public void setDeviceListener(DeviceListener listener) {
		// A null listener is only logged, leaving any earlier listener in place.
		if(listener != null){
			devicesListener = listener;
		}else{
			Log.i(TAG, "your listener should not be null !");
		}
	}

	@Override
	public void reqDeviceSN() {
		reqDevices.requestDeviceSerial();
	}

	@Override
	public void reqDeviceStatus() {
		reqDevices.queryDeviceStatus();
	}

	@Override
	public void reqDeviceVersion() {
		reqDevices.sendQueryVersion();
	}

	@Override
	public void resetDeviceStatus() {
		reqDevices.sendCleanN38();
	}

	@Override
	public void resetMagcardReader() {
		reqDevices.sendClearSwipeErrorFlag();
	}

	//请求交易金额
	@Override
	public void reqOrderAmount(){
		reqDevices.sendQueryOrderAmount();
	}

	//请求交易订单号
	@Override
	public void reqOrderId(){
		reqDevices.sendQueryOrderId();
	}

	@Override
	public void reqCardNo(){
		reqDevices.queryCardNo();
	}

	@Override
	public void reqTransactionData(){
		reqDevices.reqTransactionData();
	}

	@Override
	public void injectKeys(KeyInfo keyInfo) {
		// Each key block is {decode type 1, decode index 1, key type, key index, key length,
		// converted key values}; for example, a pin key converting to 16 values with type 2 and
		// index 1 gives {1,1,2,1,16, then those 16 values}, 21 values in all. There is no
		// try/catch here, so a null keyInfo throws to the caller.
		final short[] pinKey = ToolsUtil.convertASCII(keyInfo.getPinKey());
		final short pinDecodeType = 1;
		final short pinDecodeIndex = 1;
		final short pinKeyType = (short)keyInfo.getPinKeyType();
		final short pinKeyIndex = (short)keyInfo.getPinKeyIndex();
		final short pinKeyLen = (short)pinKey.length;

		final short[] pinHeadInfo = {pinDecodeType, pinDecodeIndex, pinKeyType, pinKeyIndex, pinKeyLen};
		final short[] pinInfo = ToolsUtil.connectArray(pinHeadInfo, pinKey);

		final short[] packageKey = ToolsUtil.convertASCII(keyInfo.getPackageKey());
		final short packageDecodeType = 1;
		final short packageDecodeIndex = 1;
		final short packageKeyType = (short)keyInfo.getPackageKeyType();
		final short packageKeyIndex = (short)keyInfo.getPackageKeyIndex();
		final short packageKeyLen = (short)packageKey.length;

		final short[] packageHeadInfo = {packageDecodeType, packageDecodeIndex, packageKeyType, packageKeyIndex, packageKeyLen};
		final short[] packageInfo = ToolsUtil.connectArray(packageHeadInfo, packageKey);

		// The pin block always comes before the package block in the array sent.
		final short[] injectKeyInfo = ToolsUtil.connectArray(pinInfo, packageInfo);

		reqDevices.sendSetKey(injectKeyInfo);
	}

	@Override
	public void queryKey(int keyTpye, int keyIndex) {
		// Exceptions are caught and printed here, so the caller gets no error signal and nothing
		// is sent.
		try{
			short[] typeIndex = {(short)keyTpye, (short)keyIndex};
			reqDevices.sendRequestQueryKey(typeIndex);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void reqKvc(int keytype, int iIndex) {
		// Unlike queryKey and encryptMsg, this has no try/catch, so exceptions reach the caller.
		short[] kvcData = {(short)keytype, (short)iIndex};
		reqDevices.sendQueryKvc(kvcData);
	}

	@Override
	public void encryptMsg(String msg, int keyType, int index) {
		try{
			// The sent array is {keyType, index} followed by the message values produced by
			// ToolsUtil.encryptSources.
			short[] type_Index = {(short)keyType, (short)index};
			short[] msgData = ToolsUtil.encryptSources(msg);
			short[] msgInfo = ToolsUtil.connectArray(type_Index, msgData);

			reqDevices.sendEncryptMsg(msgInfo);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void reqSwipeCard(String orderId,
							 String orderAmount,
							 String orderInfo,
							 int pinKey,
							 int packageKey) {

		// The sent layout is {id length, id values, amount length, amount values, pinKey,
		// packageKey, info length, info values}; if the id converts to 3 values and the amount to
		// 2, the order part is {3,i1,i2,i3,2,a1,a2}. A null string throws inside the try and is
		// only printed, so nothing is sent.
		try{
			//订单信息, byte array
			short[] id = ToolsUtil.BCD2ASC(orderId.toCharArray());
			short[] amount = ToolsUtil.BCD2ASC(orderAmount.toCharArray());
			// Lengths count the converted values, not the characters of the input strings.
			short idLen = (short)id.length;
			short amountLen = (short)amount.length;
			short[] order = ToolsUtil.connectArray(
					ToolsUtil.connectArray(new short[]{idLen}, id),
					ToolsUtil.connectArray(new short[]{amountLen}, amount)
			);
			//mac 信息，byte array
			short[] orderinfo = ToolsUtil.BCD2ASC(orderInfo.toCharArray());
			short[] pinMac = {(short)pinKey, (short)packageKey, (short)orderinfo.length};
			short[] requestCardData = ToolsUtil.connectArray(pinMac, orderinfo);

			//总文，byte array
			short[] reqSwipeData = ToolsUtil.connectArray(order, requestCardData);
			//send swipe msg
			reqDevices.sendReqSwipeCard(reqSwipeData);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	public void setOperateTimeout(int operateTime) {
		// The timeout is cast to short, so values above 32767 wrap around.
		short[] timeOut = {(short)operateTime};
		reqDevices.sendSetTimout(timeOut);
	}

	@Override
	public void requestUpgrade() {
		reqDevices.reqUpgradeKernel();
	}

	@Override
	public boolean initializeUpgradeFile(String pathname) {
		// The path and stream overloads both return RequestDevice's result as is.
		return reqDevices.initializeUpgrade(pathname);
	}

	@Override
	public String getLocalKernelVersion(String pathname) {
		return reqDevices.getKernelVersion(pathname);
	}

	@Override
	public boolean initializeUpgradeFile(InputStream is) {
		return reqDevices.initializeUpgrade(is);
	}

	@Override
	public String getLocalKernelVersion() {
		return reqDevices.getKernelVersion();
	}

	@Override
	public boolean isFileSigned(InputStream is) {
		return reqDevices.isSigned(is);
	}
}
