package core.traction.sdk.search.unified.admin;

import tsi.config.AdminViewPage;
import tsi.config.ConfigurationManager;
import tsi.sdk.settings.AdminPageTracker;

/**
 * Unified search sub-source for the admin view pages of the current user directory.
 */
public final class CurrentUserDirectoryAdminObjects extends ViewAdminObjects {

	/**
	 * Creates a search sub-source instance for a {@link SettingTypeSearchSource}.
	 *
	 * @param source Instance of {@link SettingTypeSearchSource} managing the created sub-source.
	 * @return Sub-source instance created for the provided source.
	 */
	public static final CurrentUserDirectoryAdminObjects currentUserDirectorySubSource(final SettingTypeSearchSource source) {
		return new CurrentUserDirectoryAdminObjects(source);
	}
	
	/**
	 * Constructor; {@link #currentUserDirectorySubSource} is the preferred way to create instances.
	 *
	 * @param source Instance of the {@link SettingTypeSearchSource} managing the created sub-source.
	 */
	protected CurrentUserDirectoryAdminObjects(final SettingTypeSearchSource source) {
		super(source);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected AdminPageTracker<AdminViewPage> getAdminPageTracker() {
		// The unchecked warning is suppressed because the tracker returned is used as a tracker of
		// AdminViewPage.
		return ConfigurationManager.getUserDirectories().getCurrentUserDirectoryAdminPageTracker();
	}
}
