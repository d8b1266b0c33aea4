/*
 * Holds the two key strings and their type and index numbers that DeviceImpl.injectKeys packs for
 * the device; each key string is converted to short values and prefixed with its type, index and
 * length. It is a plain mutable holder: strings stay null and numbers stay 0 until their setters
 * are called.
 */
package cn.welvimex.tech.api.dao;

/*
    模型类，用于注入密钥
*/
public class KeyInfo {

	//与密码键盘加密有关的密钥
	private String pinKey;

	//与签到有关的密钥
	private String packageKey;

	//密码密钥类型
	private int pinKeyType;

	//密码密钥编号
	private int pinKeyIndex;

	//报文密钥类型
	private int packageKeyType;

	//报文密钥编号
	private int packageKeyIndex;

	public String getPinKey() {return pinKey;}

	public void setPinKey(String pinKey) {this.pinKey = pinKey;}

	public String getPackageKey() {return packageKey;}

	public void setPackageKey(String packageKey) {this.packageKey = packageKey;}

	public int getPinKeyType() {return pinKeyType;}

	public void setPinKeyType(int pinKeyType) {this.pinKeyType = pinKeyType;}

	public int getPinKeyIndex() {return pinKeyIndex;}

	public void setPinKeyIndex(int pinKeyIndex) {this.pinKeyIndex = pinKeyIndex;}

	public int getPackageKeyType() {return packageKeyType;}

	public void setPackageKeyType(int packageKeyType) {this.packageKeyType = packageKeyType;}

	public int getPackageKeyIndex() {return packageKeyIndex;}

	public void setPackageKeyIndex(int packageKeyIndex) {this.packageKeyIndex = packageKeyIndex;}
}
