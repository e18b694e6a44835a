package com.bralatix.gwt.traction.client;

public enum UserPermission implements AbstractPermission
{
    /**
     * Admin permission implies permission for all user operations.
     * This is the "universal set".
     */
    ADMIN('A'),

    /**
     * Permission to view user details, such as preferred email or display name.
     */
    SEE_PROFILE_DETAILS('r'),

    /**
     * Permission to create/edit user profile.
     */
    CREATE_OR_EDIT_PROFILE('c'),

    /**
     * Permission to manage worklist
     */
    MANAGE_WORKLIST('W'),

    /**
     * Permission query for global subscriptions.
     */
    MANAGE_SUBSCRIPTIONS('s'),

    CHANGE_PASSWORD('p'),

    /**
     * The lone semicolon closes the constant list, so new constants can be added above it with a
     * trailing comma.
     */
    ;

    /**
     * Traction permission code.
     */
    public final char code;


    private UserPermission(char code)
    {
        this.code = code;
    }

    /**
     * The Traction permission code.
     * @return the permission code;
     */
    @Override
    public final char code()
    {
        // Mirrors the public final field code.
        return code;
    }


}
