package core.traction.journal.atom;

import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelGroup;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.ProjectUsage;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.file.FileRef;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.cache.CacheKey;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.data.ProjectData;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.LabelGroup_;
import core.traction.sdk.ProjectPermissions_;
import core.traction.sdk.ProjectSettings_;
import core.traction.sdk.UserContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import tsi.file.FileRepositoryUtil;
import tsi.rs.RsProjectTypeValue;
import tsi.sdk.Context_;
import tsi.sdk.SearchExpression_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.admin.principal.Principal_;
import tsi.util.i18nUtil;

/**
 * A holder for the core (invariant) information about a Space object.
 *
 * In our case, that's the name of the target project and its id
 */
public abstract class Project_ implements Project, CacheKey
{

    // ------------------------------------------------------------------------

    /**
     * Get the interpreter for the given project data.
     */
    public static final ProjectDataInterpreter getProjectDataInterpreter(ProjectData projectData)
    {
        // All project settings reads go through this interpreter, built from the current data on
        // each call.
        return ProjectDataInterpreter.getInstance(projectData);
    }

    /**
     * An implementation of the ProjectUsage interface used for
     * administrative reports on the space contents.
     */
    private final class AdminProjectUsage implements ProjectUsage
    {
        private final Context context;

        //---------------------------------------------------------
        private AdminProjectUsage(Context context)
        {
            this.context = context;
        }

        //---------------------------------------------------------
        @Override
        public final Project getProject()
        {
            return Project_.this;
        }

        //---------------------------------------------------------
        @Override
        public final int getEntryCount()
        {
            // The last entry id is reported as the entry count, which assumes ids run without gaps
            // from the start.
            return Project_.this.getLastEntryId();
        }

        //---------------------------------------------------------
        @Override
        public final EntryIterator getEntries()
        {
            JournalRequest jreq = context.createCleanJournalRequest();
            jreq.setProject(Project_.this);

            return context.getJournal().getEntries(jreq);
        }

        //---------------------------------------------------------
        @Override
        public final Date getLastEntryDate()
        {
            // Reads the post date of the entry whose id is the last entry id.
            return Engine.meta.getPostDate(
                Project_.this.getEntryId(Project_.this.getLastEntryId()).getFqid()
            );
        }
    }

    //------------------------------------------------------------

    /**
     * The internal representation of this object -- an instance
     * of the SpaceId
     */
    protected final UniqueProjectIdentifier id;

    //------------------------------------------------------------
    public Project_(UniqueProjectIdentifier id)
    {
        this.id = id;
    }

    //------------------------------------------------------------
    /**
     * Only allow equality on instances of the same class
     */
    @Override
    public final int hashCode()
    {
        // Including the concrete class name keeps hashCode consistent with equals, which treats
        // same-id instances of different subclasses as unequal.
        return Objects.hash(getClass().getName(), this.id);
    }

    //------------------------------------------------------------
    /**
     * Only allow equality checks on same-class instances
     */
    @Override
    public final boolean equals(Object other)
    {
        if (other instanceof Project_)
        {
            Project_ otherSpace = (Project_) other;

            // The exact runtime class must match, not just Project_. This keeps equals symmetric
            // across subclasses.
            if (getClass().equals(otherSpace.getClass()))
            {
                if (this.id.equals(otherSpace.id))
                    return true;
            }
        }
        return false;
    }

    //-------------------------------------------------------------------------
    @Override // Object
    public final String toString()
    {
        return this.getName();
    }

    //----------------------------------------------------------
    @Override // Comparable
    public final int compareTo(Project other)
    {
        // Orders by display name ignoring case, so compareTo may return 0 for projects that equals
        // says differ.
        return DISPLAY_NAME_CASE_INSENSITIVE_ORDER.compare(this, other);
    }

    //----------------------------------------------------------
    @Override // DebugString
    public final String toDebugString()
    {
        return this.id.toString();
    }

    //-------------------------------------------------------------------------
    @Override
    public final int getId()
    {
        return this.id.getId();
    }

    //------------------------------------------------------------
    @Override
    public final String getName()
    {
        return this.id.getName();
    }

    //------------------------------------------------------------
    @Override
    public final UUID getUuid()
    {
        return this.id.getUuid();
    }

    //------------------------------------------------------------
    @Override
    public final String getKey()
    {
        return getName();
    }

    //------------------------------------------------------------
    @Override
    public final boolean isValid()
    {
        return id.isValid();
    }

    //------------------------------------------------------------
    @Override
    public final boolean isActive()
    {
        if (this.id.isValid())
        {
            // Project data is consulted only for a valid id. An invalid project always counts as
            // inactive.
            return getProjectDataInterpreter().isActive();
        }

        return false;
    }

    //------------------------------------------------------------
    /**
     * This is the display name, which may be different to the short
     * name that people use to refer to the space.  Falls back to the
     * short name when no display name is set.
     */
    @Override
    public final String getDisplayName()
    {
        String dispName = this.getProjectDataInterpreter().getDisplayName();
        // An empty display name falls back to the short name. A null from the interpreter would
        // throw here.
        if (dispName.isEmpty())
            return this.getName();

        return dispName;
    }

    //------------------------------------------------------------
    @Override
    public final String getDescription(Context context)
    {
        return this.getDescription();
    }

    //------------------------------------------------------------
    /**
     * Get the longer description of the space.
     */
    public final String getDescription()
    {
        return this.getProjectDataInterpreter().getLongDescription();
    }

    //------------------------------------------------------------
    /**
     * @return the project settings object corresponding to this project
     */
    @Override
    public final ProjectSettings getSettings()
    {
        return ProjectSettings_.forProjectDataInterpreter(
            getProjectDataInterpreter()
        );
    }

    //------------------------------------------------------------
    @Override
    public final ProjectPermissions getPermissions(Context context)
    {
        return new ProjectPermissions_(
            this,
            context.getSecurityManager()
        );
    }

    @Override
    public final ProjectPermissions getPermissions(Context context, User user)
    {
        Objects.requireNonNull(user, "user");

        // This assumes the context and user are the engine's own implementations, and the casts
        // throw ClassCastException otherwise.
        Context_ ctx = (Context_) context;

        return new ProjectPermissions_(
            this,
            ctx.security((User_) user)
        );
    }

    //------------------------------------------------------------
    @Override
    public final boolean isDraftPublishEnabled()
    {
        // As with isActive, only a valid project can report moderation.
        if (this.id.isValid())
        {
            return getProjectDataInterpreter().isModerated();
        }

        return false;
    }

    //------------------------------------------------------------
    /**
     * Get the safe filename for this space
     */
    public final String toSafeFileName()
    {
        return i18nUtil.project2filename(this);
    }

    //------------------------------------------------------------
    /**
     * Check to see if the target user can see the current space
     */
    public final boolean userCanSee(User_ user, Context_ ctx)
    {
        return userCanSee(ctx.security(user));
    }

    //------------------------------------------------------------
    /**
     * Check to see if the target user can see the current space
     */
    public final boolean userCanSee(UserContext userContext)
    {
        // A missing user context means the project is not visible, rather than an error.
        if (userContext == null)
        {
            return false;
        }

        return userCanSee(userContext.getSecurityManager());
    }

    //------------------------------------------------------------
    /**
     * Get a collection of all the members of this project.
     */
    @Override
    public final UserSet getMembers(Context context)
    {
        Set<User> members = getMembersImpl(context);

        // A null result (no members group or no read access) and an empty set both yield the
        // shared empty UserSet.
        if (CollectionsUtil.isNullOrEmpty(members))
        {
            return AbstractUserSet.empty();
        }

        return CollectionUserSet.getUserSet(members);
    }

    /**
     * Get the configured default project in which to write comments, if it
     * is valid and visible to the user of the given context; null otherwise.
     * @param context
     * @return the project for comments if applicable, or null
     */
    @Override
    public final Project getDefaultProjectForComments(Context context)
    {
        // Get the interpreter for the project provided:
        Project_ ret =
            this.getProjectDataInterpreter()
                .getDefaultProjectForComments();

        // The configured project must be both valid and visible to this user, otherwise null is
        // returned. The interpreter's result is dereferenced without a null check.
        return 
            (
                // If it reports valid...
                ret.isValid() &&

                // ...and the given user can see it...
                ret.userCanSee(((Context_)context).getUserContext())
            )
            ? ret : null;
    }

    //------------------------------------------------------------
    @Override
    public final File getShare(Context context)
        throws AuthenticationException, DocumentLoadFailedException
    {
        // Invalid projects have no share, so the journal is not queried.
        if (!isValid())
        {
            return null;
        }

        return context.getJournal().getFile(
            getShareURLPath(),
            context.getDefaultJournalRequest()
        );
    }

    //------------------------------------------------------------
    @Override
    public final File getAttachmentsRoot(Context context)
        throws AuthenticationException, DocumentLoadFailedException
    {
        if (!isValid())
        {
            return null;
        }

        return context.getJournal().getFile(
            getAttachmentsRootURLPath(),
            context.getDefaultJournalRequest()
        );
    }

    //------------------------------------------------------------
    @Override
    public final String getShareURL(TractionUrlGenerator urlgen)
    {
        if (isValid())
        {
            String url = getShareURLPath();
            // Without a generator the relative path is returned as is.
            if (urlgen != null)
            {
                return urlgen.fullyQualify(url);
            }
            return url;
        }
        return null;
    }

    //------------------------------------------------------------
    @Override
    public final boolean isFavorite(Context context)
    {
        // Assumes the context is a Context_ with a current user. The membership test uses this
        // project's numeric id.
        return ((Context_)context)
            .user()
            .getUserDataInterpreter()
            .getFavoriteProjectIds()
            .contains(this.getId());
    }

    //------------------------------------------------------------
    @Override
    public final SearchExpression getSearchExpression(Context context)
        throws AuthenticationException
    {
        // Throws AuthenticationException before the expression is built if the caller may not read
        // this project.
        context.getSecurityManager().checkReadOwnX(this);

        return SearchExpression_.createInstanceForProjectSearch(
            (Context_)context,
            this
        );
    }

    //------------------------------------------------------------
    /**
     * This checks to see if the user is an explicit member
     * of the current Traction project.  This is not necessarily
     * an indication of the user's permissions in the traction
     * project, nor an indication of the user's visibility of
     * the project internals.
     * 
     * @param security the security manager responsible for the check
     */
    public final boolean hasMember(TractionSecurityManager_ security)
    {
        // A null group means either the members group is unreadable or unconfigured. Either way
        // the user is not counted as a member.
        Principal_ membersGroup = getMembersGroupPrincipal(security);
        if (membersGroup == null)
        {
            return false;
        }

        return membersGroup.contains(security.userPrincipal());
    }

    //------------------------------------------------------------
    /**
     * This returns the principal object corresponding to the
     * project's members group, or null if it can't be found.
     */
    public final Principal_ getMembersGroupPrincipal(TractionSecurityManager security)
    {
        // Invalid projects and callers without read access get null before the stored encoding is
        // touched.
        if (!isValid() || !security.checkReadQ(this))
        {
            return null;
        }

        String encoding =
            this.getProjectDataInterpreter()
                .getMembersPrincipalGroupEncoding();

        if (encoding == null)
        {
            return null;
        }

        Principal principal = Principal_.create(encoding);

        // Only a valid group principal of the engine's own type is usable. Anything else is
        // treated as no members group.
        if (
            principal == null ||
            !principal.isValid() ||
            !principal.isGroup() ||
            !(principal instanceof Principal_)
        ) {
            return null;
        }

        return (Principal_) principal;
    }

    //------------------------------------------------------------
    /**
     * Gets the Traction journal path for this Traction Project's space
     */
    public final String getSharePathName()
    {
        // Share paths use the lowercased project name, so names differing only in case map to the
        // same folder.
        return "/" + "db" + "/" +
               "share" + "/" +
               getShareDirectoryName();
    }

    //------------------------------------------------------------
    public final String getShareDirectoryName()
    {
        // The share directory name is the lowercased project name.
        return getName().toLowerCase();
    }

    public final String getAttachmentsPathName()
    {
        return FileRepositoryUtil.getAttachmentsPathName(
            this.toSafeFileName()
        );
    }

    //------------------------------------------------------------
    /**
     *  Gets the file system path for this Traction Project's space
     */
    public final String getFileSystemSharePathName()
    {
        return "/" + "share" + "/" + getShareDirectoryName();
    }

    //------------------------------------------------------------
    public final String getShareURLPathName()
    {
        // Same layout as getSharePathName, but the folder segment is URL-encoded.
        return "/" + "db" + "/" +
               "share" + "/" +
               getShareURLDirectoryName();
    }

    //------------------------------------------------------------
    public final String getShareURLPath()
    {
        // The trailing slash marks the path as a folder for journal lookups and URL building.
        return
            getShareURLPathName() +
            "/"
        ;
    }

    public final String getShareURLDirectoryName()
    {
        return UrlUtil.getUrlEncoding(getShareDirectoryName());
    }

    public final String getAttachmentsRootURLPathName()
    {
        // Attachments are keyed by the filename-safe name, unlike share paths, which use the
        // lowercased name.
        return FileRepositoryUtil.getAttachmentsURLPathName(this.toSafeFileName());
    }

    public final String getAttachmentsRootURLPath()
    {
        return
            getAttachmentsRootURLPathName() +
            "/"
        ;
    }

    //------------------------------------------------------------
    /**
     *  Gets the URL-encoded file system path for this Traction Project's space
     */
    public final String getFileSystemShareURLPathName()
    {
        return "/share" + "/" + getShareURLDirectoryName();
    }

    //------------------------------------------------------------
    public final String getAttachmentsRootURL(TractionUrlGenerator urlgen)
    {
        if (isValid())
        {
            String url = getAttachmentsRootURLPath();
            if (urlgen != null)
            {
                url = urlgen.fullyQualify(url);
            }
            return url;
        }
        return null;
    }

    //------------------------------------------------------------
    /**
     *  Gets the file system share URL for this Traction Project's space
     */
    public final String getFileSystemShareURL(TractionUrlGenerator urlgen)
    {
        if (isValid())
        {
            String ret = getFileSystemShareURLPathName() + "/";
            if (urlgen != null)
            {
                ret = urlgen.fullyQualify(ret);
            }
            return ret;
        }
        return null;
    }

    //------------------------------------------------------------
    /**
     * @return an object that provides access to the space contents
     * for the purpose of debugging or reporting on the contents
     *
     * @param context the context whose security manager must grant admin access
     */
    @Override
    public final ProjectUsage getUsageForReport(Context context) throws AuthenticationException
    {
        // Fails fast on a null context before the admin check.
        Objects.requireNonNull(context, "Context");

        // Only admins of this project get the usage view. Others receive AuthenticationException.
        context.getSecurityManager().checkAdminX(this);

        return new AdminProjectUsage(context);
    }

    // ----------------------------------------------------------------
    public final ProjectDataInterpreter getProjectDataInterpreter()
    {
        try
        {
            return getProjectDataInterpreter(getProjectData());
        }
        catch(IOException e)
        {
            // I/O failures loading project data become unchecked, so every accessor built on the
            // interpreter may throw TractionRuntimeException.
            throw new TractionRuntimeException(e);
        }
    }

    // ----------------------------------------------------------------
    public final ProjectData getProjectData()
        throws IOException
    {
        return
            Engine.admin.getProjectManager()
            .getProjectDataService()
            .getProjectData(getId());
    }

    // ----------------------------------------------------------------
    /**
     * Obtain a set of the labels that are associated with (i.e.
     * bound to) this Project.
     */
    @Override
    public final LabelNameSet getLabelNames(Context context)
    {
        return getLabelNameSet((Context_)context);
    }

    // ----------------------------------------------------------------
    public final LabelNameSet getLabelNameSet(Context_ ctx)
    {
        // With no type given, the label set defaults to TOPIC labels.
        return getLabelNameSet(ctx, LabelType.TOPIC);
    }

    //-------------------------------------------------------------------------
    public final LabelNameSet getLabelNameSet(Context_ ctx, LabelType type)
    {
        return getLabelNameSet(ctx, type.name);
    }

    //-------------------------------------------------------------------------
    public abstract LabelNameSet getLabelNameSet(Context_ ctx, String type);

    //-------------------------------------------------------------------------
    public abstract TractionId_ getId(int entry, int tractionItem, int spaceDocument);
    public abstract TractionId_ getEntryId(int entry);
    public abstract TractionId_ getItemId(int entry, int tractionItem);
    public abstract TractionId_ getItemNumberId(int entry, int tractionItemNumber);
    public abstract TractionId_ getAttachmentId(int entry, int spaceDocument);
    public abstract TractionId_ getSectionId(int entry,  String section);

    //-------------------------------------------------------------------------
    public abstract LabelName_ getLabelName(String name);
    public abstract LabelName_ getLabelName(RsProjectTypeValue type);
    public abstract LabelName_ getLabelName(LabelType type, String name);

    //-------------------------------------------------------------------------
    /**
     * @return the fqid for the given entry id in this space
     */
    public abstract long fqid(int entryid);

    //-------------------------------------------------------------------------
    /**
     * @return the id for the last entry in the space
     */
    public abstract int getLastEntryId();

    /**
     * @return the fqid for the last entry in the space
     */
    public final long getLastEntryFqid()
    {
        // Uses the last entry id as reported by the subclass, so it is only meaningful when the
        // space has entries.
        return fqid(getLastEntryId());
    }

    //-------------------------------------------------------------------------
    /**
     * @param sec checks visibility using a specific security manager, and
     * not the (implicitly used) security manager internal to this object.
     */
    public final boolean userCanSee(TractionSecurityManager_ sec)
    {
        // Global spaces are always visible
        if (id.isGlobal())
        {
            // Global spaces skip the permission check entirely.
            return true;
        }
        // check if the space appears in the target permissions
        return sec.checkSeeProjectQ(this);
    }

    //------------------------------------------------------------
    /**
     * Create the share folder if it doesn't exist yet.
     */
    public final void createShareFolder(Context_ ctx)
    {
        // The FileRef is closed automatically by try-with-resources, even when mkdir fails.
        try (FileRef folder = ctx.getJournal().getFileRef(this.getShareURLPath()))

        {
            if (!folder.exists())
            {
                if (folder.mkdir())
                {
                    Debug.logInfo(" - Created the share folder for the " + this.getName() + " space.");
                }
                else
                {
                    // Reached only when mkdir returns false after exists() was false. The message
                    // assumes the folder was created concurrently in between.
                    Debug.webdav.println(" - The share folder for the ", this.getName(), " space already exists.");
                }
            }
        }
        catch(Exception e)
        {
            // Failures are logged, not thrown, so callers cannot tell whether the folder exists.
            Debug.logError(e, "Unexpected error ensuring the existence of the share folder for the " + this.toString() + " space");
        }
    }

    // ----------------------------------------------------------------
    /**
     * Return a set of built-in label groups, i.e. for the built-in label
     * types.
     * 
     * @param ctx The Context to use to produce the builtin label groups. The
     *            security manager in the Context determines the labels that are
     *            visible to that user.
     */
    protected final SequencedSet<? extends LabelGroup> builtInLabelGroups(Context_ ctx)
    {
        // The LinkedHashSet keeps LabelType declaration order and drops system types.
        return Arrays.stream(LabelType.values())
            .filter(type -> ! type.isConsideredSystemType())  // skip system types
            .map(type -> new LabelGroup_(type.getName(), this, ctx))
            .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    //----------------------------------------------------------------
    /**
     * Return a set of the users that are members of the current space.
     */
    private final Set<User> getMembersImpl(Context context)
    {
        // The caller's own security manager decides visibility, so members of unreadable projects
        // come back as null.
        Principal_ membersGroup = getMembersGroupPrincipal(context.getSecurityManager());
        if (membersGroup == null)
            return null;

        // Collect the members of the group, then keep only valid users.
        Set<Principal> members = new LinkedHashSet<>();
        // Collects into a LinkedHashSet, so principals reached more than once are kept once.
        membersGroup.getMembersInternal(context, members, false);

        // Only valid user principals that map to a valid Traction user are kept. Groups and
        // dangling principals are dropped.
        return members.stream()
            .filter(Principal::isValid)
            .filter(Principal::isUser)
            .map(Principal::getTractionUser)
            .filter(Objects::nonNull)
            .filter(User::isValid)
            .collect(Collectors.toSet());
    }
}
