package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.props.tag.CurrentConfiguredElementConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObject;

/**
 * Provides tags nested within the &lt;tsdl:setting:control&gt; tag with access to the current
 * {@link AdminControl} instance, if any.
 */
public final class AdminControlConfigProvider extends CurrentConfiguredElementConfigProvider<AdminObject> {

    /* (non-Javadoc)
     * @see CurrentConfiguredElementConfigProvider#getConfiguredElement(com.bralatix.sdk.sdl.Scope)
     */
    @Override
    protected final AdminObject getConfiguredElement(Scope scope) {

        // This returns null when no control has been set in the scope.
        return AdminControlTag.getCurrentAdminControl(scope);
    }
}
