/*
 * Configures a tool-only file action from two properties: an operation name that
 * FileOperationSupport must support, and JavaScript to run. setConfiguration stores the operation
 * type and the script in fields that the inner Display reads, so configuration must be set before
 * the display is used. The tool appears only when a file is in scope or view and shouldShowUI
 * accepts it for the stored operation.
 */
package com.bralatix.view.action;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.File;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.view.ViewAction;
import com.bralatix.sdk.view.ViewActionDisplay;
import com.bralatix.sdk.view.ViewActionHandler;

import java.io.PrintWriter;

public class FileOperation extends ViewAction
{
    /**
     * Written by setConfiguration and read by Display; volatile so a newly stored configuration is
     * visible to displays on other threads.
     */
    private volatile FileOperationSupport.OperationType opType;
    private volatile String js;

    public final boolean validateConfiguration(final Configuration config,
                                               final PrintWriter errorStream)
    {
        // Returns true, meaning invalid, at the first failed check: the operation is checked for
        // presence and then for support, and only after that is the javascript property required.
        if (requireNonEmptyProperty("operation", config, errorStream)) return true;
        final String opTypeName = SimpleProperties.loadString(config, "operation", null);
        if (!FileOperationSupport.isOperationSupported(opTypeName))
        {
            errorStream.println("The operation property specified in this file, " +
                    "\"" + opTypeName + "\", is not supported.");
            return true;
        }

        if (requireNonEmptyProperty("javascript", config, errorStream)) return true;

        return false;
    }

    public final void setConfiguration(final Configuration config)
    {
        super.setConfiguration(config);
        // The operation name is read through getConfiguration() after super.setConfiguration, so
        // it reflects the configuration just stored.
        this.opType =
                FileOperationSupport.getOperationType(SimpleProperties.loadString(
                        getConfiguration(), "operation", null));
        this.js = SimpleProperties.loadString(config, "javascript", null);
    }

    public final ViewActionDisplay createActionDisplay()
    {
        return new Display();
    }

    protected class Display extends ViewActionDisplay
    {
        private final File getFile()
        {
            File file = getFileFromScopeOrView();
            if (file == null) return null;

            // Files for which the stored operation should not show UI are treated as absent,
            // hiding the tool.
            if (!FileOperationSupport.shouldShowUI(file, opType)) return null;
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
            if (getFile() == null) return 0;
            return -1;
        }

        @Override
        public final String getGwtActionKey()
        {
            return "form";
        }

        @Override
        public final String getJavascript(final String opttype)
        {
            // With no script configured, no JavaScript is emitted; otherwise ?true:true makes the
            // wrapped expression evaluate to true whatever the script returns.
            if (js == null) return null;
            return "(" + js + "?true:true)";
        }
    }

    public final ViewActionHandler createActionHandler()
    {
        // Returns null because the configured script runs in the browser.
        return null;
    }
}
