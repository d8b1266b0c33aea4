/*
 * Computes a 16-bit table-driven CRC over an array of short values and appends it to a message.
 * getCRC1021 folds the low byte of each element into a running char register through the lookup
 * table. getCRC16 splits that register into a high byte and a low byte, and connectOrderCRC copies
 * the input and appends those two bytes after it. All methods are static and share no state except
 * the lookup table.
 */
package cn.welvimex.tech.api.constant;

public class CRCUtil {

    /**
     * Lookup table for getCRC1021, indexed by a value that getCRC1021 masks to the range 0 to 255.
     */
    static final char[] TABLE1021 ={
            (char) 0x0000, (char) 0x1021, (char) 0x2042, (char) 0x3063,
            (char) 0x4084, (char) 0x50a5, (char) 0x60c6, (char) 0x70e7,
            (char) 0x8108, (char) 0x9129, (char) 0xa14a, (char) 0xb16b,
            (char) 0xc18c, (char) 0xd1ad, (char) 0xe1ce, (char) 0xf1ef,
            (char) 0x1231, (char) 0x0210, (char) 0x3273, (char) 0x2252,
            (char) 0x52b5, (char) 0x4294, (char) 0x72f7, (char) 0x62d6,
            (char) 0x9339, (char) 0x8318, (char) 0xb37b, (char) 0xa35a,
            (char) 0xd3bd, (char) 0xc39c, (char) 0xf3ff, (char) 0xe3de,
            (char) 0x2462, (char) 0x3443, (char) 0x0420, (char) 0x1401,
            (char) 0x64e6, (char) 0x74c7, (char) 0x44a4, (char) 0x5485,
            (char) 0xa56a, (char) 0xb54b, (char) 0x8528, (char) 0x9509,
            (char) 0xe5ee, (char) 0xf5cf, (char) 0xc5ac, (char) 0xd58d,
            (char) 0x3653, (char) 0x2672, (char) 0x1611, (char) 0x0630,
            (char) 0x76d7, (char) 0x66f6, (char) 0x5695, (char) 0x46b4,
            (char) 0xb75b, (char) 0xa77a, (char) 0x9719, (char) 0x8738,
            (char) 0xf7df, (char) 0xe7fe, (char) 0xd79d, (char) 0xc7bc,
            (char) 0x48c4, (char) 0x58e5, (char) 0x6886, (char) 0x78a7,
            (char) 0x0840, (char) 0x1861, (char) 0x2802, (char) 0x3823,
            (char) 0xc9cc, (char) 0xd9ed, (char) 0xe98e, (char) 0xf9af,
            (char) 0x8948, (char) 0x9969, (char) 0xa90a, (char) 0xb92b,
            (char) 0x5af5, (char) 0x4ad4, (char) 0x7ab7, (char) 0x6a96,
            (char) 0x1a71, (char) 0x0a50, (char) 0x3a33, (char) 0x2a12,
            (char) 0xdbfd, (char) 0xcbdc, (char) 0xfbbf, (char) 0xeb9e,
            (char) 0x9b79, (char) 0x8b58, (char) 0xbb3b, (char) 0xab1a,
            (char) 0x6ca6, (char) 0x7c87, (char) 0x4ce4, (char) 0x5cc5,
            (char) 0x2c22, (char) 0x3c03, (char) 0x0c60, (char) 0x1c41,
            (char) 0xedae, (char) 0xfd8f, (char) 0xcdec, (char) 0xddcd,
            (char) 0xad2a, (char) 0xbd0b, (char) 0x8d68, (char) 0x9d49,
            (char) 0x7e97, (char) 0x6eb6, (char) 0x5ed5, (char) 0x4ef4,
            (char) 0x3e13, (char) 0x2e32, (char) 0x1e51, (char) 0x0e70,
            (char) 0xff9f, (char) 0xefbe, (char) 0xdfdd, (char) 0xcffc,
            (char) 0xbf1b, (char) 0xaf3a, (char) 0x9f59, (char) 0x8f78,
            (char) 0x9188, (char) 0x81a9, (char) 0xb1ca, (char) 0xa1eb,
            (char) 0xd10c, (char) 0xc12d, (char) 0xf14e, (char) 0xe16f,
            (char) 0x1080, (char) 0x00a1, (char) 0x30c2, (char) 0x20e3,
            (char) 0x5004, (char) 0x4025, (char) 0x7046, (char) 0x6067,
            (char) 0x83b9, (char) 0x9398, (char) 0xa3fb, (char) 0xb3da,
            (char) 0xc33d, (char) 0xd31c, (char) 0xe37f, (char) 0xf35e,
            (char) 0x02b1, (char) 0x1290, (char) 0x22f3, (char) 0x32d2,
            (char) 0x4235, (char) 0x5214, (char) 0x6277, (char) 0x7256,
            (char) 0xb5ea, (char) 0xa5cb, (char) 0x95a8, (char) 0x8589,
            (char) 0xf56e, (char) 0xe54f, (char) 0xd52c, (char) 0xc50d,
            (char) 0x34e2, (char) 0x24c3, (char) 0x14a0, (char) 0x0481,
            (char) 0x7466, (char) 0x6447, (char) 0x5424, (char) 0x4405,
            (char) 0xa7db, (char) 0xb7fa, (char) 0x8799, (char) 0x97b8,
            (char) 0xe75f, (char) 0xf77e, (char) 0xc71d, (char) 0xd73c,
            (char) 0x26d3, (char) 0x36f2, (char) 0x0691, (char) 0x16b0,
            (char) 0x6657, (char) 0x7676, (char) 0x4615, (char) 0x5634,
            (char) 0xd94c, (char) 0xc96d, (char) 0xf90e, (char) 0xe92f,
            (char) 0x99c8, (char) 0x89e9, (char) 0xb98a, (char) 0xa9ab,
            (char) 0x5844, (char) 0x4865, (char) 0x7806, (char) 0x6827,
            (char) 0x18c0, (char) 0x08e1, (char) 0x3882, (char) 0x28a3,
            (char) 0xcb7d, (char) 0xdb5c, (char) 0xeb3f, (char) 0xfb1e,
            (char) 0x8bf9, (char) 0x9bd8, (char) 0xabbb, (char) 0xbb9a,
            (char) 0x4a75, (char) 0x5a54, (char) 0x6a37, (char) 0x7a16,
            (char) 0x0af1, (char) 0x1ad0, (char) 0x2ab3, (char) 0x3a92,
            (char) 0xfd2e, (char) 0xed0f, (char) 0xdd6c, (char) 0xcd4d,
            (char) 0xbdaa, (char) 0xad8b, (char) 0x9de8, (char) 0x8dc9,
            (char) 0x7c26, (char) 0x6c07, (char) 0x5c64, (char) 0x4c45,
            (char) 0x3ca2, (char) 0x2c83, (char) 0x1ce0, (char) 0x0cc1,
            (char) 0xef1f, (char) 0xff3e, (char) 0xcf5d, (char) 0xdf7c,
            (char) 0xaf9b, (char) 0xbfba, (char) 0x8fd9, (char) 0x9ff8,
            (char) 0x6e17, (char) 0x7e36, (char) 0x4e55, (char) 0x5e74,
            (char) 0x2e93, (char) 0x3eb2, (char) 0x0ed1, (char) 0x1ef0 };


    /**
     * 校验和.
     *
     * @param b 数据
     * @return char 校验值
     */
    private static char getCRC1021(short[] b) {
        // The register starts at 0, so an empty array yields a CRC of 0.
        char crc = 0;
        byte hb = 0;
        int i, len = b.length, j = 0;

        while (len-- != 0) {
            // Takes the high 8 bits of the current register; casting to a signed byte can
            // sign-extend, which the & 0xff below cancels.
            hb = (byte) (crc / 256);

            // Only the low 8 bits of each short take part, so for example 0x0101 and 0x0001 give
            // the same index.
            i = (hb ^ b[j++]) & 0xff;

            // Shifting promotes to int, and the cast back to char keeps just the low 16 bits,
            // dropping the old high byte. For input {0x01}: hb is 0, i is 1, and crc becomes
            // TABLE1021[1], which is 0x1021.
            crc = (char) ((crc << 8) ^ TABLE1021[i]);

        }

        return crc;
    }

    /**
     * 计算CRC检验值
     */
    public static short[] getCRC16(short... b) {
        // The result is high byte first, then low byte, each a short from 0 to 255; it stays {0,
        // 0} if the parse below throws.
        short[] crc=new short[2];
        try {
            // A null array fails here with a NullPointerException from b.length, which the catch
            // below does not handle.
            int s = getCRC1021(b);
            String str = Integer.toHexString(s);
            // Formatting as hex and parsing it back gives the same value as s.
            int crcHex = Integer.parseInt(str, 16);
            // For a CRC of 0x1021, this stores 0x10 and the line below stores 0x21.
            crc[0] = (short) ((crcHex & 0xff00) >> 8);
            crc[1] = (short) (crcHex & 0xff);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return crc;
    }

    /**
     * 计算CRC检验值，并将检验值加到原数据后面
     */
    public static short[] connectOrderCRC(short[] data){
        short[] datas=null;
        // The CRC is computed over the whole unmodified input before the copy.
        short[] crc=getCRC16(data);
        datas=new short[data.length+crc.length];
        int k;
        int m;
        // After this loop m equals data.length, so the next loop writes the CRC bytes directly
        // after the data.
        for (m=0;m<data.length;m++){
            datas[m]=data[m];
        }
        for (k=0;k<crc.length;k++){
            datas[k+m]=crc[k];
        }

        // For data {0x01} the result is {0x01, 0x10, 0x21}: the original elements, then the CRC
        // high byte, then the low byte.
        return datas;
    }

}
