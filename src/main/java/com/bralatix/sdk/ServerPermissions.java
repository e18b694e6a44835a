/*
 * Declares four boolean permission queries as one interface, marked with the SDL tag
 * "serverpermissions".
 */
package com.bralatix.sdk;

import com.bralatix.sdk.sdl.SDL;

@SDL(tag="serverpermissions")
public interface ServerPermissions {

    public boolean canAuthor();
    public boolean isProjectAdmin();
    public boolean isServerAdmin();
    public boolean isWorklistManager();

}
