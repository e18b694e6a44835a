package com.bralatix.gwt.traction.client.rpc.query;

import com.bralatix.gwt.traction.client.Permission;

/**
 * Scopes a query to all projects on which the querier holds a given permission, filtered by an
 * active status code.
 */
@SuppressWarnings( { "JavaDoc", "GwtInconsistentSerializableClass" } )
public final class PermissionBasedProjectScoping extends ProjectScoping {

    // Code of the permission the querier needs on the scoped projects;
    // defaults to READ when no permission is given.
    public char permission;

    public int activeStatusFilterCode;

    public PermissionBasedProjectScoping() {
    }

    public PermissionBasedProjectScoping( Permission permission, int activeStatusFilterCode ) {
        // A null Permission falls back to READ, so the stored code is always set when this
        // constructor is used.
        this( permission == null ? Permission.READ.code() : permission.code(), activeStatusFilterCode );
    }

    public PermissionBasedProjectScoping( char permission, int activeStatusFilterCode ) {
        this.permission = permission;
        this.activeStatusFilterCode = activeStatusFilterCode;
    }

    // Decodes the stored char code back into a Permission.
    public final Permission getPermission() {
        return Permission.fromChar( permission );
    }

}
