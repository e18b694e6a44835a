/*
 * Prepares the scope for SDL title rendering from the view's main file. It makes the file the
 * current file and, when it can be obtained, makes the file's Proxy the current proxy.
 */
package com.bralatix.sdk.view;

import com.bralatix.sdk.File;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.query.tag.FileTag;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.util.log.Debug;

/**
 * Sets up the current file and its proxy in the scope.
 */
public final class CurrentFileSdlTitleProvider extends SdlTitleProvider {

    /**
     * @param assembly see super
     */
    public CurrentFileSdlTitleProvider(final ViewAssembly assembly) {
        super(assembly);
    }


    @Override
    protected final boolean modifyScope(final Scope scope) {
        scope.getContext();
        final File file = getMainFile();
        // With no main file, the scope is left unchanged and false is returned.
        if (file == null) {
            return false;
        }
        FileTag.setCurrentFile(scope, file);
        // A failure fetching the proxy is logged and true is still returned, since the current
        // file is already set.
        try {
            scope.setCurrent(Proxy.class, file.getProxy());
        } catch (final Exception e) {
            Debug.logError(e, "Unexpected error attempting to retrieve a Proxy for the file " + file);
        }
        return true;
    }

}
