package tsi.sdk.admin.principal;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.PrincipalCacheFiller;

import core.traction.sdk.admin.LiveGroupDefinition;

import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Principal for a live group definition; if the definition cannot be found it becomes an invalid
 * placeholder that has no members and shows an unknown name.
 */
public final class TractionGroup extends Principal_
{
    /**
     * This constant defines a prefix for the value of {@code Principal.encoding} for a group living in
     * {@link TractionType}; the group ID follows the prefix.
     */
    public static final String ENCODING_PREFIX = "traction:" + StandardObjectType.GROUP.getEncodingPart() + ":";

    private final LiveGroupDefinition definition;
    /**
     * Volatile because preload and refresh write it while other threads may read it; null means
     * never refreshed.
     */
    private volatile Date lastRefreshed;

    /**
     * Gets an instance of the TractionGroup principal corresponding to the given {@link LiveGroupDefinition}
     * ID.
     *
     * @param id
     *          a {@code LiveGroupDefinition} identifier
     */
    public static final TractionGroup getInstance(final String id)
    {
        final LiveGroupDefinition def = LiveGroupDefinition.getInstance(id);
        // An unknown ID still yields a principal with the expected encoding, so stored references
        // to deleted groups keep resolving.
        if(def == null)
        {
            return new TractionGroup(id, tractionGroupPrincipalEncoding(id), null);
        }

        // An existing definition supplies its own principal instance, rather than a new one being
        // built here.
        return def.getPrincipal();
    }

    /**
     * This method can be used to generate a {@link TractionGroup} corresponding to a
     * particular {@link LiveGroupDefinition}.
     * <p/>
     * When in doubt, use {@link #getInstance(String)}.
     *
     * @param def
     *           a {@code LiveGroupDefinition} instance
     */
    public static final TractionGroup createInstance(final LiveGroupDefinition def)
    {
        Objects.requireNonNull(def, "LiveGroupDefinition");

        final String id = def.getId();
        return new TractionGroup(id, tractionGroupPrincipalEncoding(id), def);
    }

    /**
     * Returns the principal encoding for a group identifier.
     *
     * @param localId
     *         a group identifier (i.e. {@link LiveGroupDefinition#getId()} value)
     *
     * @return the corresponding encoding ID
     */
    public static String tractionGroupPrincipalEncoding(final String localId)
    {
        return ENCODING_PREFIX + localId;
    }

    /**
     * Returns the principal encoding for a project-scoped group definition. The <i>projectId</i> and
     * <i>localId</i> parameters are assumed to be valid and not pre-checked for existence in this method.
     *
     * @param projectId
     *         the identifier of the project that scopes the group
     * @param localId
     *         the group definition identifier within a project scope
     *
     * @return the corresponding encoding ID
     *
     * @see #tractionGroupPrincipalEncoding(String)
     */
    public static final String tractionProjectGroupPrincipalEncoding(final int projectId,
                                                                     final String localId)
    {
        return tractionGroupPrincipalEncoding(tractionProjectGroupLocalId(projectId, localId));
    }

    /**
     * Computes the principal encoding's local ID for a project-scoped group definition. The <i>projectId</i> and
     * <i>localId</i> parameters are assumed to be valid and not pre-checked for existence in this method.
     *
     * @param projectId
     *         the identifier of the project that scopes the group
     * @param localId
     *         the group definition identifier within a project scope
     *
     * @return the corresponding encoding ID
     *
     * @see #tractionGroupPrincipalEncoding(String)
     */
    public static final String tractionProjectGroupLocalId(final int projectId,
                                                           final String localId)
    {
        // For example, project 7 with local ID "devs" gives "7-devs"; the encoding then prepends
        // ENCODING_PREFIX.
        return projectId + "-" + localId;
    }

    private TractionGroup(final String localId,
                          final String encoding,
                          final LiveGroupDefinition definition)
    {
        super(TractionType.CURRENT, localId, ObjectTypeImpl.GROUP, encoding);

        this.definition = definition;
    }

    @Override
    public final boolean isValid()
    {
        if(definition == null)
        {
            return false;
        }

        return true;
    }

    @Override
    public final String getDefaultAccountName()
    {
        return null;
    }

    @Override
    public final String getName()
    {
        if(definition == null)
        {
            return this.getUnknownNamePlaceholder();
        }
        
        return this.definition.getName();
    }

    @Override
    public final String getLocalName()
    {
        if(definition == null)
        {
            return this.getUnknownNamePlaceholder();
        }

        return this.definition.getLocalName();
    }

    @Override
    public final boolean isGroup()
    {
        return true;
    }

    @Override
    public boolean contains(final Principal obj,
                            final Set<Object> mongoIdsSynchronized)
    {
        // Let's just do a test on the encodings first to avoid unnecessary effort
        if(this.getEncoding().equals(obj.getEncoding()))
        {
            return true;
        }

        // If we have no definition, then we can't have direct or indirect membership. We already tested above for
        // self-containment, after all!
        if(definition == null)
        {
            return false;
        }

        // The set passed in is handed to the definition unchanged; callers here pass null.
        if(definition.contains(obj, mongoIdsSynchronized))
        {
            return true;
        }

        return false;
    }

    @Override
    public final Set<Principal> getAvailableMembersInternal()
    {
        return this.getDirectMembers();
    }

    public final Set<Principal> getDirectMembers()
    {
        return this.getDirectMembersFromDefinition(null);
    }

    public final Set<Principal> getDirectMembersFromDefinition(final Date requestedFreshness)
    {
        // If we have no definition, then these members must remain missing
        if(definition == null)
        {
            // Returns an empty immutable set, so callers must not try to add to it.
            return ImmutableSet.of();
        }

        return this.definition.getMembers(requestedFreshness);
    }

    @Override
    public final boolean isVisible(final Context context)
    {
        // An admin of this group's project and server admins can see all groups and their members
        if(context.getSecurityManager().checkServerAdminQ() ||
           context.getSecurityManager().checkAdminQ(this.getContainingProject()))
        {
            return true;
        }

        // Otherwise, we must be a member of the group to see it
        if(this.contains(context.getPersonal().getPrincipal(), null))
        {
            return true;
        }

        return false;
    }

    @Override
    public final boolean isVisibleMemberOf(final Principal parent,
                                           final Context context)
    {
        // An admin of this group's project and server admins can see all groups and their members
        if(context.getSecurityManager().checkServerAdminQ() ||
           context.getSecurityManager().checkAdminQ(this.getContainingProject()))
        {
            return true;
        }

        // Otherwise, we must be a member of the parent group
        if(parent.contains(context.getPersonal().getPrincipal(), null))
        {
            return true;
        }

        return false;
    }

    @Override
    public final Date getLastRefreshed()
    {
        return ObjectUtils.defaultIfNull(this.lastRefreshed, Principal_.NEVER_REFRESHED);
    }

    @Override
    public final Project getContainingProject()
    {
        if(definition == null)
        {
            return null;
        }

        return this.definition.getProject();
    }

    @Override
    protected final boolean hasBackingData()
    {
        return true;
    }

    @Override
    protected final void doPreload(final PrincipalCacheFiller.Tracker tracker)
    {
        // The timestamp is set before the members load, so it marks when loading began, not when
        // it finished.
        this.lastRefreshed = new Date();

        for(final Principal member : this.getDirectMembersFromDefinition(tracker.getRequestedFreshness()))
        {
            member.preload(tracker);
        }
    }

    @Override
    protected final void doRefresh(final PrincipalCacheFiller.Tracker tracker)
    {
        this.lastRefreshed = new Date();

        for(final Principal member : this.getDirectMembersFromDefinition(tracker.getRequestedFreshness()))
        {
            member.refresh(tracker);
        }
    }

    @Override
    protected final void getMembersInternalImpl(final Context context,
                                                final Collection<? super Principal> membersList,
                                                final boolean filterByVisibility)
    {
        for(final Principal member : this.getDirectMembers())
        {
            // If this is a member we've already seen and recorded, no need to go through it again
            if(!membersList.contains(member))
            {
                // Only add and recurse down this member if we can legitimately see it in the first place
                if(!filterByVisibility || member.isVisible(context))
                {
                    membersList.add(member);

                    if(member instanceof Principal_)
                    {
                        ((Principal_) member).getMembersInternal(context, membersList, filterByVisibility);
                    }
                }
            }
        }
    }
}
