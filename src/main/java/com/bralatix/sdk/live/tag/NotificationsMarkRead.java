/*
 * Marks notifications read in two passes: first by notification guid, then by document id.
 * getTargets supplies both sets, taken by default from the "guids" and "docids" attributes.
 * Subclasses can replace the source of the ids; a null Targets cancels the operation.
 */
package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.NotificationManager;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A consolidated capability to mark read notifications. By default the
 * targets are "Simple Targets" given directly as notification guids and/or
 * document ids, each attribute holding one id or several comma-delimited.
 *
 * Subclasses can override getTargets to supply their own targets.
 */
public abstract class NotificationsMarkRead extends NotificationManagerOperationTag {

    /**
     * Bundles the two kinds of id that doOperation marks read.
     */
    protected static interface Targets {
      Set<String> getGuids();

      Set<String> getDocumentIds();
    }

    protected static final class SimpleTargets implements Targets {

        /**
         * A null or empty source becomes a fresh empty LinkedHashSet, so neither field is ever
         * null. Other sources are copied, which keeps later changes to the caller's set out of the
         * targets.
         */
        private final static Set<String> copy(final Set<String> source) {

            if(CollectionsUtil.isNullOrEmpty(source)) {

                return new LinkedHashSet<String>();
            }

            return new LinkedHashSet<String>(source);
        }

        private final Set<String> guids, docIds;

        SimpleTargets(final Set<String> guids, final Set<String> docIds) {
            this.guids = copy(guids);
            this.docIds = copy(docIds);
        }

        @Override
        public final Set<String> getGuids() {
            // Each call returns a new copy, so callers cannot change the stored ids.
            return new LinkedHashSet<>(guids);
        }

        @Override
        public final Set<String> getDocumentIds() {
            return new LinkedHashSet<>(docIds);
        }
    }

    protected static final Targets getDocumentIdsTargets(final Set<String> docIds) {
        return new SimpleTargets(null, docIds);
    }

    public NotificationsMarkRead(final Configuration config) {
        super(config);
    }

    @Override
    protected final void doOperation(final Scope scope, final NotificationManager notifications) {
        final Targets targets = getTargets(scope);
        // Subclasses return null when they cannot find any targets, and then nothing is marked.
        if (targets == null) {
            return;
        }

        // Guids are handled before document ids. Each registry call is made only when its set is
        // non-empty.
        Set<String> ids = targets.getGuids();
        if (!CollectionsUtil.isNullOrEmpty(ids)) {
            notifications.markReadByNotificationGuids(ids);
        }

        ids = targets.getDocumentIds();
        if (!CollectionsUtil.isNullOrEmpty(ids)) {
            notifications.markReadByDocumentIds(ids);
        }
    }

    protected Targets getTargets(final Scope scope) {
        // Either attribute may be blank; its set is then empty, and only the other kind is marked.
        return new SimpleTargets(getIdSetFromAttributeValue(scope, ATTR_GUIDS),
                                 getIdSetFromAttributeValue(scope, ATTR_DOCUMENT_IDS));
    }
}
