/*
 * Wraps an ordinary view configuration as an admin view page, but only when its setting type is
 * the main admin type and the server's license rules accept it. The setting type comes from the
 * "setup_type" property, or failing that from the "type" property of the namespace named by the
 * first entry of "setting_containers". Window name, features and size come from properties looked
 * up by a user-agent view key. That key defaults to the configuration name and can be overridden
 * with "ua_key".
 */
package tsi.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.settings.SettingType;

import java.util.ArrayList;
import java.util.List;

/**
 * For views that are configured to be the server admin view.
 */
public final class ConfiguredAdminViewPage extends AdminViewPage {

    private static final String PROP_NAME_UA_KEY = "ua_key";
    private static final String PROP_NAME_USE_NEW_WINDOW = "use_new_window";
    public static final String PROP_NAME_FEATURES = "features";
    public static final String PROP_NAME_WIDTH = "width";
    public static final String PROP_NAME_HEIGHT = "height";

    /**
     * Returns null instead of throwing when the configuration is not an admin view or lacks
     * license components, so callers must check the result. Because of the short-circuit &&,
     * licensing is checked only after the admin-view test passes.
     */
    public static final AdminViewPage fromViewConfig(final OrdinaryViewConfig viewConfig) {

        final var config = viewConfig.getConfiguration();

        if (ConfiguredAdminViewPage.isAdminView(config) && ConfiguredAdminViewPage.isLicensed(config)) {
            final var page = new ConfiguredAdminViewPage();
            page.setConfiguration(config);
            return page;
        }

        return null;
    }

    private final static boolean isAdminView(final Configuration config) {

        final var settingType = ConfiguredAdminViewPage.getMasterSettingType(config);

        // getMasterSettingType yields null when neither source names a type, and that case counts
        // as not an admin view.
        if (settingType != null) {

            if (settingType.isMainAdminType()) {
                return true;
            }
        }

        return false;
    }

    private final static boolean isLicensed(final Configuration config) {

        return ServerConfiguration.getInstance().getServer().getLicenseRules().checkHasRequiredLicenseComponentsQ(config);
    }

    /**
     * @return the {@link SettingType} specified by the given configuration, or null if one cannot be determined.
     *
     */
    private static final SettingType getMasterSettingType(final Configuration config) {

        // "setup_type" takes precedence. The container lookup is used only when it gives no
        // setting type, for example when the property is absent or getSettingTypeFromTypeName
        // returns null for its value.
        final var setupType = ConfiguredAdminViewPage.getMasterSettingTypeFromSetupType(config);
        if (setupType != null) {
            return setupType;
        }

        return ConfiguredAdminViewPage.getMasterSettingTypeFromSettingContainerInfo(config);
    }

    private final static SettingType getMasterSettingTypeFromSettingContainerInfo(final Configuration config) {

        final List<String> containerNames = new ArrayList<String>();
        SimpleProperties.loadList(config, "setting_containers", containerNames, 1);

        // Only the first listed container decides the type, and with no containers there is
        // nothing to look up.
        if (containerNames.isEmpty()) {
            return null;
        }

        final GetProperty containerProperties = config.getNamespace(containerNames.getFirst());
        final var type = SimpleProperties.loadString(containerProperties, "type", null);

        return getSettingTypeFromTypeName(type);
    }

    private final static SettingType getMasterSettingTypeFromSetupType(final Configuration config) {

        final var type = SimpleProperties.loadString(config, "setup_type", null);

        return getSettingTypeFromTypeName(type);
    }

    @Override
    public final SettingType getMasterSettingType() {
        return ConfiguredAdminViewPage.getMasterSettingType(this.getConfiguration());
    }

    @Override
    protected final String getViewType() {

        final var viewType = this.getConfiguration().getName();

        return viewType;
    }

    @Override
    protected final TractionUrlGenerator getBaseUrlGenerator(final Context context, final TractionUrlGenerator urlgen) {
        // Admin view pages use the base URL generator they are given, unchanged.
        return urlgen;
    }

    @Override
    public final String getWindowName(final Context context) {

        // When window features are configured, the page opens in a window named after the
        // configuration, and "use_new_window" is not consulted. Otherwise a true "use_new_window"
        // targets "_blank", and null means no separate window.
        if (this.getWindowFeatures(context) != null) {
            return this.getConfiguration().getName();
        }

        if (SimpleProperties.loadBoolean(this.getConfiguration(), PROP_NAME_USE_NEW_WINDOW)) {
            return "_blank";
        }

        return null;
    }

    @Override
    public final String getWindowFeatures(final Context context) {
        return this.getUserAgentViewWindowProperty(context, this.getUserAgentViewKey(), PROP_NAME_FEATURES);
    }

    @Override
    public final int getWindowWidth(final Context context) {
        return this.getUserAgentViewWindowPropertyInt(context, this.getUserAgentViewKey(), PROP_NAME_WIDTH);
    }

    @Override
    public final int getWindowHeight(final Context context) {
        return this.getUserAgentViewWindowPropertyInt(context, this.getUserAgentViewKey(), PROP_NAME_HEIGHT);
    }

    /**
     * Falls back to the configuration name when "ua_key" is not set, so features, width and height
     * are all read under the same key.
     */
    private final String getUserAgentViewKey() {

        final var defaultKey = this.getConfiguration().getName();

        return SimpleProperties.loadString(this.getConfiguration(), PROP_NAME_UA_KEY, defaultKey);
    }
}
