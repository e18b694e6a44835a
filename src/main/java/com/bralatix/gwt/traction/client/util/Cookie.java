package com.bralatix.gwt.traction.client.util;

import com.google.gwt.user.client.Cookies;
import com.bralatix.gwt.traction.client.ViewState;

import java.util.Date;

/**
 * Encapsulates an individual cookie and its name, with automatic encoding
 * to ensure that this cookie can store values with any characters in it.
 */
public final class Cookie implements SharedCookie
{
  private String name;
  private String value;

  private boolean needsEncoding;

  /**
   * @param name
   * @param needsEncoding if true, then the value will be encoded
   * using {@link ViewState#encode(String)} and decoded with
   * {@link ViewState#decode(String)}
   */
  public Cookie(String name, boolean needsEncoding)
  {
    this.name = name;
    this.needsEncoding = needsEncoding;
  }

  /**
   * Gets the current value of the cookie, if it has been modified, otherwise
   * this fetches the cookie from the browser.
   *
   * This returns the cookie's value as a String that is already decoded,
   * if needsEncoding was true, otherwise the value remains in its original
   * encoded form.
   */
  public String getValue()
  {
    // The in-memory value, once set, shadows the browser cookie; it is stored encoded, so it is
    // decoded on the way out just like a fetched one.
    String ret = (value != null) ? value : Cookies.getCookie(name);
    return (needsEncoding) ? decode(ret) : ret;
  }

  /**
   * Sets the value of the cookie, regardless of whether the cookie already
   * exists.
   *
   * Once a value has been set, the 'value' field of this instance will be
   * non-null, even if it was null before, thus ignoring any existing value
   * until the cookie is removed.
   *
   * If needsEncoding is true, then we expect <code>newvalue</code> to
   * <i>not</i> be in encoded form, and for this class to encode it.
   */
  public void setValue(String newvalue)
  {
    // Stores the encoded form, so saveSession and savePermanent write the encoded text to the
    // browser.
    value = (needsEncoding) ? encode(newvalue) : newvalue;
  }

  /**
   * Decodes the value if it is non-null, otherwise returns null.
   *
   * @param value
   * @return
   */
  private final String decode(String value)
  {
    // Null passes through so that a missing cookie reads as null rather than failing.
    return (value != null) ? ViewState.decode(value) : null;
  }

  /**
   * This assumes that value is non-null and encode()s it.
   *
   * @return
   */
  private final String encode(String value)
  {
    return ViewState.encode(value);
  }

  /**
   * Removes this cookie from the browser so that subsequent fetch'es of this
   * cookie will not succeed, nor will they succeed in future visits, if the
   * expiration date has passed.
   *
   * Does <b>not</b> clear the cached value in this instance.
   */
  public void remove()
  {
    // The cached value survives, so getValue still returns it after removal until setValue is
    // called again.
    Cookies.removeCookie(name);
  }

  /**
   * Saves the cookie to the browser, which will remove it when the
   * browser closes.
   *
   */
  public void saveSession()
  {
    // Writes the cached value only; if setValue was never called, this writes null rather than the
    // browser's current value.
    Cookies.setCookie(name, value);

  }

  /**
   * Persists the cookie to the browser until roughly 5 years from now when
   * it will no longer be available if the user comes back and visits traction.
   */
  public void savePermanent()
  {
    Date expires = new Date();
    // Date.getYear is years since 1900, so adding 5 moves the expiry five calendar years on, for
    // example from 124 to 129.
    expires.setYear(expires.getYear() + 5);
    Cookies.setCookie(name, value, expires);
  }

}
