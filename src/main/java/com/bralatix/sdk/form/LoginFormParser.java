package com.bralatix.sdk.form;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionUrl;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.util.FormattedMessage;

import java.util.Set;
import java.util.regex.Pattern;

/**
 * This is a base form parser for form parsers that authenticate users.
 * It provides tools to supply feedback if the authentication fails.
 *
 *
 */
public abstract class LoginFormParser extends StandardFormParser {
  /**
   * The form parameter name that triggers the login execution.
   */
  public static final String LOGIN_EXEC = "login_exec";

  /**
   * The form parameter name used to set the login username.
   */
  public static final String LOGIN_USERNAME = "login_username";

  /**
   * The form parameter name used to set the login user's password.
   */
  public static final String LOGIN_PASSWORD = "login_password";

  /**
   * The form parameter name used to set the duration authorization is valid.
   */
  public static final String LOGIN_DURATION = "login_duration";

  /**
   * The form parameter name used to set the location to which processing after
   * successfully logging in should go.
   */
  public static final String LOGIN_GOTO = "login_goto";

  /**
   * The form parameter namespace holding login error information.
   */
  public static final String LOGIN_ERROR = "login_error";

  /**
   * The form parameter name used to set the login user locale.
   */
  public static final String LOGIN_LOCALE = "login_locale";

  /**
   * The form parameter name used to set whether the login is ip-based.
   */
  public static final String LOGIN_IP_BASED = "login_ipbased";

  private static class LoginErrorGetProperty<G extends GetProperty> implements GetProperty {
    protected final G loginErrorProps;

    private LoginErrorGetProperty(G loginErrorProps) {
      this.loginErrorProps = loginErrorProps;
    }

    @Override
    public final String getName() {
      return "gen'd URL error store";
    }

    @Override
    public final String getProperty(String name) {
      String value = loginErrorProps.getProperty(name);

      // A missing "t" property defaults to "sec"; "a_count" is derived from
      // the number of consecutive "a<n>" properties.
      if ("t".equals(name) &&
          value == null) {
        return "sec";
      } else if ("a_count".equals(name)) {
        int count = 0;
        while (this.getProperty("a" + count) != null) {
          count++;
        }
        return String.valueOf(count);
      } else {
        return value;
      }
    }

    @Override
    public final Set<String> getPropertyNames() {
      return Sets.union(loginErrorProps.getPropertyNames(),
        ImmutableSet.of("t", "a_count"));
    }
  }

  private static final class LoginErrorGetPutProperty extends LoginErrorGetProperty<GetPutProperty> implements GetPutProperty {
    private LoginErrorGetPutProperty(GetPutProperty store) {
      super(store);
    }

    @Override
    public final void putProperty(String name, String value) {
      if ("a_count".equals(name)) {
        return;
      } else if ("t".equals(name) &&
          "sec".equals(value)) {
        return;
      }

      loginErrorProps.putProperty(name, value);
    }
  }

  private static final Pattern PROTOCOL_START_PATTERN =
    Pattern.compile("^[A-Za-z]+://.*");

  /**
   * Returns a read/write GetPutProperty for the provided store.
   *
   * @param store The store to get a read/write GetPutProperty for.
   *
   * @return The read/write GetPutProperty for holding login error information.
   */
  public static final GetPutProperty getReadWriteLoginErrorProperties(GetPutProperty store) {
    return new LoginErrorGetPutProperty(store.getNamespace(LOGIN_ERROR));
  }

  /**
   * Returns a read-only GetProperty for the provided CTractionUrl.
   *
   * @param url The URL to get a read-only GetProperty for.
   *
   * @return The read-only GetProperty for holding login error information.
   */
  private static final GetProperty getReadOnlyLoginErrorProperties(CTractionUrl url) {
    return new LoginErrorGetProperty<>(url.getNamespace(LOGIN_ERROR));
  }

  /**
   * Sets an error message for a login form to reference.
   *
   * @param url The TractionUrl to put the error message.
   *
   * @param message The error message to put.
   */
  public static final void setErrorMessage(TractionUrl url, FormattedMessage message) {
    message.saveInstance(LoginFormParser.getReadWriteLoginErrorProperties(url));
  }

  /**
   * Get the error message stored in the provided URL.
   *
   * @param url The URL from which the error message is read.
   *
   * @return The error message stored in the provided URL or {@code null}
   *         if no error message is stored in the provided URL.
   */
  public static final FormattedMessage getErrorMessage(CTractionUrl url) {
    FormattedMessage message = new FormattedMessage();

    if (message.loadInstance(LoginFormParser.getReadOnlyLoginErrorProperties(url))) {
      return message;
    } else {
      return null;
    }
  }

  /**
   * Constructor for the LoginFormParser.
   *
   * @param config See
   *        {@link FormParser#FormParser(Configuration, TractionRequest)
   *        FormParser#FormParser}.
   * @param req See
   *        {@link FormParser#FormParser(Configuration, TractionRequest)
   *        FormParser#FormParser}.
   */
  public LoginFormParser(Configuration config, TractionRequest req) {
    super(config, req);
  }
}
