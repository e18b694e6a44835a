// Stands in for org.apache.util.Base64 (the Slide 1.x/2.0 webdavlib utility, missing from
// slide-webdavlib 2.1 on Maven Central), handing the work to commons-codec. Decoding is lenient:
// characters outside the Base64 alphabet are skipped.
package org.apache.util;

public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] data) {
        return org.apache.commons.codec.binary.Base64.encodeBase64(data);
    }

    public static byte[] decode(byte[] data) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(data);
    }
}
