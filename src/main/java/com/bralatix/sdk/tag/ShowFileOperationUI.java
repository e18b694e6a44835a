/*
 * Boolean tag that decides whether to show the interface for one file operation, delegating the
 * decision to FileOperationSupport.
 */
package com.bralatix.sdk.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.file.FileOperationSupport;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

public final class ShowFileOperationUI extends BooleanTag {

    private final FileOperationSupport.OperationType opType;

    public static final String OPERATION_PROP_NAME = "operation";

    public ShowFileOperationUI(
            Configuration      config) {
        super(config);

        // The operation type is read once from the operation configuration property, so every
        // evaluation of this instance uses that same type.
        opType =
            FileOperationSupport.OperationType.load(config, OPERATION_PROP_NAME);
    }

    private final String getOperation() {
        return opType.name().toLowerCase();
    }

    @Override
    public final boolean isTrue(Scope scope) {
        return FileOperationSupport.shouldShowUI(scope, opType);
    }
}
