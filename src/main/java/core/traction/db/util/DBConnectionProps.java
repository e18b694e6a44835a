package core.traction.db.util;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.db.admin.DbJournalInfo;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import tsi.config.JournalConfig;

/**
 * Utilities for obtaining the JDBC connection parameters.
 */
public class DBConnectionProps {

  public DBConnectionProps() {
    super();
  }

  
  /**
   * Builds a Derby embedded URL from the "curdb" property, resolved to a canonical path with
   * "javadb_jpa" appended and create=true. Returns null when "curdb" is unset or the path cannot
   * be canonicalized. For example, curdb "data" under /srv gives
   * "jdbc:derby:/srv/data/javadb_jpa;create=true" on a system whose separator is "/".
   */
  public static String getDefaultJpaUrl(GetProperty connectionPropSource) {
    String defaultConnectionURL = null;

    String dbPath = null;
    
    dbPath = SimpleProperties.loadString(connectionPropSource, "curdb");

    //check for null file name
    if (dbPath != null) {
      try {
        // Canonicalizing removes relative segments so the URL does not depend on the working
        // directory at connect time.
        dbPath = (new File(dbPath)).getCanonicalPath();
      } catch (IOException ioe) {
        // A path that cannot be resolved is treated as if no database path was configured.
        dbPath = null;
      }
    }
    
    //now set the URL string if it is not null
    if (dbPath != null) {
      defaultConnectionURL = "jdbc:derby:" + dbPath
        + File.separator + "javadb_jpa"
        + ";create=true";
    }


    return defaultConnectionURL;
  }



  /**
   * Obtain the JDBC connection properties for this journal.  The return value
   * will contain the JDBC driver name, url, username and password set
   * appropriately.<br>
   * <br>
   * These parameters are to be used in conjunction with the JPA PersistenceUnit
   * info in order to form the correct DataSource parameters.
   *
   * @param config  the journal configuration containing the JDBC connection
   *  info.
   * @return the connection properties.  Will not return null.
   */
  public static HashMap<String, String> getConnectionProperties(JournalConfig<DbJournalInfo> config) {
    //step 1: create connection props
    assert config != null;

    // Every key is put even when its value is null, so callers see all four keys.
    HashMap<String, String> props = new HashMap<String, String>();
    GetProperty configProps = config.getConfiguration();

    props.put(DBConstants.JPA_DRIVER_PROP, configProps.getProperty("jdbc_driver"));
    props.put(DBConstants.JPA_URL_PROP, configProps.getProperty("jdbc_url"));
    props.put(DBConstants.JPA_USER_PROP, configProps.getProperty("jdbc_user"));
    // The raw jdbc_password value is passed as the fallback to the license-encrypted load.
    props.put(DBConstants.JPA_PASSWORD_PROP, SimpleProperties.loadLicenseEncrypted(configProps, "jdbc_password", configProps.getProperty("jdbc_password")));


    return props;
  }

  /**
   * Obtain the JDBC connection properties for this journal.  The return value
   * will contain the JDBC driver name, url, username and password.<br>
   * <br>
   * These parameters are to be used in conjunction with the JPA PersistenceUnit
   * info in order to form the correct DataSource parameters.
   * <br>
   * If connectionPropSource is null then this method will return null.
   * @param connectionPropSource   source for the JDBC connect parameters.
   * @return the parameters if specified, else null.
   */
  public static HashMap<String, String> getConnectionProperties(GetProperty connectionPropSource) {

    //check parameters
    HashMap<String, String> props = null;

    // A null source yields null rather than an empty map.
    if (connectionPropSource != null) {
      //now read from connection properties
      props = new HashMap<String, String>();
      readConnectionProperties(connectionPropSource, props);
    }

    return props;
  }


  /**
   * Fills props in place from the source and overwrites any existing driver, url, user or password
   * entries.
   */
  protected final static void readConnectionProperties(GetProperty connectionPropSource,
    HashMap<? super String,? super String> props) {

    //read driver name
    props.put(DBConstants.JPA_DRIVER_PROP, SimpleProperties.loadString(connectionPropSource, "jdbc_driver"));

    //read url
    String url = SimpleProperties.loadString(connectionPropSource, "jdbc_url", getDefaultJpaUrl(connectionPropSource));
    // The default URL was already given as the fallback, but an explicitly empty jdbc_url still
    // comes back as "". That case also falls back to the Derby default, which may itself be null.
    if ((url == null) || url.equals("")) {
      url = getDefaultJpaUrl(connectionPropSource);
    }
    props.put(DBConstants.JPA_URL_PROP, url);

    //read username
    String username = SimpleProperties.loadString(connectionPropSource, "jdbc_user", "");
    // The user entry is left out only when the load returns null despite the "" default.
    if (username != null) {
      props.put(DBConstants.JPA_USER_PROP, username);
    }

    //read password
    String password = SimpleProperties.loadString(connectionPropSource, "jdbc_password", "");
    // The license-encrypted form of jdbc_password is tried only when the plain load gives null.
    if (password == null) {
      password = SimpleProperties.loadLicenseEncrypted(connectionPropSource, "jdbc_password", "");
    }
    if (password != null) {
      props.put(DBConstants.JPA_PASSWORD_PROP, password);
    }

  }

}
