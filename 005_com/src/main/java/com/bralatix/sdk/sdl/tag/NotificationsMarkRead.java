/*
 * Abstract tag that marks notifications read both by notification GUID and by document id.
 * getTargets builds a SimpleTargets from the guids and docids attributes. doOperation marks by
 * GUIDs first and then by document ids, skipping whichever set is empty. A subclass may override
 * getTargets, returning null to skip the operation or using getDocumentIdsTargets to target
 * documents only.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.live.NotificationManager;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An SDL tag that marks notifications as having been read.
 *
 */
public abstract class NotificationsMarkRead extends NotificationManagerOperationTag {
    protected NotificationsMarkRead(Configuration config) {
        super(config);
    }


    /**
     * Null or empty input gives a fresh empty LinkedHashSet. Otherwise a copy keeps the input's
     * iteration order, so SimpleTargets always owns its own mutable sets.
     */
    private static final <T> Set<T> copy(final Set<T> source) {
        return CollectionsUtil.isNullOrEmpty(source)
            ? new LinkedHashSet<>()    
            : new LinkedHashSet<>(source);
    }

    protected static interface Targets {
        public Set<String> getGuids();
        public Set<String> getDocumentIds();
    }
    
    /**
     * Copies on the way in and on every get, so neither the caller's sets nor returned sets can
     * alter the stored targets.
     */
    protected static final class SimpleTargets implements Targets {
        
        private final Set<String> guids, docIds;

        protected SimpleTargets(final Set<String> guids, final Set<String> docIds) {
            this.guids = copy(guids);
            this.docIds = copy(docIds);
        }

        @Override
        public final Set<String> getGuids() {
            return new LinkedHashSet<>(this.guids);
        }

        @Override
        public final Set<String> getDocumentIds() {
            return new LinkedHashSet<>(this.docIds);
        }
    }
    
    /**
     * Convenience for subclasses that mark read by document only: the GUID set ends up empty, so
     * doOperation skips it.
     */
    protected static final Targets getDocumentIdsTargets(final Set<String> docIds) {
        return new SimpleTargets(null, docIds);
    }

    @Override
    protected final void doOperation(final Scope scope, final NotificationManager notifications) {
        final Targets ids = getTargets(scope);
        // A null result from an overriding getTargets ends the operation with nothing marked.
        if (null == ids) return;
        final Set<String> guids = ids.getGuids(); 
        if (!CollectionsUtil.isNullOrEmpty(guids)) notifications.markReadByNotificationGuids(guids);
        final Set<String> docIds = ids.getDocumentIds();
        if (!CollectionsUtil.isNullOrEmpty(docIds)) notifications.markReadByDocumentIds(docIds);
    }
    
    protected Targets getTargets(final Scope scope) {
        return new SimpleTargets(getIdSetFromAttributeValue(scope, ATTR_GUIDS), getIdSetFromAttributeValue(scope, ATTR_DOCUMENT_IDS));
    }
    
}
