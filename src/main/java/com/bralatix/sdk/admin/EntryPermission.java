package com.bralatix.sdk.admin;

import com.bralatix.sdk.EntryPermissions;

/**
 * What a user may do with an entry, each with the character that stands for it in the encoding of
 * {@link EntryPermissions#getEncoding()}.
 */
public enum EntryPermission {
    READ_HISTORY(EntryPermissions.C_READ_HISTORY),
    READ_DRAFTS(EntryPermissions.C_READ_DRAFTS),
    EDIT(EntryPermissions.C_EDIT),
    DELETE(EntryPermissions.C_DELETE),
    PUBLISH(EntryPermissions.C_PUBLISH),
    LOCK(EntryPermissions.C_LOCK),
    COMMENT(EntryPermissions.C_COMMENT),
    RECLASSIFY(EntryPermissions.C_RECLASSIFY),
    CREATE_SHARE_FOLDER(EntryPermissions.C_CREATE_SHARE_FOLDER);

    private final char c;

    private EntryPermission(char c) {
        this.c = c;
    }

    /**
     * @return The character that stands for this permission in an encoding.
     */
    public final char getChar() {
        return c;
    }
}
