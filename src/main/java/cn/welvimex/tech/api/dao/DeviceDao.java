package cn.welvimex.tech.api.dao;

import java.io.InputStream;

/**
 * The request methods return nothing. Their answers arrive through the matching notify methods of
 * the DeviceListener passed to setDeviceListener.
 */
public interface DeviceDao {

	/**
	 * FACTORY_KEY and MASTER_KEY share the value 1, and PACKAGE_KEY and TD_KEY share 3. Code that
	 * receives one of these ints cannot tell which name the caller meant.
	 */
	int FACTORY_KEY = 1;
	int MASTER_KEY  = 1;
	int PIN_KEY     = 2;
	int PACKAGE_KEY = 3;
	int TD_KEY      = 3;

	//callback java interface
	void setDeviceListener(DeviceListener listener);

	//request device serial number
	void reqDeviceSN();

	//request device status with every operation
	void reqDeviceStatus();

	//request device version
	void reqDeviceVersion();

	//reset device status to idle
	void resetDeviceStatus();

	//reset magcard reader while swipe failture
	void resetMagcardReader();

	//请求交易金额
	void reqOrderAmount();

	//请求交易订单号
	void reqOrderId();

	//query card number
	void reqCardNo();

	//request download transaction record data
	void reqTransactionData();

	//inject key to device
	void injectKeys(KeyInfo keyInfo);

	//query key exist or not
	void queryKey(int keyTpye, int keyIndex);

	//query KVC
	void reqKvc(int keytype, int iIndex);

	//send encrypt msg
	void encryptMsg(String msg, int keyType, int index);

	/**
	 *
	 * @param pinKey 输入密码密钥索引
	 * @param packageKey 报文数据验证密钥索引
	 */
	//请求刷卡
	void reqSwipeCard(String orderId,
				   	  String orderAmount,
				      String orderInfo,
				      int pinKey,
				      int packageKey);

	//set operate timeout
	void setOperateTimeout(int operateTime);

	//request upgrade
	void requestUpgrade();

	//initializeUpgradeFile
	boolean initializeUpgradeFile(String pathname);

	//getLocalKernelVersion
	String getLocalKernelVersion(String pathname);

	//initializeUpgradeFile
	boolean initializeUpgradeFile(InputStream is);

	//getLocalKernelVersion
	String getLocalKernelVersion();

	//check file is signed or not;
	boolean isFileSigned(InputStream inputStream);
}
