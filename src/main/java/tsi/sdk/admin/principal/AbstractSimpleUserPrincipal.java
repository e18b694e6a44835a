/*
 * Serves as the base for user principals without directory backing: the object type defaults to
 * USER, and containment is plain equality, so such a user contains only itself.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;

import java.util.Set;

public abstract class AbstractSimpleUserPrincipal extends Principal_
{
	public AbstractSimpleUserPrincipal(final PrincipalType type, final String id, final String displayString)
	{
		this(type, id, StandardObjectTypeImpl.USER, displayString);
	}

	public AbstractSimpleUserPrincipal(final PrincipalType type, final String id, final StandardObjectTypeImpl objType, final String displayString)
	{
		super(type, id, objType, displayString);
	}
	
	/**
	 * Final, so subclasses cannot widen containment; the skip set is unused because no recursion
	 * happens.
	 */
	@Override
	public final boolean contains(final Principal other, final Set<Object> skip)
	{
		return this.equals(other);
	}
}
