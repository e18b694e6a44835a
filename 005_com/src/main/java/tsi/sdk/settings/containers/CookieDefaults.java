/*
 * Lets a server administrator edit the default cookie properties by handing out the master
 * default-cookie property store for the caller's user context; applying changes does nothing
 * further.
 */
package tsi.sdk.settings.containers;

import tsi.sdk.Context_;

/**
 * A SettingContainer for editing the default cookie properties.
 */
public class CookieDefaults extends com.bralatix.sdk.settings.SettingContainer {

    // =========
    // OVERRIDES
    // =========
    @Override
    public com.bralatix.sdk.settings.SettingType getDefaultSettingType() {
        return com.bralatix.sdk.settings.SettingType.USER;
    }

    @Override
    public com.bralatix.sdk.props.PropStore getPropertyStore() throws com.bralatix.sdk.AuthenticationException {
        // Throws before any store is returned unless the caller is a server administrator.
        context.getSecurityManager().checkServerAdminX();
        return tsi.sdk.props.MasterPropStore.DEFAULT_COOKIE_PROPERTIES.getPropStore(((Context_)context).getUserContext());
    }

    @Override
    public void notifyApplyChanges(com.bralatix.sdk.props.GetProperty result) {
    }
}
