/*
 * Iterates the settings of the current container processor. A setting's body runs only when the
 * processor has an editor for it, a property store exists, and the editor accepts the scope. The
 * editor is given a read-only view of that setting's part of the store. The setting is then stored
 * as the current setting for nested tags.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.ReadOnlyPropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingEditor;

import java.util.Arrays;
import java.util.List;
import com.bralatix.sdk.admin.tag.ContainerAdminObjects;
import com.bralatix.sdk.admin.tag.SettingTag;

public class ContainerSettings extends ContainerAdminObjects<Setting> {
    public ContainerSettings(Configuration config) {
        super(config);
    }


    protected List<Setting> getAdminObjects(Scope scope, ContainerProcessor processor) {
        return Arrays.asList(processor.getSettings());
    }
    
    protected boolean modifyScope(Scope scope, ContainerProcessor processor, Setting setting) throws AuthenticationException {
        return modifyScopeForSetting(scope,processor,setting);
    }
    
    public static final boolean modifyScopeForSetting(Scope scope, ContainerProcessor processor, Setting setting) throws AuthenticationException {

        SettingEditor editor = processor.getEditor(setting.getName());                
        // A missing editor or store returns false, so the loop skips this setting's body rather
        // than failing.
        if (editor == null) return false;

        PropStore store = processor.getPropertyStore();
        if (store == null) return false;
        
        // The editor sees only the store subspace named after the setting, wrapped in a
        // ReadOnlyPropStore.
        ReadOnlyPropStore roStore = new ReadOnlyPropStore(store.getSubSpace(setting.getName()));
        if (editor.modifyScope(scope,roStore)) {
            SettingTag.setCurrentSetting(scope,setting);
            return true;
        }

        return false;
    }

}
