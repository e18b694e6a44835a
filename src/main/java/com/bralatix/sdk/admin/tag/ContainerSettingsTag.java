package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingEditor;

/**
 * Loops over a container's settings. A setting renders only when it has an editor and the
 * container has a property store.
 */
public class ContainerSettingsTag extends ContainerAdminObjects<Setting> {

	/**
     * This splits out the scope modification logic from the
     * confirmation that the associated resource exists as a care-and-feeding
     * task (so that we only have to worry about properly configuring the UI
     * rather than all of the upstream care-and-feeding stuff)
     */
    public static final boolean modifyScopeForSetting(final Scope scope, final ContainerProcessor processor, final Setting setting) throws AuthenticationException {
        // Settings without an editor are skipped silently.
        final SettingEditor editor = processor.getEditor(setting.getName());
        if (editor == null) {
            return false; // TODO: log?
        }

        final PropStore store = processor.getPropertyStore();
        if (store == null) {
            return false;
        }

        // The editor sees only a read-only view limited to this setting's own namespace.
        final GetProperty roStore = store.toReadOnly().getNamespace(setting.getName());
        // modify the scope to set permissions and other attributes for the
        // adapter
        if (editor.modifyScope(scope, roStore)) {
        		SettingTag.setCurrentSetting(scope, setting);

        		return true;
        } else {
        	return false;
        }
    }


	public ContainerSettingsTag(final Configuration config) {
		super(config);
	}

	/* 
	 * @see com.bralatix.sdk.admin.tag.ContainerAdminObjects#getAdminObjects(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor)
	 */
	@Override
	protected Iterable<? extends Setting> getAdminObjects(final Scope scope, final ContainerProcessor processor) {
		return processor.getSettings();
	}

	/* 
	 * @see com.bralatix.sdk.admin.tag.ContainerAdminObjects#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor, com.bralatix.sdk.settings.AdminObject)
	 */
	@Override
	protected boolean modifyScope(final Scope scope, final ContainerProcessor processor, final Setting setting) throws AuthenticationException {
        return modifyScopeForSetting(scope, processor, setting);
	}

}
