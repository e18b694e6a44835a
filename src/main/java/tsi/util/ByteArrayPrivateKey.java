/*
 * Wraps caller-supplied bytes as a PrivateKey that reports RSA and PKCS8; the constructor stores
 * the array and getEncoded returns that same array, not a copy.
 */
package tsi.util;

import java.security.PrivateKey;

class ByteArrayPrivateKey implements PrivateKey {

    private static final long serialVersionUID = 6845542945617827533L;
    private final byte[] b;

    public ByteArrayPrivateKey(byte[] b) {
        this.b = b;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return "PKCS8";
    }

    @Override
    public byte[] getEncoded() {
        return b;
    }
}
