package com.bralatix.search.shared.settings;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

/**
 * A single button that either locks or unlocks index admin, with the label and status text chosen
 * from the current operation.
 */
public final class ToggleIndexAdminLockedButton extends SearchAdminButton {

    @Override
    /** adjust the button label based on whether the lock needs to be locked or
     * unlocked.
     */
    protected final void modifyScope(final Scope scope, final Operation op) {
        switch (op.getOperationType()) {
            case SearchEngine.StandardOperationType.INDEXADMIN_LOCK:
                scope.setVariable(
                    "admin.control.button.value",
                    i18n.core("extsearch_admin_toggle_indexadmin_locked_button_value_lock"));
                break;
            case SearchEngine.StandardOperationType.INDEXADMIN_UNLOCK:
                scope.setVariable(
                    "admin.control.button.value",
                    i18n.core("extsearch_admin_toggle_indexadmin_locked_button_value_unlock"));
                break;
            // For other operation types the label is left as configured.
            default:
                break;
        }

    }

    // we use the control description to explain to the user: what they
    // can do with this button in the current state and what the status means.
    @Override
    protected final String getBaseDescription(final Scope scope, final Operation op) {

        // The status text is only added to the lock operation, and the unlock operation keeps the
        // plain description.
        final String defaultDesc = super.getBaseDescription(scope, op);

        if (op.getOperationType() != SearchEngine.StandardOperationType.INDEXADMIN_LOCK) {
            return defaultDesc;
        }

        String statusMessage;

        if (op.getSearchEngine().getSearchConnector().checkIndexAdminUnlockedQ()) {
            statusMessage = i18n.core("extsearch_admin_toggle_indexadmin_locked_status_message_unlocked");
        }
        else {
            statusMessage = i18n.core("extsearch_admin_toggle_indexadmin_locked_status_message_locked");
        }

        // The newline makes the base class convert this text to HTML breaks, so the status line
        // appears above the default text. A null default gives the literal text "null".
        statusMessage += "\n" + defaultDesc;

        return statusMessage;
    }

}
