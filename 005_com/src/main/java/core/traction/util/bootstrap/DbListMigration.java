/*
 * Converts old-style settings in the server property store into journal configuration files.
 * migrateIfNecessary builds one instance and runs two steps in a fixed order. The first step turns
 * each path in the knowndbs list into a file-journal config. The second turns the primary and
 * "slide" JDBC connection properties into a single database-journal config. The steps share the
 * lazily built template factory, the template field (each step sets it before writing any file)
 * and the newCurdbSet flag, which the first step sets and the second reads. Each step removes the
 * properties it migrated and commits the store; if its properties are absent, it returns without
 * changes.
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
 * Helper class for migrating from the knowndbs property in Traction.properties
 * to journal configuration files.
 *
 */
public final class DbListMigration {

	/**
	 * Used both as the property key read and removed and in the progress message.
	 */
	private static final String SERVER_PROPERTY_NAME_KNOWNDBS = "knowndbs";

	/**
	 * Set by each migration step before it creates config files; the create methods use it for the
	 * next generated file path and the template name, so they must not run before it is assigned.
	 */
	private FileTemplate_ template;
	private FileTemplateFactory_ fileTemplateFactory;
	/**
	 * True once the knowndbs step has pointed curdb at a newly created config; the JDBC step then
	 * leaves curdb alone instead of overwriting it.
	 */
	private boolean newCurdbSet = false;

	/**
	 * Wraps a failed property commit in CannotInitializeException. When none of the old properties
	 * are present, nothing is written or committed.
	 */
	public static final void migrateIfNecessary() throws CannotInitializeException
	{
		DbListMigration instance = new DbListMigration();
		try {
		    instance.testAndMigrate();
		}
		catch (SettingsChangeException e) {
			throw new CannotInitializeException("DB list migration failed", e);
		}
	}

	private DbListMigration() {
	}

	/**
	 * The knowndbs step must run first, because it decides newCurdbSet, which the JDBC step needs
	 * to know whether curdb is still free to set.
	 */
	private final void testAndMigrate() throws SettingsChangeException
	{
		// Tests and migrations...
		this.testAndMigrateKnownDbs();
		this.testAndMigrateJdbcConnectionProps();
	}

	/**
	 * Created on first use and reused, so both steps take their templates from the same factory.
	 */
	private final FileTemplateFactory_ templateFactory() {
		if(fileTemplateFactory == null) {
			fileTemplateFactory = new FileTemplateFactory_();
		}
		return fileTemplateFactory;
	}

    private final void testAndMigrateKnownDbs() throws SettingsChangeException {

        /* Look for old properties no longer used in Traction.properties ...*/
        PropStore serverProps = ServerAdmin.getServerDataInterpreter()
                .getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());

        // Load old-style settings.
        Set<String> knownDbPaths = new LinkedHashSet<>();
        // The LinkedHashSet keeps list order and drops duplicate paths, so each path gets at most
        // one config file.
        SimpleProperties.loadList(serverProps, SERVER_PROPERTY_NAME_KNOWNDBS, knownDbPaths, 1);
        if (knownDbPaths.isEmpty())
            return; // no migration needed

        // Defaults to an empty string rather than null, so the isEmpty and equals checks below
        // need no null test.
        String currentJournalPath = SimpleProperties.loadString(serverProps, "curdb", "");

        // Make sure the current DB is listed.
        // Otherwise the DBs specified in the knowndbs property will be imported,
        // but the current DB may not be.
        if (!currentJournalPath.isEmpty())
            knownDbPaths.add(currentJournalPath);

        //
        // Migrate to the new style edit journal configuration files...
        //

        Debug.err.println("Creating journal config files for " + SERVER_PROPERTY_NAME_KNOWNDBS + " property in Traction.properties...");

        // File journals are generated from the "existing_file" template.
        template = templateFactory().getTemplate(DbList.JOURNAL_TEMPLATE_DIRECTORY,
                DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH, "existing_file");

        // Stays null when curdb was empty or its config file could not be written.
        String curDbConfigName = null;

        for (String path : knownDbPaths) {
            String configName = createTsiDbJournalConfig(path);
            if (configName == null)
                continue;
            // The current path was added to the set, so the loop reaches it; only an exact string
            // match marks it as current.
            if (currentJournalPath.equals(path))
                curDbConfigName = configName;
        }

        // For example, knowndbs=/a,/b with curdb=/b, where /b's file succeeds, yields a config
        // name and the flag becomes true.
        this.newCurdbSet = (curDbConfigName != null);

        if (this.newCurdbSet) {
            Debug.err.println("Setting curdb=" + curDbConfigName);
        }
        else if (!currentJournalPath.isEmpty()) {
            Debug.err.println("Removing curdb=" + currentJournalPath);
        }

        // remove old style properties
        SimpleProperties.saveString(serverProps, SERVER_PROPERTY_NAME_KNOWNDBS, null);
        // A null name removes curdb, matching the "Removing" message when the current path could
        // not be migrated.
        SimpleProperties.saveString(serverProps, "curdb", curDbConfigName);

        // Commits even when every config file failed, so knowndbs is removed either way.
        serverProps.commitChangesWithExceptionOnError(AdminRecord_.createInstance());
    }

    /**
     * Returns the new config's file name without its extension, which is the form written into
     * curdb, or null if the file could not be written.
     */
    private final String createTsiDbJournalConfig(String path)
    {
        Properties rawProps = new Properties();
        rawProps.put("path", path);

        TsiDbFileJournalConfig journalConfig = TsiDbFileJournalConfig.forMigration();
        String configFilePath = template.getNextGeneratedFilePath(DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH);
        File configFile = new File(configFilePath);

        Configuration_ config = new Configuration_(configFile.getName(), rawProps);
        journalConfig.setConfiguration(config);

        // The journal is only inspected here. A load failure is logged but not fatal; the display
        // name then falls back as getDisplayName allows.
        TsiDbFileJournalInfo journalInfo = TsiDbFileJournalInfo.createInstance(journalConfig, JournalInfo.Mode.INSPECTION);
        try {
            journalInfo.loadJournalInfo();
        } catch (IOException e) {
            Debug.logError(e, "Unable to load Journal.db for journal " + path);
        }

        String displayName = getDisplayName(journalInfo);
        if (displayName != null)
            rawProps.put("display_name", displayName);

        // Built after display_name is added, so the template data in the file header includes it.
        String templateData = this.getTemplateData(rawProps);

        if (writeTsiDbConfigFile(configFile, journalInfo, journalConfig, templateData, displayName)) {
            Debug.logImportantInfo("Successfully created new journal config file "+configFile.getPath()+" for path "+journalInfo.getSuppliedPath());
            return JavaFileUtil.stripExtension(configFile.getName());
        }
        else {
            Debug.logImportantInfo("FAILED to create new journal config file for path "+journalInfo.getSuppliedPath());
            return null;
        }
    }

    /**
     * Returns false only on IOException; the file holds the basic data followed by the path line.
     */
    private final boolean writeTsiDbConfigFile(File configFile, TsiDbFileJournalInfo journalInfo,
                                               AbstractTsiDbJournalConfig journalConfig,
                                               String templateData, String displayName)
    {
        PrintWriter out = null;
        try {
            out = JavaFileUtil.getBufferedUtf8PrintWriter(configFile);

            writeBasicData(out, templateData, TsiDbFileJournalConfig.class.getName(), displayName);
            writeLocationProperty(out, journalInfo);

            out.flush();
            out.close();
        }
        catch (IOException e) {
            Debug.logError(e, "Unexpected error encountered while generating the journal configuration file for "+journalConfig.toString());
            return false;
        }
        finally {
            // Closes the writer even when an exception skipped the close above.
            IOUtil.close(out);
        }

        return true;
    }

    /**
     * Migrates only when the primary and the "slide" URL and user are all present; driver and
     * password are optional.
     */
    private final void testAndMigrateJdbcConnectionProps() throws SettingsChangeException
    {
        // Load old style DB connection data from properties to check for migration.
        // ...Don't modify in-memory System properties here...

        PropStore serverProps = ServerAdmin.getServerDataInterpreter()
                .getPropStoreForReadWrite(BootstrapUtil.getSuperUserContext());

        String url = serverProps.getProperty("jdbc_url");
        String user = serverProps.getProperty("jdbc_user");
        if (url == null || user == null)
            return; // no migration needed

        String slideUrl = serverProps.getProperty("jdbc_slide_url");
        String slideUser = serverProps.getProperty("jdbc_slide_user");
        if (slideUrl == null || slideUser == null)
            return; // no migration needed

        //
        // Migrate to the new style edit journal configuration files...
        //

        Debug.err.println("Creating journal config file from jdbc connection properties in Traction.properties...");

        String driver = serverProps.getProperty("jdbc_driver");
        // Password values are decoded here and re-encrypted by storePropsAndGetEncryptedPassword
        // before they are written.
        String password = SimpleProperties.loadLicenseEncrypted(serverProps, "jdbc_password", null);

        String slideDriver = serverProps.getProperty("jdbc_slide_driver");
        String slidePassword = SimpleProperties.loadLicenseEncrypted(serverProps, "jdbc_slide_password", null);

        // Database journals use the "existing_db" template.
        template = templateFactory().getTemplate(DbList.JOURNAL_TEMPLATE_DIRECTORY,
                DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH, "existing_db");

        String configName = createDbJournalConfig(url, driver, user, password,
                slideUrl, slideDriver, slideUser, slidePassword);

        // The old properties are removed only after the file was written, so a failed attempt
        // leaves them in place for the next startup.
        if (configName != null) {
            //remove old style properties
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
            
            // The knowndbs step takes precedence: curdb points at the JDBC config only if the
            // first step did not set one.
            if (!newCurdbSet) {
            	Debug.err.println("Setting curdb=" + configName);
                SimpleProperties.saveString(serverProps, "curdb", configName);
            }

            serverProps.commitChangesWithExceptionOnError(AdminRecord_.createInstance());
        }
    }

    private final String createDbJournalConfig(String url, String driver, String user, String password,
                                               String slideUrl, String slideDriver, String slideUser, String slidePassword)
    {
        Properties rawProps = new Properties();
        // Both connections go into the same rawProps; the null subspace is used for the primary
        // connection and "slide" for the second.
        String passwordEncrypted = storePropsAndGetEncryptedPassword(rawProps, null, url, driver, user, password);
        String slidePasswordEncrypted = storePropsAndGetEncryptedPassword(rawProps, "slide", slideUrl, slideDriver, slideUser, slidePassword);

        // Each call takes the next generated path, so every migrated journal gets its own file.
        String configFilePath = template.getNextGeneratedFilePath(DbList.JOURNAL_CONFIGURATION_DIRECTORY_PATH);
        File configFile = new File(configFilePath);

        String templateData = getTemplateData(rawProps);

        if (writeDbConfigFile(configFile, templateData, url, driver, user, passwordEncrypted,
                                slideUrl, slideDriver, slideUser, slidePasswordEncrypted))
        {
            Debug.err.println("Successfully created new journal config file "+configFile.getPath()+" for "+url+" (as "+user+") ");
            return JavaFileUtil.stripExtension(configFile.getName());
        }
        else {
            Debug.err.println("FAILED to create new journal config file for "+url+" (as "+user+")");
            return null;
        }
    }

    /**
     * Fills rawProps with url and user, plus driver if given, and returns the encrypted password,
     * or null when there is none. The encrypted value is stored under password_encrypted rather
     * than the plain password.
     */
    private final String storePropsAndGetEncryptedPassword(Properties rawProps, String subSpace, String url, String driver,
                                                           String user, String password)
    {
        rawProps.put(jdbcNs(subSpace, "url"), url);
        rawProps.put(jdbcNs(subSpace, "user"), user);
        if (driver != null)
            rawProps.put(jdbcNs(subSpace, "driver"), driver);

        String passwordEncrypted;
        if (password == null) {
            passwordEncrypted = null;
        }
        else {
            passwordEncrypted = Crypt.license_encrypt(password);
            rawProps.put(jdbcNs(subSpace, "password_encrypted"), passwordEncrypted);
        }
        return passwordEncrypted;
    }

    private final boolean writeDbConfigFile(File configFile, String templateData, String url, String driver,
                                            String user, String passwordEncrypted, String slideUrl,
                                            String slideDriver, String slideUser, String slidePasswordEncrypted)
    {
        PrintWriter out = null;
        try {
            out = JavaFileUtil.getBufferedUtf8PrintWriter(configFile);

            // The class is given as a string, and no display name is written for database
            // journals.
            writeBasicData(out, templateData, "tsi.config.DbJournalConfig", null);
            writeConnectionProperties(out, null, url, driver, user, passwordEncrypted);
            writeConnectionProperties(out, "slide", slideUrl, slideDriver, slideUser, slidePasswordEncrypted);

            out.flush();
            out.close();
            // PrintWriter swallows write errors, so checkError is the only way a failed write
            // reaches the caller here.
            if (out.checkError()) {
                Debug.err.println("Error encountered while writing the journal configuration file "+configFile.getPath());
                return false;
            }
        }
        catch (IOException e) {
            Debug.logError(e, "Unexpected error encountered while generating the journal configuration for an RDB journal at "+url);
            return false;
        }
        finally {
            IOUtil.close(out);
        }

        return true;
    }

    /**
     * Turns the collected raw values into a single string for the generated file's header. Each
     * value is encoded for a properties file, then the template type and name markers are added.
     * Normal metadata properties are removed before the map is serialized.
     */
    private final String getTemplateData(Properties saveValues)
    {
        HashMap<String, String> data = new HashMap<>();

        for (Map.Entry<Object, Object> entry : saveValues.entrySet()) {

            Object valObj = entry.getValue();
            if (valObj == null) {
                continue;
            }

            String val = PropertiesUtil.encodeForPropertiesFile(valObj.toString(), false);
            String key = String.valueOf(entry.getKey());

            data.put(key, val);
        }

        // Marks the data as coming from a properties-style template and records which template
        // produced it.
        data.put("__et", "properties");
        data.put("__template", template.getName());

        SpecialConfigurationProperty.removeNormalMetaDataProperties(data);

        return NativeTypeConversion.map2string(data, true);
    }

    /**
     * Writes the generated-file comment, the template data between {{ and }} on a comment line,
     * and the class line. display_name is added only when it is not blank.
     */
    private final void writeBasicData(PrintWriter out, String templateData, String classSpec,
                                      String displayName) throws IOException
    {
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

        if (!StringUtils.isBlank(displayName)) {
            out.print("display_name");
            out.print('=');
            out.println(displayName);
            out.println();
        }
        IOUtil.flush(out);
    }

    /**
     * Writes the path as the journal info reports it, which is the same value used in the success
     * and failure messages.
     */
    private final void writeLocationProperty(PrintWriter out, TsiDbFileJournalInfo journalInfo) throws IOException
    {
        out.print("path=");
        out.println(journalInfo.getSuppliedPath());
        IOUtil.flush(out);
    }

    /**
     * Writes one connection's url, optional driver, user and optional encrypted password under the
     * jdbcNs keys for the given subspace. Blank lines separate these groups.
     */
    private final void writeConnectionProperties(PrintWriter out, String subSpace, String url, String driver,
                                                 String user, String passwordEncrypted) throws IOException
    {
        out.print(jdbcNs(subSpace, "url") + '=');
        out.println(url);
        if (driver != null) {
            out.print(jdbcNs(subSpace, "driver") + '=');
            out.println(driver);
        }

        out.println();
        out.print(jdbcNs(subSpace, "user") + '=');
        out.println(user);

        if (passwordEncrypted != null) {
            out.print(jdbcNs(subSpace, "password_encrypted") + '=');
            out.println(passwordEncrypted);
        }
        out.println();

        IOUtil.flush(out);
    }

    /**
     * Nests the subspace under "jdbc"; callers pass null for the primary connection and "slide"
     * for the second one, so the same helper builds both sets of keys.
     */
    private final static String jdbcNs(String subSpace, String name)
    {
        return SimplePropertyNameMapper.ns("jdbc", SimplePropertyNameMapper.ns(subSpace, name));
    }

    /**
     * Prefers the display name from the journal's creation details. If that is blank, or reading
     * it throws (for example after a failed load), it falls back to the name of the journal's
     * directory.
     */
    private final static String getDisplayName(TsiDbFileJournalInfo journalInfo)
    {
        try {
            JournalInfo.CreationDetails details = journalInfo.getCreationDetails();
            String displayName = details.getDisplayName();
            if (!StringUtils.isBlank(displayName))
                return displayName;
        }
        catch (Exception e) {
            // ignore
        }

        return journalInfo.getDirectory().getName();
    }
}
