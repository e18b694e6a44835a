/*
 * Holds a username with an optional password, client certificate and token, built from a user, a
 * context, a "user:password" string or separate fields. Key snapshots a login through getLoginKey
 * and later rebuilds a fresh SimpleLogin through createLogin and copyTo; the password is carried
 * over only when no token is set.
 */
package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;

public class SimpleLogin extends AbstractLogin<SimpleLogin> {

  private char[] password;
  private String token;

  private SimpleLogin() {
  }

  public SimpleLogin(User user, ClientCertificate certificate) {
    username = user.getName();
    password = null;
    this.certificate = certificate;
  }

  public SimpleLogin(User user) {
    this(user, null);
  }

  public SimpleLogin(Context context) {
    this(context.getUser(), context.getRequest().getClientCertificate());
  }

  public SimpleLogin(String userpw, ClientCertificate certificate) {
    // Splits at the first colon: "u:pa:ss" gives username "u" and password "pa:ss". Without a
    // colon the whole string becomes the username and the password is null, and a null string
    // gives a null username.
    int idx = (userpw != null) ? userpw.indexOf(':') : -1;
    if (idx != -1) {
      username = userpw.substring(0, idx);
      password = userpw.substring(idx + 1).toCharArray();
    } else {
      username = userpw;
      password = null;
    }
    this.certificate = certificate;
  }
  
  public SimpleLogin(String username, String password, ClientCertificate certificate) {
    // A null password string stays null instead of becoming an empty array.
    this(username,(password != null)? password.toCharArray() : null, certificate);
  }

  public SimpleLogin(String username, char[] password, ClientCertificate certificate) {
    this.username = username;
    // Stores the caller's array itself, so later changes to that array show through getPassword.
    this.password = password;
    this.certificate = certificate;
  }

  public void setPrincipal(Principal principal) {
    this.principal = principal;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public char[] getPassword() {
    return password;
  }

  public String getToken() {
    return token;
  }
  
  public void setToken(String token) {
    this.token = token;
  }
  
  static final class Key extends AbstractLoginKey<SimpleLogin> {
    private static final long serialVersionUID = -2791631067226739290L;
    private char[] password;
    private String token;

    public Key(SimpleLogin login) {
      super(login);
      this.token = login.token;
      // When a token is present the password stays null here, so a login rebuilt from this key
      // carries the token but no password.
      if(this.token == null) {
        this.password = login.password;
      }
    }

    @Override
    protected SimpleLogin createLogin() {
      // Uses the private no-argument constructor, so every field of the new login comes from
      // copyTo.
      SimpleLogin login = new SimpleLogin();
      copyTo(login);
      return login;
    }

    @Override
    protected void copyTo(SimpleLogin login) {
      super.copyTo(login);
      login.password = password;
      login.token = token;
    }
  }

  @Override
  public Key getLoginKey() {
    return new Key(this);
  }

}
