package com.bralatix.sdk.search;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.tractionsoftware.commons.util.ObjectsUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The status of the document and its verification level, somewhat an extension
 * of the action you probably want to take.
 */
public enum DocumentStatus {

    /** don't care - generally used during query operations */
    IGNORE(-1, "Ignore"),

    /** document needs indexing, but has encountered an error while being indexed */
    ERROR_INDEX(0, "Error in Index"),

    /** document is fully indexed and searchable */
    INDEXED(1, "Indexed"),

    /** document is not indexed at all, so needs to be added to index */
    NEEDS_INDEX(2, "Needs Index"),

    /** document has been changed, so index needs update */
    NEEDS_UPDATE(3, "Needs Update"),

    /** document has been removed, so corresponding index record needs deleting */
    NEEDS_REMOVE(4, "Needs Remove"),

    /** document is queued up on the index pipeline to be indexed */
    PENDING_INDEX(5, "Pending Index"),
    
    /** document is queued up on the index pipeline to be updated */
    PENDING_UPDATE(6, "Pending Update"),

    /** document is queued up on the index pipeline to be removed */
    PENDING_REMOVE(7, "Pending Remove"),

    /**
     * document is not searchable due to being deleted, project is not public, and/or user
     * does not have permission to view it
     */
    NOT_PERMITTED(8, "Denied Access"),
    
    /**
     * document cannot be indexed for a known reason
     */
    SKIP(9, "Skipped"),
    
    /** document awaiting verification */
    PENDING_VERIFY(10, "Pending Verify"),
    
    /** document index update causing an error */
    ERROR_UPDATE(11, "Error in Update"),
    
    /** document index removal causing an error */
    ERROR_REMOVE(12, "Error in Removal"),

    /** document is in index, but new or changed metadata needs indexing */
    NEEDS_METADATA_INDEX(13, "Needs Metadata Index"),

    /** document is in index, but existing indexed metadata needs updating */
    NEEDS_METADATA_UPDATE(14, "Needs Metadata Update"),

    /** document is queued up on the metadata index pipeline to be indexed */
    PENDING_METADATA_INDEX(15, "Pending Metadata Index"),

    /** document is queued up on the metadata index pipeline to be updated */
    PENDING_METADATA_UPDATE(16, "Pending Metadata Update"),

    /** document metadata needs indexing, but has encountered an error while being indexed */
    ERROR_METADATA_INDEX(17, "Error in Metadata Index"),

    /** document metadata needs updating, but has encountered an error while being updated */
    ERROR_METADATA_UPDATE(18, "Error in Metadata Update");
    
    /**
     * The numeric code of this status.
     */
    private final int code;
    
    /**
     * The display name of this status.
     */
    private final String displayName;
    
    /**
     * 
     * @return the next status in the retry loop for the provided status
     *         (generally should only be called on an ERROR_ or NEEDS_ status).
     */
    public static final DocumentStatus getNewStatusForRetry(
            DocumentStatus currentStatus) {
        // This maps any status to its NEEDS_ form for a retry. For example, ERROR_UPDATE becomes
        // NEEDS_UPDATE and PENDING_REMOVE becomes NEEDS_REMOVE.
        DocumentStatus status = null;
        // Passing null here throws NullPointerException when switching on the enum.
        switch (currentStatus) {
        case ERROR_UPDATE:
        case PENDING_UPDATE:
        case NEEDS_UPDATE:
            status = NEEDS_UPDATE;
            break;
        case ERROR_REMOVE:
        case PENDING_REMOVE:
        case NEEDS_REMOVE:
            status = NEEDS_REMOVE;
            break;
        case ERROR_METADATA_INDEX:
        case PENDING_METADATA_INDEX:
        case NEEDS_METADATA_INDEX:
            status = NEEDS_METADATA_INDEX;
            break;
        case ERROR_METADATA_UPDATE:
        case PENDING_METADATA_UPDATE:
        case NEEDS_METADATA_UPDATE:
            status = NEEDS_METADATA_UPDATE;
            break;
        // Every other status, including INDEXED, SKIP, IGNORE and PENDING_VERIFY,
        // falls back to NEEDS_INDEX, which means a full re-index.
        default:
            status = NEEDS_INDEX;
            break;
        }
        return status;
    }

    /**
     * Parse an enum value from a string, with {@code null} if no match found.
     * 
     * @param spec a status name or code to parse (can be blank, in which case
     *        null will return)
     * @return the DocumentStatus if found
     */
    public static final DocumentStatus fromNameOrCode(String spec) {
        return fromNameOrCode(spec, null);
    }
    
    /**
     * Parse an enum value from a string, with the defaultValue if no match
     * found.
     * 
     * @param spec a status name or code to parse (can be blank, in which case
     *        the defaultValue will return)
     * @return the DocumentStatus if found
     */
    public static final DocumentStatus fromNameOrCode(String spec, DocumentStatus defaultValue) {
        // Blank or null input returns the default without trying to parse it.
        if (StringUtils.isBlank(spec)) {
            return defaultValue;
        }
        // Integer.MIN_VALUE serves as the "not a number" marker, which is only possible because no
        // status uses that code.
        int code = NativeTypeConversion.stringToInt(spec, Integer.MIN_VALUE);
        // A numeric string that matches no code, such as "99", goes on to the name lookup below
        // instead of failing straight away.
        if (code != Integer.MIN_VALUE) {
            DocumentStatus fromCode = fromCode(code, null);
            if (fromCode != null) {
                return fromCode;
            }
        }
        // Name matching follows ObjectsUtil.enumFromString, and defaultValue is returned if
        // nothing matches.
        return ObjectsUtil.enumFromString(DocumentStatus.class, spec, defaultValue);
    }
    
    /**
     * Return the enum value, or null if not found
     * 
     * @param someCode
     * @return
     */
    public static final DocumentStatus fromCode(int someCode) {
        return fromCode(someCode, null);
    }
    
    /**
     * Return the enum value, or the defaultValue if not found
     * 
     * @param someCode
     * @return
     */
    public static final DocumentStatus fromCode(int someCode, DocumentStatus defaultValue) {
        // This is a linear scan over the 19 values. Codes are assumed unique, and the first match
        // wins.
        for (DocumentStatus s : values()) {
            if (s.code == someCode) {
                return s;
            }
        }
        return defaultValue;
    }

    private DocumentStatus(int code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }
    
    public final int getCode() {
        return this.code;
    }
    
    public final String getDisplayName() {
        return this.displayName;
    }
    
}
