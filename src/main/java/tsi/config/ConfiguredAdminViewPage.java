/*
 * Builds an admin view page from a view configuration, but only when the configuration's master
 * setting type is a main admin type and the server license rules accept it. The master type comes
 * from the "setup_type" property or, failing that, from the "type" of the first listed setting
 * container. Window name, features, width and height are read through inherited per-user-agent
 * helpers, keyed by "ua_key" or by the configuration name.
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

public final class ConfiguredAdminViewPage extends AdminViewPage
{
    private static final String PROP_NAME_UA_KEY = "ua_key";
    private static final String PROP_NAME_USE_NEW_WINDOW = "use_new_window";

    public static final String PROP_NAME_FEATURES = "features";

    public static final String PROP_NAME_WIDTH = "width";
    public static final String PROP_NAME_HEIGHT = "height";

    /**
     * Returns null when either check fails, so callers must handle null. The license check runs
     * only for configurations already found to be admin views.
     */
    public static final AdminViewPage fromViewConfig(OrdinaryViewConfig viewConfig)
    {
        final Configuration config = viewConfig.getConfiguration();
        if (isAdminView(config) && isLicensed(config)) {
            return new ConfiguredAdminViewPage(config);
        }

        // not an admin view (or not licensed)
        return null;
    }

    private static final boolean isAdminView(Configuration config)
    {
        final SettingType settingType = getMasterSettingType(config);
        return (settingType != null) && settingType.isMainAdminType();
    }

    private static final boolean isLicensed(Configuration config)
    {
        return ServerConfiguration.getInstance().getServer().getLicenseRules().checkHasRequiredLicenseComponentsQ(config);
    }

    /**
     * "setup_type" takes precedence. Only when it yields no type is the setting container list
     * consulted, and then only the namespace of its first entry is read.
     */
    private static final SettingType getMasterSettingType(Configuration config)
    {
        SettingType setupType = getMasterSettingTypeFromSetupType(config);
        if (setupType != null) {
            return setupType;
        }
        return getMasterSettingTypeFromSettingContainerInfo(config);
    }

    private static final SettingType getMasterSettingTypeFromSettingContainerInfo(Configuration config)
    {
        List<String> containers = new ArrayList<>();
        SimpleProperties.loadList(config, "setting_containers", containers, 1);
        // With no containers there is no master type, so isAdminView is false and no page is
        // built.
        if (containers.isEmpty())  {
            return null;
        }

        // use the first container
        GetProperty containerNamespace = config.getNamespace(containers.getFirst());
        return getSettingTypeFromTypeName(SimpleProperties.loadString(containerNamespace, "type", null));
    }

    private static final SettingType getMasterSettingTypeFromSetupType(Configuration config)
    {
        return getSettingTypeFromTypeName(SimpleProperties.loadString(config, "setup_type", null));
    }

    public ConfiguredAdminViewPage(Configuration config) {
        super(config);
    }

    @Override
    public final SettingType getMasterSettingType()
    {
        return getMasterSettingType(getConfiguration());
    }

    @Override
    protected final String getViewType() {
        return getConfiguration().getName();
    }

    /**
     * Hands back the supplied generator unchanged, so no base-URL adjustment happens for
     * configured admin views.
     */
    @Override
    protected final TractionUrlGenerator getBaseUrlGenerator(
            Context context, TractionUrlGenerator urlgen)
    {
        return urlgen;
    }

    /**
     * Window features take precedence: if any are present, the window is named after the
     * configuration. Otherwise a true "use_new_window" gives "_blank". Null means no separate
     * window.
     */
    @Override
    public final String getWindowName(Context context) {
        if (getWindowFeatures(context) != null) {
            return getConfiguration().getName();
        }
        if (SimpleProperties.loadBoolean(getConfiguration(), PROP_NAME_USE_NEW_WINDOW)) {
            return "_blank";
        }
        return null;
    }

    @Override
    public final String getWindowFeatures(Context context) {
        return getUserAgentViewWindowProperty(context, getUserAgentViewKey(), PROP_NAME_FEATURES);
    }

    @Override
    public final int getWindowWidth(Context context) {
        return getUserAgentViewWindowPropertyInt(context, getUserAgentViewKey(), PROP_NAME_WIDTH);
    }

    @Override
    public final int getWindowHeight(Context context) {
        return getUserAgentViewWindowPropertyInt(context, getUserAgentViewKey(), PROP_NAME_HEIGHT);
    }

    /**
     * An explicit "ua_key" replaces the configuration name as the lookup key for window features,
     * width and height.
     */
    private final String getUserAgentViewKey() {
        return SimpleProperties.loadString(getConfiguration(), PROP_NAME_UA_KEY, getConfiguration().getName());
    }

}
