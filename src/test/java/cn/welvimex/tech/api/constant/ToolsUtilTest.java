/*
 * Checks that money2cBCD packs the amount in cents as BCD, two digits per element, with leading
 * zero padding and at least four elements. Digits past the second decimal are dropped, so
 * "12.3456" becomes 1234.
 */
package cn.welvimex.tech.api.constant;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ToolsUtilTest {

	@Test
	public void moneyBecomesBcdOfTwoDecimals() {
		assertArrayEquals(new short[] {0x00, 0x00, 0x12, 0x50}, ToolsUtil.money2cBCD("12.5"));
		assertArrayEquals(new short[] {0x00, 0x00, 0x12, 0x34}, ToolsUtil.money2cBCD("12.3456"));
		assertArrayEquals(new short[] {0x01, 0x23, 0x45, 0x67, 0x50}, ToolsUtil.money2cBCD("1234567.5"));
	}
}
