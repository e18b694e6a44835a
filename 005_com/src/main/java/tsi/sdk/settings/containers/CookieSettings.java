/*
 * Edits a user's cookie properties: their own, or the user's cookie defaults when the "defaults"
 * configuration flag is true. The property store is handed out only when the logged-in user edits
 * their own settings, and applying changes refreshes the thread's locale in case the locale was
 * changed.
 */
package tsi.sdk.settings.containers;

import tsi.sdk.Context_;

public class CookieSettings extends UserSettings {
    
    // =========
    // CONSTANTS
    // =========
    public static final String PROP_DEFAULTS = "defaults";
        
    // =========
    // OVERRIDES
    // =========
    @Override
    public com.bralatix.sdk.settings.SettingType getDefaultSettingType() {
        return com.bralatix.sdk.settings.SettingType.USER;
    }
    
    // =====================
    // REGULAR INSTANCE CODE
    // =====================
    public tsi.admin.CookieProperties getCookieProperties() {
        // The flag defaults to false, so without it the context's own cookie properties are
        // edited.
        if (com.bralatix.sdk.props.SimpleProperties.loadBoolean(getConfiguration(), PROP_DEFAULTS, false))
            return targetUser.getUserDataInterpreter().getCookieDefaults();
        else
            return ((Context_)context).getCookieProperties();
    }
    
    @Override
    public com.bralatix.sdk.props.PropStore getPropertyStore() throws com.bralatix.sdk.AuthenticationException {
        // check user
        if(targetUser == null)
            return null;
        // Editing another user's settings is refused outright; for oneself the user-admin check
        // still runs and may throw.
        if(!targetUser.equals(context.getUser()))
            throw new UnsupportedOperationException("Can only modify your own cookie settings.");
        else
            context.getSecurityManager().checkUserAdminX(targetUser);
        
        // get the cookie properties -- may be default cookie properties
        return getCookieProperties().getPropStore(((Context_)context).getUserContext());
    }

    @Override
    public void notifyApplyChanges(com.bralatix.sdk.props.GetProperty result) {
        // in case user changed locale
        if (targetUser != null)
            com.bralatix.sdk.util.ThreadLocalData.updateLocale();
    }
}
