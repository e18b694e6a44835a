/*
 * Copies the state of the document tracker operation held as the current scope object into scope
 * variables for the admin button's template. The hook runs from SearchAdminButton.modifyScope
 * after the descriptions are set. It does nothing when there is no current state or the state has
 * no type.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.DocumentTrackerOperations;

/** Admin button that exposes the state of the currently running index operation. */
public final class IndexUpdateSearchAdminButton extends SearchAdminButton {

    @Override
    protected final void modifyScope(final Scope scope, final Operation op) {
        final DocumentTrackerOperations.State currentOpState = scope.getCurrent(DocumentTrackerOperations.State.class);
        if (currentOpState == null) {
            return;
        }
        final DocumentTrackerOperations.Type currentOpType = currentOpState.getType();
        if (currentOpType == null) {
            return;
        }
        // The operation type's enum name in lower case, e.g. VERIFY becomes "verify"; the three
        // booleans below let the template test each type directly, and at most one of them is
        // true.
        scope.setVariable("currentOperation", currentOpType.name().toLowerCase());
        SimpleProperties.saveBoolean(
            scope,
            "resetRunning",
            currentOpType == DocumentTrackerOperations.Type.RESET_ADD);
        SimpleProperties.saveBoolean(
            scope,
            "updateRunning",
            currentOpType == DocumentTrackerOperations.Type.RESET_UPDATE);
        SimpleProperties.saveBoolean(
            scope,
            "verifyRunning",
            currentOpType == DocumentTrackerOperations.Type.VERIFY);

        scope.setVariable(
            "currentOperationState",
            currentOpState.isPaused() ? "paused" : "running");

        scope.setVariable(
            "currentOperationStatusMessage",
            currentOpState.getStatusMessage());
    }

}
