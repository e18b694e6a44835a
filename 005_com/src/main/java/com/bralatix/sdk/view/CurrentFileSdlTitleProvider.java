package com.bralatix.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

/**
 * Title provider that makes the view's main file the current file in the scope.
 */
public final class CurrentFileSdlTitleProvider extends SdlTitleProvider {

    /**
     * Returns false when the view has no main file, leaving the scope unchanged.
     */
    @Override
    protected final boolean modifyScope(Scope scope) {
        final Context context = scope.getContext();

        final File file = context.getTractionView().getMainFile();
        if (file == null) {
            return false;
        }

        // Make this the current file in the scope
        FileTag.setCurrentFile(scope, file);

        // Also set this file's proxy as current in the scope
        try {
            // A failure to get the proxy is only logged. The current file has already been set, so
            // the method still returns true.
            scope.setCurrent(Proxy.class, file.getProxy());
        } catch (Exception e) {
            Debug.logError(e, "Unexpected error attempting to retrieve a Proxy for the file "+file);
        }

        return true;
    }
}
