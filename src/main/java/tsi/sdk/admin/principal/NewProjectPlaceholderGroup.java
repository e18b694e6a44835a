package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.i18n;

import core.traction.sdk.util.AclsUtil;

import java.util.Set;

import tsi.sdk.props.GroupProperty;
import tsi.util.ThreadLocalData_;

/**
 * A group representing a placeholder for new project ACLs.
 */
public final class NewProjectPlaceholderGroup extends Principal_
{
    // A generic id taken from the encoding; shown in the name when no
    // matching group is found.
    private final int genericId;

    /**
     * The principal encoding for this placeholder group with the supplied
     * generic id.
     *
     * @param genericId
     *     the generic id.
     *
     * @return the encoding string
     */
    public static final String principalEncoding(final int genericId)
    {
        // The id is wrapped in braces to form the group id. For example, a generic id of 7 is
        // encoded as the group "{7}".
        return TractionGroup.tractionGroupPrincipalEncoding("{" + genericId + '}');
    }

    /**
     * Get an instance of the placeholder group with the supplied generic id.
     *
     * @param genericId
     *     the generic id.
     *
     * @return the Principal
     */
    public static final Principal getInstance(final int genericId)
    {
        return Principal_.create(null, principalEncoding(genericId));
    }

    /**
     * @param type
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     * @param id
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     * @param encoding
     *     See {@link Principal_#Principal_(PrincipalType, String, StandardObjectTypeImpl, String)}.
     */
    public NewProjectPlaceholderGroup(final PrincipalType type,
                                      final String id,
                                      final String encoding)
    {
        super(type, id, StandardObjectTypeImpl.GROUP_PLACEHOLDER, encoding);

        // The id is read back out of the encoding, so it is only correct if the encoding was built
        // by principalEncoding.
        this.genericId = AclsUtil.getGenericGroupId(encoding);
    }

    /**
     * A placeholder contains no principals.
     */
    @Override
    public final boolean contains(final Principal other,
                                  final Set<Object> traversedCollections)
    {
        return false;
    }

    /**
     * Get the name of this placeholder group, prefixed with the new project label.
     */
    @Override
    public final String getName()
    {
        var useName = new StringBuilder();

        useName.append("[").append(i18n.core("New_Project")).append("] ")
               .append(getGroupName());

        return useName.toString();
    }

    @Override
    public final String getDefaultAccountName()
    {
        return null;
    }

    private final String getGroupName()
    {
        // The group names come from request-scoped state, so a thread that is not serving a
        // request cannot resolve them here.
        final GroupProperty[] groups = ThreadLocalData_.getRequest().getInternalRequestState()
                .getValue("groups_for_acls", GroupProperty[].class);

        // No group list was stored for this request, so the generic id is shown instead.
        if (groups == null)
        {
            return "Unknown Group " + this.genericId;
        }

        for (GroupProperty group : groups)
        {
            // Groups are matched on their exact encoding string, case-sensitively; the first match
            // wins.
            if (group.getPrincipal().getEncoding().equals(this.encoding))
            {
                return group.getName();
            }
        }

        return "Unknown Group " + this.genericId;
    }
}
