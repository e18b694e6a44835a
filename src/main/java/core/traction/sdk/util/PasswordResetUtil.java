package core.traction.sdk.util;

import com.google.common.annotations.VisibleForTesting;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.InvalidPasswordResetRequestException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.mail.Message;
import com.bralatix.sdk.mail.AddressException;
import com.bralatix.sdk.mail.MailConfigurationException;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.mail.SmtpMessage;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.UserDataInterpreter;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeUtility;

import tsi.sdk.Context_;
import tsi.sdk.SdkFactory_;
import tsi.sdk.TractionUrl_;
import tsi.util.Password;
import tsi.view.URLspec;

public final class PasswordResetUtil
{
  private PasswordResetUtil() { }

  private static final String
      USER_PROP_NAME_TEMP_PASSWD = "temp_password",
  
      URL_PARAM_NAME_KEY = "key",
      URL_PARAM_NAME_USERNAME = "user",
  
      EMAIL_MESSAGE_SDL_TEMPLATE_SPEC =
          "com.bralatix.sdl.misc.resetpasswordmail";

  // The max duration is one hour.  This is the amount of time
  // a password-reset request is valid.
  private static final long MAX_DURATION = 3600000L;

  /**
   * A cheap format strings used for generating and storing
   * the password-change records.
   * NOTE: Don't modify this without modifying
   * <code>KEY_PATTERN</code>
   */
  private static final String KEY_SEPARATOR = ":";

  /**
   * Format of the password-change record stored in each
   * user's temp_password property.  This needs to correspond to
   * KEY_SEPARATOR.
   */
  private static final Pattern KEY_PATTERN =
    Pattern.compile("^([0-9]+):(.+)$");

  /**
   * Generates the 10-character temporary password; setTemporaryEncryptedPasswordKey later stores
   * it together with a timestamp.
   */
  public static final String createTemporaryPassword()
  {
    return new Password().setPasswordLength(10).generate();
  }

  /**
   * Construct a password change key from a temporary password and date.
   * This generates a string like <strong><em>timestamp</em>:<em>password</em></strong>
   */
  @VisibleForTesting
  public static final String getPasswordKey(String password, Date date)
  {
    // Produces "<epoch millis>:<password>", e.g. 1000:abc. KEY_PATTERN parses this back, and its
    // greedy group 2 means a password that itself contains ':' still round-trips.
    StringBuilder ret = new StringBuilder();
    ret.append(date.getTime());
    ret.append(KEY_SEPARATOR);
    ret.append(password);
    return ret.toString();
  }
  
  public static final PasswordResetMessage createPasswordResetMessage(
          Context_ ctx, User user, String sendToAddress)
      throws MailConfigurationException,
          AddressException
  {
    SmtpMessage msg = ctx.sdkFactory().
        createAutomaticallyGeneratedSmtpMessage();

    // A null address falls back to the user's preferred email (read as OneTimeLoginMessage reads it: the visitor
    // asking for the reset may not see the user's profile details).
    if(sendToAddress == null)
    {
      sendToAddress = ((User_) user).getUserDataInterpreter().getPreferredEmail();
    }
    
    msg.addRecipient(sendToAddress, Message.SupportedRecipientType.TO);

    return new PasswordResetMessage(ctx, user, sendToAddress, msg);
  }
  
  public static final class PasswordResetMessage
  {
    private final Context_ ctx;
    private final User user;
    private final String sendToAddress;
    private final SmtpMessage msg;

    private PasswordResetMessage(
            Context_ ctx,
            User user,
            String sendToAddress,
            SmtpMessage msg)
    {
      this.ctx = ctx;
      this.user = user;
      this.sendToAddress = sendToAddress;
      this.msg = msg;
    }

    public static final PasswordResetMessage createInstance(Context_ ctx, User user, String sendToAddress)
        throws MailConfigurationException, AddressException
    {
      return createPasswordResetMessage(ctx, user, sendToAddress);
    }

    /**
     * The tempPassword passed here goes into the link's key parameter, and
     * validateStoredPasswordKeyX later compares that value with the stored one.
     */
    public final void send(String tempPassword) throws MessagingException
    {
      String subject = i18n.core(
          "Traction_Login_Assistance", "Traction Login Assistance");
  
      // On an encoding failure the unencoded subject is used and the mail is still sent.
      try {
        subject = MimeUtility.encodeText(subject,"UTF-8", null);
      }
      catch(UnsupportedEncodingException uee) {
        uee.printStackTrace(Debug.log);
      }
      
      String resetUrlSpec = getResetUrlSpec(tempPassword);
  
      msg.setSubject(subject);
      msg.setBodyText(getEmailMessageBody(
          ctx, user, resetUrlSpec, Format.Text));
      msg.setBodyHtml(getEmailMessageBody(
          ctx, user, resetUrlSpec, Format.HTML));
      
      msg.send();
  
      Debug.log.println("Password change key for " + user.getName() +
                        " emailed to " + sendToAddress);
    }
    
    private final String getResetUrlSpec(String tempPassword)
    {
      // Construct a URL used to provide a link to the client.
      // It will contain the user name, and the password key.
      TractionUrl resetUrl = new TractionUrl_(ctx, new URLspec());
      // Fully qualified so the link works from an email client outside the site.
      resetUrl.setFullyQualifyMode(1);
      resetUrl.setType("resetpassword");
  
      resetUrl.setParameter(URL_PARAM_NAME_KEY, tempPassword);
      resetUrl.setParameter(URL_PARAM_NAME_USERNAME, user.getName());
      
      return resetUrl.toString();
    }
  }
  
  private enum Format
  {
    HTML("html"),
    Text("text");
    
    private final String function;
    
    private Format(String function)
    {
      this.function = function;
    }

    public String getTemplateSpec()
    {
      return EMAIL_MESSAGE_SDL_TEMPLATE_SPEC + "#" + function;
    }
  }
  
  /**
   * Construct the email body using the template in format text.  If there is a
   * problem, return default-constructed text (using the raw
   * url) rather than throwing an exception.
   *
   */
  private static final String getEmailMessageBody(
          Context context, User user, String url, Format fmt)
  {
    SdlEvaluator sdl =
        context.getSdlFactory().createSdlEvaluator(context, fmt.getTemplateSpec());
    
    // An invalid template falls back to the bare URL, so the mail still carries the reset link.
    if (!sdl.isValid())
    {
      return url;
    }

    Scope scope = sdl.getScope();
    scope.setCurrentUser(user);
    scope.setVariable("url", url);
    
    return sdl.eval();
  }


  /**
   * Validates the key in the temp_password property of the
   * user and the lapse in time since the key was created.
   * @param userData
   *            the user's data
   * @param tempPassword
   *            the password in step-two Password Reset web form
   *            submission
   * @throws InvalidPasswordResetRequestException
   *            if user has not initiated password change (has no
   *            temp_password record) and/or if tempPassword doesn't
   *            match the temp_password record and/or if too much time has
   *            gone by
   */
  public static final void validateStoredPasswordKeyX(
                UserDataInterpreter userData, String tempPassword)
      throws InvalidPasswordResetRequestException
  {
    String storedTempPasswordKey = SimpleProperties.loadJournalEncrypted(
          userData.getPropertiesNoDefaults(),
          USER_PROP_NAME_TEMP_PASSWD,
          null);

    // A missing record and one without a separator are reported the same way. A record that has a
    // separator but is malformed gets a different message, below.
    if(null == storedTempPasswordKey ||
          storedTempPasswordKey.indexOf(KEY_SEPARATOR) < 0)
    {
      throw new InvalidPasswordResetRequestException(i18n.core(
            "password_reset_error_no_password_change_record"));
    }
    else
    {
      Matcher m = KEY_PATTERN.matcher(storedTempPasswordKey);
      if (!m.matches())
      {
        Debug.logWarning(
            "Have this user's properties been tampered with?"
              + " The decrypted temporary password key"
              + " does not appear to be valid.");
        throw new InvalidPasswordResetRequestException(i18n.core(
            "password_reset_error_no_password_reset_record"));
      }

      long storedTimeStamp = NativeTypeConversion.stringToLong(
          m.group(1),
          Long.MIN_VALUE);

      // Long.MIN_VALUE from a failed parse is negative, so an unparseable timestamp also ends up
      // here.
      if (storedTimeStamp < 0)
      {
        Debug.logWarning(
            "Have this user's properties been tampered with?"
              + " The decrypted temporary password key's time stamp "
              + storedTimeStamp + " (" + new Date(storedTimeStamp)
              + ") does not appear to be valid.");
        throw new InvalidPasswordResetRequestException(i18n.core(
            "password_reset_error_no_password_reset_record"));
      }

      String storedTempPassword = m.group(2);

      // The password must match before the expiry check, so a wrong key is reported as an invalid
      // link even after it has expired.
      if(!storedTempPassword.equals(tempPassword))
      {
        throw new InvalidPasswordResetRequestException(i18n.core(
                "password_reset_error_invalid_link"));
      }
      // Valid for one hour only.
      long duration = System.currentTimeMillis() - storedTimeStamp;
      // The time is measured from the stored timestamp, which comes from context.getTodaysDate(),
      // and is compared with System.currentTimeMillis(). Exactly one hour is still accepted.
      if(duration > MAX_DURATION)
      {
        throw new InvalidPasswordResetRequestException(i18n.core(
                "password_reset_error_request_expired"));
      }
    }
  }

  /**
   * Clear out the temporary password from the user's journal.
   */
  public static final void clearTemporaryPassword(
          PutProperty props)
  {
    // Saving null clears the record, so any later validation fails as having no record.
    SimpleProperties.saveJournalEncrypted(
            props,
            USER_PROP_NAME_TEMP_PASSWD,
            null);
  }
  
  
  public static final void setTemporaryEncryptedPasswordKey(
          final Context context,
          final String tempPassword,
          final PutProperty userProps)
  {
    // grab the timestamp and save it in the database
    // alongside the password, joined with the KEY_SEPARATOR.
    // The date-bracketed temporary password is later compared
    // to the temporary password the user gives us.
    String passwordWithKey =
        getPasswordKey(tempPassword, context.getTodaysDate());

    SimpleProperties.saveJournalEncrypted(
          userProps,
          USER_PROP_NAME_TEMP_PASSWD,
          passwordWithKey);
  }
}
