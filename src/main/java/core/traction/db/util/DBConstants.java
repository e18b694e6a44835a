package core.traction.db.util;

import com.bralatix.sdk.db.JdbcUtil;

/**
 * Names of the JPA (EclipseLink) connection properties and of the journal settings for the WebDAV
 * (Slide) store database.
 */
public final class DBConstants {
  private DBConstants() {
  }

  /** The persistence unit of the journal entities. */
  public static final String DEFAULT_JPA_PU_VAL = "traction";

  /** The journal database is Oracle unless the journal says otherwise. */
  public static final String DEFAULT_JPA_DRIVER_VAL = JdbcUtil.JDBC_DRIVER_CLASS_SPEC_ORACLE;

  public static final String JPA_DRIVER_PROP = "eclipselink.jdbc.driver";
  public static final String JPA_URL_PROP = "eclipselink.jdbc.url";
  public static final String JPA_USER_PROP = "eclipselink.jdbc.user";
  public static final String JPA_PASSWORD_PROP = "eclipselink.jdbc.password";
  public static final String JPA_SESSIONNAME_PROP = "eclipselink.session-name";

  public static final String SLIDE_DRIVER_PROP = "jdbc_slide_driver";
  public static final String SLIDE_URL_PROP = "jdbc_slide_url";
  public static final String SLIDE_USER_PROP = "jdbc_slide_user";
  public static final String SLIDE_PASSWORD_PROP = "jdbc_slide_password";
}
