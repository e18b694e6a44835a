package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;
import com.bralatix.sdk.i18n;

import core.traction.sdk.util.AclsUtil;

import java.util.Set;

import tsi.sdk.props.GroupProperty;
import tsi.util.ThreadLocalData_;

public final class NewProjectPlaceholderGroup extends Principal_ {

    private final int genericId;

    /**
     * The id is wrapped in braces before the group encoding is built, so 7 gives the group
     * encoding of "{7}".
     */
    public static final String principalEncoding(int genericId) {
        return TractionGroup.tractionGroupPrincipalEncoding("{"+genericId+"}");
    }

    public static final Principal getInstance(int genericId) {
        return Principal_.create(null, NewProjectPlaceholderGroup.principalEncoding(genericId));
    }

    public NewProjectPlaceholderGroup(PrincipalType type, String id, String encoding) {
        super(type, id, ObjectTypeImpl.GROUP_PLACEHOLDER, encoding);
        genericId = AclsUtil.getGenericGroupId(encoding);
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    @Override
    public boolean contains(Principal principal, Set<Object> tracker) {
        /* A placeholder group is bogus. It can never contain anyone, even itself. */
        return false;
    }

    /**
     * Gives the localized New_Project label in brackets, a space, then the group name, for example
     * "[New Project] Sales".
     */
    @Override
    public String getName() {
        StringBuilder useName = new StringBuilder();
        useName.append("[");
        useName.append(i18n.core("New_Project"));
        useName.append("] ");
        useName.append(getGroupName());
        return useName.toString();
    }

    /**
     * Matches the array entries by exact principal encoding and returns the first match; when the
     * array is absent or no entry matches, it falls back to "Unknown Group" plus the generic id,
     * for example "Unknown Group 7".
     */
    private final String getGroupName() {
        GroupProperty[] groups = ThreadLocalData_.getRequest()
                .getInternalRequestState().getValue("groups_for_acls", GroupProperty[].class);

        if (groups == null)
            return "Unknown Group " + genericId;

        for (GroupProperty group : groups) {
            if (group.getPrincipal().getEncoding().equals(encoding))
                return group.getName();
        }
        return "Unknown Group " + genericId;
    }

    @Override
    public String getDefaultAccountName() {
        return null;
    }
}
