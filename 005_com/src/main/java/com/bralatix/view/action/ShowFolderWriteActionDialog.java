package com.bralatix.view.action;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

/**
 * Tool action that runs the configured JavaScript for the folder in scope.
 * <p>
 *   The tool is shown only when the scoped file is a directory for which the user
 *   has {@link Permission#AUTHOR} permission.
 */
public final class ShowFolderWriteActionDialog extends ViewAction {
    /**
     * Volatile because setConfiguration may write it while another thread reads it in
     * createActionDisplay.
     */
    private volatile String js;

    private final static class Display extends ViewActionDisplay {
        private final String js;
        private Display(String js) {
            super();
            this.js = js;
        }

        /**
         * Return whether the current user has {@link Permission#AUTHOR} permission on the given directory.
         */
        private final boolean canAddFilesToDirectory(File directory) {
            return AbstractFile.hasFilePermission(context.getSecurityManager(), Permission.AUTHOR, true, directory);
        }

        /**
         * Get the file to target.
         */
        private final File getFile() {
            final File file = getFileFromScopeOrView();
            if (file == null) return null;
            // Anything other than a directory the user may author in yields null, which hides the
            // tool.
            if (file.isDirectory() && canAddFilesToDirectory(file)) return file;
            return null;
        }

        @Override
        public final boolean showForItems() {
            return false;
        }

        @Override
        public final boolean showForEntries() {
            return false;
        }

        @Override
        public final boolean showForView() {
            return false;
        }

        @Override
        public final int showToolMode() {
            return getFile() == null ? 0 : -1;
        }

        /**
         * Wrapping the script in a conditional always yields true whatever the script returns. The
         * script must be a single expression for the result to parse.
         */
        @Override
        public final String getJavascript(String opttype) {
            // evaluates the configured script; the expression always yields true.
            return "(" + js + "?true:true)";
        }
    }

    @Override
    public final boolean validateConfiguration(Configuration testConfig, PrintWriter errorStream) {
        if (requireNonEmptyProperty("javascript", testConfig, errorStream)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void setConfiguration(Configuration config) {
        super.setConfiguration(config);
        // Defaults to an empty string, which validation rejects when the property is blank.
        js = SimpleProperties.loadString(config, "javascript", "");
    }

    @Override
    public final ViewActionDisplay createActionDisplay() {
        return new Display(js);
    }

    @Override
    public final ViewActionHandler createActionHandler() {
        // The action runs only in the browser through its script, so there is nothing to handle on
        // the server.
        throw new UnsupportedOperationException("No ViewActionHandler for " + getName());
    }
}
