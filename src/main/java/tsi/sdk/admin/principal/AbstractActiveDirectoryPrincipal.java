/*
 * Serves as the base for principals backed by an Active Directory identity. It narrows the stored
 * principal type to ActiveDirectoryType and leaves ID lookup, merging and membership checks to
 * subclasses. It always reports backing data as present, and it is usable only while its user
 * directory is in use.
 */
package tsi.sdk.admin.principal;

public abstract class AbstractActiveDirectoryPrincipal extends Principal_
{
	public AbstractActiveDirectoryPrincipal(ActiveDirectoryType type, final String id, final ObjectTypeImpl objectType, final String encoding)
	{
		super(type, id, objectType, encoding);
	}
	
	public final ActiveDirectoryType getActiveDirectoryType()
	{
		return (ActiveDirectoryType) type;
	}

	public abstract String getSecurityId();

	protected abstract void mergeID(ActiveDirectoryID adid);
	public abstract ActiveDirectoryID getADID();
	public abstract Iterable<ActiveDirectoryID> getActiveDirectoryMemberOf();
	public abstract boolean isActiveDirectoryGroupMemberOf(ActiveDirectoryID adGroup);

	/**
	 * Returns the directory's sAMAccountName only when it is set and differs from the name typed
	 * at login, e.g. login "jdoe" with account "JDoe" gives "JDoe" because equals is
	 * case-sensitive. Otherwise it returns null and the login name stands. getADID() must not be
	 * null here.
	 */
	public String getUserNameForNtlmLogin(String loginUserName)
	{
		final String samAccountName = getADID().getLdapData().getSAMAccountName();
		if(samAccountName != null && !samAccountName.equals(loginUserName))
		{
			return samAccountName;
		}

		return null;
	}

	@Override
	protected final boolean hasBackingData()
	{
		return true;
	}

	@Override
	protected final boolean isForUse()
	{
		return getType().getUserDirectory().isForUse();
	}
}
