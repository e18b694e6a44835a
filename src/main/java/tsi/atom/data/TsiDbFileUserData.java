package tsi.atom.data;

import com.google.common.cache.CacheLoader;
import com.bralatix.sdk.props.GetProperty;

import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import tsi.TsiDbUserInfo;
import tsi.admin.AdminRecord;
import tsi.admin.TsiDbFileJournalInfo;
import tsi.journal.servio;

public final class TsiDbFileUserData extends TsiDbUserData {

	@Override
	public final boolean hasModifiableProperties() {
		return true;
	}

	//-------------------------------------------------------------------------------
	//--  Cache Loader
	//-------------------------------------------------------------------------------

	public static final TsiDbFileUserData createInstanceForNewJournal(
			int id, String name, TsiDbFileJournalInfo journalInfo)
					throws IOException {
		// Loads the user file from the given journal rather than the current one, for use while
		// that journal is being set up.
		return new TsiDbFileUserData(id, name,
				UserPropertiesFile.getInstance(id, name, journalInfo));
	}

	public static final TsiDbFileUserData createInstanceForCurrentJournal(int id, String name) throws IOException {
		return new TsiDbFileUserData(id, name,
				UserPropertiesFile.getInstance(id, name));
	}

	/**
	 * Create standard named users loaded from {@linkplain UserPropertiesFile}.
	 */
	private static final CacheLoader<Integer, TsiDbUserData> TSIDB_FILE_CACHE_LOADER = new TsiDbUserDataCacheLoader<TsiDbFileUserData>(){
		@Override
		protected final TsiDbFileUserData loadNamedUser(int id, String name) throws IOException {
			// Named users are loaded from the current journal's properties file.
			return createInstanceForCurrentJournal(id, name);
		}
	};

	public static final CacheLoader<Integer, TsiDbUserData> getCacheLoader() {
		return TSIDB_FILE_CACHE_LOADER;
	}

	//-------------------------------------------------------------------------------
	//--  Instance
	//-------------------------------------------------------------------------------

	private volatile String displayName;
	private final UserPropertiesFile props;

	private TsiDbFileUserData(int id, String name, UserPropertiesFile props) throws IOException {
		super(id, name);
		this.props = props;
		// Taken after props is assigned, since getDisplayName reads from the properties.
		this.displayName = super.getDisplayName();
	}

	@Override
	public final GetProperty getProperties() {
		return props.getProperties();
	}

	@Override
	protected final void writeChanges(NewUserRecord record, TsiDbUserInfo ui,
			AdminRecord adminRec) throws IOException {
		// The cached name is refreshed only when the file really changed and longname was among
		// the changes.
		boolean hadChanges = props.saveChanges(record.settings, record.newUser.name);

		// Detect a change to longname and update the
		// cached display name when the properties file has updated
		if(hadChanges && record.settings.containsKey("longname")) {
			onChangeDisplayName();
		}
	}

	@Override
	protected final void writeChanges(UserSettingsChangeRecord record,
			TsiDbUserInfo ui, AdminRecord adminRec,
			boolean coreJournaledChanges) throws IOException {
		boolean hadChanges = props.saveChanges(record.settingsChanges, record.target.name);

		// Journaled changes write the record and then an empty attribute table to the admin
		// buffer.
		if(coreJournaledChanges) {
			writeRecordToJournal(ui, adminRec, false);
			writeNoJournaledAttrs(adminRec);
		}

		// Detect a change to longname and update the
		// cached display name when the properties file has updated
		if(hadChanges && record.settingsChanges.containsKey("longname")) {
			onChangeDisplayName();
		}
	}

	private static final void writeNoJournaledAttrs(AdminRecord adminRec) {
		// An empty table is written so no settings attributes are stored in the journal record.
		servio.writeAttributes(adminRec.getBuffer(), new Hashtable<String, String>());
	}

	/**
	 * Returns true if the user properties file exists.
	 */
	final boolean exists() {
		return this.props.exists();
	}

	/**
	 * For use during migration to a new database.  This writes the properties
	 * to the user file.
	 */
	final void saveForMigration(Map<String, String> allProps, String userName) throws IOException {
		// The returned change flag is ignored, so the cached display name is not refreshed here.
		this.props.saveChanges(allProps, userName);
	}

	/**
	 * Update the cached display name after a change to longname.
	 */
	private final void onChangeDisplayName() {
		this.displayName = super.getDisplayName();
	}

	@Override
	public final String getDisplayName() {
		// This value is only updated when the user settings are changed,
		// so the lookup isn't repeated every time it is requested.
		return this.displayName;
	}

}
