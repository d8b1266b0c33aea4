package cn.welvimex.tech.api.constant;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelia.android.activity.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class provides some useful functions.
 *
 */

public class ToolsUtil {

    /**
     * Hex digits.
     */
    public static final char[] BToA = "0123456789abcdef".toCharArray();

    /**
     * Set maximum for sound volume.
     *
     * @param context of this Object
     */
    public static void setMaxVolume(Context context) {
        // Writes a fixed level of 100 to the music stream, with no flags, so no volume UI or sound
        // is shown.
        AudioManager mAudioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        int max_volume = 100;
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max_volume, 0);
    }

    /**
     * Set the music stream volume to the current system stream volume.
     *
     * @param context of this Object
     */
    public static void setCurrentVOlume(Context context) {
        // Copies the system stream's current level onto the music stream, again with no flags.
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int current_volume = mAudioManager
                .getStreamVolume(AudioManager.STREAM_SYSTEM);
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current_volume, 0);
    }

    /**
     * Write info into file which in SD card.
     *
     * @param path    of the file
     * @param content of this file
     */
    public static void writeFileSdcard(String path, String content) {
        // Any failure is only printed, so callers cannot tell whether the file was written.
        try {
            // Opened without append, so an existing file at this path is overwritten.
            try (FileOutputStream fout = new FileOutputStream(path)) {
                // Encoded with the platform default charset.
                byte[] bytes = content.getBytes();
                fout.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Get the maximum CPU frequency.
     *
     * @return CPU max frequency
     */
    public static int getMaxCpuFreq() {
        // Stays 0 when the file yields no output or an IOException occurs.
        int result = 0;
        ProcessBuilder cmd;
        try {
            // The sysfs value is in kHz; dividing by 1000 below gives MHz, e.g. "1500000" becomes
            // 1500.
            String[] args = {"/system/bin/cat","/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            cmd = new ProcessBuilder(args);

            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            String output = "";
            while (in.read(re) != -1) {
                output += (new String(re));
            }
            in.close();

            if (!output.equals(""))
                result = Integer.parseInt(output.trim()) / 1000;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Connect two arrays orderly.
     *
     * @param preArray    forward array
     * @param afterArray1 tail array
     * @return connected array
     */
    public static short[] connectArray(short[] preArray, short[] afterArray1) {
        // The result length is the sum of both lengths; preArray keeps its order first, then
        // afterArray1.
        short[] temp = new short[preArray.length + afterArray1.length];
        int i;
        for (i = 0; i < preArray.length; i++) {
            temp[i] = preArray[i];
        }
        for (int j = 0; j < afterArray1.length; j++) {
            temp[i + j] = afterArray1[j];
        }
        return temp;
    }

    /**
     * Convert a hex string to byte array.
     *
     * @param s hex string
     * @return byte array
     */
    public static byte[] convertASCIIByte(String s) {
        // Each pair of hex digits becomes one byte, so the length must be even or substring fails
        // on the last pair. Example: "0aff" gives {0x0a, -1}, because 0xff wraps to a signed byte.
        byte[] datas = new byte[s.length() / 2];
        for (int i = 0; i < s.length(); i = i + 2) {
            datas[i / 2] = (byte) (Short.valueOf(s.substring(i, i + 2), 16) & 0xff);
        }
        return datas;
    }

    /**
     * Show custom toast.
     *
     * @param resId    icon id
     * @param activity activity object
     * @param tipMsg   tip message
     */
    public static void showCustomToast(int resId, Activity activity, String tipMsg) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            // The root comes from the activity's toastLayout view; any failure here only prints,
            // and no toast appears.
            View layout = inflater.inflate(R.layout.business,
                    (ViewGroup) activity.findViewById(R.id.toastLayout));
            ImageView image = (ImageView) layout.findViewById(R.id.icon);
            image.setImageResource(resId);
            TextView text = (TextView) layout.findViewById(R.id.toast_text);
            text.setText(tipMsg);
            Toast toast = new Toast(activity.getApplicationContext());
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(layout);
            toast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Convert to decimal number from char array.
     *
     * @param cs char array
     * @return decimal number
     */
    public static short[] BCD2ASC(char[] cs) {
        // Each char's low byte is split into two hex digits and parsed back, so each result equals
        // cs[i] & 0xff. Example: 0x13A gives "3a" and then 58.
        short[] orders = new short[cs.length];
        StringBuffer temp = null;
        for (int i = 0; i < cs.length; i++) {
            temp = new StringBuffer();
            int h = (cs[i] & 0xf0) >>> 4;
            int l = cs[i] & 0x0f;
            temp.append(BToA[h]).append(BToA[l]);
            orders[i] = Short.valueOf(temp.toString(), 16);
        }
        return orders;
    }

    /**
     * Convert a char array to decimal number array, each one contains two
     * chars.
     *
     * @param s char array
     * @return decimal number array of this char array
     */
    public static short[] convertASCII(String s) {
        // Like convertASCIIByte, but values stay 0..255 in a short instead of wrapping negative.
        short[] datas = new short[s.length() / 2];
        for (int i = 0; i < s.length(); i = i + 2) {
            datas[i / 2] = (Short.valueOf(s.substring(i, i + 2), 16));
        }
        return datas;
    }

    /**
     * Convert money in char form to BCD(binary and decimal) code.
     *
     * @param money in char form
     * @return BCD code of money
     */
    public static short[] money2cBCD(String money) {
        // Returns null when the input is longer than 9 chars.
        short[] mshort = null;
        try {
            if (money.length() <= 9) {
                StringBuffer sb = new StringBuffer();

                // Normalizes to exactly two decimals: "12" and "12." become "12.00", "12.5"
                // becomes "12.50", and "12.345" or "12.3456" is cut to two decimals, "12.34".
                String[] splitStr = money.split("\\.");
                if (!money.contains(".")) {
                    money += ".00";
                } else {
                    if (splitStr.length > 1) {
                        if (splitStr[1].length() == 0) {
                            money += "00";
                        } else if (splitStr[1].length() == 1) {
                            money += "0";
                        } else if (splitStr[1].length() > 2) {
                            money = money.substring(0, money.indexOf('.') + 3);
                        }
                    } else {
                        money += "00";
                    }
                }
                money = money.replace(".", "");

                int temp;

                // Left-pads with zeros to 8 digits, so "1250" becomes "00001250", and a longer
                // odd count of digits with one zero, so "123456750" becomes "0123456750".
                if (money.length() < 8) {
                    temp = 8 - money.length();
                    for (int i = 0; i < temp; i++) {
                        sb.append(0);
                    }
                }
                sb.append(money);
                money = sb.toString();
                if (money.length() % 2 != 0) {
                    money = "0" + money;
                }

                mshort = new short[money.length() / 2];

                // Parsing decimal digit pairs as hex stores them as BCD nibbles. Example:
                // "00001250" gives {0x00, 0x00, 0x12, 0x50}.
                for (int i = 0; i < money.length(); i += 2) {
                    int a = Integer.parseInt(money.substring(i, i + 2), 16);
                    mshort[i / 2] = (short) a;
                }
            } else {
                System.out.println("input exception !");
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return mshort;
    }


    /**
     * Convert order_no to BCD code.
     *
     * @param orderInfo order_no
     * @param fillChar  fill char of order_no
     * @return BCD code of order_no
     */
    public static short[] orderInfo2cBCD(String orderInfo, String fillChar) {
        // Pads on the right to 16 chars, which gives 8 values. Longer input is kept whole.
        // Example: "1234" with fill "F" gives {0x12, 0x34, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF}.
        StringBuffer sb = new StringBuffer();
        sb.append(orderInfo);
        if (orderInfo.length() < 16) {
            int temp = 16 - orderInfo.length();
            for (int i = 0; i < temp; i++) {
                sb.append(fillChar);
            }
        }
        String s = sb.toString();
        short[] mshort = new short[s.length() / 2];
        for (int i = 0; i < s.length(); i += 2) {
            String t = s.substring(i, i + 2);
            int a = Integer.parseInt(t, 16);
            mshort[i / 2] = (short) a;
        }
        return mshort;
    }

    /**
     * Pad the chars with '0' behind them up to a multiple of 8 in length.
     *
     * @param sources origin char sequence
     * @return char sequence whose length is a multiple of 8
     */
    public static short[] encryptSources(String sources) {
        StringBuffer sb = new StringBuffer();
        sb.append(sources);
        try {
            int len = sources.length();
            // A length that is already a multiple of 8 still gets 8 more zeros. Example: length 5
            // pads to 8 and gives 4 values; length 8 pads to 16 and gives 8 values.
            int fillNum = 8 - (len % 8);
            for (int i = 0; i < fillNum; i++) {
                sb.append("0");
            }
            short[] ss = new short[sb.length() / 2];
            for (int i = 0; i < sb.length(); i = i + 2) {
                ss[i / 2] = (Short.valueOf(sb.toString()
                        .substring(i, i + 2), 16));
            }
            return ss;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Judge if the string is a digital number.
     * @param str string to be judged
     * @return boolean
     */
    public static boolean isNumeric(String str) {
        // The "*" lets the empty string match, so "" counts as numeric.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    /**
     * Connect two arrays between a  '|' character.
     *
     * @param arrayData1 forward array
     * @param arrayData2 tail array
     * @return connected array
     */
    public static short[] connectBySignal(short[] arrayData1, short[] arrayData2) {
        short[] temp = null;
        // A null on either side gives null instead of an array.
        if (arrayData1 == null || arrayData2 == null) {
            return temp;
        }
        temp = new short[arrayData1.length + arrayData2.length + 1];
        int i;
        for (i = 0; i < arrayData1.length; i++) {
            temp[i] = arrayData1[i];
        }
        // 124 is ASCII '|', the separator between the two arrays.
        temp[i] = 124;
        i = i + 1;
        for (int j = 0; j < arrayData2.length; j++) {
            temp[i + j] = arrayData2[j];
        }
        return temp;
    }

}
