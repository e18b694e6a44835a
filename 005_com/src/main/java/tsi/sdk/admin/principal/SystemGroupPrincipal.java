/*
 * Base class for built-in group principals: it passes the subclass's object type through to
 * Principal_ and makes isGroup true and getDefaultAccountName null, both final, so no built-in
 * group can alter them.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.PrincipalType;

/**
 * Base class for built-in system group principals
 */
public abstract class SystemGroupPrincipal extends Principal_
{
    public SystemGroupPrincipal(final PrincipalType containingType,
                                final String localId,
                                final ObjectTypeImpl type,
                                final String encoding)
    {
        super(containingType, localId, type, encoding);
    }

    @Override
    public final boolean isGroup()
    {
        return true;
    }

    @Override
    public final String getDefaultAccountName()
    {
        return null;
    }
}
