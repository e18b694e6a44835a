/*
 * Builds admin-object search results for one setting type from the handler factory's admin page
 * tracker, covering settings, controls, collections and the admin handler pages themselves. Each
 * result records its containing page, a container alias, a target key and the wrapped object.
 * getProvider picks a provider for each query. User and project types get one bound to a key taken
 * from the search source, and all other types share NORMAL_PROVIDER, which uses NO_KEY.
 * addResults, createResult and createSyntheticResult pass that provider together with
 * DEFAULT_PROVIDER to the inherited overloads. The overridden getSettings, getControls,
 * getCollections and getPages all read from the same tracker.
 */
package core.traction.sdk.search.unified.admin;

import com.bralatix.sdk.Context;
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
import com.bralatix.sdk.util.Stats;
import com.bralatix.sdk.util.meter.Meter;

import java.util.Collection;

import tsi.config.ConfigurationManager;
import tsi.ui.AdminHandlerPage;

public final class HandlerPageAdminObjects extends AbstractSettingTypeSearchSubSource<AdminHandlerPage> {

	/**
	 * Carries the user or project key that getProvider obtained from the source, and passes it to
	 * every factory so that result URLs include that key's value.
	 */
	protected static final class HandlerPageProviderWithKey
			extends
				ProviderWithKey<AdminHandlerPage> {

		private HandlerPageProviderWithKey(final TargetKey key) {
			super(key);
		}

		@Override
		public final HandlerPageSetting get(final SettingType type, final Setting setting) {
			// May return null when the tracker knows no page containing the named setting; the
			// other factory-backed getters behave the same way.
			return HandlerPageSetting.forSetting(this.key, type, setting);
		}

		@Override
		public final HandlerPageAdminControl get(final SettingType type, final AdminControl control) {
			return HandlerPageAdminControl.forControl(this.key, type, control);
		}

		@Override
		public final HandlerPageAdminObjectCollection get(final SettingType type, final AdminObjectCollection collection) {
			return HandlerPageAdminObjectCollection.forCollection(this.key, type, collection);
		}

		@Override
		public final SpecificHandlerPage get(final SettingType type, final AdminHandlerPage page) {
			return SpecificHandlerPage.forPage(this.key, type, page);
		}
	}

	/**
	 * Stateless and shared by every query whose type is neither user nor project; all four
	 * factories get NO_KEY.
	 */
	private final static AbstractSettingTypeSearchSubSource.PageAdminObjectProvider<AdminHandlerPage> NORMAL_PROVIDER
			= new AbstractSettingTypeSearchSubSource.PageAdminObjectProvider<AdminHandlerPage>() {

				@Override
				public final HandlerPageSetting get(final SettingType type, final Setting setting) {
					return HandlerPageSetting.forSetting(NO_KEY, type, setting);
				}

				@Override
				public final HandlerPageAdminControl get(final SettingType type, final AdminControl control) {
					return HandlerPageAdminControl.forControl(NO_KEY, type, control);
				}

				@Override
				public final HandlerPageAdminObjectCollection get(final SettingType type, final AdminObjectCollection collection) {
					return HandlerPageAdminObjectCollection.forCollection(NO_KEY, type, collection);
				}

				@Override
				public final SpecificHandlerPage get(final SettingType type, final AdminHandlerPage page) {
					return SpecificHandlerPage.forPage(NO_KEY, type, page);
				}
			};

	/**
	 * Provider used when looking up default settings, controls and collections.
	 */
	private final static AbstractSettingTypeSearchSubSource.PageAdminObjectProvider<AdminHandlerPage> DEFAULT_PROVIDER
			= new AbstractSettingTypeSearchSubSource.PageAdminObjectProvider<AdminHandlerPage>() {

				@Override
				public final HandlerPageSetting get(final SettingType type, final Setting setting) {
					return HandlerPageSetting.forSettingDefault(type, setting);
				}

				@Override
				public final HandlerPageAdminControl get(final SettingType type, final AdminControl control) {
					// The key argument makes no difference here, because forControlDefault always
					// substitutes NO_KEY.
					return HandlerPageAdminControl.forControlDefault(NO_KEY, type, control);
				}

				@Override
				public final HandlerPageAdminObjectCollection get(final SettingType type, final AdminObjectCollection collection) {
					return HandlerPageAdminObjectCollection.forCollectionDefault(type, collection);
				}

				@Override
				public final SpecificHandlerPage get(final SettingType type, final AdminHandlerPage page) {
					// Pages have no default variant, so the default provider builds them exactly
					// as the normal provider does.
					return SpecificHandlerPage.forPage(NO_KEY, type, page);
				}
			};

	/**
	 * Common base for the four result kinds. The window hints are final and fixed at null or 0, so
	 * a subclass can change only getUrl.
	 */
	protected static abstract class HandlerPageAdminObject<T extends AdminObject>
			extends
				AbstractSettingTypeSearchSubSource.AbstractPageAdminObject<AdminHandlerPage, T> {

		protected HandlerPageAdminObject(final AdminHandlerPage handlerPage, final TargetKey key, final String containerAlias, final SettingType type,
				final T adminObject) {
			super(handlerPage, key, containerAlias, type, adminObject);
		}

		@Override
		public String getUrl(final Context context, final TractionUrlGenerator urlgen) {
			// The containing page builds the link from the key value, the alias under which the
			// object sits on that page and the object itself; for types other than user and
			// project the key is NO_KEY.
			return this.adminPage.getUrlForAdminObject(context, urlgen, this.key.getValue(), this.containerAlias, this.adminObject);
		}

		@Override
		public final String getWindowName(final Context context) {
			return null;
		}

		@Override
		public final String getWindowFeatures(final Context context) {
			return null;
		}

		@Override
		public final int getWindowWidth(final Context context) {
			return 0;
		}

		@Override
		public final int getWindowHeight(final Context context) {
			return 0;
		}
	}

	protected static final class HandlerPageSetting extends HandlerPageAdminObject<Setting> {

		private static final HandlerPageSetting forSetting(final TargetKey key, final SettingType type, final Setting setting) {
			return forSetting(key, type, setting, false);
		}

		private static final HandlerPageSetting forSettingDefault(final SettingType type, final Setting setting) {
			return forSetting(NO_KEY, type, setting, true);
		}

		/**
		 * Asks the tracker which page holds the setting, by name, and under which alias;
		 * forDefault selects the tracker's default lookup instead of the normal one.
		 */
		private static final HandlerPageSetting forSetting(final TargetKey key, final SettingType type, final Setting setting,
				final boolean forDefault) {
			final SettingContainerProperties<AdminHandlerPage> containerInfo = ConfigurationManager.getHandlerFactory()
					.getAdminPageTracker().getSettingContainerInfo(type, setting.getName(), forDefault);
			// With no containing page there is nothing to link to, so no result is made and the
			// provider's get returns null.
			if (containerInfo == null) {
				return null;
			}
			return forSettingAndPage(containerInfo.getContainingPage(), key, containerInfo.getAlias(), type, setting);
		}

		/**
		 * Skips the tracker lookup, for callers that already know the page and alias.
		 */
		static final HandlerPageSetting forSettingAndPage(final AdminHandlerPage handlerPage, final TargetKey key, final String containerAlias,
				final SettingType type, final Setting setting) {
			return new HandlerPageSetting(handlerPage, key, containerAlias, type, setting);
		}

		private HandlerPageSetting(final AdminHandlerPage handlerPage, final TargetKey key, final String containerAlias, final SettingType type,
				final Setting setting) {
			super(handlerPage, key, containerAlias, type, setting);
		}
	}

	protected static final class HandlerPageAdminControl extends HandlerPageAdminObject<AdminControl> {

		public static HandlerPageAdminControl forControl(final TargetKey key, final SettingType type, final AdminControl control) {
			return forControl(key, type, control, false);
		}

		/**
		 * Whatever key is passed in, NO_KEY is used, which keeps default control results unkeyed
		 * like default settings and collections.
		 */
		public static HandlerPageAdminControl forControlDefault(final TargetKey key, final SettingType type, final AdminControl control) {
			return forControl(NO_KEY, type, control, true);
		}

		private static final HandlerPageAdminControl forControl(final TargetKey key, final SettingType type, final AdminControl control,
				final boolean forDefault) {
			// Same lookup as for settings, but by control name through the control container info.
			final SettingContainerProperties<AdminHandlerPage> containerInfo = ConfigurationManager.getHandlerFactory()
					.getAdminPageTracker().getControlContainerInfo(type, control.getName(), forDefault);
			if (containerInfo == null) {
				return null;
			}
			return forControlAndPage(containerInfo.getContainingPage(), key, containerInfo.getAlias(), type, control);
		}

		static final HandlerPageAdminControl forControlAndPage(final AdminHandlerPage handlerPage, final TargetKey key, final String containerAlias,
				final SettingType type, final AdminControl control) {
			return new HandlerPageAdminControl(handlerPage, key, containerAlias, type, control);
		}

		private HandlerPageAdminControl(final AdminHandlerPage handlerPage, final TargetKey key, final String containerAlias, final SettingType type,
				final AdminControl control) {
			super(handlerPage, key, containerAlias, type, control);
		}
	}

	protected static final class HandlerPageAdminObjectCollection extends HandlerPageAdminObject<AdminObjectCollection> {

		private static final HandlerPageAdminObjectCollection forCollection(final TargetKey key, final SettingType type, final AdminObjectCollection collection) {
			return forCollection(key, type, collection, false);
		}

		private static final HandlerPageAdminObjectCollection forCollectionDefault(final SettingType type, final AdminObjectCollection collection) {
			return forCollection(NO_KEY, type, collection, true);
		}

		private static final HandlerPageAdminObjectCollection forCollection(final TargetKey key, final SettingType type,
				final AdminObjectCollection collection, final boolean forDefault) {
			// Same lookup again, by collection name through the collection container info.
			final SettingContainerProperties<AdminHandlerPage> containerInfo = ConfigurationManager.getHandlerFactory()
					.getAdminPageTracker().getCollectionContainerInfo(type, collection.getName(), forDefault);
			if (containerInfo == null) {
				return null;
			}
			return forCollectionAndPage(containerInfo.getContainingPage(), key, containerInfo.getAlias(), type, collection);
		}

		static final HandlerPageAdminObjectCollection forCollectionAndPage(final AdminHandlerPage handlerPage, final TargetKey key,
				final String containerAlias, final SettingType type, final AdminObjectCollection collection) {
			return new HandlerPageAdminObjectCollection(handlerPage, key, containerAlias, type, collection);
		}

		private HandlerPageAdminObjectCollection(final AdminHandlerPage handlerPage, final TargetKey key, final String containerAlias,
				final SettingType type, final AdminObjectCollection collection) {
			super(handlerPage, key, containerAlias, type, collection);
		}

		/**
		 * Collections need their own URL form, so this is the only subclass that overrides the
		 * base getUrl.
		 */
		@Override
		public final String getUrl(final Context context, final TractionUrlGenerator urlgen) {
			return this.adminPage.getUrlForAdminObjectCollection(context, urlgen, this.key.getValue(), this.containerAlias, this.adminObject);
		}
	}

	protected static final class SpecificHandlerPage extends HandlerPageAdminObject<AdminHandlerPage> {

		/**
		 * A page stands as its own container and as the wrapped object, and the setting type's
		 * name serves as its alias.
		 */
		static SpecificHandlerPage forPage(final TargetKey key, final SettingType type, final AdminHandlerPage page) {
			return new SpecificHandlerPage(page, key, type.getName(), type, page);
		}

		private SpecificHandlerPage(final AdminHandlerPage handlerPage, final TargetKey key, final String containerAlias, final SettingType type,
				final AdminHandlerPage page) {
			super(handlerPage, key, containerAlias, type, page);
		}
	}

	/**
	 * Only way to create an instance, because the constructor is private.
	 */
	static final HandlerPageAdminObjects handlerSubSource(final SettingTypeSearchSource source) {
		return new HandlerPageAdminObjects(source);
	}

	private HandlerPageAdminObjects(final SettingTypeSearchSource source) {
		super(source);
	}

	@Override
	public final void addResults(final UnifiedSearchFindContext<AdminObject> findContext, final SettingType type, final boolean findDefaults,
			final Collection<? super UnifiedSearchResult<AdminObject>> results) {
		// The provider is chosen before timing starts, so key lookup is not included in the
		// measured search time.
		final PageAdminObjectProvider<AdminHandlerPage> provider = getProvider(findContext.getQuery(), type);
		// Stats and Meter are opened as a pair; the finally block closes both even if the search
		// throws, so the counters stay balanced.
		final long start = Stats.searchSettings.enter();
		final long meter = Meter.searchSettings.start();
		try {
			// The chosen provider handles normal lookups and DEFAULT_PROVIDER handles default
			// ones; findDefaults is passed through unchanged.
			addResults(findContext, type, findDefaults, results, provider, DEFAULT_PROVIDER);
		} finally {
			Stats.searchSettings.exit(start);
			Meter.searchSettings.end(meter);
		}
	}

	@Override
	public UnifiedSearchResult<? extends AdminObject> createResult(final UnifiedSearchFindContext<AdminObject> findContext, final SettingType type,
			final boolean findDefaults, final AdminObject object) {
		// Builds a fresh provider on each call, so a user or project result gets the key for this
		// query rather than for an earlier one.
		return createResult(findContext, type, findDefaults, object, getProvider(findContext.getQuery(), type), DEFAULT_PROVIDER);
	}

	@Override
	public UnifiedSearchResult<? extends AdminObject> createSyntheticResult(final UnifiedSearchQuery query, final GetProperty sourceQueryProps, final SettingType type,
			final AdminObject object) {
		return createSyntheticResult(query, sourceQueryProps, type, object, getProvider(query, type), DEFAULT_PROVIDER);
	}

	@Override
	protected final Iterable<? extends Setting> getSettings(final SettingType type) {
		// Every item source reads the handler factory's admin page tracker at call time, so no
		// list is cached here.
		return ConfigurationManager.getHandlerFactory().getAdminPageTracker().getSettings(type);
	}

	@Override
	protected final Iterable<? extends AdminControl> getControls(final SettingType type) {
		return ConfigurationManager.getHandlerFactory().getAdminPageTracker().getControls(type);
	}

	@Override
	protected final Iterable<? extends AdminObjectCollection> getCollections(final SettingType type) {
		return ConfigurationManager.getHandlerFactory().getAdminPageTracker().getCollections(type);
	}

	@Override
	protected final Iterable<AdminHandlerPage> getPages(final SettingType type) {
		return ConfigurationManager.getHandlerFactory().getAdminPageTracker().getAdminPages(type);
	}

	/**
	 * User and project settings need a provider keyed to the query's user or project; all other types use the
	 * normal provider.
	 *
	 * @param query
	 * @param type
	 * @return
	 */
	private final AbstractSettingTypeSearchSubSource.PageAdminObjectProvider<AdminHandlerPage> getProvider(final UnifiedSearchQuery query, final SettingType type) {
		// Compared by reference. For example, USER yields a new keyed provider built from
		// source.getUserKey(query), PROJECT uses getProjectKey(query), and any other type returns
		// the shared NORMAL_PROVIDER.
		if (type == SettingType.USER) {
			return new HandlerPageProviderWithKey(this.source.getUserKey(query));
		}
		if (type == SettingType.PROJECT) {
			return new HandlerPageProviderWithKey(this.source.getProjectKey(query));
		}
		return NORMAL_PROVIDER;
	}

}
