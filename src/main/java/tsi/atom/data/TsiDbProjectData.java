package tsi.atom.data;

import com.google.common.cache.CacheLoader;
import com.bralatix.sdk.props.DynamicForwardingGetProperty;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropertyCache;
import com.bralatix.sdk.util.PropertyPackerUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.meter.Meter;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.data.ProjectData;
import core.traction.journal.record.NewProjectRecord;
import core.traction.journal.record.ProjectSettingsChangeRecord;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import tsi.admin.AdminRecord;
import tsi.meta;
import tsi.projinfo;
import tsi.tsiDb;

public class TsiDbProjectData extends ProjectData {

//	---------------------------------------------------------------------------
//	CLASS - Public API
//	---------------------------------------------------------------------------

	public static final TsiDbProjectData getInstanceForNewJournal(final int projId, final String name) throws IOException {
	    return new TsiDbProjectData(projId, name);
	}

//	---------------------------------------------------------------------------
//	CACHELOADER - Public API
//	---------------------------------------------------------------------------

	protected static final CacheLoader<Integer, TsiDbProjectData> getCacheLoader() {
		return TSIDB_PROJECT_CACHE_LOADER;
	}

//	---------------------------------------------------------------------------
//	CACHELOADER - Singleton instance
//	---------------------------------------------------------------------------

	private static final CacheLoader<Integer, TsiDbProjectData> TSIDB_PROJECT_CACHE_LOADER =
			new CacheLoader<Integer, TsiDbProjectData>() {
		@Override
		public final TsiDbProjectData load(Integer id) throws Exception {
			// Negative ids are rejected before the lookup; an unknown id is rejected the same way,
			// so a failed load caches nothing.
			if (id < 0) {
				throw new IllegalArgumentException("No such project ID " + id);
			}

			// Throws IllegalStateException if tsiDb.Meta is not set.
			String name = getProjectNameForId(id);

			if (name == null) {
				throw new IllegalArgumentException("No such project ID " + id);
			}

			return new TsiDbProjectData(id, name);
		}
	};

//	---------------------------------------------------------------------------
//	CLASS - Fields
//	---------------------------------------------------------------------------

	private final MetaProjInfoAdapter adapter = new MetaProjInfoAdapter();

//	---------------------------------------------------------------------------
//	CLASS - Helper methods
//	---------------------------------------------------------------------------

	/** replace any nulls with "%NULL!" to mimic TSIDB's behavior */
	private static final Map<String, String> getFixedProps(final Map<String, String> props) {
		final Map<String, String> fixedProps = new HashMap<>();

		for (Map.Entry<String, String> pair : props.entrySet()) {
			String value = pair.getValue();
			if (value == null) {
				// A null value becomes "%NULL!" before it is stored; the value in the caller's map
				// is left as it was.
				value = "%NULL!";
			}
			fixedProps.put(pair.getKey(), value);
		}

		return fixedProps;
	}

	//-----------------------------------------------------------------------------
	// Convenience/utility methods (to hide TsiDb/tsi.meta calls)
	//-----------------------------------------------------------------------------

	/** Get the project name for the given id. */
	private static final String getProjectNameForId(int projId) {
		// finds meta with requested id, or null if we have no such meta
		if (tsiDb.Meta == null) {
			throw new IllegalStateException("tsiDb not initialized");
		}
		return tsiDb.Meta.findProjectSymbol(projId);
	}

	//-----------------------------------------------------------------------------

	/** Creates the property cache for a project instance. */
	private static final PropertyCache createCache(final int forId, final String forName) {
		if (Debug.props.enabled()) {
			Debug.logInfo(Debug.props, "Creating Property cache for " +
					TsiDbProjectData.class.getSimpleName() +
					" (" + forId + ":" + forName + ").");
		}

		return PropertyCache.createInstance();
	}

	//-----------------------------------------------------------------------------

	/** Adapter to the tsiDb.Meta accessors for this project; assumes tsiDb has been initialized.
	 * Holds a property cache over the project's projinfo properties.
	 */
	private final class MetaProjInfoAdapter {
		//-----------------------------------------------------------------------------

		/* A Supplier that retrieves the current projinfo properties. */
		private final Supplier<GetProperty> propsProvider = new Supplier<GetProperty>() {
			@Override
			public final String toString() {
				// Reads name and id from the enclosing ProjectData at call time.
				return "MetaProjInfoAdapter (" + getName() + "/" + String.valueOf(getId()) + ")";
			}

			@Override
			public final GetProperty get() {
				// Projinfo is fetched on every uncached read, so a new projinfo object is picked
				// up.
				return getProjinfo().getProperties();
			}
		};

	    private final GetProperty propsRaw = DynamicForwardingGetProperty.wrap(propsProvider);

		/**
		 * Field initializers run after the superclass constructor, so id and name are already set
		 * here.
		 */
		private final PropertyCache cache = createCache(id, name);
		private final GetProperty propsWithCache = propsRaw.withCache(cache);

		//-----------------------------------------------------------------------------

	    /**Convenience method (to avoid casting and '.shortValue()' cruft everywhere on an integer that is a short) */
		private final short idAsShort() {
			// The id is narrowed to a short; any id outside the short range wraps around.
			return id.shortValue();
		}

		//-----------------------------------------------------------------------------

		public final boolean isActive() {
			return tsiDb.Meta.isProjectActive(idAsShort());
		}

		//-----------------------------------------------------------------------------
		// Local metadata access
		//-----------------------------------------------------------------------------

		/** Get the raw attributes for this project. */
		private final projinfo getProjinfo() {
			return tsiDb.Meta.getProjectAttributes(idAsShort());
		}

		public final GetProperty getProperties() {
			return propsWithCache;
		}

		public final boolean pubDraftEnabled() {
			return tsiDb.Meta.isDraftPublishEnabled(idAsShort());
		}

		/** Whether the project is "read-only" (no entries). */
		private final boolean readOnly() {
			return tsiDb.Meta.isProjectReadOnly(idAsShort());
		}

		/** Whether thread view generation is disabled. */
		@Deprecated
		private final boolean viewDisabled() {
			return tsiDb.Meta.isProjectViewDisabled(idAsShort());
		}

		//-----------------------------------------------------------------------------

		/** Saves the properties, then the project info if there are flags or properties. */
		public final void saveChanges(final String name,
									  final meta.ProjFlags flags,
									  final Map<String, String> props,
									  final AdminRecord adminRec) throws IOException {
			final long meter = Meter.atomDataProjectPropsWrite.start();
			try {
				// The meter ends in finally, so failed writes are measured as well.
				saveChanges_(name, flags, props, adminRec);
			}
			finally {
				Meter.atomDataProjectPropsWrite.end(meter);
			}
		}

		private final void saveChanges_(final String name,
										final meta.ProjFlags flags,
										final Map<String, String> props,
										final AdminRecord adminRec) throws IOException {
			// Properties are written before the project info, and the project info is written only
			// when there are flags or non-empty properties.
			this.saveChanges_(props);

			if (flags != null ||
					!CollectionsUtil.isNullOrEmpty(props)) {
				// Writes the name and flags through the admin buffer; flags may be null when only
				// properties changed.
				tsiDb.Meta.setProjectInfo(adminRec.getBuffer(), name, flags);
			}
		}

		//-----------------------------------------------------------------------------

		public final void saveChanges(final Map<String, String> props) {
			long meter = Meter.atomDataProjectPropsWrite.start();
			try {
				saveChanges_(props);
			}
			finally {
				Meter.atomDataProjectPropsWrite.end(meter);
			}
		}

		private final void saveChanges_(final Map<String, String> props) {
			// A null or empty map does nothing, and no cache entries are invalidated.
			if (CollectionsUtil.isNullOrEmpty(props)) {
				return;
			}

			final Map<String, String> fixedProps = getFixedProps(props);
			String v = null;

			for (Map.Entry<String, String> pair : fixedProps.entrySet()) {
				v = pair.getValue();
				// After getFixedProps no value is null, so every value is packed for multi-line
				// storage.
				if (v != null) {
					v = PropertyPackerUtil.packMultiLineString(v);
				}
				tsiDb.Meta.setProjectProperty(id.shortValue(), pair.getKey(), v);
			}

			// Invalidates only after all writes; if a write throws, earlier keys stay cached with
			// their old values.
			cache.invalidate(fixedProps.keySet());
		}
	}

//	---------------------------------------------------------------------------
//	CLASS - Constructors
//	---------------------------------------------------------------------------

	public TsiDbProjectData(int id, String name) {
		super(id, name, null);
		// The superclass is given a null display name, and it is computed here from properties
		// instead.
		this.onChangeDisplayName();
	}

//	---------------------------------------------------------------------------
//	ABSTRACT METHOD IMPLEMENTATIONS - Public API
//	---------------------------------------------------------------------------

	@Override
	public final boolean isActive() {
		return adapter.isActive();
	}

	@Override
	public final GetProperty getProperties() {
		return adapter.getProperties();
	}

	@Override
	public final boolean isModerated() {
		return adapter.pubDraftEnabled();
	}

//	---------------------------------------------------------------------------
//	SETTINGS AND UPDATE HANDLERS - Public API
//	---------------------------------------------------------------------------

	/**
	 * Saves the settings of a new project record as project properties.
	 */
	public final void applyChanges(final NewProjectRecord record, final AdminRecord adminRec) throws IOException {
		// A null or empty settings map saves nothing and leaves the display name unchanged.
		if (CollectionsUtil.isNullOrEmpty(record.settings)) {
			return;
		}

		// Written through the admin record (the project's info) and the project's property file, as the
		// changes of an existing project are: a new project's settings are read from there at the next start.
		adapter.saveChanges(record.newProject.name, null, record.settings, adminRec);

		// refresh the display name when it was among the settings
		if (record.settings.containsKey("displayname")) {
			this.onChangeDisplayName();
		}
	}

	/**
	 * Saves the settings changes and flags of a project settings change record.
	 */
	public final void applyChanges(final ProjectSettingsChangeRecord record, final AdminRecord adminRec) throws IOException {
    	// Flags are always non-null here, so the project info is always rewritten even with no
    	// settings changes.
    	adapter.saveChanges(record.target.name, getFlags(record), record.settingsChanges, adminRec);

    	/* Same handling for displayname change than above...
    	 */
    	if (record.settingsChanges != null &&
			record.settingsChanges.containsKey("displayname")) {
    		this.onChangeDisplayName();
    	}
    }

	/**
	 * Saves the settings changes of a project settings change record without changing the project flags.
	 */
  	public final void applyShareableChanges(final ProjectSettingsChangeRecord record, final AdminRecord adminRec) throws IOException {
    	// Flags are null here, so the project info is written only if there are settings changes,
    	// and the display name is not refreshed.
    	adapter.saveChanges(record.target.name, null, record.settingsChanges, adminRec);
    }

//	---------------------------------------------------------------------------
//	PRIVATE - Helper methods
//	---------------------------------------------------------------------------

	private final meta.ProjFlags getFlags(final ProjectSettingsChangeRecord record) {
		return new meta.ProjFlags() {

	      @Override
	      public final boolean isActive() {
	        // A null status means unchanged, so the current stored state is used; getEntryEnabled
	        // follows the same rule for the read-only status.
	        if (record.newActiveStatus == null) {
	          return adapter.isActive();
	        }
	        return record.newActiveStatus;
	      }

	      @Override
	      public final boolean getViewGenerationEnabled() {
	        return !adapter.viewDisabled();
	      }

	      @Override
	      public final boolean getEntryEnabled() {
	        if (record.newReadOnlyStatus == null) {
	          return !adapter.readOnly();
	        }
	        return !record.newReadOnlyStatus;
	      }

	      @Override
	      public final boolean isModerated() {
	        // Moderation can only be turned on by a record: once enabled, a false flag keeps the
	        // current setting.
	        return record.enableModeration ||
	               adapter.pubDraftEnabled();
	      }
	    };
	}

}
