/*
 * Immutable pairing of an authentication attempt's date and remote address; toString prints the
 * date, then " from ", then the address.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.admin.AuthenticationAttempt;

import java.util.Date;

public final class SimpleAuthenticationAttempt implements AuthenticationAttempt {

  private final Date date;
  private final String remoteAddress;

  public SimpleAuthenticationAttempt(final Date date, final String remoteAddress){
    this.date = date;
    this.remoteAddress = remoteAddress;
  }

  @Override
  public final Date getDate(){
    return date;
  }

  @Override
  public final String getRemoteAddress(){
    return remoteAddress;
  }

  @Override
  public final String toString(){
    final StringBuilder ret = new StringBuilder();
    // A null date throws NullPointerException here, and a null address is appended as the text
    // null.
    ret.append(date.toString());
    ret.append(" from ");
    ret.append(remoteAddress);
    return ret.toString();
  }

}
