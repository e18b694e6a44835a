/*
 * Shows, under the optimize admin button, a localized label followed by a space and the engine's
 * display text for the time since the last optimization; for any operation type other than
 * OPTIMIZE it adds nothing.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchEngine;

public final class OptimizeCollectionSearchAdminButton extends SearchAdminButton {

    @Override
    protected final String getExtraDescriptionHtml(final Scope scope, final Operation op) {
        if (op.getOperationType() != SearchEngine.StandardOperationType.OPTIMIZE) {
            return null;
        }

        return
            i18n.core("extsearch_admin_optimize_time_since_last_label")
            + " "
            + op.getSearchEngine().getLastOptimizedDisplay();
    }

}
