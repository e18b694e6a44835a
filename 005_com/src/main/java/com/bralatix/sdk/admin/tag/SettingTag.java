package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.settings.Setting;

/**
 * The {@link SettingTag} is similar to the {@link AdminObjectTag}, except that
 * it can be used to execute code in the context of a {@link Setting}.
 *
 * <h3>{@value #VAR_SETTING} Variable</h3>
 * <p>The {@value #VAR_SETTING} variable is modified with the current {@link
 * Setting}.</p>
 */
public final class SettingTag extends AdminObjectTag<Setting> {
    /**
     * <p>The scope variable name used to put in the current {@link Setting}
     * used during execution.</p>
     *
     * @see SettingTag
     */
    public static final String VAR_SETTING = "current.Setting";


    /**
     * Helper to return the bound {@link Setting} from a {@link Scope}. Same
     * as:<br><code>scope.getVariable("{@value SettingTag#VAR_SETTING}",
     * Setting.class);</code>
     *
     * @param scope the SDL {@link Scope}
     * @return the available {@link Setting}
     */
    public static final Setting getCurrentSetting(final Scope scope) {
        // Returns null outside a setting scope.
        return scope.getVariable(VAR_SETTING, Setting.class);
    }

    /**
     * Helper to set the bound {@link Setting}. Calls {@link
     * AdminObjectTag#setCurrentAdminObject(Scope, AdminObject)} as well.
     *
     * @param scope the SDL {@link Scope}
     * @param setting the {@link Setting}
     */
    public static final void setCurrentSetting(final Scope scope, final Setting setting) {
        // Binds under both the setting-specific variable and the generic admin-object binding, so
        // tags of either kind see the same object.
        scope.setVariable(VAR_SETTING, setting);
        setCurrentAdminObject(scope, setting);
    }


    @Override
    protected Setting getAdminObject(final Scope scope, final ContainerProcessor processor, final String name) {
        // Returns whatever the processor gives for the name, which may be null.
        return processor.getSetting(name);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.AdminObjectTag#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor, com.bralatix.sdk.settings.AdminObject)
     */
    @Override
    protected boolean modifyScope(final Scope scope, final ContainerProcessor processor, final Setting setting) throws AuthenticationException {
        // Reuses the same binding logic as ContainerSettings, so one setting and a loop over
        // settings render alike.
        return ContainerSettings.modifyScopeForSetting(scope, processor, setting);
    }

    @Override
    protected final Class<Setting> getAdminObjectType() {
        return Setting.class;
    }
}
