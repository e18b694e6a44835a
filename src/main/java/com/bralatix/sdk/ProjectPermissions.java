/*
 * Declares boolean checks of what a requesting user may do in a target project; the accessors for
 * those two objects carry the SDL ignore flag, while the checks carry no annotation.
 */
package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;

/**
 * Represents a user's permissions for a project
 */
@SDL(tag = "projectpermissions")
public interface ProjectPermissions {
    @SDL(ignore = true)
    Project getTargetProject();
    @SDL(ignore = true)
    User getRequestingUser();
    boolean canReadOwn();
    boolean canRead();
    boolean canPostComment();
    boolean canAuthor();
    boolean canEdit();
    boolean canReclassify();
    boolean canAdminister();
    boolean canEraseOwn();
    boolean canErase();
    boolean canCreateNewLabels();
}
