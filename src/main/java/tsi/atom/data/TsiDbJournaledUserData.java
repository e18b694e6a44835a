/*
 * User data whose property reads go through a cache to the user's userinfo. Each read of the
 * cache's underlying source calls TsiDbUserData.getUserinfo(id) again. One shared cache loader
 * builds instances from an id and name. Both writeChanges overloads copy the record's settings
 * into the given userinfo with copyToPutProperty, then write that userinfo to the journal through
 * the admin record.
 */
package tsi.atom.data;

import com.google.common.cache.CacheLoader;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyCache;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.NewUserRecord;
import core.traction.journal.record.UserSettingsChangeRecord;

import java.io.IOException;
import java.util.function.Supplier;

import tsi.TsiDbUserInfo;
import tsi.admin.AdminRecord;

/** User data whose properties are read from the user's userinfo, with a property cache on top. */
@Deprecated
public final class TsiDbJournaledUserData extends TsiDbUserData {
 	/**
 	 * A single loader instance, built once, is returned by every getCacheLoader call. It only
 	 * supplies loadNamedUser and constructs the user from the id and name it is given.
 	 */
 	private static final CacheLoader<Integer, TsiDbUserData> TSIDB_JOURNAL_USER_CACHE_LOADER =
 			new TsiDbUserDataCacheLoader<TsiDbJournaledUserData>() {
 		@Override
		protected final TsiDbJournaledUserData loadNamedUser(int id, String name) throws IOException {
 			return new TsiDbJournaledUserData(id, name);
		}
 	};

 	public static final CacheLoader<Integer, TsiDbUserData> getCacheLoader() {
 		return TSIDB_JOURNAL_USER_CACHE_LOADER;
 	}

 	/** Creates the property cache for a user instance. */
 	private static final PropertyCache createCache(final int forId, final String forName) {
 		Debug.logInfo(Debug.props, "Creating Property cache for TsiDbJournaledUserData (" +
 				forId + ":" + forName + ").");
 		// Each user instance gets its own cache, made with the validating-on-read variant rather
 		// than the plain createInstance.
 		return PropertyCache.createInstanceValidatingOnRead();
 	}

 	/** Supplier implementation for retrieving the properties of this user. */
 	private final Supplier<GetProperty> propsProvider = new Supplier<GetProperty>() {
 		@Override
 		public final String toString() {
 			return "TsiDbJournaledUserData (" + getName() + "/" + String.valueOf(getId()) + ")";
 		}

 		@Override
 		public final GetProperty get() {
 			// The userinfo is fetched anew on every get, so the forwarding wrapper in propsRaw
 			// always reads the current userinfo for this id instead of one held from construction
 			// time.
 			return TsiDbUserData.getUserinfo(id);
 		}
 	};

 	/* Raw (cacheless) properties for the user (using userinfo Supplier-based implementation). */
 	private final GetProperty propsRaw = DynamicForwardingGetProperty.wrap(propsProvider);

 	/* The user's properties with a K/V cache between callers and the raw properties. */
 	private final GetProperty propsWithCache;

//	---------------------------------------------------------------------------
//	CLASS - Constructors
//	---------------------------------------------------------------------------

	public TsiDbJournaledUserData(int id, String name) {
    	super(id, name);

    	// This is set in the constructor, not where the field is declared, because createCache
    	// needs the id and name parameters. It can use propsRaw because field initializers run
    	// after super and before this line.
    	propsWithCache = propsRaw.withCache(createCache(id, name));
  	}

//	---------------------------------------------------------------------------
//	ABSTRACT - Overriden method implementations
//	---------------------------------------------------------------------------

	@Override
	public final boolean hasModifiableProperties() {
		return true;
	}

	@Override
	public final GetProperty getProperties() {
		return propsWithCache;
	}

//	---------------------------------------------------------------------------
//	ABSTRACT - Helper method implementations
//	---------------------------------------------------------------------------

	@Override
	protected final void writeChanges(final NewUserRecord record, final TsiDbUserInfo ui, final AdminRecord adminRec) throws IOException {
		// The settings are copied into the userinfo first, so the journal write that follows gets
		// the userinfo with them already applied.
		copyToPutProperty(record.settings, ui);
		writeRecordToJournal(ui, adminRec, true);
	}

	@Override
	protected final void writeChanges(final UserSettingsChangeRecord record, final TsiDbUserInfo ui, final AdminRecord adminRec, boolean corePropertiesUpdated) throws IOException {
		boolean propsUpdated = copyToPutProperty(record.settingsChanges, ui);
		if (!corePropertiesUpdated && propsUpdated) {
			corePropertiesUpdated = true;
		}
		writeRecordToJournal(ui, adminRec, true);
	}
}
