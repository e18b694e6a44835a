/*
 * Defines a kind of database connection: its driver class, the JDBC URL it builds and recognizes,
 * SQL type names and an installation check query, and how its settings are saved, shown in an
 * editor scope and read back from a form. Static helpers validate address, port, path and SID
 * input by throwing ConfigurationException, and write the per-field editor variables.
 */
package com.bralatix.sdk.db;

import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public interface JdbcType {

  /**
   * The two MessageFormat placeholders take the tables-list table and column names; the looked-up
   * value is bound later through the single statement parameter.
   */
  public static final String SQL_isInstalledFormat =
    "select count(*) TABCOUNT from {0} where {1} = ?";

  static final String PROP_NAME_TYPE = "type";
  static final String PROP_NAME_URL = "url";

  static final String PROP_NAME_DRIVER = "driver";

  public static final String JOURNAL_PROP_NAME_REMOTE_PATH = "remotepath";
  public static final String JOURNAL_PROP_NAME_LOCAL_PATH = "localpath";

  public static final String PROP_NAME_ADDRESS = "address";
  public static final String PROP_NAME_PORT = "port";
  public static final String PROP_NAME_SID = "sid";
  public static final String PROP_NAME_PATH = "path";

  public static void checkAddressX(String address) {
    if (StringUtils.isBlank(address)) {
      throw new ConfigurationException(
        i18n.core("jdbc_error_message_no_address"));
    }
  }
  /**
   * Only negative numbers are rejected; zero passes.
   */
  public static void checkPortNumberX(int portNumber) {
    if (portNumber < 0) {
      throw new ConfigurationException(
        i18n.core("jdbc_error_message_no_port"));
    }
  }
  public static void checkPathX(String path) {
    if (StringUtils.isBlank(path)) {
      throw new ConfigurationException(i18n.core("jdbc_error_message_no_path"));
    }
  }
  public static void checkSidX(String sid) {
    if (StringUtils.isBlank(sid)) {
      throw new ConfigurationException(i18n.core("jdbc_error_message_no_sid"));
    }
  }

  /**
   * Uses the field name also as the property name checked for an explicit value.
   */
  public static void setEditorFieldVariables(
    GetPutProperty typeNsScope, String fieldName, Object fieldValue,
    GetProperty namespace)
  {
    setEditorFieldVariables(typeNsScope, fieldName, fieldValue, namespace,
                            fieldName);
  }

  /**
   * Stores the value as a string (null stays null) plus a boolean "<fieldName>_use_default" that
   * is true when namespace lacks propName. Example: field "port", value 5432, property absent
   * gives port = "5432" and port_use_default = true.
   */
  public static void setEditorFieldVariables(
    GetPutProperty typeNsScope, String fieldName, Object fieldValue,
    GetProperty namespace, String propName)
  {
    SimpleProperties.saveString(typeNsScope, fieldName,
                                Objects.toString(fieldValue, null));
    SimpleProperties.saveBoolean(
      typeNsScope, fieldName + "_use_default", !namespace.hasProperty(
        propName));
  }

  String getName();
  String getDisplayName();
  String getDriverClassSpec();
  Class<?> getDriverClass() throws SQLException;

  String getTablesListTableName();
  String getTablesListTableColumnName();

  /**
   * Example: table TABS and column NAME give "select count(*) TABCOUNT from TABS where NAME = ?".
   */
  default String getIsInstalledPreparedStatementSql() {
    return MessageFormat.format(
      SQL_isInstalledFormat, getTablesListTableName(),
      getTablesListTableColumnName());
  }

  /**
   * The SQL type used for long columns.
   */
  String getLongColumnTypeName();
  /**
   * The SQL type used for decimal columns.
   */
  String getDecimalColumnTypeName();
  boolean supportsCredentials();
  /**
   * @return
   *         true if connections of this type require credentials.
   */
  boolean requiresCredentials();

  String getJdbcUrl(GetProperty properties);
  /**
   * The "bigint" and "long" keys both receive the long column type name, so the two aliases hold
   * the same value.
   */
  default void saveDriverSpecificProperties(PutProperty props) {
    props.putProperty("bigint", getLongColumnTypeName());
    props.putProperty("long", getLongColumnTypeName());
    props.putProperty("decimal", getDecimalColumnTypeName());
    props.putProperty("tablesListTableName", getTablesListTableName());
    props.putProperty("tablesListColumnName", getTablesListTableColumnName());
    props.putProperty(
      "isInstalledQuerySql", getIsInstalledPreparedStatementSql());
  }
  String getJdbcUrl(Object... arguments);

  String getDescription(JdbcParameters params);

  String getStatusDescription(JdbcParameters params);
  /**
   * Writes only the type name and URL; SimpleAbstractJdbcType replaces this with a final version
   * that also adds type-specific properties.
   */
  default void saveProperties(String url, PutProperty props) {
    SimpleProperties.saveString(props, PROP_NAME_TYPE, getName());
    SimpleProperties.saveString(props, PROP_NAME_URL, url);
  }
  /**
   * Puts the type name and both credential flags into the scope; SimpleAbstractJdbcType replaces
   * this with a version that also fills the type's own editor fields.
   */
  default void modifyScopeForEditor(String url, Scope scope, GetProperty namespace) {
    scope.setVariable(PROP_NAME_TYPE, getName());
    scope.putBooleanProperty("supportsCredentials", supportsCredentials());
    scope.putBooleanProperty("requiresCredentials", requiresCredentials());
  }
  void processForm(GetProperty jdbcExtFormNs, GetPutProperty jdbcExtStoreNs);
  boolean matches(String jdbcUrl);
  void checkAvailableX(JdbcParameters params) throws IOException, SQLException;
}
