/*
 * Built-in principal type with system management scope that maps every request to one of the fixed
 * Everyone, Owner, Visitor or Superuser principals. Unrecognized input never fails: it falls back
 * to Everyone or Visitor and logs a warning.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

public class SystemType extends BuiltInPrincipalType
{
    /**
     * These lowercase ids are matched against the lowercased localId in createPrincipalForUser.
     */
    public static final String OWNER = "owner";
    public static final String VISITOR = "visitor";
    public static final String SUPER = "super";

    @Override
    public final ManagementScope getManagementScope()
    {
        return ManagementScope.SYSTEM;
    }

    @Override
    protected Principal createPrincipalForCustomObjectType(final Principal.ObjectType type,
                                                           final String localId,
                                                           final String encoding)
    {
        // Any custom object type yields an Everyone principal; the caller's encoding is dropped
        // for Everyone's own, and the warning carries the type.
        Debug.logWarning(new IllegalArgumentException("ObjectType " + type),
                         "Falling back to creating Everyone principal");
        return new Everyone(this, localId, Everyone.principalEncoding());
    }

    @Override
    protected Principal createPrincipalForGroup(final Principal.ObjectType type,
                                                final String localId,
                                                final String encoding)
    {
        final String everyoneEncoding = Everyone.principalEncoding();
        // The comparison ignores case, and the result is Everyone in every case; the warning only
        // marks an encoding that differed from Everyone's.
        if(!everyoneEncoding.equalsIgnoreCase(encoding))
        {
            Debug.logWarning(new IllegalArgumentException("Unrecognized " + type + " ID " + localId),
                             "Creating an Everyone principal instead");
        }

        return new Everyone(this, localId, everyoneEncoding);
    }

    @Override
    protected Principal createPrincipalForUser(final Principal.ObjectType type,
                                               final String localId,
                                               final String encoding)
    {
        // A null localId becomes "" and lands in default; "Owner" lowers to "owner" and gives
        // Owner; "guest" gives Visitor with Visitor's own encoding and a warning if the passed
        // encoding differed.
        switch(StringUtils.defaultString(localId).toLowerCase())
        {
            case OWNER:
                return new Owner(this, localId, encoding);

            case VISITOR:
            default:
                final String visitorEncoding = Visitor.principalEncoding();
                if(!visitorEncoding.equalsIgnoreCase(encoding))
                {
                    Debug.logWarning(new IllegalArgumentException("Unrecognized " + type + " ID " + localId),
                                     "Creating a Visitor principal instead");
                }

                return new Visitor(this, localId, visitorEncoding);

            // Like Owner, Superuser keeps the caller's encoding, whereas the Visitor branch always
            // uses Visitor's own encoding.
            case SUPER:
                return new Superuser(this, localId, encoding);
        }
    }
}
