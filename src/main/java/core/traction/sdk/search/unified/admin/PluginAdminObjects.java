package core.traction.sdk.search.unified.admin;

import tsi.config.AdminViewPage;
import tsi.config.ConfigurationManager;
import tsi.sdk.settings.AdminPageTracker;

/**
 * Plugin Admin Objects search sub-source used by {@link SettingTypeSearchSource SettingTypeSearchSource}, backed by
 * the plugin admin page tracker.
 *
 */
public final class PluginAdminObjects extends ViewAdminObjects {

    protected final static PluginAdminObjects pluginAdminSubSource(final SettingTypeSearchSource source) {
	return new PluginAdminObjects(source);
    }

    private PluginAdminObjects(final SettingTypeSearchSource source) {
	super(source);
    }

    @Override
    protected AdminPageTracker<AdminViewPage> getAdminPageTracker() {
	return ConfigurationManager.getSettingFactory().getPluginAdminPageTracker();
    }

}
