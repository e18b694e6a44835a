/*
 * Base JdbcType built from a name, a driver class name, a MessageFormat for building JDBC URLs and
 * a regex for recognizing them. It fixes the shared steps of saving properties, filling an editor
 * scope and processing a form, then calls abstract hooks for the type-specific parts, handing each
 * hook the namespace named after the type. The driver class is loaded on first request and the
 * outcome, success or failure, is cached.
 */
package com.bralatix.sdk.db;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public abstract class SimpleAbstractJdbcType
  implements JdbcType
{

  /**
   * Memoized outcome of loading the driver class, so repeated getDriverClass calls neither reload
   * nor retry after a failure.
   */
  private interface DriverClassLoadResult {

    Class<?> get() throws SQLException;
  }

  private static final class SuccessfulDriverClassLoadResult
    implements DriverClassLoadResult
  {

    private final Class<?> driverType;

    private SuccessfulDriverClassLoadResult(Class<?> driverType) {
      this.driverType = driverType;
    }

    @Override
    public final Class<?> get() throws SQLException {
      return driverType;
    }
  }

  /**
   * Each get wraps the original load failure in a fresh SQLException, so every caller sees the
   * same cause.
   */
  private static final class FailedDriverClassLoadResult
    implements DriverClassLoadResult
  {

    private final Throwable e;

    private FailedDriverClassLoadResult(Throwable e) {
      this.e = e;
    }

    @Override
    public final Class<?> get() throws SQLException {
      throw new SQLException(e);
    }
  }

  protected final String name;
  protected final String driverClassSpec;
  protected final MessageFormat urlFormat;
  protected final Pattern urlPattern;

  /**
   * Null until the first getDriverClass call; afterwards it holds one of the two result kinds.
   */
  private DriverClassLoadResult driverClass;

  public SimpleAbstractJdbcType(
    String name,
    String driverClassSpec,
    MessageFormat urlFormat,
    Pattern urlPattern)
  {
    this.name = name;
    this.driverClassSpec = driverClassSpec;
    this.urlFormat = urlFormat;
    this.urlPattern = urlPattern;
  }

  /**
   * Parses the format and compiles the pattern at construction, so a malformed string fails here
   * with the exception from MessageFormat or Pattern.
   */
  public SimpleAbstractJdbcType(
    String name,
    String driverClassSpec,
    String urlFormatStr,
    String urlPatternStr)
  {
    this(
      name, driverClassSpec, new MessageFormat(urlFormatStr),
      Pattern.compile(urlPatternStr));
  }

  @Override
  public String toString() {
    return getName();
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final String getDriverClassSpec() {
    return driverClassSpec;
  }

  @Override
  public final Class<?> getDriverClass() throws SQLException {
    // After loadDriverClass returns, driverClass is set, since its only exit without assigning is
    // a rethrown OutOfMemoryError.
    loadDriverClass();
    return driverClass.get();
  }

  @Override
  public final String getJdbcUrl(GetProperty properties) {
    // The subclass supplies arguments in placeholder order: element 0 fills {0}, element 1 fills
    // {1}, and so on.
    return urlFormat.format(getUrlFormatArguments(properties));
  }

  @Override
  public final String getJdbcUrl(Object... arguments) {
    return urlFormat.format(arguments);
  }

  @Override
  public final void saveProperties(String url, PutProperty props) {
    SimpleProperties.saveString(props, PROP_NAME_TYPE, name);
    SimpleProperties.saveString(props, PROP_NAME_URL, url);
    saveOtherProperties(url, props);
  }

  @Override
  public final void
    modifyScopeForEditor(String url, Scope scope, GetProperty namespace)
  {
    scope.setVariable(PROP_NAME_TYPE, name);
    scope.putBooleanProperty("supportsCredentials", supportsCredentials());
    scope.putBooleanProperty("requiresCredentials", requiresCredentials());
    // The subclass receives the scope's sub-namespace named after this type, which keeps each
    // type's editor fields apart.
    modifyScopeForEditorOther(
      url, scope.getNamespace(name), namespace);
  }

  @Override
  public final void
    processForm(
      GetProperty jdbcExtFormNs, GetPutProperty jdbcExtStoreNs)
  {
    // Read before clearLocalProperties empties the store, so the placeholder password further down
    // can still restore the saved value.
    String currentPassword =
      SimpleProperties.loadLicenseEncrypted(jdbcExtStoreNs, "password");
    // Local settings are rebuilt from the form, so anything the form no longer supplies is
    // dropped.
    jdbcExtStoreNs.clearLocalProperties();
    jdbcExtStoreNs.putProperty(JdbcType.PROP_NAME_TYPE, name);
    // Type-specific fields come from the form namespace named after this type, while user and
    // password are read from the top level of the form.
    processFormImpl(jdbcExtFormNs.getNamespace(name), jdbcExtStoreNs);
    // For types without credential support nothing is written back, so stored user and password
    // stay cleared.
    if (supportsCredentials()) {
      String user = SimpleProperties.loadTrimmedOrNull(jdbcExtFormNs, "user");
      String password =
        SimpleProperties.loadString(jdbcExtFormNs, "password");
      if (requiresCredentials()) {
        // A blank user or an absent password is rejected, while an empty password string passes;
        // for example user "  " fails.
        if (StringUtils.isBlank(user) || password == null) {
          throw new ConfigurationException(
            this + " JDBC connections require credentials.");
        }
      }
      // A missing user removes the stored user and, if a password was stored, overwrites it with
      // an encrypted null.
      if (user == null) {
        jdbcExtStoreNs.removeProperty("user");
        if (currentPassword != null) {
          SimpleProperties.saveLicenseEncrypted(jdbcExtStoreNs, "password", null);
        }
      } else {
        String passwordConfirm =
          SimpleProperties.loadString(jdbcExtFormNs, "password_confirm");
        // Two nulls count as equal, so an omitted password with an omitted confirmation passes.
        if (!Objects.equals(password, passwordConfirm)) {
          throw new ConfigurationException("Passwords don't match.");
        }
        SimpleProperties.saveString(jdbcExtStoreNs, "user", user);
        // The placeholder value means the stored password is kept.
        if ("xxXXxxXXxx".equals(password)) {
          password = currentPassword;
        }
        SimpleProperties.saveLicenseEncrypted(jdbcExtStoreNs, "password", password);
      }
    }
  }

  @Override
  public final boolean matches(String jdbcUrl) {
    // Matcher.matches needs the whole URL to fit the pattern, not just a prefix or substring.
    Matcher matcher = urlPattern.matcher(jdbcUrl);
    if (matcher.matches()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Must return values in the order of the URL format's placeholders.
   */
  protected abstract Object[] getUrlFormatArguments(GetProperty properties);

  protected abstract void saveOtherProperties(String url, PutProperty props);

  protected abstract void
    modifyScopeForEditorOther(
      String url, GetPutProperty typeNs, GetProperty namespace);

  protected final String format(Object... arguments) {
    return urlFormat.format(arguments);
  }

  protected final List<String> getVariableParts(String jdbcUrl) {
    Matcher matcher = urlPattern.matcher(jdbcUrl);
    if (matcher.matches()) {
      List<String> builder = new ArrayList<>();
      final int groupCount = matcher.groupCount();
      for (int i = 1; i <= groupCount; i++) {
        String part = matcher.group(i);
        builder.add(part);
      }
      return Collections.unmodifiableList(builder);
    } else {
      return ImmutableList.of();
    }
  }

  protected abstract void
    processFormImpl(
      GetProperty jdbcExtFormNs, GetPutProperty jdbcExtStoreNs);

  private final void loadDriverClass() {
    if (driverClass == null) {
      try {
        driverClass =
          new SuccessfulDriverClassLoadResult(
            JdbcUtil.loadDriverClass(driverClassSpec));
      } catch (OutOfMemoryError e) {
        throw e;
      } catch (Throwable e) {
        driverClass = new FailedDriverClassLoadResult(e);
      }
    }
  }

}
