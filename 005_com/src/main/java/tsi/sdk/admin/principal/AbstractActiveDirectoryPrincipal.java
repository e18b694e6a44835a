package tsi.sdk.admin.principal;

/**
 * An Active Directory principal that represents users and groups
 * defined in the Active Directory LDAP server, which is organized as a tree spanning
 * one or more Domains, each of which belongs to an ActiveDirectory.
 */
public abstract class AbstractActiveDirectoryPrincipal extends Principal_ {
    public AbstractActiveDirectoryPrincipal(final ActiveDirectoryType type,
        final String id, final ObjectTypeImpl objectType, final String encoding) {
        super(type, id, objectType, encoding);
    }

    @Override
    public final ActiveDirectoryType getType() {
        return (ActiveDirectoryType) super.getType();
    }

    /**
     * Gets the Security ID.
     * @return a string representation of the Security ID
     */
    public abstract String getSecurityId();

    public abstract ActiveDirectoryID getADID();

    public abstract Iterable<ActiveDirectoryID> getActiveDirectoryMemberOf();

    public abstract boolean isActiveDirectoryGroupMemberOf(final ActiveDirectoryID groupADID);

    /**
     * Constructs the name that should be used during an Active Directory
     * NTLM login attempt.
     * @param  loginUserName original user name entered during login
     * @return a name to use during Active Directory NTLM login,
     * or null if no alternate Active Directory name is known and the login
     * user name should be used
     */
    public String getUserNameForNtlmLogin(final String loginUserName) {
        // Fails with NullPointerException if getADID() returns null.
        final String samAccountName = getADID().getLdapData().getSAMAccountName();

        // Returns null both when the account name is unknown and when it already matches the login
        // name, so callers fall back to the entered name.
        if ((samAccountName != null) && !samAccountName.equals(loginUserName)) {
            return samAccountName;
        }
        else {
            return null;
        }
    }

    /**
     * Active Directory principals always report backing data.
     */
    @Override
    protected final boolean hasBackingData() {
        return true;
    }

    /**
     * Test status comes from the type's user directory, not from this principal.
     */
    @Override
    protected final boolean isForTesting() {
        return getType().getUserDirectory().isForTesting();
    }

    protected abstract void mergeID(final ActiveDirectoryID newID);
}
