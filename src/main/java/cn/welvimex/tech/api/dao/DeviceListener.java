package cn.welvimex.tech.api.dao;

/**
 * Codes are plain ints in several groups, and values repeat across groups. For example, 3 is
 * REQ_CLEAN_DEVICE_TIMEOUT, REQ_CONNECT_TIMEOUT and SWIPE_SUCCESS. A code only has meaning
 * together with the callback that delivered it.
 */
public interface DeviceListener {

	/**
	 * Timeout codes are not unique. REQ_CLEAN_DEVICE_TIMEOUT and REQ_CONNECT_TIMEOUT are both 3,
	 * and REQ_QUERY_AMOUNT_TIMEOUT shares 9 with FK_MISS. Numbering jumps from 11 to 17 because 12
	 * to 15 are taken by the timeouts below.
	 */
	int REQ_SN_TIMEOUT                 = 1;
	int REQ_SWIPE_TIMEOUT              = 2;
	int REQ_SWIPE_SUCCESS              = 0;
	int REQ_SWIPE_FAIL                 = -1;
	int FK_MISS                        = 9;
	int REQ_CLEAN_DEVICE_TIMEOUT       = 3;
	int REQ_CONNECT_TIMEOUT            = 3;
	int REQ_KVC_TIMEOUT                = 4;
	int REQ_SET_KEY_TIMEOUT            = 5;
	int REQ_ENCRYPT_TIMEOUT            = 6;
	int REQ_QUERY_KEY_TIMEOUT          = 7;
	int REQ_VERSION_TIMEOUT            = 8;
	int REQ_QUERY_AMOUNT_TIMEOUT       = 9;
	int REQ_QUERY_ORDERID_TIMEOUT      = 10;
	int REQ_SET_TIMEOUT                = 11;
	int REQ_UPGRADE_TIMEOUT            = 17;

	int QUERY_DEVICE_STATUS_TIMEOUT    = 12;
	int MAGCARD_TIMEOUT                = 13;
	int GET_CARD_NO_TIMEOUT            = 14;
	int GET_TRANSACTION_DATA_TIMEOUT   = 15;

	/**
	 * SWIPE_FAIL (13) equals MAGCARD_TIMEOUT, and QUEUE_OUTOF_BOUNDS (-1) equals REQ_SWIPE_FAIL.
	 */
	int SWIPE_SUCCESS                  = 3;
	int WAIT_SWIPE                     = 2;
	int SWIPE_FAIL                     = 13;
	int TRANSACTION_COMPLETED          = 0;
	int UPGRADE_FAILURE                = -2;
	int QUEUE_OUTOF_BOUNDS             = -1;

	/********************device status***********/
	//device current exception
	int DEVICE_EXCEPTION               = 10;
	//device headset state
	int DEVICE_HEAD_OUT                = 0;
	int DEVICE_HEAD_IN                 = 1;
	//device current is idle status
	int DEVICE_IDLE                    = 7;
	//device initialization, driver loading
	int DEVICE_CONNECTED               = 2;
	/****************basic error********************/
	int FILE_NOT_FOUND                 = -1;
	int DATA_ERROR                     = -2;
	int FILE_ERROR                     = -3;
	/**
	 * FILE_OVER_RANGE and ORDER_OVER_RANGE are both -4.
	 */
	int FILE_OVER_RANGE                = -4;
	int ORDER_OVER_RANGE               = -4;
	/****************key status********************/
	//the number of injected keys reached
	int INJECT_SUCCESS                 = 0;
	//the number of injected keys not reached
	int INJECT_FAIL                    = -1;
	/**
	 * KEY_ERROR and DEVICE_NOT_ACTIVE reuse -2 and -3, the same values as DATA_ERROR and
	 * FILE_ERROR.
	 */
	int KEY_ERROR                      = -2;
	int DEVICE_NOT_ACTIVE              = -3;
	//call back inputted password
	int PASSWORD_COMPLETED             = 4;
	//user cancel input password
	int USER_CANCEL                    = 5;
	//device low power
	int LOW_POWER                      = 6;
	//device operate time out
	int OPERATE_TIMEOUT                = 8;
	int SHOW_ORDER_FAIL                = -5;

	//amount show on pos
	int SHOW_AMOUNT_SUCCESS            = 1;
	/**
	 * SHOW_AMOUNT_FAIL (11) has the same value as REQ_SET_TIMEOUT.
	 */
	int SHOW_AMOUNT_FAIL               = 11;

	//callback exception
	void notifyException(int code);

	//callback device serial number
	void notifyDeviceSN(String deviceSN);

	//callback device status while every operation
	void notifyDeviceStatus(int deviceStatus);

	//callback device version
	void notifyDeviceVersion(String deviceVersion);

	//callback reset device status
	void notifyResetDeviceStatus(boolean isSuccess);

	//callback reset magcard reader
	void notifyResetMagcardReader(boolean isSuccess);

	//callback order amount showing on the pos
	void notifyAmountShow(boolean isSuccess);

	//callback orderId
	void notifyOrderId(String orderId);

	//callback order amount
	void notifyOrderAmount(double amount);

	//callback query card number
	void notifyCardNo(String cardNo);

	//callback download transaction record data
	void notifyTransactionData(String transactionData);

	//callback key injection result
	void notifyinjectKeys(int injectKeysStatus);

	//callback query key exist or not
	void notifyQueryKey(int keyType, int keyIndex, boolean isExsit);

	//callback query key kvc
	void notifyKvc(int keyType, int keyIndex, String kvc);

	//callback encrypt msg
	void notifyEncryptMsg(String encryptMsg);

	//callback request swipe card
	void notifySwipeCard(int swipeCardStatus);

	//callback headset state
	void notifyHeadSetState(int headSetState);

	//callback set operate timeout
	void notifySetOperateTimeout(boolean isSuccess);

	//callback request upgrade
	void notifyRequestUpgrade(boolean isSuccess);

	//callback upgrade percent
	void notifyUpgradePercent(int percent);

	//callback upgrade exception
	void notifyUpgradeException(int errorStatus);

	//callback timeout status
	void notifyTimeOutStatus(int timeoutStatus);
}
