/*
 * Authenticates by client certificate alone: the subject distinguished name is turned into a
 * username through a configurable template (x509_to_username, default "{CN}"), and findLogin wraps
 * that username in a password-less SimpleLogin. convertTokens applies the regex tokens first, then
 * the plain tokens, then unescapes braces. There is no login page, so promptLogin always throws,
 * setLogin is unsupported, keepLogin answers false and manual sign in and out is switched off.
 */
package com.bralatix.admin;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractLoginManager;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.DistinguishedName;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SecurityViolationType;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.UserDirectoryException;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FormattedMessage;
import com.bralatix.sdk.util.StringUtil;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class x509LoginManager extends AbstractLoginManager
{
  public final static Pattern TOKEN_CN = Pattern.compile("\\{CN}", Pattern.CASE_INSENSITIVE);
  public final static Pattern TOKEN_E = Pattern.compile("\\{E}", Pattern.CASE_INSENSITIVE);
  public final static Pattern TOKEN_OU = Pattern.compile("\\{OU}", Pattern.CASE_INSENSITIVE);
  public final static Pattern TOKEN_O = Pattern.compile("\\{O}", Pattern.CASE_INSENSITIVE);
  public final static Pattern TOKEN_L = Pattern.compile("\\{L}", Pattern.CASE_INSENSITIVE);
  public final static Pattern TOKEN_ST = Pattern.compile("\\{ST}", Pattern.CASE_INSENSITIVE);
  public final static Pattern TOKEN_C = Pattern.compile("\\{C}", Pattern.CASE_INSENSITIVE);
  public final static Pattern TOKEN_STREET = Pattern.compile("\\{STREET}", Pattern.CASE_INSENSITIVE);
  public final static Pattern TOKEN_DC = Pattern.compile("\\{DC}", Pattern.CASE_INSENSITIVE);
  public final static Pattern TOKEN_UID = Pattern.compile("\\{UID}", Pattern.CASE_INSENSITIVE);
  public final static Pattern TOKEN_DN = Pattern.compile("\\{DN}", Pattern.CASE_INSENSITIVE);

  /**
   * Shared alternation of recognized DN attribute keys. With CASE_INSENSITIVE, "{cn}" matches as
   * well as "{CN}", and the key is then looked up exactly as written.
   */
  public final static String TOKENS = "(CN|E|OU|O|L|ST|C|STREET|DC|UID|DN)";
  public final static Pattern TOKEN_PLAIN =
      Pattern.compile("\\{" + TOKENS + "}", Pattern.CASE_INSENSITIVE);
  /**
   * Matches tokens of the form {KEY/regex/replacement}: the regex part is lazy up to a slash, and
   * the replacement must be non-empty and slash-free. For example "{CN/^svc-/app-}" with CN
   * "svc-build-01" yields "app-build-01".
   */
  public final static Pattern TOKEN_REGEX =
      Pattern.compile("\\{" + TOKENS + "/(.+?)/([^/]+)}", Pattern.CASE_INSENSITIVE);

  /**
   * Answer the String with standard dn tokens replaced with attributes of the specified
   * distinguished name.
   * Tokens that are not found are replaced by the empty string.
   */
  public final static String substitutePropertiesPlain(final String expression,
      final GetProperty get)
  {
    final StringBuilder ret = new StringBuilder();
    final Matcher matcher = TOKEN_PLAIN.matcher(expression);
    while (matcher.find()) {
      final String key = matcher.group(1);
      final String value = get.getProperty(key);
      // A missing attribute becomes empty; quoteReplacement keeps any $ or \ in the value literal
      // instead of reading them as group references.
      matcher.appendReplacement(ret, (value != null) ? Matcher.quoteReplacement(value) : "");
    }
    matcher.appendTail(ret);
    return ret.toString();
  }

  public final static String substitutePropertiesRegex(final String expression,
      final GetProperty get)
  {
    final StringBuilder ret = new StringBuilder();
    final Matcher matcher = TOKEN_REGEX.matcher(expression);
    while (matcher.find()) {
      final String key = matcher.group(1);
      final String regex = matcher.group(2);
      final String replace = matcher.group(3);

      final String value = get.getProperty(key);
      if (value == null) {
        matcher.appendReplacement(ret, "");
      }
      else {
        // The pattern is compiled per match from configuration text, so an invalid regex throws
        // PatternSyntaxException here. The replacement is not quoted, so $1 in it refers to groups
        // of this inner regex, while the finished substitution is quoted.
        final Pattern p = Pattern.compile(regex);
        final Matcher m = p.matcher(value);
        final String sub = m.replaceAll(replace);
        matcher.appendReplacement(ret, Matcher.quoteReplacement(sub));
      }
    }
    matcher.appendTail(ret);
    return ret.toString();
  }

  /**
   * For example "{OU}.{CN/^svc-/app-}" with OU "eng" and CN "svc-build-01": the regex pass gives
   * "{OU}.app-build-01", and the plain pass gives "eng.app-build-01".
   */
  public final static String convertTokens(String expression, final DistinguishedName subject)
  {
    expression = substitutePropertiesRegex(expression, subject);
    expression = substitutePropertiesPlain(expression, subject);

    // Any remaining \{ and \} sequences are turned into plain braces.
    expression = StringUtil.findReplace(expression, "\\{", "{");
    expression = StringUtil.findReplace(expression, "\\}", "}");
    return expression;
  }

  /** Expression mapping certificate subject tokens to a username */
  private final String x509_to_username;

  public x509LoginManager(UserDirectory directory, String name)
  {
    super(directory, name);
    // Without this setting the username is the certificate's common name.
    x509_to_username = SimpleProperties.loadString(directory.getConfiguration(), 
        "x509_to_username", "{CN}");
  }

  @Override
  public Login<?> createLogin(TractionRequest req, String user, char[] password, 
      ClientCertificate certificate)
  {
    return new SimpleLogin(user, password, certificate);
  }

  /**
   * Cookies are unused.
   */
  public boolean keepLogin(TractionRequest req, TractionResponse res, User user)
  {
    return false;
  }

  public Login<?> findLogin(TractionRequest req, TractionResponse res)
  throws UserDirectoryException, MessageException
  {
    String username;

    // With no certificate a login is still returned, carrying a null username and a null
    // certificate, rather than null.
    final ClientCertificate cert = req.getClientCertificate();
    if (cert != null) {
      final DistinguishedName subject = cert.getSubjectDN();
      username = convertTokens(x509_to_username, subject);
    }
    else {
      username = null;
    }
    return createLogin(req, username, null, cert);
  }

  /**
   * Notify the user about insufficient permissions.
   * Issue the error here because there is no login page to model.
   */
  public void promptLogin(TractionRequest req, TractionResponse res, Login<?> login, 
      FormattedMessage message, String afterLoginURL)
  throws UserDirectoryException, IOException
  {
    // Always throws: X509CertificateRequired when the request has no certificate, otherwise the
    // supplied message.
    if (req.getClientCertificate() == null)
    {
      throw new UserDirectoryException(null,this, 
          SecurityViolationType.X509CertificateRequired.getMessage());
    }
    throw new UserDirectoryException(null, this, message);
  }

  public void setLogin(TractionRequest req, TractionResponse res, Login<?> login, long duration)
  throws UserDirectoryException, IOException
  {
    throw new UnsupportedOperationException("Configuration error: x509LoginManager requires SessionLoginManager.");
  }

  /**
   * Answer whether we should provide a sign in and out functions.
   * Answer <code>false</code> so that we don't provide the ability to sign in and out.
   */
  @Override
  public final boolean getSupportsManualSignInAndOut()
  {
    return false;
  }
}
