package tsi.sdk.admin.principal;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalType;

import java.util.Set;

/**
 * A {@link UserPrincipal} is a {@link Principal} that represents a single user rather than a group.
 */
public abstract class UserPrincipal extends Principal_ {

    public UserPrincipal(final PrincipalType type, final String id, final String encoding) {
        this(type,id,StandardObjectTypeImpl.USER,encoding);
    }

    /**
     * @see Principal_#Principal_(PrincipalType, String, ObjectTypeImpl, String)
     */
    public UserPrincipal(final PrincipalType type, final String id, final ObjectTypeImpl cls, final String encoding) {
        super(type, id, cls, encoding);
    }

    /**
     * {@inheritDoc}
     * <p>
     * True if {@link #equals(Object)}
     */
    @Override
    public boolean contains(final Principal other, Set<Object> skip) {
        // A single user contains only itself; the skip set used for group recursion is not needed.
        return this.equals(other);
    }

}
