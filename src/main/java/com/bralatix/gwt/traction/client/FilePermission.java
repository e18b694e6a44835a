/*
 * Lists the file permissions, each tied to a one-character code, and maps codes back to constants;
 * createPermissions builds a Permissions set from a code string.
 */
package com.bralatix.gwt.traction.client;

public enum FilePermission implements AbstractPermission
{
    COMMENT('C'),
    EDIT('c'),
    DESCRIBE('d'),
    LOCK('k'),
    RENAME('n'),
    CHECK_OUT_IN('o'),
    VERSION_CONTROL('V'),
    DELETE('X'), 
    CANCEL_LOCK('Y'),
    CANCEL_CHECKOUT('y'),
    STEAL_LOCK('Z'),
    ;
    
    
    /**
     * The one-character code for this permission, also returned by code().
     */
    public final char code;
    
    public static FilePermission fromChar(char code)
    {
        return fromChar(code, null);
    }
    
    /**
     * Codes are case-sensitive, so 'C' is COMMENT and 'c' is EDIT; any unlisted character returns
     * invalidValue, which the one-argument form passes as null.
     */
    public static FilePermission fromChar(char code, FilePermission invalidValue)
    {
        switch (code)
        {
        case 'C': return COMMENT;
        case 'c': return EDIT;
        case 'd': return DESCRIBE;
        case 'k': return LOCK;
        case 'n': return RENAME;
        case 'o': return CHECK_OUT_IN;
        case 'V': return VERSION_CONTROL;
        case 'X': return DELETE;
        case 'Y': return CANCEL_LOCK;
        case 'Z': return STEAL_LOCK;
        case 'y': return CANCEL_CHECKOUT;
        }
        return invalidValue;
    }
    
    public static final Permissions<FilePermission> createPermissions(String nullableCodes)
    {
        return new Permissions<FilePermission>(nullableCodes);
    }
    
    private FilePermission(char code)
    {
        this.code = code;
    }
    
    @Override
    public final char code()
    {
        return code;
    }
}
