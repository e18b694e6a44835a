package com.bralatix.sdk.admin;

/**
 * The different types of permission that may be viewed or changed via the <code>Permission</code>s managed by the SDK.
 * 
 */
public enum UserPermission {

    /**
     * The admin permission.
     */
    ADMIN('A'),
    /**
     * The right to see other user profiles.
     */
    SEE_PROFILE_DETAILS('r'),

    /**
     * The right to generate session ids for any other user or modify the properties of any other user.
     */
    CREATE_OR_EDIT_PROFILE('c'),

    /**
     * The right to manage other user's incoming and outgoing work lists.
     */
    MANAGE_WORKLIST('W'),

    /**
     * The right to manage other user's subscriptions.
     */
    MANAGE_SUBSCRIPTIONS('s'),

    /**
     * The right to update other user's passwords.
     */
    CHANGE_PASSWORD('p');

    /**
     * Each constant carries a distinct character, and the case is significant, as ADMIN uses 'A'
     * and CHANGE_PASSWORD uses 'p'.
     */
    private final char c;

    /**
     * Creates a concrete <code>Permission</code> enum that can be manipulated.
     * 
     * @param c -- the ACL string character used to define the permission.
     */
    UserPermission(char c) {

        // These characters are part of the ACL string encoding, so changing one alters how stored
        // ACL strings are read.
        this.c = c;
    }

    /**
     * Returns the ACL string character that represents this type of concrete user permission.
     * 
     * @return the ACL string character used to define this permission
     */
    public final char getChar() {

        return this.c;
    }
    
}
