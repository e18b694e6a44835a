/*
 * Adds a tool-only action that opens the file in scope or view in a desktop editing application.
 * The file is offered only when FileOperationSupport reports a supported direct-edit application
 * type for it. The label names that application, and the JavaScript hands its type name and the
 * file's direct URL to Util.getEditAppAndOpen. No server handler exists.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public final class FileDirectEdit extends ViewAction
{
    private static final class Display extends ViewActionDisplay
    {
        private final File getFile()
        {
            File file = getFileFromScopeOrView();
            if (file == null) return null;

            // A file with no supported application type is treated as absent, which hides the
            // tool.
            if (FileOperationSupport.getSupportedDirectEditApplicationType(file) == null)
                return null;
            return file;
        }

        @Override
        public final boolean showForItems()
        {
            return false;
        }

        @Override
        public final boolean showForEntries()
        {
            return false;
        }

        @Override
        public final boolean showForView()
        {
            return false;
        }

        @Override
        public final int showToolMode()
        {
            // The tool is shown only when getFile finds an editable file.
            if (getFile() == null) return 0;
            return -1;
        }

        @Override
        public final String getToolDisplayName()
        {
            FileOperationSupport.DirectEditApplicationType type =
                    FileOperationSupport.getSupportedDirectEditApplicationType(getFile());
            // Null when no supported type is found, so no label is produced.
            if (type == null) return null;
            return i18n.core("edit_file_button_long", new String[] { type.getDisplayName() });
        }

        @Override
        public final String getJavascript(final String opttype)
        {
            FileOperationSupport.DirectEditApplicationType type =
                    FileOperationSupport.getSupportedDirectEditApplicationType(getFile());
            if (type == null) return null;
            // The ?true:true wrapper makes the expression evaluate to true whatever
            // getEditAppAndOpen returns; getFile is looked up again for the direct URL.
            return "(Util.getEditAppAndOpen('" + type.getTypeName() + "','" +
                    getFile().getDirectURL(null) + "')?true:true)";
        }
    }

    @Override
    public final boolean validateConfiguration(final Configuration config,
                                               final PrintWriter errorStream)
    {
        return false;
    }

    @Override
    public final ViewActionDisplay createActionDisplay()
    {
        return new Display();
    }

    @Override
    public final ViewActionHandler createActionHandler()
    {
        // Returns null because the action runs in the browser.
        return null;
    }
}
