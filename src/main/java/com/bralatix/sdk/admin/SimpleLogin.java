package com.bralatix.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.User;

/**
 * Wrapper for User and ClientCertificate objects.
 *
 */
public class SimpleLogin extends AbstractLogin<SimpleLogin> {

   private char[] password;

   private String token;

   protected SimpleLogin() {
      super();
   }

   /**
    * Constructs a new instance with the user and no certificate.
    */
   public SimpleLogin(User user) {
      this(user, null);
   }

   /**
    * Constructs a new instance with the user and certificate.
    */
   public SimpleLogin(User user, ClientCertificate certificate) {
      this.username = user.getName();
      this.password = null;
      this.certificate = certificate;
   }

   /**
    * Constructs a new instance based on the context's user and request.
    *
    * @param context - The context.
    *
    * @see User
    */
   public SimpleLogin(Context context) {
      this(context.getUser(), context.getRequest().getClientCertificate());
   }
   
   public SimpleLogin(String userpw, ClientCertificate certificate) {
       // A null userpw gives colon -1, so username and password both end up null.
       final int colon = userpw != null ? userpw.indexOf(':') : -1;
       if (colon != -1) {
          this.username = userpw.substring(0, colon);
          // Splits at the first colon only; any later colons stay in the password.
          this.password = userpw.substring(colon + 1).toCharArray();
       } else {
          this.username = userpw;
          this.password = null;
       }
       this.certificate = certificate;	   
   }

   /**
    * Constructs a new instance with username and password.
    */
   public SimpleLogin(String username, String password, ClientCertificate certificate) {
	   this(username, password != null ? password.toCharArray() : null, certificate);
   }
   
   /**
    * Constructs a new instance with username and password.
    */
   public SimpleLogin(String username, char[] password, ClientCertificate certificate) {
      // -99 leaves the duration unset, matching SessionLoginManager's "unchanged" value.
      super(username, null, certificate, null, -99L);
      this.password = password;
   }

   @Override
   public void setUsername(String username) {
      this.username = username;
   }
   
   @Override
   public char[] getPassword() {
      // Returns the stored array itself, so changes by the caller affect this login.
      return password;
   }

   /**
    * Returns any opaque login-specific token that may have been authenticated by this login
    *
    * @return - the token if any
    *
    * @see com.bralatix.sdk.admin.Login#getToken()
    */
   @Override
   public String getToken() {
      return token;
   }

   public void setToken(String token) {
      this.token = token;
   }

   /**
    * Class Key.
    *
    */
   final static class Key extends AbstractLoginKey<SimpleLogin> {
      private static final long serialVersionUID = -2791631067226739290L;
      private char[] password;
      private String token;

      /**
       * Constructs a new empty instance.
       */
      public Key() {}

      /**
       * Constructs a new instance copied from the login; the password is kept only if there is no token.
       */
      public Key(SimpleLogin login) {
         super(login);
         this.token = login.token;
         // A token replaces the password in the serialized key, so the password is not kept
         // alongside a token.
         if (token == null) {
            this.password = login.password;
         }
      }

      /**
       * Creates a new instance of the login.
       */
      @Override
      protected SimpleLogin createLogin() {
         final SimpleLogin login = new SimpleLogin();
         // The copy shares the key's password array rather than cloning it.
         copyTo(login);
         return login;
      }

      /**
       * Copies the contents of this into the specified login.
       */
      @Override
      protected void copyTo(SimpleLogin login) {
         super.copyTo(login);
         login.password = password;
         login.token = token;
      }
   }

   @Override
   public LoginKey<SimpleLogin> getLoginKey() {
      // A new key each call, so the session holds a snapshot and later changes to this login are
      // not stored until the key is set again.
      return new Key(this);
   }
}
