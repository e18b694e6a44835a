/*
 * Builds the extra HTML line under the create-collection admin button by asking the engine's
 * connector whether the current context's collection exists. SearchAdminButton.modifyScope stores
 * the returned string as extraDescriptionHtml, so returning null when the status is unknown adds
 * nothing.
 */
package com.bralatix.search.shared.settings;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.search.SearchConnector;

public class CreateSearchAdminButton extends SearchAdminButton {

    @Override
    protected final String getExtraDescriptionHtml(final Scope scope, final Operation op) {
        final SearchConnector.CollectionExistenceStatusCheckResult statusResult =
            op.getSearchEngine().getSearchConnector().collectionExists(scope.getContext());

        // If we don't know the status, don't add anything to the description.
        if (!statusResult.statusIsKnown()) {
            return null;
        }

        // Both branches pass the collection name wrapped in strong tags as the only message
        // argument; only the message key differs.
        if (statusResult.exists()) {
            return i18n.core(
                "extsearch_admin_createcollection_description_2_exists",
                new String[]{"<strong>" + statusResult.collectionName() + "</strong>"});
        }

        return i18n.core(
            "extsearch_admin_createcollection_description_2_create",
            new String[]{"<strong>" + statusResult.collectionName() + "</strong>"});
    }

}
