package core.traction.sdk.search.unified.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.unified.ScoredHit;
import com.bralatix.sdk.search.unified.ScoredHitProviders;
import com.bralatix.sdk.search.unified.SettingTypeSearchSubSource;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.AdminPage;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;
import java.util.Objects;

/**
 * Provides a common basis for sub-source implementations for the setting type
 * search source.
 *
 * @param <A> Type of the admin page objects handled by the implementation.
 */
public abstract class AbstractSettingTypeSearchSubSource<A extends AdminPage> implements SettingTypeSearchSubSource {
	
	/**
	 * Wrapper around an invocation to {@link SettingTypeSearchSubSource#addResults}.
	 * This implementation will call {@code addResults} on the provided sub-source
	 * and catch any {@link Exception} that may be thrown, logging an error
	 * so that a failing sub-source doesn't fail the entire search.
	 *
	 * @param subSource Sub-source to query.
	 * @param findContext Find context holding the query to match results against.
	 * @param type Setting type to search through.
	 * @param findDefaults Whether to search the default settings.
	 * @param results Collection for adding search results to.
	 */
	public static final void safeAddResults(final SettingTypeSearchSubSource subSource, final UnifiedSearchFindContext<AdminObject> findContext, final SettingType type, final boolean findDefaults, final Collection<? super UnifiedSearchResult<AdminObject>> results) {
		// Any Exception, including a runtime one, is logged and swallowed, so results already
		// added by the sub-source stay in the collection and the search goes on.
		try {
			subSource.addResults(findContext, type, findDefaults, results);
		}
		catch (final Exception ex) {
			Debug.logError(ex, "There was an unexpected error executing a unified search query with the setting type sub-source for " + type);
		}
	}
	
	/**
	 * Constructor for use by extending classes.
	 *
	 * @param source Instance of the setting type search source instantiating this sub-source.
	 */
	protected AbstractSettingTypeSearchSubSource(final SettingTypeSearchSource source) {
		this.source = source;
	}
	
	/**
	 * Interface providing methods for creating an admin object
	 * located on an admin page.
	 *
	 * @param <A> Type of the admin page.
	 */
	protected interface PageAdminObjectProvider<A extends AdminPage> {
		
		/**
		 * Method invoked by {@link AbstractSettingTypeSearchSubSource} instances
		 * to obtain a locator for a setting. The returned instance will be used
		 * to build a search result.
		 *
		 * @param type Type of the setting.
		 * @param setting Setting to create a locator for.
		 * @return Locator for the provided setting, or null if it should be omitted from the search results.
		 */
		public abstract SettingTypeSearchSource.LocatedAdminObject<Setting> get(final SettingType type, final Setting setting);
		
		/**
		 * Method invoked by {@link AbstractSettingTypeSearchSubSource} instances
		 * to obtain a locator for a control. The returned instance will be used
		 * to build a search result.
		 *
		 * @param type Type of the control.
		 * @param control Control to create a locator for.
		 * @return Locator for the provided control, or null if it should be omitted from the search results.
		 */
		public abstract SettingTypeSearchSource.LocatedAdminObject<AdminControl> get(final SettingType type, final AdminControl control);
		
		/**
		 * Method invoked by {@link AbstractSettingTypeSearchSubSource} instances
		 * to obtain a locator for a collection. The returned instance will be used
		 * to build a search result.
		 *
		 * @param type Type of the collection.
		 * @param collection Collection to create a locator for.
		 * @return Locator for the provided collection, or null if it should be omitted from the search results.
		 */
		public abstract SettingTypeSearchSource.LocatedAdminObject<AdminObjectCollection> get(final SettingType type, final AdminObjectCollection collection);
		
		/**
		 * Method invoked by {@link AbstractSettingTypeSearchSubSource} instances
		 * to obtain a locator for a page. The returned instance will be used
		 * to build a search result.
		 *
		 * @param type Type of the page.
		 * @param page Page to create a locator for.
		 * @return Locator for the provided page, or null if it should be omitted from the search results.
		 */
		public abstract SettingTypeSearchSource.LocatedAdminObject<A> get(final SettingType type, final A page);
	}
	
	/**
	 * Minimal implementation of the {@link PageAdminObjectProvider} that
	 * stores an implementation of {@link SettingTypeSearchSource.TargetKey}.
	 *
	 * @param <A> Type of the admin pages.
	 */
	protected abstract static class ProviderWithKey<A extends AdminPage> implements PageAdminObjectProvider<A> {
		
		/**
		 * Implementation of {@link SettingTypeSearchSource.TargetKey} for the provider instance.
		 */
		protected final SettingTypeSearchSource.TargetKey key;
		
		/**
		 * Protected constructor for use by extending implementations.
		 *
		 * @param key Implementation of {@link SettingTypeSearchSource.TargetKey} for the provider instance.
		 */
		protected ProviderWithKey(final SettingTypeSearchSource.TargetKey key) {
			this.key = key;
		}
	}
	
	/**
	 * Implementation of the {@link SettingTypeSearchSource.LocatedAdminObject} interface that provides
	 * the location the admin object resides in. Provides an {@link AdminPage}
	 * and {@link SettingTypeSearchSource.TargetKey} for accessing the admin object's setting location.
	 * Provides implementations for most other methods in the interface using
	 * fields provided to the constructor.
	 *
	 * @param <A> Type of the setting location's admin page.
	 * @param <T> Type of the admin object.
	 */
	protected abstract static class AbstractPageAdminObject<A extends AdminPage,T extends AdminObject> implements SettingTypeSearchSource.LocatedAdminObject<T> {
		
		/**
		 * Scope variable name for the location display name.
		 */
		private final static String VAR_SETTING_LOCATION_DISPLAYNAME = "setting.location.displayname";
		
		/**
		 * Admin page containing the admin object.
		 */
		protected final A adminPage;
		/**
		 * Implementation of {@link SettingTypeSearchSource.TargetKey} providing the key of the setting location.
		 */
		protected final SettingTypeSearchSource.TargetKey key;
		/**
		 * Container alias of the setting location.
		 */
		protected final String containerAlias;
		/**
		 * Setting type searched.
		 */
		protected final SettingType type;
		/**
		 * Admin object found on the admin page.
		 */
		protected final T adminObject;
		
		/**
		 * Protected constructor for use by extending implementations.
		 */
		protected AbstractPageAdminObject(final A adminPage, final SettingTypeSearchSource.TargetKey key, final String containerAlias, final SettingType type, final T adminObject) {
			// A null page is rejected because the URL, equality, hash code and location display
			// name all read from it.
			if (adminPage == null) {
				throw new IllegalArgumentException("An admin page is required for the admin object " + adminObject + " scoped to " + key);
			}
			this.adminPage = adminPage;
			this.key = key;
			this.containerAlias = containerAlias;
			this.type = type;
			this.adminObject = adminObject;
		}
		
		@Override
		public String getUrl(final Context context, final TractionUrlGenerator urlgen) {
			// The URL is built by the page from the location key, the container alias and the
			// object.
			return adminPage.getUrlForAdminObject(context, urlgen, key.getValue(), containerAlias, adminObject);
		}
		
		@Override
		public final T getObject() {
			return adminObject;
		}

		@Override
		public final SettingType getType() {
			return type;
		}

		@Override
		public final String toString() {
			StringBuilder ret = new StringBuilder();
			ret.append(adminPage);
			
			ret.append(" > ");
			// Example output: "page > name (alias/user) [key]".
			ret.append(adminObject.getName());
			
			ret.append(" (");
			ret.append(containerAlias);
			ret.append("/");
			ret.append(type.getName());
			ret.append(") [");
			ret.append(key.toString());
			ret.append("]");
			
			return ret.toString();
		}

		@Override
		public final String getName() {
			return adminObject.getName();
		}

		@Override
		public final String getDisplayName() {
			return adminObject.getDisplayName();
		}
		
		@Override
		public boolean equals(final Object other) {
			// Admin objects are compared by name, not by identity, so two instances with the same
			// name at the same location are equal.
			if (other instanceof AbstractPageAdminObject<?,?>) {
				AbstractPageAdminObject<?,?> otherHPObject = (AbstractPageAdminObject<?,?>) other;
				return adminPage.equals(otherHPObject.adminPage) &&
						key.equals(otherHPObject.key) &&
						containerAlias.equals(otherHPObject.containerAlias) &&
						adminObject.getName().equals(otherHPObject.adminObject.getName()) &&
						type.equals(otherHPObject.type);
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// The hash uses the admin object itself while equals compares only its name; equal
			// objects hash alike only if the admin object's hash follows its name.
			return Objects.hash(adminPage, key, containerAlias, adminObject, type);
		}

		/**
		 * Returns the location display name from the admin page providing the location.
		 *
		 * @return Location display name from the page, which may be null.
		 */
		public final String getLocationDisplayName() {
			return adminPage.getLocationDisplayName();
		}

		@Override
		public void modifyScopeForSearchResultRendering(final Scope scope) {
			AdminObject.BasicProperties props = AdminObject.BasicProperties.fromObject(adminObject);
			scope.setVariable("setting.name", props.getName());
			scope.setVariable("setting.label", props.getLabel());
			scope.setVariable("setting.description", props.getDescription());
			scope.setVariable("setting.tip", props.getTip());
			// A null location display name is set as the variable value as is.
			scope.setVariable(VAR_SETTING_LOCATION_DISPLAYNAME, getLocationDisplayName());
		}
	}
	
	/**
	 * Instance of the setting type search source instantiating this sub-source.
	 */
	protected final SettingTypeSearchSource source;
	
	/**
	 * Internal implementation of {@link SettingTypeSearchSubSource#addResults} that provides
	 * arguments to implementing classes that otherwise could not be passed through a cleanly defined interface.
	 *
	 * @param findContext Find context holding the query to match search results against.
	 * @param type Setting type to search through within the managed setting target.
	 * @param findDefaults Whether to search the default settings; only supported for the "user" and "project" setting types.
	 * @param results Collection for adding the search results to.
	 * @param provider Provider for creating locator instances of the matched admin objects.
	 * @param defaultProvider Provider for creating locator instances of the matched settings when searching defaults.
	 */
	protected void addResults(final UnifiedSearchFindContext<AdminObject> findContext, final SettingType type, final boolean findDefaults, final Collection<? super UnifiedSearchResult<AdminObject>> results, final PageAdminObjectProvider<A> provider, final PageAdminObjectProvider<A> defaultProvider) {
		// Defaults are only searched for the user and project setting types
		if (findDefaults && !(type.getName().equals("user") || type.getName().equals("project"))) {
			return;
		}
		
		findContext.getQuery();
		UnifiedSearchResult<AdminObject> result;
		
		// Search settings
		for (final Setting setting : getSettings(type)) {
			if (setting.shouldOmitFromSearchResults()) {
				continue;
			}
			
			// Match based on setting properties
			if (findDefaults) {
				// Default settings get their score boosted by -1, so a default ranks below a
				// matching setting of the same score and a default scoring 1 is dropped.
				result = getMatchingResult(type, setting, findContext, defaultProvider, -1, false);
			}
			else {
				result = getMatchingResult(type, setting, findContext, provider, 0, false);
			}
			if (result != null) {
				results.add(result);
			}
		}
		// With defaults, controls, collections and pages are never searched.
		if (findDefaults) {
			// Only settings are searched for defaults
			return;
		}
		
		// Search direct controls
		for (final AdminControl control : getControls(type)) {
			if (control.shouldOmitFromSearchResults()) {
				continue;
			}
			
			result = getMatchingResult(type, control, findContext, provider, false);
			if (result != null) {
				results.add(result);
			}
		}
		
		// Search direct collections
		for (final AdminObjectCollection collection : getCollections(type)) {
			if (collection.shouldOmitFromSearchResults()) {
				continue;
			}

			result = getMatchingResult(type, collection, findContext, provider, false);
			if (result != null) {
				results.add(result);
			}
		}
		
		// Search direct admin pages
		for (final A page : getPages(type)) {
			if (page.shouldOmitFromSearchResults()) {
				continue;
			}
			
			result = getMatchingResult(type, page, findContext, provider, false);
			if (result != null) {
				results.add(result);
			}
		}
	}

	/**
	 * Internal implementation of {@link SettingTypeSearchSubSource#createSyntheticResult} that provides
	 * arguments to implementing classes that otherwise could not be passed through a cleanly defined interface.
	 *
	 * @param query Query to create a scored hit for.
	 * @param sourceQueryProps Source query properties associated to the provided query.
	 * @param type Setting type to search through within the managed setting target.
	 * @param object Admin object to create a search result for.
	 * @param provider Provider for creating locator instances of the admin objects.
	 * @param defaultProvider Provider for creating locator instances of the default settings.
	 * @return Synthetic search result for the provided object.
	 * @throws IllegalArgumentException If no provider locates any object of the setting type.
	 */
	protected final UnifiedSearchResult<? extends AdminObject> createSyntheticResult(final UnifiedSearchQuery query, final GetProperty sourceQueryProps, final SettingType type, final AdminObject object, final PageAdminObjectProvider<A> provider, final PageAdminObjectProvider<A> defaultProvider) {
		final ScoredHit hit = ScoredHitProviders.getScoredHit(query, sourceQueryProps, object);
		UnifiedSearchResult<AdminObject> result;
		
		// Each setting is tried with the page provider first and then the default provider; the
		// first non-null result wins.
		for (final Setting setting : getSettings(type)) {
			// Create result using the page location for synthetic object
			result = getMatchingResult(type, setting, provider, false, hit);
			if (result != null) {
				return result;
			}
			
			// Create result using the default provider for synthetic object
			result = getMatchingResult(type, setting, defaultProvider, false, hit);
			if (result != null) {
				return result;
			}
		}

		for (final AdminControl control : getControls(type)) {
			// Settings are not checked for omission here, while controls, collections and pages
			// are.
			if (control.shouldOmitFromSearchResults()) {
				continue;
			}
			
			// Create result using the page location for synthetic object
			result = getMatchingResult(type, control, provider, false, hit);
			if (result != null) {
				return result;
			}
		}
		
		for (final AdminObjectCollection collection : getCollections(type)) {
			if (collection.shouldOmitFromSearchResults()) {
				continue;
			}
			
			// Create result using the page location for synthetic object
			result = getMatchingResult(type, collection, provider, false, hit);
			if (result != null) {
				return result;
			}
		}
		
		for (final A page : getPages(type)) {
			if (page.shouldOmitFromSearchResults()) {
				continue;
			}
			
			// Create result using the page location for synthetic object
			result = getMatchingResult(type, page, provider, false, hit);
			if (result != null) {
				return result;
			}
		}

		// Thrown when no provider locates any object of the type or the hit scores zero or less.
		throw new IllegalArgumentException(String.valueOf(object));
	}

	/**
	 * Internal implementation of {@link SettingTypeSearchSubSource#createResult} that provides
	 * arguments to implementing classes that otherwise could not be passed through a cleanly defined interface.
	 *
	 * @param findContext Find context holding the query to match search results against.
	 * @param type Setting type to search through within the managed setting target.
	 * @param findDefaults Whether to search the default settings; only supported for the "user" and "project" setting types.
	 * @param object Admin object to create a search result for.
	 * @param provider Provider for creating locator instances of the admin objects.
	 * @param defaultProvider Provider for creating locator instances of the settings when searching defaults.
	 * @return Search result for the provided object.
	 * @throws IllegalArgumentException If the provided admin object is of an unsupported kind or its page isn't found for the setting type.
	 * @throws UnsupportedOperationException If defaults are requested for an unsupported setting type or a non-setting object.
	 */
	protected final UnifiedSearchResult<? extends AdminObject> createResult(final UnifiedSearchFindContext<AdminObject> findContext, final SettingType type, final boolean findDefaults, final AdminObject object, final PageAdminObjectProvider<A> provider, final PageAdminObjectProvider<A> defaultProvider) {
		Objects.requireNonNull(findContext, "UnifiedSearchFindContext");
		Objects.requireNonNull(object, "AdminObject");
		
		// Defaults are only supported for the user and project setting types
		if (findDefaults && !(type.getName().equals("user") || type.getName().equals("project"))) {
			throw new UnsupportedOperationException();
		}
		
		if (object instanceof Setting) {
			final Setting setting = (Setting) object;
			// Match based on setting properties
			if (findDefaults) {
				// Force is true, so the result is built whatever the score; it may still be null
				// when the provider omits the setting.
				return getMatchingResult(type, setting, findContext, defaultProvider, -1, true);
			}
			else {
				return getMatchingResult(type, setting, findContext, provider, 0, true);
			}
		}

		// Only settings are supported for defaults
		if (findDefaults) {
			throw new UnsupportedOperationException();
		}
		else if (object instanceof AdminControl) {
			return getMatchingResult(type, (AdminControl) object, findContext, provider, true);
		}
		else if (object instanceof AdminObjectCollection) {
			return getMatchingResult(type, (AdminObjectCollection) object, findContext, provider, true);
		}
		else if (object instanceof AdminPage) {
			AdminPage p = (AdminPage) object;
			// Pages are matched with equals against the type's pages so the result uses the page
			// instance that type provides.
			for (final A page : getPages(type)) {
				if (p.equals(page)) {
					return getMatchingResult(type, page, findContext, provider, true);
				}
			}
			throw new IllegalArgumentException("Can't locate page " + p + " in " + type + ".");
		}
		else {
			throw new IllegalArgumentException(String.valueOf(object));
		}
	}
	
	/**
	 * Method that returns an iterable over the admin {@link Setting} objects provided by the page
	 * for the specified setting type.
	 *
	 * @param type Setting type to get settings for.
	 * @return Iterable over the setting objects, which may be empty.
	 */
	protected abstract Iterable<? extends Setting> getSettings(final SettingType type);
	
	/**
	 * Method that returns an iterable over the admin {@link AdminControl} objects provided by the page
	 * for the specified setting type.
	 *
	 * @param type Setting type to get controls for.
	 * @return Iterable over the admin control objects, which may be empty.
	 */
	protected abstract Iterable<? extends AdminControl> getControls(final SettingType type);
	
	/**
	 * Method that returns an iterable over the top-level admin {@link AdminObjectCollection} objects
	 * provided by the page for the specified setting type.
	 *
	 * @param type Setting type to get collections for.
	 * @return Iterable over the admin setting collection objects, which may be empty.
	 */
	protected abstract Iterable<? extends AdminObjectCollection> getCollections(final SettingType type);
	
	/**
	 * Method that returns an iterable over the top-level admin {@link AdminPage} objects
	 * provided by the page for the specified setting type.
	 *
	 * @param type Setting type to get pages for.
	 * @return Iterable over the admin page objects, which may be empty.
	 */
	protected abstract Iterable<? extends A> getPages(final SettingType type);
	
	/**
	 * Creates a matching search result for the undecorated setting object for the specified setting type.
	 */
	private final UnifiedSearchResult<AdminObject> getMatchingResult(final SettingType type, final Setting setting, final UnifiedSearchFindContext<AdminObject> findContext, final PageAdminObjectProvider<A> provider, final int boost, final boolean force) {
		// The boost is added through withBoostedScore before the positive-score check, so a boost
		// of -1 can drop a hit that scored 1.
		final ScoredHit scoredHit = findContext.createScoredHit(setting).withBoostedScore(boost);
		return getMatchingResult(type, setting, provider, force, scoredHit);
	}
	
	/**
	 * Creates a matching search result for the undecorated control object for the specified setting type.
	 */
	private final UnifiedSearchResult<AdminObject> getMatchingResult(final SettingType type, final AdminControl control, final UnifiedSearchFindContext<AdminObject> findContext, final PageAdminObjectProvider<A> provider, final boolean force) {
		final ScoredHit scoredHit = findContext.createScoredHit(control);
		return getMatchingResult(type, control, provider, force, scoredHit);
	}
	
	/**
	 * Creates a matching search result for the undecorated collection object for the specified setting type.
	 */
	private final UnifiedSearchResult<AdminObject> getMatchingResult(final SettingType type, final AdminObjectCollection collection, final UnifiedSearchFindContext<AdminObject> findContext, final PageAdminObjectProvider<A> provider, final boolean force) {
		final ScoredHit scoredHit = findContext.createScoredHit(collection);
		// With force false, a score of zero or less means no result; force builds one regardless
		// of score.
		if (!force && scoredHit.getScore() <= 0) {
			return null;
		}
		
		return createResult(provider, type, collection, scoredHit);
	}
	
	/**
	 * Creates a matching search result for the undecorated page object for the specified setting type.
	 */
	private final UnifiedSearchResult<AdminObject> getMatchingResult(final SettingType type, final A page, final UnifiedSearchFindContext<AdminObject> findContext, final PageAdminObjectProvider<A> provider, final boolean force) {
		final ScoredHit scoredHit = findContext.createScoredHit(page);
		return getMatchingResult(type, page, provider, force, scoredHit);
	}
	
	/**
	 * Creates a matching search result for the undecorated setting object for the specified setting type.
	 */
	private final UnifiedSearchResult<AdminObject> getMatchingResult(final SettingType type, final Setting setting, final PageAdminObjectProvider<A> provider, final boolean force, final ScoredHit scoredHit) {
		if (!force && scoredHit.getScore() <= 0) {
			return null;
		}
		
		return createResult(provider, type, setting, scoredHit);
	}
	
	/**
	 * Creates a matching search result for the undecorated control object for the specified setting type.
	 */
	private final UnifiedSearchResult<AdminObject> getMatchingResult(final SettingType type, final AdminControl control, final PageAdminObjectProvider<A> provider, final boolean force, final ScoredHit scoredHit) {
		if (!force && scoredHit.getScore() <= 0) {
			return null;
		}
		
		return createResult(provider, type, control, scoredHit);
	}
	
	/**
	 * Creates a matching search result for the undecorated collection object for the specified setting type.
	 */
	private final UnifiedSearchResult<AdminObject> getMatchingResult(final SettingType type, final AdminObjectCollection collection, final PageAdminObjectProvider<A> provider, final boolean force, final ScoredHit scoredHit) {
		if (!force && scoredHit.getScore() <= 0) {
			return null;
		}

		return createResult(provider, type, collection, scoredHit);
	}
	
	/**
	 * Creates a matching search result for the undecorated page object for the specified setting type.
	 */
	private final UnifiedSearchResult<AdminObject> getMatchingResult(final SettingType type, final A page, final PageAdminObjectProvider<A> provider, final boolean force, final ScoredHit scoredHit) {
		if (!force && scoredHit.getScore() <= 0) {
			return null;
		}

		return createResult(provider, type, page, scoredHit);
	}
	
	/**
	 * Creates a search result for an admin setting object.
	 *
	 * @param provider Interface that provides methods for obtaining locator instances on the admin page where the admin object is located.
	 * @param type Setting type to search through.
	 * @param setting Admin setting to create a locator for.
	 * @param scoredHit Scored hit containing the score for the result.
	 * @return Search result for the admin object, or null if the provider doesn't locate it.
	 */
	protected final UnifiedSearchResult<AdminObject> createResult(final PageAdminObjectProvider<A> provider, final SettingType type, final Setting setting, final ScoredHit scoredHit) {
		// A null locator means the provider omits this setting, so no result is made.
		final SettingTypeSearchSource.LocatedAdminObject<Setting> located = provider.get(type, setting);
		if (located == null) {
			return null;
		}
		else {
			return source.createResult(located, scoredHit);
		}
	}

	/**
	 * Creates a search result for an admin control object.
	 *
	 * @param provider Interface that provides methods for obtaining locator instances on the admin page where the admin object is located.
	 * @param type Setting type to search through.
	 * @param control Admin control to create a locator for.
	 * @param scoredHit Scored hit containing the score for the result.
	 * @return Search result for the admin object, or null if the provider doesn't locate it.
	 */
	protected final UnifiedSearchResult<AdminObject> createResult(final PageAdminObjectProvider<A> provider, final SettingType type, final AdminControl control, final ScoredHit scoredHit) {
		final SettingTypeSearchSource.LocatedAdminObject<AdminControl> located = provider.get(type, control);
		if (located == null) {
			return null;
		}
		else {
			return source.createResult(located, scoredHit);
		}
	}
	
	/**
	 * Creates a search result for an admin collection object.
	 *
	 * @param provider Interface that provides methods for obtaining locator instances on the admin page where the admin object is located.
	 * @param type Setting type to search through.
	 * @param collection Admin collection to create a locator for.
	 * @param scoredHit Scored hit containing the score for the result.
	 * @return Search result for the admin object, or null if the provider doesn't locate it.
	 */
	protected final UnifiedSearchResult<AdminObject> createResult(final PageAdminObjectProvider<A> provider, final SettingType type, final AdminObjectCollection collection, final ScoredHit scoredHit) {
		final SettingTypeSearchSource.LocatedAdminObject<AdminObjectCollection> located = provider.get(type, collection);
		if (located == null) {
			return null;
		}
		else {
			return source.createResult(located, scoredHit);
		}
	}
	
	/**
	 * Creates a search result for the provided admin page.
	 *
	 * @param provider Interface that provides methods for obtaining locator instances on the admin page where the admin object is located.
	 * @param type Setting type to search through.
	 * @param page Admin page to create a locator for.
	 * @param scoredHit Scored hit containing the score for the result.
	 * @return Search result for the admin page, or null if the provider doesn't locate it.
	 */
	protected final UnifiedSearchResult<AdminObject> createResult(final PageAdminObjectProvider<A> provider, final SettingType type, final A page, final ScoredHit scoredHit) {
		final SettingTypeSearchSource.LocatedAdminObject<A> located = provider.get(type, page);
		if (located == null) {
			return null;
		}
		else {
			return source.createResult(located, scoredHit);
		}
	}
	
}
