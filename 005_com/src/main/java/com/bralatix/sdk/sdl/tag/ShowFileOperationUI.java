/*
 * Decides whether to show the UI for one file operation, which is set by the configuration's
 * operation property. The constructor resolves that property once into an operation type, and
 * isTrue asks FileOperationSupport whether the UI applies in the current scope.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.PrintWriter;

/**
True if the UI for the configured file operation should be shown.
*/
public final class ShowFileOperationUI extends BooleanTag {
    private volatile FileOperationSupport.OperationType opType;

    public static final String OPERATION_PROP_NAME = "operation";

    /**
     * Returns true when the configuration is rejected and writes the reason to errorStream. This
     * happens when the operation property is missing or empty, or names an operation
     * FileOperationSupport does not support.
     */
    public final boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
        if (requireNonEmptyProperty(OPERATION_PROP_NAME, config, errorStream)) {
            return true;
        }

        String opTypeName = SimpleProperties.loadString(config, OPERATION_PROP_NAME, null);
        if (!FileOperationSupport.isOperationSupported(opTypeName)) {
            errorStream.println("The operation property specified in this file, \""
                + opTypeName + "\", is not supported.");
            return true;
        }

        return false;
    }

    protected final String getOperation() {
        // Gives the operation type's constant name in lower case.
        return opType.name().toLowerCase();
    }

    public ShowFileOperationUI(Configuration config) {
        super(config);
        opType = FileOperationSupport.getOperationType(
            SimpleProperties.loadString(getConfiguration(),
                OPERATION_PROP_NAME, null));
    }

    public final boolean isTrue(Scope scope) {
        return FileOperationSupport.shouldShowUI(scope, opType);
    }
}
