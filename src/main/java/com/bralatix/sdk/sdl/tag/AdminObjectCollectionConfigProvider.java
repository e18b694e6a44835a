package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.admin.tag.AdminObjectCollectionTag;

/**
 * {@link ConfigProvider} that provides the {@link Configuration} of the {@link AdminObjectCollection}
 * that is the current element in scope.
 */
public final class AdminObjectCollectionConfigProvider extends CurrentConfiguredElementConfigProvider<AdminObject> {

    @Override
    protected final AdminObject getConfiguredElement(final Scope scope) {
        // Reads the collection stored by AdminObjectCollectionTag in the scope.
        return AdminObjectCollectionTag.getCurrentAdminObjectCollection(scope);
    }
}
