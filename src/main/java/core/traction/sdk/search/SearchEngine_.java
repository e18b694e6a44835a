package core.traction.sdk.search;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.config.SearchFactory;
import com.bralatix.sdk.search.BatchManager;
import com.bralatix.sdk.search.DocumentTracker;
import com.bralatix.sdk.search.DocumentTrackerOperations;
import com.bralatix.sdk.search.DocumentType;
import com.bralatix.sdk.search.SearchConfig;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.search.SearchQuery;

import core.traction.Engine;
import core.traction.sdk.search.unified.admin.SearchEngineSetupPage;
import core.traction.sdk.search.unified.admin.SettingTypeSearchSource;
import core.traction.sdk.search.unified.admin.ViewAdminObjects;

import org.apache.commons.lang3.StringUtils;

import tsi.config.AdminViewPage;
import tsi.sdk.settings.AdminPageTracker;

/**
 * An abstract class encapsulating data and functionality common to all
 * SearchEngine implementations.
 */
public abstract class SearchEngine_<S extends SearchConnector, C extends SearchConfig>
		extends SearchEngine {

	/** if the wrapper uses a startup daemon, the property to hold its name */
	public static final String PROP_NAME_DAEMON_NAME = "daemon_name";

	/** if the wrapper uses an initialized listener, the property to hold its name */
	public static final String PROP_NAME_LISTENER_NAME = "listener_name";

	/**
	 * Admin objects for setting search. They read the engine's page tracker at call time, so they
	 * see the value set during registration.
	 */
	private final class SearchEngineAdminObjects extends ViewAdminObjects {

		private SearchEngineAdminObjects(SettingTypeSearchSource source) {
			super(source);
		}

		@Override
		protected final AdminPageTracker<AdminViewPage> getAdminPageTracker() {
			// Null if the engine had no setup page or did not register.
			return SearchEngine_.this.adminPageTracker;
		}
	}

	/** The immutable components of the search engine.  These are set after
	 * the constructor has completed, and checking initialization status is
	 * done via this object at runtime.
	 */
	private static final class Components<X extends SearchConnector, Y extends SearchConfig> {

		private final Y config;
		private final X connector;

		/** the tracker of the documents tracked by this search engine */
		private final DocumentTracker tracker;

		private Components(Y config, X connector, DocumentTracker tracker) {
			this.config = config;
			this.connector = connector;
			this.tracker = tracker;
		}
	}

    /** initialized lazily outside super constructor  */
    private Components<S,C> components = null;

    /**
	 * the admin view page for this engine's settings
	 * This is set once during initialization (not in the constructor) and used
	 * thereafter so take care when changing this so it remains thread safe
	 */
	private volatile AdminPageTracker<AdminViewPage> adminPageTracker;

	/**
	 * @param config the search engine configuration
	 */
	protected SearchEngine_(Configuration config) {
		// Fails construction if any of these properties is missing or blank.
		super(config);

		getRequiredNonBlankProperty(config, "view_type");
		getRequiredNonBlankProperty(config, "view_display_name");
		getRequiredNonBlankProperty(config, "errors");
		getRequiredNonBlankProperty(config, "tracker");
	}

	@Override
	public final void init(SearchFactory factory, DocumentTracker tracker) {
		// The components must exist before registration, because building the setup page reads the
		// engine config.
		initComponents(createSearchConfiguration(), createSearchConnector(), tracker);

		/* and now we have a config that lets us initialize for setting search  */
		if (mayBeUsed()) {
			registerForSettingSearch();
		}
	}

	@Override
	public final S getSearchConnector() {
		return getComponents().connector;
	}

	@Override
	public final C getSearchConfig() {
		return getComponents().config;
	}

	@Override
	public final synchronized boolean checkInitQ() {
		// Same as components != null. It is synchronized so it sees the assignment made in
		// initComponents.
		if (components == null) {
			return false;
		}
		return true;
	}

	/**
	 * Registers this search engine's setup page for setting search, if it
	 * has one.
	 *
	 * @see com.bralatix.sdk.search.SearchEngine#registerForSettingSearch()
	 */
	@Override
	protected final void registerForSettingSearch() {

		// A null page means the engine has no setup page. adminPageTracker then stays null.
		final SearchEngineSetupPage searchEngineSetupPage = SearchEngineSetupPage.fromSearchEngineConfig(this);
		if (searchEngineSetupPage == null) {
			return;
		}

		// The volatile write publishes the fully populated tracker to readers on other threads.
		this.adminPageTracker = AdminPageTracker.createInstance();
		this.adminPageTracker.addPage(searchEngineSetupPage, searchEngineSetupPage);
	}

	public final ViewAdminObjects getViewAdminObjects(SettingTypeSearchSource source) {
		// Gives null before initialization, so callers must handle a null result.
		return checkInitQ() ? new SearchEngineAdminObjects(source) : null;
	}

	@Override
	public SearchEngine.LicenseReporterResult sendLicenseReportIfTime(Context ctx) {
		return licenseReporterResultForSkipped();
	}

	@Override
	public SearchEngine.LicenseReporterResult sendLicenseReport(Context ctx, String destinationAddress) {
		return licenseReporterResultForSkipped();
	}

	/**
	 * This is the {@link DocumentTrackerOperations} used by SDK
	 * {@link SearchConnector} {@link Document}s updating their entries in
	 * this {@link SearchEngine}'s {@link DocumentTracker}.
	 */
	@Override
	public final DocumentTrackerOperations
			getTrackerOperations(Context ctx) {
		return
				DocumentTrackerOperations_.getSdkInstance(ctx, this);
	}

	/**
	 * This can only be used by this instance.
	 *
	 * @return true if {@link DocumentStatus}es should be updated in this
	 * {@link SearchEngine}'s {@link DocumentTracker} instead of being published
	 * immediately to the underlying search engine, false otherwise
	 */
	@Override
	protected final boolean indexerShouldWait() {
		// Asks the shared task manager each time, so the answer follows its current setting.
		return DocumentTrackerOperations_.getInstance(this).getTaskManager()
				.getIndexerWait();
	}

	/**
	 * Helper method that supports implementing a base search that applies a
	 * project to a single {@link Document} based on its ID.
	 *
	 * @param baseQuery the query being used to build a search
	 * @param documentId the ID of the document
	 */
	protected final void applySingleProjectToSingleDocumentBaseQuery(SearchQuery<?, ?> baseQuery, String documentId) {
		// A blank id leaves the query unchanged.
		if (StringUtils.isBlank(documentId)) {
			return;
		}

		/* assure it is the projectful_id so we can extract the type & id */
		documentId = getSearchConnector().removeCollectionFromId(documentId);

		/* it should be something we know about, else we don't understand how
		 * to get it (or anything else about it) anyway
		 */
		final DocumentType documentType = DocumentType.getDocumentTypeFromDocumentId(documentId);
		// An unrecognized id type, or a project that is not valid, leaves the query's projects as
		// they were.
		if (documentType != null) {
			final Project proj =
					Engine.atoms.getProject(documentType.getProjectId(documentId));
			if (proj.isValid()) {
				baseQuery.setProjects(proj.getName());
			}
		}
	}

	/** @return a NEW search engine config */
	protected abstract C createSearchConfiguration();

	/** @return a NEW search connector */
	protected abstract S createSearchConnector();

	/**
	 * subclasses can use this when lazily initializing, or during construction
	 * if that can be done
	 */
	protected final synchronized void initComponents(C mySearchConfig, S mySearchConnector, DocumentTracker tracker) {
        // Replaces any earlier components. Synchronized to pair with getComponents and checkInitQ.
        components = new Components<S,C>(mySearchConfig, mySearchConnector, tracker);
	}

	/** @return the tracker of this search engine's components */
	@Override
	protected final DocumentTracker tracker() {
		return getComponents().tracker;
	}

	/** @return the {@link BatchManager} instance for this search engine.  DO
	 * NOT overuse this method, as each call creates a NEW instance; most, if
	 * not all, uses of this method should utilize the value that was created
	 */
	final BatchManager batches() {
		// Every call builds a new manager, so callers should hold on to the result.
		return createBatches();
	}

	private final synchronized Components<S,C> getComponents() {
		// checkInitX runs under the lock, so a caller never gets components that are only half
		// published.
		checkInitX();
		return components;
	}
}
