package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.settings.Setting;

/**
 * Setting binding tag. Tags inside of this tag body are able to read the current Setting with
 * {@link #getCurrentSetting(Scope)} method.
 * <p>
 * {@link #setCurrentSetting(Scope, Setting)} also binds the setting as the current admin object
 * of {@link AdminObjectTag}.
 * </p>
 */
public final class SettingTag extends AdminObjectTag<Setting> {
    public SettingTag(Configuration config) {
        super(config);
    }

    public static final String VAR_SETTING = "current.Setting";
    @Override
    protected Setting getAdminObject(Scope scope, ContainerProcessor processor, String objectName) {
        return processor.getSetting(objectName);
    }

    @Override
    protected boolean modifyScope(Scope scope, ContainerProcessor processor, Setting setting) throws AuthenticationException {
        return ContainerSettings.modifyScopeForSetting(scope, processor, setting);
    }

    public static final Setting getCurrentSetting(Scope scope) {
        return (Setting )scope.getVariable(VAR_SETTING);
    }
   /**
    * Binds under both variables so setting tags and generic admin-object tags see the same object.
    */
   public static final void setCurrentSetting(Scope scope, Setting setting) {
        scope.setVariable(VAR_SETTING, setting);
        AdminObjectTag.setCurrentAdminObject(scope, setting);
    }
}
