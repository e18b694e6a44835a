package com.bralatix.sdk.live.tag;

import com.bralatix.sdk.live.NotificationManager;
import com.bralatix.sdk.sdl.Scope;
import com.tractionsoftware.commons.util.CollectionsUtil;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Marks notifications read, by notification guids and by document ids.
 */
public abstract class NotificationsMarkRead extends NotificationManagerOperationTag {

    /**
     * Null and empty both become a fresh mutable set, so SimpleTargets never holds null.
     */
    private static final Set<String> copy(Set<String> source) {
        if (CollectionsUtil.isNullOrEmpty(source)) {
            return new LinkedHashSet<String>();
        }
        else {
            return new LinkedHashSet<String>(source);
        }
    }

    protected static interface Targets {
        public Set<String> getGuids();

        public Set<String> getDocumentIds();
    }

    /**
     * Copies on the way in and out so callers cannot change the stored ids.
     */
    protected static final class SimpleTargets implements Targets {
        private final Set<String> guids;

        private final Set<String> docIds;

        SimpleTargets(Set<String> guids, Set<String> docIds) {
            this.guids = copy(guids);
            this.docIds = copy(docIds);
        }

        @Override
        public final Set<String> getGuids() {
            return new LinkedHashSet<String>(guids);
        }

        @Override
        public final Set<String> getDocumentIds() {
            return new LinkedHashSet<String>(docIds);
        }
    }

    /**
     * Builds targets with document ids only and an empty guid set.
     */
    protected static final Targets getDocumentIdsTargets(Set<String> docIds) {
        return new SimpleTargets(null, docIds);
    }

    /**
     * Guids are marked before document ids; a null Targets skips both and an empty set skips its
     * call.
     */
    @Override
    protected final void doOperation(Scope scope, NotificationManager notifications) {
        final Targets targets = getTargets(scope);
        if (targets == null) {
            return;
        }

        Set<String> ids = targets.getGuids();
        if (!CollectionsUtil.isNullOrEmpty(ids)) {
            notifications.markReadByNotificationGuids(ids);
        }

        ids = targets.getDocumentIds();
        if (!CollectionsUtil.isNullOrEmpty(ids)) {
            notifications.markReadByDocumentIds(ids);
        }
    }

    /**
     * Both attributes may be given together and both are applied.
     */
    protected Targets getTargets(Scope scope) {
        return new SimpleTargets(getIdSetFromAttributeValue(scope, ATTR_GUIDS),
                getIdSetFromAttributeValue(scope, ATTR_DOCUMENT_IDS));
    }
}
