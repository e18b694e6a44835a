/*
 * Resolves the built-in system principals: every group request yields Everyone, and user requests
 * yield Owner, Superuser or Visitor according to the id. Unrecognized ids and encodings are not
 * rejected; they are logged as warnings and replaced by Everyone or Visitor with their canonical
 * encodings.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.util.log.Debug;

import org.apache.commons.lang3.StringUtils;

/**
 * The system user directory type.
 */
public class SystemType extends BuiltInPrincipalType
{
    /**
     * System "owner" account name.
     */
    public static final String OWNER = "owner";
    /**
     * System "visitor" account name.
     */
    public static final String VISITOR = "visitor";
    /**
     * System "super" account name.
     */
    public static final String SUPER = "super";

    /**
     * Create a new instance from the supplied configuration.
     *
     * @param config
     *     the configuration.
     * @param parent
     *     the parent user directory.
     */
    public SystemType(final Configuration config,
                      final UserDirectory parent)
    {
        super(config, parent);
    }

    /**
     * Get the management scope of this type.
     */
    @Override
    public final PrincipalType.ManagementScope getManagementScope()
    {
        return PrincipalType.ManagementScope.SYSTEM;
    }

    @Override
    protected Principal createPrincipalForCustomObjectType(final Principal.ObjectType objectType,
                                                           final String id,
                                                           final String aPrincipalEncoding)
    {
        // The IllegalArgumentException is only logged, to carry the offending object type. No
        // exception is thrown, and the supplied encoding is replaced by the canonical Everyone
        // encoding.
        Debug.logWarning(new IllegalArgumentException("ObjectType " + objectType),
                         "Falling back to creating Everyone principal");
        return new Everyone(this, id, Everyone.principalEncoding());
    }

    @Override
    protected Principal createPrincipalForGroup(final Principal.ObjectType objectType,
                                                final String id,
                                                final String aPrincipalEncoding)
    {
        final String encoding = Everyone.principalEncoding();

        // The encodings are compared without regard to case. A mismatch only logs a warning; the
        // result is still Everyone and always gets the canonical encoding, not the supplied one.
        if (!encoding.equalsIgnoreCase(aPrincipalEncoding))
        {
            Debug.logWarning(new IllegalArgumentException("Unrecognized " + objectType + " ID " + id),
                             "Creating an Everyone principal instead");
        }

        return new Everyone(this, id, encoding);
    }

    @Override
    protected Principal createPrincipalForUser(final Principal.ObjectType objectType,
                                               final String id,
                                               final String encoding)
    {
        // defaultString turns a null id into an empty string so that toLowerCase cannot fail; such
        // an id lands in the default branch. For example, id "Owner" lowers to "owner", matches
        // OWNER and yields an Owner with the supplied encoding.
        switch (StringUtils.defaultString(id).toLowerCase())
        {
            case OWNER:
                return new Owner(this, id, encoding);
            case SUPER:
                return new Superuser(this, id, encoding);
            // VISITOR falls through to default, so "visitor" and every unrecognized id share the
            // Visitor branch.
            case VISITOR:
            default:
                final String guestPrinciaplEncoding = Visitor.principalEncoding();

                // A warning is logged only when the supplied encoding differs from Visitor's. So
                // an unknown id that arrives with the visitor encoding is accepted silently.
                if (!guestPrinciaplEncoding.equalsIgnoreCase(encoding))
                {
                    Debug.logWarning(new IllegalArgumentException("Unrecognized " + objectType + " ID " + id),
                                     "Creating a Visitor principal instead");
                }

                // The Visitor keeps the supplied id, but its encoding is always the canonical
                // visitor encoding.
                return new Visitor(this, id, guestPrinciaplEncoding);
        }
    }
}
