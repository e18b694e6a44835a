/*
 * Wraps a caller-supplied byte array as a PrivateKey that reports RSA and PKCS8, returning that
 * same array from getEncoded.
 */
package tsi.util;

import java.security.PrivateKey;

class mykey implements PrivateKey {

  private static final long serialVersionUID = 6845542945617827533L;
  byte[] b = null;

  public mykey(byte[] b) {
    this.b = b;
  }

  public String getAlgorithm() {
    return "RSA";
  }

  public String getFormat() {
    return "PKCS8";

  }

  public byte[] getEncoded() {
    return b;
  }
  
}
