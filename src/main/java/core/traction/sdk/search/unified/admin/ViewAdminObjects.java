/*
 * Supplies unified-search results for admin objects (settings, admin controls, collections and
 * whole pages) that sit on admin view pages. Candidates come from the AdminPageTracker of the
 * configuration manager's view factory, through the four overridden getters, which yield nothing
 * when no tracker exists. A provider wraps each match in a page-bound object whose URL and window
 * metrics come from the AdminViewPage that holds it. The "user" and "project" setting types get a
 * provider that carries a target key taken from the query; other types use NO_KEY, and defaults go
 * through a separate provider.
 */
package core.traction.sdk.search.unified.admin;

import static core.traction.sdk.search.unified.admin.SettingTypeSearchSource.NO_KEY;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.search.unified.UnifiedSearchFindContext;
import com.bralatix.sdk.search.unified.UnifiedSearchQuery;
import com.bralatix.sdk.search.unified.UnifiedSearchResult;
import com.bralatix.sdk.settings.AdminControl;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.settings.AdminObjectCollection;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingContainerProperties;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.MultiTimer;
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.Timer;
import com.bralatix.sdk.util.meter.Meter;

import core.traction.sdk.search.unified.admin.SettingTypeSearchSource.TargetKey;

import java.util.Collection;
import java.util.Collections;

import tsi.config.AdminViewPage;
import tsi.config.ConfigurationManager;
import tsi.sdk.settings.AdminPageTracker;

public class ViewAdminObjects
	extends AbstractSettingTypeSearchSubSource<AdminViewPage> {
	
	
	/**
	 * Binds an admin object to the view page that contains it, plus the target key and container
	 * alias needed to build its link. Everything shown to the user is answered by delegating to
	 * that page.
	 */
	protected static abstract class AdminViewPageAdminObject<T extends AdminObject>
		extends AbstractPageAdminObject<AdminViewPage, T> {

		protected AdminViewPageAdminObject(
			final AdminViewPage adminPage,
			final TargetKey key,
			final String containerAlias,
			final SettingType settingType,
			final T adminObject){
			
			super(adminPage, key, containerAlias, settingType, adminObject);
		}

		/**
		 * Not final, so subclasses can switch to a different page URL method; the key's value and
		 * the container alias are passed through so the page can address the object in context.
		 */
		@Override
		public String getUrl(
			final Context context,
			final TractionUrlGenerator urlgen) {

			return adminPage.getUrlForAdminObject(
				context,
				urlgen,
				key.getValue(),
				containerAlias,
				adminObject);
		}

		/**
		 * All four window methods are final and delegate to the page, so every object on one page
		 * opens in the same window name, features and size.
		 */
		@Override
		public final String getWindowName(
			final Context context) {

			return adminPage.getWindowName(context);
		}

		@Override
		public final String getWindowFeatures(
			final Context context) {

			return adminPage.getWindowFeatures(context);
		}

		@Override
		public final int getWindowWidth(
			final Context context) {

			return adminPage.getWindowWidth(context);
		}

		@Override
		public final int getWindowHeight(
			final Context context) {

			return adminPage.getWindowHeight(context);
		}
	}
	
	/**
	 * Wraps a Setting; instances are built only through the static factories, which look up the
	 * containing page and return null when none is found.
	 */
	protected static final class AdminViewPageSetting
		extends AdminViewPageAdminObject<Setting> {

		/**
		 * Non-default lookup: keeps the caller's key and asks the tracker for the setting's
		 * regular container.
		 */
		private static final AdminViewPageSetting forSetting(
			final TargetKey key,
			final SettingType settingType,
			final Setting setting,
			final AdminPageTracker<AdminViewPage> adminPageTracker) {
			
			return forSetting(key, settingType, setting, false, adminPageTracker);
		}

		/**
		 * Default lookup: always uses NO_KEY, since defaults are not tied to a particular user or
		 * project target.
		 */
		private static final AdminViewPageSetting forSettingDefault(
				final SettingType settingType,
				final Setting setting,
				final AdminPageTracker<AdminViewPage> adminPageTracker) {

				return forSetting(NO_KEY, settingType, setting, true, adminPageTracker);
		}
		
		private static final AdminViewPageSetting forSetting(
			final TargetKey key,
			final SettingType settingType,
			final Setting setting,
			final boolean forDefaults,
			final AdminPageTracker<AdminViewPage> adminPageTracker) {

			// The tracker finds the page by setting type and setting name, with forDefaults
			// choosing between the default container and the regular one; a null tracker
			// short-circuits to null without reading the setting.
			final SettingContainerProperties<AdminViewPage> containerInfo =
				adminPageTracker == null ? null : adminPageTracker.getSettingContainerInfo(settingType, setting.getName(), forDefaults);
			// Null means the setting is on no tracked view page; callers receive null rather than
			// an object with no page.
			if(containerInfo == null){
				return null;
			}
			return forSettingAndPage(
				containerInfo.getContainingPage(),
				key,
				containerInfo.getAlias(),
				settingType,
				setting);
		}
		
		/*
		 * This method is for callers who already have a page and know that it is the right page for this Setting.
		 */
		static final AdminViewPageSetting forSettingAndPage(
			final AdminViewPage adminPage,
			final TargetKey key,
			final String containerAlias,
			final SettingType settingType,
			final Setting setting) {
				
			return new AdminViewPageSetting(adminPage, key, containerAlias, settingType, setting);
		}
		
		/**
		 * Private so that construction goes through the factories, which resolve the correct page
		 * and alias first.
		 */
		private AdminViewPageSetting(
			final AdminViewPage adminPage,
			final TargetKey key,
			final String containerAlias,
			final SettingType settingType,
			final Setting setting){
			
			super(adminPage, key, containerAlias, settingType, setting);
		}
	}
	
	/**
	 * Same pattern as the setting wrapper, but the container lookup is by control name via
	 * getControlContainerInfo.
	 */
	protected static final class AdminViewPageAdminControl
		extends AdminViewPageAdminObject<AdminControl> {

		public static AdminViewPageAdminControl forControl(
			final TargetKey key,
			final SettingType settingType,
			final AdminControl control,
			final AdminPageTracker<AdminViewPage> adminPageTracker) {

			return forControl(key, settingType, control, false, adminPageTracker);
		}

		/**
		 * Uses NO_KEY whatever key is passed in, matching the other default factories.
		 */
		public static AdminViewPageAdminControl forControlDefault(
			final TargetKey key,
			final SettingType settingType,
			final AdminControl control,
			final AdminPageTracker<AdminViewPage> adminPageTracker) {

			return forControl(NO_KEY, settingType, control, true, adminPageTracker);
		}

		private static final AdminViewPageAdminControl forControl(
			final TargetKey key,
			final SettingType settingType,
			final AdminControl control,
			final boolean forDefaults,
			final AdminPageTracker<AdminViewPage> adminPageTracker) {

			// As for settings, a missing tracker or unknown control name yields null instead of a
			// wrapper.
			final SettingContainerProperties<AdminViewPage> containerInfo =
				adminPageTracker == null ? null : adminPageTracker.getControlContainerInfo(settingType, control.getName(), forDefaults);
			if(containerInfo == null){
				return null;
			}
			return forControlAndPage(
				containerInfo.getContainingPage(),
				key,
				containerInfo.getAlias(),
				settingType,
				control);
		}

		/*
		 * This method is for callers who already have a page and know that it is the right page for this AdminControl.
		 */
		static final AdminViewPageAdminControl forControlAndPage(
			final AdminViewPage adminPage,
			final TargetKey key,
			final String containerAlias,
			final SettingType settingType,
			final AdminControl control) {

			return new AdminViewPageAdminControl(adminPage, key, containerAlias, settingType, control);
		}

		private AdminViewPageAdminControl(
			final AdminViewPage adminPage,
			final TargetKey key,
			final String containerAlias,
			final SettingType settingType,
			final AdminControl control){
			
			super(adminPage, key, containerAlias, settingType, control);
		}
	}

	/**
	 * Wraps an AdminObjectCollection; it is the only wrapper here that overrides getUrl.
	 */
	protected static final class AdminViewPageAdminObjectCollection
		extends AdminViewPageAdminObject<AdminObjectCollection> {

		private static final AdminViewPageAdminObjectCollection forCollection(
			final TargetKey key,
			final SettingType settingType,
			final AdminObjectCollection collection,
			final AdminPageTracker<AdminViewPage> adminPageTracker) {

			return forCollection(key, settingType, collection, false, adminPageTracker);
		}

		private static final AdminViewPageAdminObjectCollection forCollectionDefault(
			final SettingType settingType,
			final AdminObjectCollection collection,
			final AdminPageTracker<AdminViewPage> adminPageTracker) {

			return forCollection(NO_KEY, settingType, collection, true, adminPageTracker);
		}
		
		/**
		 * Looks up the container by collection name via getCollectionContainerInfo; the null
		 * handling matches the setting and control factories.
		 */
		private static final AdminViewPageAdminObjectCollection forCollection(
			final TargetKey key,
			final SettingType settingType,
			final AdminObjectCollection collection,
			final boolean forDefaults,
			final AdminPageTracker<AdminViewPage> adminPageTracker) {

			final SettingContainerProperties<AdminViewPage> containerInfo =
				adminPageTracker == null ? null : adminPageTracker.getCollectionContainerInfo(settingType, collection.getName(), forDefaults);
			if(containerInfo == null){
				return null;
			}
			return forCollectionAndPage(
				containerInfo.getContainingPage(),
				key,
				containerInfo.getAlias(),
				settingType,
				collection);
		}

		/*
		 * This method is for callers who already have a page and know that it is the right page for this AdminObjectCollection.
		 */
		static final AdminViewPageAdminObjectCollection forCollectionAndPage(
			final AdminViewPage adminPage,
			final TargetKey key,
			final String containerAlias,
			final SettingType settingType,
			final AdminObjectCollection collection) {
				
			return new AdminViewPageAdminObjectCollection(adminPage, key, containerAlias, settingType, collection);
		}
		
		private AdminViewPageAdminObjectCollection(
			final AdminViewPage adminPage,
			final TargetKey key,
			final String containerAlias,
			final SettingType settingType,
			final AdminObjectCollection collection){
			
			super(adminPage, key, containerAlias, settingType, collection);
		}

		/**
		 * Collections need their own page URL method, so this replaces the inherited getUrl that
		 * calls getUrlForAdminObject.
		 */
		@Override
		public final String getUrl(
			final Context context,
			final TractionUrlGenerator urlgen) {
			
			return adminPage.getUrlForAdminObjectCollection(
				context,
				urlgen,
				key.getValue(),
				containerAlias,
				adminObject);		
		}
	}

	/**
	 * Represents a whole view page as a search result: the page is both the container and the
	 * wrapped object.
	 */
	protected static final class SpecificAdminViewPage
		extends AdminViewPageAdminObject<AdminViewPage> {

		static SpecificAdminViewPage forPage(
			final TargetKey key,
			final SettingType settingType,
			final AdminViewPage page) {

			// No tracker lookup is needed because the page is already known; the setting type's
			// name serves as the container alias.
			return new SpecificAdminViewPage(page, key, settingType.getName(), settingType, page);
		}

		private SpecificAdminViewPage(
			final AdminViewPage adminPage,
			final TargetKey key,
			final String containerAlias,
			final SettingType settingType,
			final AdminViewPage page){
			
			super(adminPage, key, containerAlias, settingType, page);
		}
	}
	
	/**
	 * Static entry point for building this sub-source for a given parent search source.
	 */
	protected static final ViewAdminObjects viewAdminSubSource(
		final SettingTypeSearchSource source) {
		
		return new ViewAdminObjects(source);
	}
	
	/**
	 * Inner (non-static) class so its methods can call the enclosing instance's
	 * getAdminPageTracker; the key inherited from ProviderWithKey is stamped on every object it
	 * creates.
	 */
	protected final class AdminViewPageProviderWithKey
		extends ProviderWithKey<AdminViewPage> {
		
		private AdminViewPageProviderWithKey(
			final TargetKey keyIn) {
			
			super(keyIn);
		}
		
		@Override
		public final AdminViewPageSetting get(
			final SettingType settingType, 
			final Setting setting) {
			return AdminViewPageSetting.forSetting(key, settingType, setting, getAdminPageTracker());
		}

		@Override
		public final AdminViewPageAdminControl get(
			final SettingType settingType, 
			final AdminControl control) {
			return AdminViewPageAdminControl.forControl(key, settingType, control, getAdminPageTracker());
		}

		@Override
		public final AdminViewPageAdminObjectCollection get(
			final SettingType settingType,
			final AdminObjectCollection collection) {
			return AdminViewPageAdminObjectCollection.forCollection(key, settingType, collection, getAdminPageTracker());
		}

		/**
		 * Pages are wrapped directly, so this path never touches the tracker and never returns
		 * null on its own.
		 */
		@Override
		public final SpecificAdminViewPage get(
			final SettingType settingType, 
			final AdminViewPage adminPage) {
			return SpecificAdminViewPage.forPage(key, settingType, adminPage);
		}
	}
		
	/**
	 * Instance field rather than static because its methods call the instance method
	 * getAdminPageTracker. Used for any setting type other than "user" and "project"; every
	 * wrapper gets NO_KEY.
	 */
	protected final PageAdminObjectProvider<AdminViewPage> NORMAL_PROVIDER =
		new PageAdminObjectProvider<AdminViewPage>() {
		
		@Override
		public final AdminViewPageSetting get(
			final SettingType settingType, 
			final Setting setting) {
			return AdminViewPageSetting.forSetting(NO_KEY, settingType, setting, getAdminPageTracker());
		}

		@Override
		public final AdminViewPageAdminControl get(
			final SettingType settingType, 
			final AdminControl control) {
			return AdminViewPageAdminControl.forControl(NO_KEY, settingType, control, getAdminPageTracker());
		}

		@Override
		public final AdminViewPageAdminObjectCollection get(
			final SettingType settingType,
			final AdminObjectCollection collection) {
			return AdminViewPageAdminObjectCollection.forCollection(NO_KEY, settingType, collection, getAdminPageTracker());
		}

		@Override
		public final SpecificAdminViewPage get(
			final SettingType settingType, 
			final AdminViewPage adminPage) {
			return SpecificAdminViewPage.forPage(NO_KEY, settingType, adminPage);
		}
	};

	/**
	 * Second provider handed to the inherited search methods. Its setting, control and collection
	 * methods pass forDefaults true to the tracker so default containers are found, all with
	 * NO_KEY.
	 */
	protected final PageAdminObjectProvider<AdminViewPage> DEFAULT_PROVIDER =
		new PageAdminObjectProvider<AdminViewPage>() {
			
			@Override
			public final AdminViewPageSetting get(
				final SettingType settingType, 
				final Setting setting) {
				return AdminViewPageSetting.forSettingDefault(settingType, setting, getAdminPageTracker());
			}

			@Override
			public final AdminViewPageAdminControl get(
				final SettingType settingType, 
				final AdminControl control) {
				return AdminViewPageAdminControl.forControlDefault(NO_KEY, settingType, control, getAdminPageTracker());
			}

			@Override
			public final AdminViewPageAdminObjectCollection get(
				final SettingType settingType,
				final AdminObjectCollection collection) {
				return AdminViewPageAdminObjectCollection.forCollectionDefault(settingType, collection, getAdminPageTracker());
			}

			@Override
			public final SpecificAdminViewPage get(
				final SettingType settingType, 
				final AdminViewPage adminPage) {
				return SpecificAdminViewPage.forPage(NO_KEY, settingType, adminPage);
			}
		};

	protected ViewAdminObjects(
		final SettingTypeSearchSource source) {
			
		super(source);
	}
	
	/**
	 * Picks the key-aware or normal provider for this query and setting type, then runs the
	 * inherited search with it and DEFAULT_PROVIDER, adding matches to results.
	 */
	@Override
	public final void addResults(
		final UnifiedSearchFindContext<AdminObject> findContext,
		final SettingType settingType,
		final boolean findDefaults,
		final Collection<? super UnifiedSearchResult<AdminObject>> results) {
	
		// The provider is chosen before the timer starts, so key resolution from the query is not
		// part of the measured time.
		final PageAdminObjectProvider<AdminViewPage> provider =
			getProvider(findContext.getQuery(), settingType);

		// One timer feeds both the searchSettings meter and the searchSettings stats counter.
		Timer timer = MultiTimer.forMeterAndStatsCounter(
			Meter.searchSettings, Stats.searchSettings);

		// The timing resource is closed when the block exits, whether normally or by an exception
		// thrown from the search.
		try (final Resource runningTimer = timer.start()) {		
			addResults(
				findContext,
				settingType,
				findDefaults,
				results,
				provider,
				DEFAULT_PROVIDER);
		}
	}

	/**
	 * Builds one result for an already found object, using the same provider choice as addResults
	 * so links carry the same target key.
	 */
	@Override
	public UnifiedSearchResult<? extends AdminObject> createResult(
		final UnifiedSearchFindContext<AdminObject> findContext,
		final SettingType settingType,
		final boolean forDefaults,
		final AdminObject object) {

		return createResult(
			findContext, 
			settingType,
			forDefaults,
			object,
			getProvider(findContext.getQuery(), settingType),
			DEFAULT_PROVIDER);
	}

	/**
	 * Same provider choice, but the key comes from the bare query because no find context exists
	 * here.
	 */
	@Override
	public UnifiedSearchResult<? extends AdminObject> createSyntheticResult(
		final UnifiedSearchQuery query,
		final GetProperty sourceQueryProps,
		final SettingType settingType,
		final AdminObject object) {
		
		return createSyntheticResult(
			query,
			sourceQueryProps,
			settingType,
			object,
			getProvider(query, settingType),
			DEFAULT_PROVIDER);
	}

	/**
	 * Fetched fresh on every call rather than cached, so each lookup sees whatever tracker the
	 * view factory holds at that moment; may be null.
	 */
	protected AdminPageTracker<AdminViewPage> getAdminPageTracker(){
		return ConfigurationManager.getViewFactory().getAdminPageTracker();
	}
	
	@Override
	protected Iterable<? extends Setting> getSettings(
		final SettingType settingType) {

		final AdminPageTracker<AdminViewPage> adminPageTracker = getAdminPageTracker();
		// No tracker means no view pages are tracked, so the search gets an empty list instead of
		// failing on null; the same guard appears in the other three getters.
		if(adminPageTracker == null){
			return Collections.emptyList();
		}
		return adminPageTracker.getSettings(settingType);
	}

	@Override
	protected Iterable<? extends AdminControl> getControls(
		final SettingType settingType) {

		final AdminPageTracker<AdminViewPage> adminPageTracker = getAdminPageTracker();
		if(adminPageTracker == null){
			return Collections.emptyList();
		}
		return adminPageTracker.getControls(settingType);
	}

	@Override
	protected Iterable<? extends AdminObjectCollection> getCollections(
		final SettingType settingType) {

		final AdminPageTracker<AdminViewPage> adminPageTracker = getAdminPageTracker();
		if(adminPageTracker == null){
			return Collections.emptyList();
		}
		return adminPageTracker.getCollections(settingType);
	}

	@Override
	protected Iterable<? extends AdminViewPage> getPages(
		final SettingType settingType) {

		final AdminPageTracker<AdminViewPage> adminPageTracker = getAdminPageTracker();
		if(adminPageTracker == null){
			return Collections.emptyList();
		}
		// Supplies whole pages for the setting type; the providers wrap these as page results.
		return adminPageTracker.getAdminPages(settingType);
	}

	/**
	 * Chooses the provider by exact, case-sensitive match on the setting type name. For example,
	 * "user" gets a keyed provider built from source.getUserKey(query), while "User" or any other
	 * name falls through to NORMAL_PROVIDER.
	 */
	private final PageAdminObjectProvider<AdminViewPage> getProvider(
		final UnifiedSearchQuery query,
		final SettingType settingTpe){
		
		// A new keyed provider is created on each call, because the key depends on the query.
		if("user".equals(settingTpe.getName())){
			return new AdminViewPageProviderWithKey(source.getUserKey(query));
		}
		if("project".equals(settingTpe.getName())){
			return new AdminViewPageProviderWithKey(source.getProjectKey(query));
		}
		return NORMAL_PROVIDER;
	}
}
