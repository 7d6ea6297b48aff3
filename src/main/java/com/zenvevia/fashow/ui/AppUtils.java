/*
 * Static helpers for the app's LED dot-matrix data and its UI: bit reversal and 16-bit masks,
 * display width of text, bitmap rotation, shrinking and PNG round trips, big-endian int decoding,
 * one shared toast, a network check and pixel access. setPixel and getPixel share one layout,
 * where x / 8 picks the row of the array, x % 8 picks the bit counting down from the most
 * significant, and y picks the byte in that row.
 */
package com.zenvevia.fashow.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.widget.Toast;

import com.zenvevia.fashow.presets.LedSizeConfig;
import com.zenvevia.fashow.views.MyToast;

import java.io.ByteArrayOutputStream;
import java.util.Random;

public class AppUtils {

    private static String TAG = "TAGCoun";

    private static MyToast toast;


    /**
     * 将一个byte的数据位反转
     */
    public static byte reverseBits(byte data) {
        // Swaps neighbouring bits, then neighbouring bit pairs, then the two nibbles, which
        // reverses the byte: 0x01 becomes 0x02, then 0x08, then 0x80. Masking with 0xAA and the
        // others keeps only the low eight bits of the sign-extended int, so negative bytes reverse
        // the same way.
        data = (byte) (((data & 0xAA) >> 1) | ((data & 0x55) << 1));
        data = (byte) (((data & 0xCC) >> 2) | ((data & 0x33) << 2));
        data = (byte) (((data & 0xF0) >> 4) | ((data & 0x0F) << 4));
        return data;
    }


    /**
     * 得到一个甲到乙的随机数
     */
    public static int randomInt(int min, int max) {
        Random random = new Random();
        // Both ends are included: min 1 and max 6 gives nextInt(6) + 1, so 1 to 6. If max is below
        // min the bound is zero or negative and nextInt throws IllegalArgumentException.
        return random.nextInt(max - min + 1) + min;
    }


    /**
     * 根据需要显示字节长度，得到一个显示的数值
     *
     * @param showLen       需要显示的长度
     * @param isFromStartPos 是否从起始位置开始
     */
    public static int buildBitmask(int showLen, boolean isFromStartPos) {
        // Builds a 16-bit mask with the most significant bit first. With isFromStartPos the top
        // showLen bits are set, so showLen 3 gives 0xE000. Otherwise only the showLen-th bit from
        // the left is set, so showLen 3 gives 0x2000. A showLen of zero or less, or above 16,
        // gives 0.
        int result = 0;
        if (showLen > 16) {
            return 0;
        }
        if (showLen > 0) {
            String maskStr = "1111111111111111";
            String bitmaskStr = "0000000000000000";

            StringBuilder bitmaskBuffer = new StringBuilder(bitmaskStr);

            if (isFromStartPos) {
                bitmaskBuffer.replace(0, showLen, maskStr.substring(0, showLen));
            } else {
                bitmaskBuffer.replace(showLen - 1, showLen, "1");
            }
            // The buffer always holds exactly 16 binary digits, so the result lies from 0 to
            // 0xFFFF and stays positive.
            result = Integer.parseInt(bitmaskBuffer.toString().trim(), 2);
        }
        return result;
    }


    /**
     * 得到显示字符串的显示宽度
     */
    public static int getDisplayWidth(String strText, int showMode) {
        int nLen = 0;
        if (strText != null && strText.length() != 0) {
            char[] textCharArray = strText.toCharArray();
            for (int i = 0; i < textCharArray.length; i++) {
                // Control characters and anything outside printable ASCII ignore showMode:
                // characters above 255 count 2 and the rest count 1. Printable ASCII counts 2 in
                // modes 2 and 3 and 1 otherwise, so "A中" measures 3 in mode 0 and 4 in mode 2.
                if ((textCharArray[i] < 32) || (textCharArray[i] > 126)) {
                    // 非ASCII解码预设偏移量
                    int nOffsetForNonASCII = (textCharArray[i] > 255) ? 2 : 1;
                    nLen += nOffsetForNonASCII;
                } else {
                    if (showMode == 2 || showMode == 3) {
                        // showMode为2或3时，一律按两个点计算
                        nLen += 2;
                    } else {
                        nLen += 1;
                    }
                }
            }
            return nLen;
        } else {
            return 0;
        }
    }


    /**
     * 旋转位图
     *
     * @param degrees 旋转角度
     * @param bitmap  位图
     */
    public static Bitmap rotateBitmap(int degrees, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // A null bitmap gives null; otherwise the whole bitmap is drawn through the rotation
        // matrix with filtering.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }


    /**
     * 缩放位图
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float sx) {
        // Only shrinking is allowed: sx must be above 0 and at most 1, else null. A 200 by 100
        // bitmap at 0.5 becomes 100 by 50.
        if (bitmap == null || sx <= 0 || sx > 1) {
            return null;
        }
        Matrix mMatrix = new Matrix();
        mMatrix.setScale(sx, sx);
        Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mMatrix, true);
        return scaledBitmap;
    }


    /**
     * 将位图转换成字节数组
     */
    public static byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] result = stream.toByteArray();
        return result;
    }


    /**
     * 将字节数组转换为位图
     */
    public static Bitmap decodeBitmap(byte[] data) {
        Bitmap result = null;
        // An empty array returns null without decoding; decodeByteArray also returns null when the
        // bytes are not an image.
        if (data.length != 0) {
            result = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        return result;
    }


    /**
     * 得到当前应用的版本名
     */
    public static String getVersionName(Context context) {
        // Any failure, such as the package not being found, falls through to return null.
        try {
            String packageName = context.getPackageName();
            String versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            return versionName;
        } catch (Exception e) {
        }
        return null;
    }


    // 位掩码
    private static byte bitMask7 = (byte) (0x01 << 7);
    /**
     * Each bitMaskN, this one and the one just above, has only bit N set; bitMask7 is 0x80, which
     * as a byte is -128.
     */
    private static byte bitMask6 = (byte) (0x01 << 6);
    private static byte bitMask5 = (byte) (0x01 << 5);
    private static byte bitMask4 = (byte) (0x01 << 4);
    private static byte bitMask3 = (byte) (0x01 << 3);
    private static byte bitMask2 = (byte) (0x01 << 2);
    private static byte bitMask1 = (byte) (0x01 << 1);
    private static byte bitMask0 = (byte) (0x01 << 0);

    // 清位掩码
    private static byte clearMask7 = (byte) ~(0x01 << 7);
    /**
     * Each clearMaskN, this one and the one just above, is the complement of bitMaskN, so ANDing
     * with it clears that one pixel and leaves the other seven.
     */
    private static byte clearMask6 = (byte) ~(0x01 << 6);
    private static byte clearMask5 = (byte) ~(0x01 << 5);
    private static byte clearMask4 = (byte) ~(0x01 << 4);
    private static byte clearMask3 = (byte) ~(0x01 << 3);
    private static byte clearMask2 = (byte) ~(0x01 << 2);
    private static byte clearMask1 = (byte) ~(0x01 << 1);
    private static byte clearMask0 = (byte) ~(0x01 << 0);

    /**
     * 设置点阵像素点
     *
     * @param flag false为熄灭，true为点亮
     */
    public static void setPixel(int x, int y, byte[][] data, boolean flag) {
        // Bounds come from LedSizeConfig, not from the array: x must be below the character height
        // and y below the character width, and data needs at least x / 8 + 1 rows of at least y +
        // 1 bytes. Out-of-range coordinates or null or empty data leave data unchanged.
        int charHigh = LedSizeConfig.getCharHeight();
        int charWidth = LedSizeConfig.getCharWidth();
        if (data == null || data.length <= 0 || x < 0 || x >= charHigh || y < 0 || y >= charWidth) {
            return;
        }
        // x of 0 takes the same path as case 0 below, the top bit of data[0][y].
        if (x == 0) {
            if (flag) {
                data[0][y] |= bitMask7;
            } else {
                data[0][y] &= clearMask7;
            }
            return;
        }
        // 第n个字节
        int bit = x % 8;
        // For example x 10 gives n 1 and bit 2, so the pixel is bitMask5, 0x20, in data[1][y].
        int n = (int) Math.floor(x / 8.0);
        if (flag) {
            // 点亮
            switch (bit) {
                case 0:
                    n = x / 8;
                    data[n][y] |= bitMask7;
                    break;

                case 1:
                    data[n][y] |= bitMask6;
                    break;

                case 2:
                    data[n][y] |= bitMask5;
                    break;

                case 3:
                    data[n][y] |= bitMask4;
                    break;

                case 4:
                    data[n][y] |= bitMask3;
                    break;

                case 5:
                    data[n][y] |= bitMask2;
                    break;

                case 6:
                    data[n][y] |= bitMask1;
                    break;

                case 7:
                    data[n][y] |= bitMask0;
                    break;
            }

        } else {
            // 熄灭
            switch (bit) {
                case 0:
                    n = x / 8;
                    data[n][y] &= clearMask7;
                    break;

                case 1:
                    data[n][y] &= clearMask6;
                    break;

                case 2:
                    data[n][y] &= clearMask5;
                    break;

                case 3:
                    data[n][y] &= clearMask4;
                    break;

                case 4:
                    data[n][y] &= clearMask3;
                    break;

                case 5:
                    data[n][y] &= clearMask2;
                    break;

                case 6:
                    data[n][y] &= clearMask1;
                    break;

                case 7:
                    data[n][y] &= clearMask0;
                    break;
            }
        }

    }

    /**
     * byte数组转换为int
     */
    public static int bytesToInt(byte[] bytes) {

        // Big-endian, and only for exactly four bytes; any other length returns 0. Masking with
        // 0xFF stops sign extension, so {0x00, 0x00, 0x01, 0x02} gives 258 and four 0xFF bytes
        // give -1.
        int result = 0;
        if (bytes.length == 4) {
            int a = (bytes[0] & 0xFF) << 24;
            int b = (bytes[1] & 0xFF) << 16;
            int c = (bytes[2] & 0xFF) << 8;
            int d = (bytes[3] & 0xFF);
            result = a | b | c | d;
        }
        return result;
    }


    public static void showToastShort(Context context, String msg) {
        // The static field holds the last toast made by either show method; it is cancelled before
        // a new one is made and stored.
        if (toast != null) {
            toast.cancel();
        }
        toast = MyToast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }
    /**
     * 居中显示Toast
     */
    public static void showToast(Context context, String msg) {
        if (toast != null) {
            toast.cancel();
        }
        toast = MyToast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * 是否网络连接
     */
    public static boolean isNetworkConnected(Context context) {
        // Returns true as soon as any network from getAllNetworkInfo is in the CONNECTED state; a
        // missing ConnectivityManager or an empty or null list gives false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm == null) {
            return false;
        }
        NetworkInfo[] infoAll = cm.getAllNetworkInfo();
        if (infoAll != null && infoAll.length > 0) {
            for (int i = 0; i < infoAll.length; i++) {
                if (infoAll[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * 获取二维点阵中某位置点的点亮状态
     */
    public static boolean getPixel(byte[][] m, int x, int y) {
        if (m == null) {
            return false;
        }
        // Unlike setPixel, the bounds come from the array itself: x below m.length * 8 and y below
        // the length of m[0]. A null matrix or an out-of-range point reads as unlit.
        int charHeight = m[0].length;
        if (x < 0 || y < 0 || x >= (m.length * 8) || y >= charHeight) {
            return false;
        }

        if (x == 0) {
            return (m[0][y] & bitMask7) != 0;
        }

        // 第n个字节
        int bit = x % 8;
        // Same layout as setPixel: x 10 reads bit 2 from the top of m[1][y], the mask 0x20.
        int n = (int) Math.floor(x / 8.0);
        int result = 0;
        switch (bit) {
            case 0:
                result = (m[x / 8][y] & bitMask7);
                break;

            case 1:
                result = (m[n][y] & bitMask6);
                break;

            case 2:
                result = (m[n][y] & bitMask5);
                break;

            case 3:
                result = (m[n][y] & bitMask4);
                break;

            case 4:
                result = (m[n][y] & bitMask3);
                break;

            case 5:
                result = (m[n][y] & bitMask2);
                break;

            case 6:
                result = (m[n][y] & bitMask1);
                break;

            case 7:
                result = (m[n][y] & bitMask0);
                break;
        }
        return result != 0;
    }


}
