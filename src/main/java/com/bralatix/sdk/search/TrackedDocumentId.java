/*
 * Builds immutable identifiers that pair a search-index document ID with its supported document
 * type and project ID, so that tracked documents can be compared and hashed by all three values.
 * The factories differ in where the type and project come from: a live Document, a bare ID string
 * that is parsed, search-engine result data, or stored record data. Only the ID-string path fails
 * when no project ID can be parsed.
 */
package com.bralatix.sdk.search;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

public final class TrackedDocumentId {

    /**
     * Yields zero, one or two IDs, published first and then draft; a document with neither gives
     * an empty set, and if both produce equal IDs the set keeps one.
     */
    public static final Set<TrackedDocumentId> createInstances(Document document) {
        DocumentTracker.SupportedDocumentType type = DocumentTracker.SupportedDocumentType.getFromSdkType(document.getDocumentType());
        if (type == null) {
            throw new IllegalArgumentException("No supported document type could be recognized for this document.");
        }

        Project project = document.getContainingProject();
        if (project == null) {
            throw new IllegalArgumentException("This document does not belong to a project.");
        }

        ImmutableSet.Builder<TrackedDocumentId> ids = ImmutableSet.builder();
        if (document.hasPublished()) {
            ids.add(new TrackedDocumentId(document.getDocumentIdForSearchIndex(false), type, project.getId()));
        }
        if (document.hasDraft()) {
            ids.add(new TrackedDocumentId(document.getDocumentIdForSearchIndex(true), type, project.getId()));
        }

        return ids.build();
    }

    /**
     * Same checks as createInstances, but always builds exactly one ID for the chosen mode,
     * whether or not that version exists.
     */
    public static final TrackedDocumentId createInstance(Document document, boolean draftMode) {
        DocumentTracker.SupportedDocumentType type = DocumentTracker.SupportedDocumentType.getFromSdkType(document.getDocumentType());
        if (type == null) {
            throw new IllegalArgumentException("No supported document type could be recognized for this document.");
        }

        Project project = document.getContainingProject();
        if (project == null) {
            throw new IllegalArgumentException("This document does not belong to a project.");
        }

        return new TrackedDocumentId(document.getDocumentIdForSearchIndex(draftMode), type, project.getId());
    }

    /**
     * Parses both type and project from the ID itself, and throws instead of storing a missing
     * project.
     */
    public static final TrackedDocumentId createInstance (String documentId) {
        DocumentTracker.SupportedDocumentType type = DocumentTracker.SupportedDocumentType.getFromDocumentIdX(documentId);
        int projId = getProjectIdX(documentId, type);
        return new TrackedDocumentId(documentId, type, projId);
    }

    public static final TrackedDocumentId createInstanceFromSearchEngineResultData(String documentId, String typeName, int projId) {
        DocumentTracker.SupportedDocumentType type = DocumentTracker.SupportedDocumentType.getFromDocumentTypeName(typeName);
        // A negative project ID from the engine falls back to parsing the ID; unlike
        // getProjectIdX, a -1 result is kept, not rejected.
        if (projId < 0) {
            Debug.logWarning("No project ID from search engine document for " + documentId);
            projId = type.getSdkType().getProjectId(documentId);
        }
        return new TrackedDocumentId(documentId, type, projId);
    }

    public static final TrackedDocumentId createInstanceFromRecordData(String documentId, DocumentTracker.SupportedDocumentType type, int projId, boolean migrate) {
        StringUtil.checkNotBlankX(documentId, "document ID");
        // Without migrate, a null type or negative project is stored as given, which toString
        // shows as '?'.
        if (migrate) {
            if (type == null) {
                type = DocumentTracker.SupportedDocumentType.getFromDocumentIdX(documentId);
            }
            if (projId < 0) {
                projId = type.getSdkType().getProjectId(documentId);
            }
        }
        return new TrackedDocumentId(documentId, type, projId);
    }

    /**
     * Lazy: each iteration streams the current collection again, so a bad ID throws while
     * iterating, not when this returns.
     */
    public static final Iterable<TrackedDocumentId> getConvertedFromDocumentIds (Collection<String> documentIds) {
        return () -> documentIds.stream().map(TrackedDocumentId::createInstance).iterator();
    }


    private final static int getProjectIdX (String documentId, DocumentTracker.SupportedDocumentType type) {
        int projId = type.getSdkType().getProjectId(documentId);
        // -1 is the only value treated as "no project"; other negatives pass.
        if (projId == -1) {
            throw new IllegalArgumentException("No project ID could be extracted from " + documentId);
        }
        return projId;
    }

    private TrackedDocumentId (String documentId, DocumentTracker.SupportedDocumentType type, int projId) {
        this.documentId = documentId;
        this.type = type;
        this.projId = projId;
    }

    @Override
    public final String toString() {
        StringBuilder ret = new StringBuilder();
        ret.append(this.documentId);
        ret.append(" (");
        // For example, ID "d1" with no type and project 5 prints "d1 (?; 5)".
        if (this.type == null) {
            ret.append('?');
        } else {
            ret.append(this.type);
        }
        ret.append("; ");
        if (this.projId < 0) {
            ret.append('?');
        } else {
            ret.append(this.projId);
        }
        ret.append(')');
        return ret.toString();
    }

    @Override
    public final boolean equals (Object other) {
        if (other instanceof TrackedDocumentId) {
            TrackedDocumentId otherId = (TrackedDocumentId)other;
            if (!Objects.equals(this.documentId, otherId.documentId)) {
                return false;
            }
            if (!Objects.equals(this.type, otherId.type)) {
                return false;
            }
            // All three fields must match, so one ID with different projects gives unequal
            // instances; hashCode uses the same three fields to stay consistent.
            if (this.projId != otherId.projId) {
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.documentId, this.type, this.projId);
    }

    /**
     * Unlike equals, compares only the ID string and ignores type and project.
     */
    public final boolean hasSameId (TrackedDocumentId otherId) {
        if (otherId == null) {
            return false;
        }
        if (!Objects.equals(this.documentId, otherId.documentId)) {
            return false;
        }
        return true;
    }


    public final String getId() {
        return documentId;
    }

    public final DocumentTracker.SupportedDocumentType getType() {
        return type;
    }

    public final int getProjectId() {
        return projId;
    }


    private final String documentId;
    private final DocumentTracker.SupportedDocumentType type;
    private final int projId;

}
