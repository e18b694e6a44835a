/*
 * Adds a status line under the forget-collection admin button, but only when the button's
 * operation is FORGET_COLLECTION. It asks the engine's connector whether the current context's
 * collection exists and returns a localized message with the collection name in bold, using either
 * the "exists" or the "create" key. When the status is unknown or the operation type differs, it
 * returns null, so SearchAdminButton sets extraDescriptionHtml to null.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchConnector;
import com.bralatix.sdk.search.SearchEngine;

public final class ForgetCollectionSearchAdminButton extends SearchAdminButton {

    @Override
    protected final String getExtraDescriptionHtml(final Scope scope, final Operation op) {
        if (op.getOperationType() != SearchEngine.StandardOperationType.FORGET_COLLECTION) {
            return null;
        }

        final SearchConnector.CollectionExistenceStatusCheckResult statusResult =
            op.getSearchEngine().getSearchConnector().collectionExists(scope.getContext());

        // If we don't know the status, don't add anything to the description.
        if (!statusResult.statusIsKnown()) {
            return null;
        }

        if (statusResult.exists()) {
            return i18n.core(
                "extsearch_admin_forgetcollection_description_4_exists",
                new String[]{"<strong>" + statusResult.collectionName() + "</strong>"});
        }

        return i18n.core(
            "extsearch_admin_forgetcollection_description_4_create",
            new String[]{"<strong>" + statusResult.collectionName() + "</strong>"});
    }

}
