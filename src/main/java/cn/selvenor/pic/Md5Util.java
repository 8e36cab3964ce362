/*
 * Returns the MD5 digest of a string's bytes, in the platform default charset, as 32 lowercase hex
 * characters, or null if the digest cannot be computed.
 */
package cn.selvenor.pic;

import java.security.MessageDigest;

/**
 * 获取MD5值
 * 
 */
public class Md5Util {
    public static String md5(String str) {
        byte[] datas = str.getBytes();
        char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f' };
        String md5Text = null;
        try {
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            mdInst.update(datas);
            byte[] md = mdInst.digest();
            int j = md.length;
            char str1[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // Each byte becomes two hex digits, high nibble first. The & 0xf mask removes the
                // sign extension, so byte 0xAB (-85) gives 'a' then 'b'.
                str1[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str1[k++] = hexDigits[byte0 & 0xf];
            }
            md5Text = new String(str1);
        } 
        catch (Exception e) {}
        return md5Text;
    }
}
