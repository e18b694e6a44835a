package com.bralatix.view.action;

import com.bralatix.sdk.AbstractFile;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.File;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

/**
 * Tool that runs the javascript configured for it on a folder the current
 * user can add files to.
 * 
 */
public final class ShowFolderWriteActionDialog extends ViewAction {

    /**
     * Display mode for showing the action as a tool on writable folders.
     */
    private final class Display extends ToolViewActionDisplay {

        private Display(Context context) {
            super(context);
        }

        /**
         * @param directory
         * @return true if the current user can add files to the folder.
         */
        private final boolean canAddFilesToDirectory(File directory) {
            return AbstractFile.hasFilePermission(context.getSecurityManager(), Permission.AUTHOR, true,
                directory);
        }

        /**
         * @return the folder from the scope or view, if the current user can add files to it.
         */
        private final File getFile() {
            File file = getFileFromScopeOrView();
            if (file == null) {
                return null;
            }
            if (file.isDirectory() && canAddFilesToDirectory(file)) {
                return file;
            }
            return null;
        }

        /**
         * @see com.bralatix.sdk.view.ViewAction.ToolViewActionDisplay#showToolMode()
         */
        @Override
        public final int showToolMode() {
            if (getFile() != null) {
                return -1;
            } else {
                return 0;
            }
        }

        /**
         * @see com.bralatix.sdk.view.ViewActionDisplay#getJavascript(java.lang.String)
         */
        @Override
        public final String getJavascript(String opttype) {
            return "(" + js + "?true:true)";
        }
    }

    private final String js;

    /**
     * @param config the configuration details
     */
    public ShowFolderWriteActionDialog(Configuration config) {
        super(config);
        js = getRequiredNonBlankProperty(config, "javascript");
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionDisplay(com.bralatix.sdk.Context)
     */
    @Override
    public final ViewActionDisplay createActionDisplay(Context context) {
        return new Display(context);
    }

    /**
     * @see com.bralatix.sdk.view.ViewAction#createActionHandler(com.bralatix.sdk.Context)
     */
    @Override
    public final ViewActionHandler createActionHandler(Context context) {
        return new UnsupportedViewActionHandler(context);
    }

}
