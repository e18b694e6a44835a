// Stands in for org.apache.util.MD5Encoder (the Slide 1.x/2.0 webdavlib utility, missing from
// slide-webdavlib 2.1 on Maven Central): writes a 16-byte MD5 digest as 32 lower-case hex digits.
package org.apache.util;

public final class MD5Encoder {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * The digest as hex, or null when it is not 16 bytes long.
     */
    public String encode(byte[] binaryData) {
        if ((binaryData == null) || (binaryData.length != 16)) {
            return null;
        }
        final char[] buffer = new char[32];
        for (int i = 0; i < 16; i++) {
            buffer[2 * i] = HEX[(binaryData[i] >> 4) & 0xf];
            buffer[2 * i + 1] = HEX[binaryData[i] & 0xf];
        }
        return new String(buffer);
    }
}
