/*
 * Converts legacy journal settings in the server property store into generated journal
 * configuration files, then removes the legacy properties. migrateIfNecessary creates a
 * short-lived instance and runs two passes in a fixed order. The knowndbs pass writes one
 * file-journal config per listed path, plus the curdb path. The JDBC pass writes one
 * database-journal config from the main and slide connection properties. Both passes share the
 * lazily built template factory, the template field (each pass resets it before generating files)
 * and the newCurdbSet flag, which the JDBC pass reads so it does not replace a curdb set by the
 * first pass.
 */
package core.traction.util.bootstrap;

import com.bralatix.sdk.CannotInitializeException;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.props.SimplePropertyNameMapper;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.PropertiesUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.admin.JournalInfo;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.DbList;
import tsi.admin.ServerAdmin;
import tsi.admin.TsiDbFileJournalInfo;
import tsi.config.AbstractTsiDbJournalConfig;
import tsi.config.Configuration_;
import tsi.config.FileTemplateFactory_;
import tsi.config.FileTemplate_;
import tsi.config.SpecialConfigurationProperty;
import tsi.config.TsiDbFileJournalConfig;
import tsi.sdk.admin.AdminRecord_;
import tsi.util.Crypt;

/**
 *
 * This class detects if the Traction.properties file contains a knowndbs and/or
 * the JDBC connection settings, and creates the corresponding TractionDB journal
 * configuration files.
 *
 */
public final class DbListMigration {
  private static final String SERVER_PROPERTY_NAME_KNOWNDBS = "knowndbs";

  /**
   * Set by each pass before any file is generated; getTemplateData reads its name, so it must be
   * assigned before createTsiDbJournalConfig or createDbJournalConfig runs.
   */
  private FileTemplate_ template;

  private FileTemplateFactory_ templateFactory_;

  /**
   * True only when the knowndbs pass created a config for the curdb path and stored it as curdb;
   * the JDBC pass then leaves curdb alone.
   */
  private boolean newCurdbSet = false;

  /**
   * A SettingsChangeException from either commit is wrapped as CannotInitializeException, so a
   * failed migration aborts initialization instead of being ignored.
   */
  public static final void migrateIfNecessary() throws CannotInitializeException {
    final DbListMigration instance = new DbListMigration();
    try {
      instance.testAndMigrate();
    } catch (SettingsChangeException e) {
      throw new CannotInitializeException("DB list migration failed", e);
    }
  }

  private DbListMigration() {}

  private final void testAndMigrate() throws SettingsChangeException {
    // Order matters: the knowndbs pass must run first so newCurdbSet is final before the JDBC pass
    // decides whether its config becomes curdb.
    testAndMigrateKnownDbs();
    testAndMigrateJdbcConnectionProps();
  }

  /**
   * Created on first use and reused by both passes within the same instance.
   */
  private final FileTemplateFactory_ templateFactory() {
    if (templateFactory_ == null) {
      templateFactory_ = FileTemplateFactory_.createInstance("config");
    }
    return templateFactory_;
  }

  private final void testAndMigrateKnownDbs() throws SettingsChangeException {
    // check whether there is a knowndbs property in the server properties
    PropStore serverProps = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());
    // A LinkedHashSet keeps the listed order and drops repeated paths, so each distinct path gets
    // exactly one config file.
    Set<String> knownDbPaths = new LinkedHashSet<String>();
    SimpleProperties.loadList(serverProps, SERVER_PROPERTY_NAME_KNOWNDBS, knownDbPaths, 1);
    // With no knowndbs entries nothing is changed, curdb keeps its old value and newCurdbSet stays
    // false.
    if (knownDbPaths.isEmpty()) {
      return;
    }

    // the current journal path is migrated along with the known ones
    String currentJournalPath = SimpleProperties.loadString(serverProps, "curdb", "");
    // When curdb already appears in knowndbs, the set ignores the second add; otherwise the
    // current journal gets its own config as well.
    if (!currentJournalPath.isEmpty()) {
      knownDbPaths.add(currentJournalPath);
    }

    Debug.err.println("Creating journal config files for knowndbs property in Traction.properties...");
    this.template = templateFactory().getTemplate(DbList.JOURNAL_TEMPLATE_DIRECTORY, DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH, "existing_file");

    // create a journal config for each path
    String curDbConfigName = null;
    // Configs are created for every path, but only the one for the curdb path is remembered. For
    // example, knowndbs=/a,/b with curdb=/b yields two files, and curdb becomes the name of the
    // file made for /b; if writing that file fails, the name stays null.
    for (String path : knownDbPaths) {
      String configName = createTsiDbJournalConfig(path);
      if (configName != null && currentJournalPath.equals(path)) {
        curDbConfigName = configName;
      }
    }

    this.newCurdbSet = (curDbConfigName != null);
    if (this.newCurdbSet) {
      Debug.err.println("Setting curdb=" + curDbConfigName);
    } else if (!currentJournalPath.isEmpty()) {
      Debug.err.println("Removing curdb=" + currentJournalPath);
    }

    // knowndbs is saved as null, and curdb is saved as the new config name or as null when none
    // was made for it; nothing is persisted until the commit below, which throws on error.
    SimpleProperties.saveString(serverProps,SERVER_PROPERTY_NAME_KNOWNDBS, null);
    SimpleProperties.saveString(serverProps, "curdb", curDbConfigName);

    // commit changes
    serverProps.commitChangesWithExceptionOnError(AdminRecord_.createInstance());
  }

  /**
   * The in-memory config holds only the path and is inspected to derive a display name. The file
   * is then written and its name minus extension is returned, or null on a write failure. A failed
   * Journal.db load is only logged, and getDisplayName falls back.
   */
  private final String createTsiDbJournalConfig(String path) {
    Properties rawProps = new Properties();
    rawProps.put("path", path);

    // The generated file's name, without extension, becomes the config name that curdb refers to.
    String configFilePath = this.template.getNextGeneratedFilePath(DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH);
    File configFile = new File(configFilePath);
    Configuration_ config = new Configuration_(configFile.getName(), rawProps);
    TsiDbFileJournalConfig journalConfig = TsiDbFileJournalConfig.forMigration(config);
    TsiDbFileJournalInfo journalInfo = TsiDbFileJournalInfo.createInstance(journalConfig, JournalInfo.Mode.INSPECTION);
    try {
      journalInfo.loadJournalInfo();
    }
    catch (IOException e) {
      Debug.logError(e, "Unable to load Journal.db for journal " + path);
    }
    final String displayName = getDisplayName(journalInfo);
    if (displayName != null) {
      // Added to rawProps so the display name also appears in the template data written to the
      // file header.
      rawProps.put("display_name", displayName);
    }
    if (writeTsiDbConfigFile(configFile, journalInfo, journalConfig, getTemplateData(rawProps), displayName)) {
      Debug.logImportantInfo("Successfully created new journal config file "
              + configFile.getPath()
              + " for path "
              + journalInfo.getSuppliedPath()
      );
      return JavaFileUtil.stripExtension(configFile.getName());
    }
    Debug.logImportantInfo("FAILED to create new journal config file"
            + " for path "
            + journalInfo.getSuppliedPath()
    );
    return null;
  }

  /**
   * Writes the header, the TsiDbFileJournalConfig class line, an optional display name and the
   * supplied path. It returns false only when an IOException is caught, and the finally block
   * closes the writer on every path.
   */
  private final boolean writeTsiDbConfigFile(File configFile, TsiDbFileJournalInfo journalInfo, AbstractTsiDbJournalConfig journalConfig, String templateData, String displayName) {
    PrintWriter out = null;
    try {
      // open new file for writing
      out = JavaFileUtil.getBufferedUtf8PrintWriter(configFile);
      writeBasicData(out, templateData, TsiDbFileJournalConfig.class.getName(), displayName);
      writeLocationProperty(out, journalInfo);
      out.flush();
      out.close();
    }
    catch (IOException e) {
      Debug.logError(e, "Unexpected error encountered while generating the journal configuration file for " + journalConfig.toString());
      return false;
    }
    finally {
      IOUtil.close(out);
    }
    return true;
  }

  /**
   * Both the main and the slide connection need a URL and a user; if either pair is incomplete,
   * the pass returns without writing a file or changing any property.
   */
  private final void testAndMigrateJdbcConnectionProps() throws SettingsChangeException {
    final PropStore serverProps = ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());

    String url = serverProps.getProperty("jdbc_url");
    String user = serverProps.getProperty("jdbc_user");
    if (url == null || user == null) {
      // can't do it without at least a URL and username
      return;
    }
    String slideUrl = serverProps.getProperty("jdbc_slide_url");
    String slideUser = serverProps.getProperty("jdbc_slide_user");
    if (slideUrl == null || slideUser == null) {
      // can't do it without at least a URL and username
      return;
    }

    Debug.err.println("Creating journal config file from jdbc connection properties in Traction.properties...");

    String driver = serverProps.getProperty("jdbc_driver");
    String password  = SimpleProperties.loadLicenseEncrypted(serverProps, "jdbc_password", null);
    String slideDriver = serverProps.getProperty("jdbc_slide_driver");
    String slidePassword = SimpleProperties.loadLicenseEncrypted(serverProps, "jdbc_slide_password", null);

    // The template is reset to the database variant so the header records this template's name
    // rather than the one from the knowndbs pass.
    this.template = templateFactory().getTemplate(DbList.JOURNAL_TEMPLATE_DIRECTORY, DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH, "existing_db");
    String configName = createDbJournalConfig(url, driver, user, password, slideUrl, slideDriver, slideUser, slidePassword);
    // The JDBC properties are removed only when the config file was written; on failure they stay
    // in the store unchanged and nothing is committed.
    if (configName != null) {
      SimpleProperties.saveString(serverProps, jdbcNs(null, "url"), null);
      SimpleProperties.saveString(serverProps, jdbcNs(null, "driver"), null);
      SimpleProperties.saveString(serverProps, jdbcNs(null, "user"), null);
      SimpleProperties.saveString(serverProps, jdbcNs(null, "password"), null);
      SimpleProperties.saveString(serverProps, jdbcNs(null, "password_encrypted"), null);
      SimpleProperties.saveString(serverProps, jdbcNs("slide", "url"), null);
      SimpleProperties.saveString(serverProps, jdbcNs("slide", "driver"), null);
      SimpleProperties.saveString(serverProps, jdbcNs("slide", "user"), null);
      SimpleProperties.saveString(serverProps, jdbcNs("slide", "password"), null);
      SimpleProperties.saveString(serverProps, jdbcNs("slide", "password_encrypted"), null);
      // Keeps a curdb chosen by the knowndbs pass. Only when that pass set none does the new
      // database config become current.
      if (!this.newCurdbSet) {
        Debug.err.println("Setting curdb=" + configName);
        SimpleProperties.saveString(serverProps, "curdb", configName);
      }
      // commit changes
      serverProps.commitChangesWithExceptionOnError(AdminRecord_.createInstance());
    }
  }

  /**
   * Passwords are stored only in license-encrypted form, both in rawProps (the header data) and in
   * the written properties; the plain values are not written to the file.
   */
  private final String createDbJournalConfig(String url, String driver, String user, String password, String slideUrl, String slideDriver, String slideUser, String slidePassword) {
    Properties rawProps = new Properties();
    final String passwordEncrypted = storePropsAndGetEncryptedPassword(rawProps, null, url, driver, user, password);
    final String slidePasswordEncrypted = storePropsAndGetEncryptedPassword(rawProps, "slide", slideUrl, slideDriver, slideUser, slidePassword);
    String configFilePath = this.template.getNextGeneratedFilePath(DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH);
    File configFile = new File(configFilePath);

    if (writeDbConfigFile(configFile, getTemplateData(rawProps), url, driver, user, passwordEncrypted, slideUrl, slideDriver, slideUser, slidePasswordEncrypted)) {
      Debug.err.println("Successfully created new journal config file "
              + configFile.getPath()
              + " for "
              + url
              + " (as "
              + user
              + ") ");
      return JavaFileUtil.stripExtension(configFile.getName());
    }
    Debug.err.println("FAILED to create new journal config file" + " for " + url + " (as " + user + ")");
    return null;
  }

  /**
   * url and user must be non-null, because Properties rejects null values; the caller guarantees
   * this through its earlier checks. driver and password are optional and are added only when
   * present. The return value is the encrypted password, or null when there is none.
   */
  private final String storePropsAndGetEncryptedPassword(Properties rawProps, String subSpace, String url, String driver, String user, String password) {
    rawProps.put(jdbcNs(subSpace, "url"), url);
    rawProps.put(jdbcNs(subSpace, "user"), user);
    if (driver != null) {
      rawProps.put(jdbcNs(subSpace, "driver"), driver);
    }
    final String passwordEncrypted;
    if (password != null) {
      passwordEncrypted = Crypt.license_encrypt(password);
      rawProps.put(jdbcNs(subSpace, "password_encrypted"), passwordEncrypted);
    }
    else {
      passwordEncrypted = null;
    }
    return passwordEncrypted;
  }

  /**
   * Uses the DbJournalConfig class name and no display name, and writes the main section before
   * the slide section.
   */
  private final boolean writeDbConfigFile(File configFile, String templateData, String url, String driver, String user, String passwordEncrypted, String slideUrl, String slideDriver, String slideUser, String slidePasswordEncrypted) {
    PrintWriter out = null;
    try {
      // open new file for writing
      out = JavaFileUtil.getBufferedUtf8PrintWriter(configFile);
      writeBasicData(out, templateData, "tsi.config.DbJournalConfig", null);
      writeConnectionProperties(out, null, url, driver, user, passwordEncrypted);
      writeConnectionProperties(out, "slide", slideUrl, slideDriver, slideUser, slidePasswordEncrypted);
      out.flush();
      out.close();
      // PrintWriter does not throw IOException on write failures, so checkError after close is how
      // a failed write is detected here.
      if (out.checkError()) {
        Debug.err.println("Error encountered while writing the journal configuration file " + configFile.getPath());
        return false;
      }
    }
    catch (IOException e) {
      Debug.logError(e, "Unexpected error encountered while generating the journal configuration for an RDB journal at " + url);
      return false;
    }
    finally {
      IOUtil.close(out);
    }
    return true;
  }

  /**
   * Each value is encoded as a properties-file string, and the tracking keys __et and __template
   * are added. The normal metadata properties are then stripped, and the map is rendered as a
   * pretty string for the file header.
   */
  private final String getTemplateData(Properties saveValues) {
    HashMap<String, String> data = new HashMap<String,String>();
    for (Map.Entry<Object, Object> entry : saveValues.entrySet()) {
      Object valObj = entry.getValue();
      if (valObj == null) {
        continue;
      }
      String val = PropertiesUtil.encodeForPropertiesFile(valObj.toString(), false);
      String key = String.valueOf(entry.getKey());
      data.put(key, val);
    }

    // set the internal tracking/debugging info
    data.put("__et", "properties");
    data.put("__template", template.getName());

    SpecialConfigurationProperty.removeNormalMetaDataProperties(data);

    return NativeTypeConversion.map2string(data, true /* pretty */);
  }

  /**
   * The template data is wrapped in {{ and }} on a comment line, so it stays out of the properties
   * themselves.
   */
  private final void writeBasicData(PrintWriter out, String templateData, String classSpec, String displayName) throws IOException {
    out.println("# This journal configuration file was automatically generated by DbListMigration.");
    out.println("#");
    out.println("#");
    out.println("# Custom data:");
    out.print("# {{");
    out.print(templateData);
    out.println("}}");
    out.println();
    out.print("class=");
    out.println(classSpec);
    out.println();

    // A null or whitespace-only display name leaves out the display_name line entirely.
    if (!StringUtils.isBlank(displayName)) {
      out.print("display_name");
      out.print('=');
      out.println(displayName);
      out.println();
    }
    IOUtil.flush(out);
  }

  private final void writeLocationProperty(PrintWriter out, TsiDbFileJournalInfo journalInfo) throws IOException {
    out.print("path=");
    out.println(journalInfo.getSuppliedPath());
    IOUtil.flush(out);
  }

  /**
   * The url and user lines are always written, while driver and password_encrypted appear only
   * when non-null; blank lines separate the groups.
   */
  private final void writeConnectionProperties(PrintWriter out, String subSpace, String url, String driver, String user, String passwordEncrypted) throws IOException {
    out.print(jdbcNs(subSpace, "url") + "=");
    out.println(url);
    if (driver != null) {
      out.print(jdbcNs(subSpace, "driver") + "=");
      out.println(driver);
    }
    out.println();
    out.print(jdbcNs(subSpace, "user") + "=");
    out.println(user);
    if (passwordEncrypted != null) {
      out.print(jdbcNs(subSpace, "password_encrypted") + "=");
      out.println(passwordEncrypted);
    }
    out.println();
    IOUtil.flush(out);
  }

  /**
   * With a null subSpace the key falls under jdbc alone, as used for the main connection, and with
   * "slide" it falls under the slide sub-namespace.
   */
  private static final String jdbcNs(String subSpace, String name) {
    return SimplePropertyNameMapper.ns("jdbc", SimplePropertyNameMapper.ns(subSpace, name));
  }

  /**
   * Returns the display name stored in the journal's creation details, falling back to the journal directory name.
   *
   * @param journalInfo
   * @return
   */
  private static final String getDisplayName(TsiDbFileJournalInfo journalInfo) {
    // Any exception while reading the creation details, including a null details object, is
    // swallowed. A blank stored name also falls through to the directory name, so one unreadable
    // journal does not stop the migration.
    try {
      final JournalInfo.CreationDetails details = journalInfo.getCreationDetails();
      final String displayName = details.getDisplayName();
      if (!StringUtils.isBlank(displayName)) {
        return displayName;
      }

    }
    catch (Exception e) {
      // ignore
    }
    return journalInfo.getDirectory().getName();
  }

}
