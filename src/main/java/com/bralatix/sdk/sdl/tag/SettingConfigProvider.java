package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.admin.tag.SettingTag;

/**
   Provide the current {@link com.bralatix.sdk.settings.Setting} object's
   configuration so {@link PropertyTag} can process the configuration. The
   Setting is the one bound by an enclosing {@link SettingTag}.
*/
public final class SettingConfigProvider
 extends CurrentConfiguredElementConfigProvider<AdminObject> {


    /**
     * Returns whatever setting an enclosing SettingTag bound, or null if none.
     */
    protected final AdminObject getConfiguredElement(Scope scope)
    {
        return SettingTag.getCurrentSetting(scope);
    }
}
