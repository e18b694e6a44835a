/*
 * Keeps one process-wide registry of journal configurations read from the journal configuration
 * directory, and tracks two current journals: the one selected for the admin server, taken from
 * the server's "curdb" property, and the one this process actually opens. getInstance(ServerData)
 * builds and loads the singleton once. Later calls, and the no-argument getInstance(), return that
 * same object, which is null until the first build. Loading also fixes hasCurrent, refreshes the
 * static path cache in TsiDbFileJournalInfo and creates the logo, style and icon directories. The
 * static forOtherProcess flag must be set before loading for the process to run with no journal.
 */
package tsi.admin;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.FileUtil;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.atom.data.ServerData;
import core.traction.util.bootstrap.CannotInitializeException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import tsi.config.JournalConfig;
import tsi.config.JournalFactory;
import tsi.file.FileManager;

public class DbList {
	/**
	 * Location of the journal configurations, resolved against the mapped
	 * system directory of the global <code>Engine.config</code>.
	 */
	public static final String JOURNAL_CONFIGURATION_DIRECTORY_PATH = "settings"
		+ File.separator + "config" + File.separator + "journals";

    /**
     * Creates the directory if it is absent. Passing CannotInitializeException.class lets a
     * failure surface as the checked exception declared here.
     */
    public static final void ensureJournalConfigurationDirectoryExists()
	    throws CannotInitializeException {
		FileUtil.checkAndCreateDir(Engine.config.getMappedSystemFile(
			JOURNAL_CONFIGURATION_DIRECTORY_PATH).getPath(),
			"journal configuration location",
			CannotInitializeException.class);
    }

    public static final String NO_JOURNAL_NAME = "no journal";

    /**
     * When true at load time, this process opens NoJournalInfo whatever "curdb" names, while the
     * admin selection is still read.
     */
    public static final AtomicBoolean forOtherProcess = new AtomicBoolean(false);

    private volatile static DbList instance;

    /**
     * Snapshot of the factory's journals taken at each configuration load. reset() replaces it
     * together with journals.
     */
    private volatile List<JournalConfig> list;
    private volatile JournalInfo<?> curDbNormal;
    private volatile JournalInfo<?> curDbForProcess;
    /**
     * True only when this process opens the journal named by "curdb". It stays false for the
     * no-journal fallback and whenever forOtherProcess is set.
     */
    private volatile boolean hasCurrent;

    private volatile JournalFactory journals;

    private DbList() {
	// use getInstance
    }

    /**
     * Only the first call's serverData is used. Once the singleton exists, later arguments are
     * ignored.
     */
    public static synchronized DbList getInstance(ServerData serverData) {
        if (instance == null)
            instance = createInstance(serverData);
        return instance;
    }

    private static DbList createInstance(ServerData serverData) {
        DbList ret = new DbList();
        ret.load(serverData);
        return ret;
    }

    public static synchronized DbList getInstance() {
        return instance;
    }

    public static synchronized void reset() {
        // Rereads the configurations only. The current selections and hasCurrent keep the values
        // from the first load.
        instance.loadJournalConfigurations();
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public boolean hasCurrent() {
        return hasCurrent;
    }

    /**
	 * @return Returns a List of the current journals currently registered to
	 *         the system
	 */
    public final List<JournalInfo<?>> getKnownDbs() {
		return getKnownDbs(null);
    }

	public List<JournalInfo<?>> getKnownDbs(Set<String> typeAliases) {
		List<JournalInfo<?>> ret = new ArrayList<JournalInfo<?>>();
		for (JournalConfig<?> jc : getRegisteredConfigurations(typeAliases))
			ret.add(jc.getJournalInfo());
		return ret;
	}

	/**
	 * <b>Warning</b>: this method does not currently make a deep copy.
	 */
	public List<JournalConfig> getRegisteredConfigurations() {
		return getRegisteredConfigurations(null);
	}

	/**
	 * <b>Warning</b>: this method does not currently make a deep copy.
	 * 
	 * @param typeAliases
	 *            the allowed journal type aliases, or <code>null</code> to
	 *            include all journal types in the results
	 */
	public final synchronized List<JournalConfig> getRegisteredConfigurations(
		Set<String> typeAliases) {
	    // With null aliases, the list from journals.getJournals() is returned unfiltered.
	    // Otherwise a new list keeps the matching configurations in factory order.
	    List<JournalConfig> all = journals.getJournals();
	    if (typeAliases == null)
	        return all;
	    ArrayList<JournalConfig> selected = new ArrayList<JournalConfig>();
	    for (JournalConfig<?> jc : all)
	        if (typeAliases.contains(jc.getTypeAlias()))
	            selected.add(jc);
	    return selected;
	}

    public final synchronized JournalConfig<?> getRegisteredConfiguration(
	    String configName) {
		return journals.getJournal(configName);
    }

	public final JournalInfo<?> getJournalInfoByConfigurationName(
		String configName) {
		// The factory gives null for an unknown name, so callers get null rather than an
		// exception.
		JournalConfig<?> jc = getRegisteredConfiguration(configName);
		if (jc == null)
			return null;
		return jc.getJournalInfo();
	}

    /**
	 * @return Returns the basic journal information for the journal currently
	 *         selected as the current in the admin server
	 */
	public final JournalInfo<?> getCurrentSelected() {
        return curDbNormal;
    }

    /**
	 * @return Returns the basic journal information for the journal currently
	 *         opened by this server
	 */
	public final JournalInfo<?> getCurrent() {
        return curDbForProcess;
    }

    public synchronized String getCurrentDisplayName() {
        // Shows NO_JOURNAL_NAME whenever hasCurrent is false, even when under forOtherProcess the
        // admin selection curDbNormal names a real journal.
        if (hasCurrent())
            return curDbNormal.getDisplayName();
        return NO_JOURNAL_NAME;
    }

    private synchronized void loadJournalConfigurations() {
		journals = new JournalFactory();
		journals.init(JOURNAL_CONFIGURATION_DIRECTORY_PATH);
		list = journals.getJournals();
    }

    private synchronized void load(ServerData serverData) {
		loadJournalConfigurations();
        // Example: a curdb of "main" that matches a configuration named "main" sets curDbNormal to
        // its info. With no match or no property, curDbNormal stays null for the branches below.
        String curdbConfigName = SimpleProperties.loadString(serverData
	        .getProperties(), "curdb", null);
        if (curdbConfigName != null) {
            for (JournalConfig<?> jc : list) {
                if (curdbConfigName.equals(jc.getName())) {
                    curDbNormal = jc.getJournalInfo();
                    updateDbPathCache();
                    break;
		        }
            }
        }

        // With forOtherProcess set, the process uses NoJournalInfo, and the admin selection keeps
        // the matched journal or falls back to NoJournalInfo. Otherwise a match also becomes the
        // process journal and sets hasCurrent.
        if (forOtherProcess.get()) {
            curDbForProcess = NoJournalInfo.getInstance();

            if (curDbNormal == null)
                curDbNormal = curDbForProcess;

            hasCurrent = false;
        } else {
            if (curDbNormal == null) {
                // defaulting to no journal
                curDbNormal = curDbForProcess = NoJournalInfo.getInstance();
                hasCurrent = false;
            } else {
                curDbForProcess = curDbNormal;
                hasCurrent = true;
            }
        }

        // Runs after curDbForProcess is settled, so the cache holds the process journal when it is
        // a TsiDbFileJournalInfo and null otherwise.
        updateDbPathCache();

		// A failure to create any of these directories is reported as CannotInitializeException.
		FileUtil.checkAndCreateDir(Engine.config
			.getMappedSystemPlatformIndependentFilePath(FileManager.LOGO_DIR),
			"Logo Directory", CannotInitializeException.class);
		FileUtil.checkAndCreateDir(Engine.config
			.getMappedSystemPlatformIndependentFilePath(FileManager.STYLE_DIR),
			"Styles Directory", CannotInitializeException.class);
		FileUtil.checkAndCreateDir(Engine.config
			.getMappedSystemPlatformIndependentFilePath(FileManager.ICON_DIR),
			"Icons Directory", CannotInitializeException.class);

    }

    /**
     * Only swaps the process journal. hasCurrent, curDbNormal and the path cache keep their
     * values.
     */
    public final void forceSetCurrentJournalForProcess(
	    JournalInfo<?> journalInfo) {
        curDbForProcess = journalInfo;
    }

    private void updateDbPathCache() {
		if (curDbForProcess instanceof TsiDbFileJournalInfo)
			TsiDbFileJournalInfo
				.setDbPathCache((TsiDbFileJournalInfo) curDbForProcess);
		else
			TsiDbFileJournalInfo.setDbPathCache(null);
    }

}
