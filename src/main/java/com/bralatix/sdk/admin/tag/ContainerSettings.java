package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.ContainerProcessor;
import com.bralatix.sdk.settings.Setting;
import com.bralatix.sdk.settings.SettingEditor;

/**
 * Tag which loops through all of the {@link Setting}s of the current
 * container.
 *
 * <h3>Inherited Attributes</h3>
 * @see ContainerAdminObjects
 *
 * <h3>Scope Modification</h3>
 * <ol>
 * <li>The setting's editor modifies the scope, given a read-only view of the
 * processor's property store namespaced by {@link Setting#getName()}.</li>
 * <li>If that succeeds, the current {@link Setting} is bound under the
 * variable name of {@value SettingTag#VAR_SETTING}.</li>
 * </ol>
 *
 * @see SettingTag
 */
public class ContainerSettings extends ContainerAdminObjects<Setting> {

    public ContainerSettings(final Configuration config) {
        super(config);
    }

    /**
     * Helper to modify the scope based on the given {@link Setting}. Lets the
     * setting's editor modify the scope with a read-only store namespaced by
     * {@link Setting#getName()}, then binds {@link SettingTag#VAR_SETTING}.
     *
     * @param scope the scope
     * @param processor the {@link ContainerProcessor}
     * @param setting the {@link Setting}
     * @return {@code false} if the scope could not be fully modified,
     * {@code true} otherwise
     */
    public static final boolean modifyScopeForSetting(final Scope scope, final ContainerProcessor processor, final Setting setting) throws AuthenticationException {

        // the setting editor is really the key
        final SettingEditor editor = processor.getEditor(setting.getName());
        // A setting without an editor is skipped, and the loop body is not run for it.
        if (editor == null) { return false; }

        // the data store so we can build up the properties
        final PropStore store = processor.getPropertyStore();
        // The editor is looked up before the store, so a missing store is only detected after the
        // editor check passes.
        if (store == null) { return false; }

        // The editor only sees this setting's namespace of the store, through a read-only view.
        final GetProperty roStore = store.toReadOnly().getNamespace(setting.getName());

        // let the editor modify the scope, then bind the setting
        if (editor.modifyScope(scope, roStore)) {
            // The setting is bound only after the editor succeeds, so a failed editor leaves any
            // earlier binding in place.
            SettingTag.setCurrentSetting(scope, setting);
            return true;
        }

        return false;
    }


    @Override
    protected Iterable<? extends Setting> getAdminObjects(final Scope scope, final ContainerProcessor processor) {
        // Loop order, and the scope for include and exclude filtering, come from the processor's
        // setting order.
        return processor.getSettings();
    }


    /* (non-Javadoc)
     * @see com.bralatix.sdk.admin.tag.ContainerAdminObjects#modifyScope(com.bralatix.sdk.sdl.Scope, com.bralatix.sdk.settings.ContainerProcessor, com.bralatix.sdk.settings.AdminObject)
     */
    @Override
    protected boolean modifyScope(final Scope scope, final ContainerProcessor processor, final Setting setting) throws AuthenticationException {
        // Shared with SettingTag so that single-setting and looped rendering bind the scope the
        // same way.
        return modifyScopeForSetting(scope, processor, setting);
    }
}
