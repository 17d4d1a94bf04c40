/*
 * Computes MD5 digests as lowercase hex text from a byte array or a stream. The data is read in 16
 * KB chunks, and the result is null on null input or on any failure.
 */
package app.util;

import java.io.InputStream;
import java.security.MessageDigest;

public final class Md5Utils {
    public static String md5Bytes(byte[] data) {
        return md5Stream(IoUtils.toInputStream(data));
    }

    public static String md5Stream(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");

            byte[] buff = new byte[16384];
            int len = 0;
            while ((len = in.read(buff)) > 0) {
                md.update(buff, 0, len);
            }

            byte[] md5 = md.digest();
            return toHex(md5);
        } catch (Exception e) {
            return null;
        } finally {
            // The stream is closed here whether hashing succeeded or not, so callers must not
            // reuse it.
            IoUtils.closeQuietly(in);
        }
    }
    private static String toHex(byte[] data) {
        if(data==null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(128);
        for (int i=0; i<data.length; i++) {
            // Each byte gives two characters, high nibble first. The mask drops the sign bits from
            // the shift: byte 0xAF gives 10 and 15, written "af", so a 16-byte digest becomes 32
            // characters.
            int d = (data[i] >> 0x4) & 0x0F;
            int m = data[i] & 0x0F;
            if (d > 9) {
                d = 'a' + (d - 10);
            }
            else {
                d = '0' + d;
            }
            sb.append((char)d);
            if (m > 9) {
                m = 'a' + (m - 10);
            }
            else {
                m = '0' + m;
            }
            sb.append((char)m);
        }
        return sb.toString();
    }

}
