package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.props.tag.CurrentConfiguredElementConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObject;

/**
 * A config provider for setting objects. Uses the current Setting
 * bound by {@link SettingTag} to {@value SettingTag#VAR_SETTING}.
 */
public final class SettingConfigProvider extends CurrentConfiguredElementConfigProvider<AdminObject> {
    /**
     * Resolves configuration against the setting bound by SettingTag or ContainerSettings; null
     * when none is bound.
     */
    @Override
    protected final AdminObject getConfiguredElement(final Scope scope) {
       return SettingTag.getCurrentSetting(scope);
    }
}
