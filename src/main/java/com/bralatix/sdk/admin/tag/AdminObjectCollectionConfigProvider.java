package com.bralatix.sdk.admin.tag;

import com.bralatix.sdk.props.tag.CurrentConfiguredElementConfigProvider;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObject;

/**
 * Provides tags nested within the &lt;tsdl:setting:collection&gt; tag with access to the current
 * {@link AdminObjectCollection} instance, if any.
 */
public final class AdminObjectCollectionConfigProvider extends CurrentConfiguredElementConfigProvider<AdminObject> {

    /* (non-Javadoc)
     * @see CurrentConfiguredElementConfigProvider#getConfiguredElement(Scope)
     */
    @Override
    protected final AdminObject getConfiguredElement(Scope scope) {

        // This returns null when no collection has been set in the scope.
        return AdminObjectCollectionTag.getCurrentAdminObjectCollection(scope);
    }
}
