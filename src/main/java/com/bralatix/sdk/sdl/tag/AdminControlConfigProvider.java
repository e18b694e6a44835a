package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.settings.AdminObject;
import com.bralatix.sdk.admin.tag.AdminControlTag;

/**
 * {@link ConfigProvider} that provides the {@link Configuration} of the {@link AdminControl}
 * that is the current element in scope.
 */
public final class AdminControlConfigProvider extends CurrentConfiguredElementConfigProvider<AdminObject> {

    @Override
    protected final AdminObject getConfiguredElement(final Scope scope) {
        // Reads the admin control stored by AdminControlTag in the current scope.
        return AdminControlTag.getCurrentAdminControl(scope);
    }
}
