/*
 * Abstract base for a project object whose identity (id, name, uuid, validity) comes from a fixed
 * UniqueProjectIdentifier. Settings such as display name, description, moderation, favorites and
 * the members group are read through a ProjectDataInterpreter that is fetched again from the
 * engine's project data service on every call. Visibility and permission checks go through
 * security managers, and membership comes from the project's members group principal. Share and
 * attachment paths and URLs are built from the project name. Subclasses supply label-name lookups,
 * TractionId construction, fqid mapping and the last entry number.
 */
package core.traction.journal.atom;

import com.bralatix.sdk.AbstractUserSet;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CollectionUserSet;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.ProjectPermissions;
import com.bralatix.sdk.ProjectSettings;
import com.bralatix.sdk.ProjectUsage;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.TractionUrlGenerator;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserSet;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.cache.CacheKey;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.data.ProjectData;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.ProjectPermissions_;
import core.traction.sdk.ProjectSettings_;
import core.traction.sdk.UserContext;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import tsi.file.FileRepositoryUtil;
import tsi.rs.RsProjectTypeValue;
import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.admin.principal.Principal_;
import tsi.util.i18nUtil;

public abstract class Project_
implements Project, CacheKey
{
  /**
   * Source of every identity method below; equals and hashCode combine it with the concrete
   * runtime class.
   */
  protected final UniqueProjectIdentifier id;

  /**
   * Keeps only the text after the last colon, so "a:b:c" gives "c" and "a:" gives "". A name with
   * no colon, or null, is returned unchanged.
   */
  public static final String removeLeadingColons(String name)
  {
    if (name != null)
    {
      int i = name.lastIndexOf(':');
      if (i != -1)
      {
        name = name.substring(i + 1);
      }
    }
    return name;
  }


  /**
   * Static entry point to the interpreter factory; the instance method getProjectDataInterpreter()
   * loads this project's data and passes it here.
   */
  public static final ProjectDataInterpreter getProjectDataInterpreter( ProjectData projectData )
  {
    return ProjectDataInterpreter.getInstance( projectData );
  }


//======================= ProjectUsage ========================

  private final class AdminProjectUsage implements ProjectUsage
  {
    /**
     * Context used for the entry queries. Instances are only created by getUsageForReport, after
     * its admin check has passed.
     */
    private final Context context;

    private AdminProjectUsage(Context context)
    {
      this.context = context;
    }

    @Override
    public final Project getProject()
    {
      return Project_.this;
    }

    @Override
    public final int getEntryCount()
    {
      // Reports the last entry number as the count, rather than counting entries.
      return Project_.this.getLastEntryId();
    }

    @Override
    public final EntryIterator getEntries()
    {
      // Starts from a request made by createCleanJournalRequest and limits it to this project, so
      // the iterator yields this project's entries.
      JournalRequest jreq = context.createCleanJournalRequest();
      jreq.setProject(Project_.this);
      return context.getJournal().getEntries(jreq);
    }

    @Override
    public final Date getLastEntryDate()
    {
      // Looks up the entry whose number is the last entry id.
      return Engine.meta.getPostDate( Project_.this.getEntryId(Project_.this.getLastEntryId()).getFqid() );
    }
  }

//======================= Project_ ========================

  public Project_( UniqueProjectIdentifier id )
  {
    // All identity, validity and equality methods read from this identifier.
    this.id = id;
  }

////////////////////////////// equals & hashCode //////////////////////////////

  @Override
  public final int hashCode()
  {
    // Includes the class name so that two subclasses sharing an id hash differently, which keeps
    // hashCode consistent with equals.
    return Objects.hash(getClass().getName(), id);
  }

  @Override
  public final boolean equals(Object other)
  {
    if (other instanceof Project_)
    {
      Project_ otherProject = (Project_) other;
      // Equal only when both the concrete class and the identifier match; a different subclass
      // with the same id is not equal.
      return ((getClass().equals(otherProject.getClass())) && id.equals(otherProject.id));
    }
    else
    {
      return false;
    }
  }

  @Override
  public final String toString()
  {
    // Gives the internal name, not the display name.
    return getName();
  }


  //===========================================================================
  // UNIQUENESS
  //===========================================================================

  @Override
  public final int compareTo(Project other) 
  {
    // Orders by display name, ignoring case, so two distinct projects with the same display name
    // compare as 0 while equals returns false.
    return DISPLAY_NAME_CASE_INSENSITIVE_ORDER.compare(this, other);
  }

  @Override
  public final String toDebugString()
  {
    return id.toString();
  }

  @Override
  public final int getId()
  {
    return id.getId();
  }

  @Override
  public final String getName() 
  {
    return id.getName();
  }


  @Override
  public final UUID getUuid()
  {
    return id.getUuid();
  }


  @Override
  public final String getKey()
  {
    // The cache key is the project name.
    return getName();
  }


  //=========================================================================
  // STATE
  //=========================================================================

  @Override
  public final boolean isValid()
  {
    return id.isValid();
  }

  @Override
  public final boolean isActive()
  {
    // An invalid id returns false before any project data is loaded.
    if (id.isValid())
    {
      return getProjectDataInterpreter().isActive();
    }
    else
    {
      return false;
    }
  }


  //=========================================================================
  // SETTINGS
  //=========================================================================

  /**
   * Returns the display name, or the project name if no display name is set.
   */
  @Override
  public final String getDisplayName()
  {
    String dispName = getProjectDataInterpreter().getDisplayName();
    // Relies on the interpreter returning a non-null string; an empty display name falls back to
    // the project name.
    if (dispName.isEmpty())
    {
      return getName();
    }
    else
    {
      return dispName;
    }
  }


  /**
   * Returns the long description of this project. This is the same for all
   * users; thus, the context is not needed.
   */
  @Override
  public final String getDescription(Context context)
  {
    // The context is ignored because the description is the same for every user.
    return getDescription();
  }

  public final String getDescription()
  {
    return getProjectDataInterpreter().getLongDescription();
  }

  @Override
  public final ProjectSettings getSettings()
  {
    // Settings wrap a freshly fetched interpreter, so they reflect the stored data at the time of
    // this call.
    return ProjectSettings_.forProjectDataInterpreter(getProjectDataInterpreter());
  }


  @Override
  public final ProjectPermissions getPermissions(Context context)
  {
    // Permissions are evaluated for the context's own user.
    return new ProjectPermissions_(this, context.getSecurityManager());
  }

  @Override
  public final ProjectPermissions getPermissions(Context context, User user)
  {
    // Checks for a null user before the casts, which require the Context_ and User_
    // implementations. The security manager is then built for the given user rather than the
    // context's user.
    Objects.requireNonNull(user, "user");

    Context_ ctx = (Context_) context;

    return new ProjectPermissions_(this, ctx.security((User_) user));
  }

  /**
   * Checker for moderation. Always returns false for an invalid project.
   */
  @Override
  public final boolean isDraftPublishEnabled()
  {
    if (id.isValid())
    {
      // The moderation flag in the project data is what turns draft-publish on.
      return getProjectDataInterpreter().isModerated();
    }
    else
    {
      return false;
    }
  }


  /**
   * Returns a file-system safe name for this project.
   */
  public final String toSafeFileName()
  {
    // Attachment path and URL names are derived from this name.
    return i18nUtil.project2filename(this);
  }


  //===========================================================================
  // URLS AND GETTERS - URLS (GETTERS)
  //===========================================================================

  /**
   * Version of userCanSee() for a given user within the given context.
   */
  public final boolean userCanSee(User_ user, Context_ ctx)
  {
    // Each userCanSee overload ends in the security manager's checkSeeProjectQ.
    return ( userCanSee(ctx.security(user)) );
  }


  public final boolean userCanSee(UserContext userContext)
  {
    // A missing user context counts as not visible.
    if (userContext == null)
    {
      return false;
    }
    return userCanSee(userContext.getSecurityManager());
  }


  public final boolean userCanSee(TractionSecurityManager_ sec)
  {
    return sec.checkSeeProjectQ(this);
  }


  //===========================================================================
  // URLS AND GETTERS - GETTERS
  //===========================================================================

  @Override
  public final UserSet getMembers(Context context)
  {
    // A null result (no readable members group) and an empty set both give the empty UserSet.
    Set<User> members = getMembersImpl(context);
    if (CollectionsUtil.isNullOrEmpty(members))
    {
      return AbstractUserSet.empty();
    }
    else
    {
      return ( CollectionUserSet.getUserSet(members) );
    }
  }

  
  /**
   * Returns the default project for comments if it is valid and visible to
   * the context's user; otherwise returns null.
   */
  @Override
  public final Project getDefaultProjectForComments(Context context)
  {
    // The candidate comes from the project data. It is returned only if it is valid and visible to
    // the context's user; the cast requires a Context_.
    Project_ ret = getProjectDataInterpreter().getDefaultProjectForComments();
    if (ret.isValid() && ret.userCanSee(((Context_) context).getUserContext()))
    {
      return ret;
    }
    return null;
  }


  //===========================================================================
  // URLS AND GETTERS
  //===========================================================================


  @Override
  public final File getShare(Context context)
    throws AuthenticationException, DocumentLoadFailedException
  {
    // An invalid project has no share URL, so it returns null before building one.
    if (!isValid())
    {
      return null;
    }

    // For a project named "Ops" the share URL is "/db/share/ops/". It is decoded back to a plain
    // path before the journal lookup.
    String uri = UrlUtil.getUrlDecoded( getShareURL(null) );

    File shareFolder =
      context.getJournal().getFile(uri, context.getDefaultJournalRequest()); 

    // A missing or invalid folder is reported as null rather than returned.
    if (shareFolder == null || !shareFolder.isValid())
    {
      return null;
    }

    return shareFolder;
  }


  @Override
  public final File getAttachmentsRoot(Context context)
    throws AuthenticationException, DocumentLoadFailedException
  {
    if (!isValid())
    {
      return null;
    }

    // The attachments URL is passed as returned, with no decoding step.
    String uri = getAttachmentsURL(null);

    File attachmentsRootFolder =
      context.getJournal().getFile(uri, context.getDefaultJournalRequest()); 

    // As with the share folder, callers get null instead of an invalid File.
    if (attachmentsRootFolder == null || !attachmentsRootFolder.isValid())
    {
      return null;
    }

    return attachmentsRootFolder;
  }


  /** /shareurl/
   */
  @Override
  public final String getShareURL(TractionUrlGenerator urlgen)
  {
    if (isValid())
    {
      // Always ends with a slash. With no generator the path stays relative; otherwise the
      // generator fully qualifies it.
      String ret = getShareURLPathName() + "/";
      if (urlgen != null)
      {
        ret = urlgen.fullyQualify(ret);
      }
      return ret;
    }
    return null;
  }


  /**
   * Project is favorite for user if projectid is in user's profile
   * favorite collection.
   */
  @Override
  public final boolean isFavorite(Context context)
  {
    // Reads the favorite project ids from the context user's data and looks for this project's
    // numeric id; the cast requires a Context_.
    return ((Context_) context).user().getUserDataInterpreter().getFavoriteProjects().contains(getId());
  }


  //===========================================================================
  // PREDICATES
  //===========================================================================

  @Override
  public final Predicate<Entry> getEntryProjectFilter()
  {
    return new Predicate<Entry>()
    {
      @Override
      public final boolean test(Entry entry)
      {
        // A null entry never matches.
        if (entry == null)
        {
          return false;
        }

        // An entry matches when its TractionId's project equals this project, using the
        // class-and-id equality above.
        if (Project_.this.equals(entry.getTractionId().getProject()))
        {
          return true;
        }

        return false;
      }
    };
  }

  @Override
  public final Predicate<LabelName> getLabelNameProjectFilter()
  {
    return new Predicate<LabelName>()
    {
      @Override
      public final String toString()
      {
        // Readable label for logs and debugging.
        return "LabelName filter for " + Project_.this;
      }

      @Override
      public final boolean test(LabelName ln)
      {
        // Null or invalid label names are rejected before their project is read.
        if (ln == null || !ln.isValid())
        {
          return false;
        }

        if (Project_.this.equals(ln.getProject()))
        {
          return true;
        }
        return false;
      }
    };
  }

  public final boolean hasMember(TractionSecurityManager_ security)
  {
    // With no members group (invalid, unreadable or not a group), nobody is a member.
    Principal_ membersGroup = getMembersGroupPrincipal(security);
    if (membersGroup == null)
    {
      return false;
    }
    // Membership is tested on the security manager's own user principal.
    return membersGroup.contains(security.userPrincipal());
  }


  /**
   * Internal implementation to fetch the members of the project, based on
   * the principal membership of the project.
   */
  private final Set<User> getMembersImpl(Context context)
  {
    // Returns null here; getMembers turns that into an empty set.
    Principal_ membersGroup = getMembersGroupPrincipal(context.getSecurityManager());
    if (membersGroup == null)
    {
      return null;
    }

    // convert the members to users
    Set<Principal> members = new LinkedHashSet<>();
    // Fills the ordered set with the group's members using the context.
    membersGroup.getMembersInternal(context, members, false);
    // Keeps only valid principals that are users with a non-null, valid user. Collecting into a
    // plain set does not keep the LinkedHashSet order.
    return ( members.stream()
             .filter(Principal::isValid)
             .filter(Principal::isUser)
             .map(Principal::getTractionUser)
             .filter(Objects::nonNull)
             .filter(User::isValid)
             .collect(Collectors.toSet()) );
  }


  /**
   * Returns the members group of this project, or null if it is not
   * readable or not a valid group.
   */
  public final Principal_ getMembersGroupPrincipal(TractionSecurityManager security)
  {
    // Validity and read permission are checked before the project data is loaded.
    if (!isValid() || !security.checkReadQ(this))
    {
      return null;
    }

    // The stored encoding is parsed into a principal by Principal_.create; a missing encoding
    // means no group.
    String encoding = getProjectDataInterpreter().getMembersPrincipalGroupEncoding();
    if (encoding == null)
    {
      return null;
    }

    Principal principal = Principal_.create(encoding);
    if (principal == null || !principal.isValid())
    {
      return null;
    }

    // Only a principal that is a group and also a Principal_ is accepted; any other valid
    // principal yields null.
    Principal_ membersGroup =
      (principal.isGroup() && principal instanceof Principal_)
      ? ((Principal_) principal)
      : null;

    return membersGroup;
  }

  //===========================================================================
  // PATHNAME MAKERS
  //===========================================================================

  public final String getSharePathName()
  {
    // The storage path uses the raw lowercased name, while getShareURLPathName uses its
    // URL-encoded form.
    return "/db/share/" + getShareDirectoryName();
  }


  public final String getShareDirectoryName()
  {
    // For example, "Sales" gives the directory "sales".
    return getName().toLowerCase();  // FOLDER NAMES ALL LOWER CASE
  }

  public final String getAttachmentsPathName()
  {
    // Built from the file-system safe name, not from the share directory name.
    return FileRepositoryUtil.getAttachmentsPathName(toSafeFileName());
  }


  public final String getFileSystemSharePathName()
  {
    return "/share/" + getShareDirectoryName();
  }


  public final String getShareURLPathName()
  {
    return "/db/share/" + getShareURLDirectoryName();
  }


  public final String getShareURLDirectoryName()
  {
    // URL-encodes the lowercased directory name for use in URLs.
    return UrlUtil.getUrlEncoding(getShareDirectoryName());
  }

  public final String getAttachmentsURLPathName()
  {
    return FileRepositoryUtil.getAttachmentsURLPathName(toSafeFileName());
  }


  public final String getFileSystemShareURLPathName()
  {
    return "/share/" + getShareURLDirectoryName();
  }


  public final String getAttachmentsURL(TractionUrlGenerator urlgen)
  {
    // Unlike the share URL, this is built without a validity check, so it is never null.
    String ret = getAttachmentsURLPathName() + "/";
    if (urlgen != null)
    {
      ret = urlgen.fullyQualify(ret);
    }
    return ret;
  }


  public final String getFileSystemShareURL(TractionUrlGenerator urlgen)
  {
    if (isValid())
    {
      // Same pattern as getShareURL, but under "/share/" instead of "/db/share/".
      String ret = getFileSystemShareURLPathName() + "/";
      if (urlgen != null)
      {
        ret = urlgen.fullyQualify(ret);
      }
      return ret;
    }
    return null;
  }


  //=====================================================
  // USAGE (ADMIN)
  //=====================================================


  /**
   * Return the most relevant project usage information for bean display
   *
   * @param   context  An administrator context for administrative reporting.
   */
  @Override
  public final ProjectUsage getUsageForReport(Context context)
    throws AuthenticationException
  {
    Objects.requireNonNull(context, "Context");
    // The admin check on this project runs before the usage object exists, so it can only be
    // obtained after the check passes.
    context.getSecurityManager().checkAdminX(this);
    return new AdminProjectUsage(context);
  }

  public final ProjectDataInterpreter getProjectDataInterpreter()
  {
    try
    {
      // Each call reloads the data. An IOException is wrapped in an unchecked
      // TractionRuntimeException so that accessors such as getDisplayName need not declare it.
      return getProjectDataInterpreter(getProjectData());
    }
    catch ( IOException e )
    {
      throw new TractionRuntimeException(e);
    }
  }

  public final ProjectData getProjectData() throws IOException
  {
    // Looks the data up by this project's numeric id.
    return Engine.admin.getProjectManager().getProjectDataService().getProjectData(getId());
  }

//=========================== label names ======================


  /**
   * Returns the set of topic label names used within this project.
   */
  @Override
  public final LabelNameSet getLabels(Context context)
  {
    // Requires a Context_ and returns only TOPIC labels.
    return getLabelNameSet((Context_)context);
  }

  public final LabelNameSet getLabelNameSet(Context_ ctx)
  {
    return getLabelNameSet(ctx, LabelType.TOPIC);
  }

  public final LabelNameSet getLabelNameSet(Context_ ctx, LabelType type)
  {
    // Passes the type's name string to the subclass implementation.
    return getLabelNameSet(ctx, type.name);
  }

  public abstract LabelNameSet getLabelNameSet(Context_ ctx, String type);


//===========================================================================
// FULLY-QUALIFIED IDS
//===========================================================================

  /**
   * Returns the id based on the fully-qualified values.
   */
  public abstract TractionId_ getId(int fpid, int entry, int item);

  /**
   * Returns the id based on the fully-qualified entry value.
   */
  public abstract TractionId_ getEntryId(int entry);

  /**
   * Returns the id based on the fully-qualified item value.
   */
  public abstract TractionId_ getItemId(int entry, int item);

  /**
   * Returns the number id based on the fully-qualified item value.
   */
  public abstract TractionId_ getItemNumberId(int entry, int item);


  /**
   * Returns the id based on the fully-qualified attachment value.
   */
  public abstract TractionId_ getAttachmentId(int entry, int att);

  /**
   * Returns a section id based on the fqid and the section name
   */
  public abstract TractionId_ getSectionId(int entry, String sectionName);


  /**
   * Returns the LabelName object associated with the given name.
   */
  public abstract LabelName_ getLabelName(String name);

  /**
   * Returns the LabelName object associated with the given value.
   */
  public abstract LabelName_ getLabelName(RsProjectTypeValue value);

  /**
   * Returns the LabelName of the given type and name
   */
  public abstract LabelName_ getLabelName(LabelType type, String name);
  

  /**
   * Returns the engine fully-qualified id value for the given {@code entryNumber}
   * within this project.
   */
  public abstract long fqid(int entryNumber);

  
  /**
   * Returns the latest entry number for this project.
   */
  public abstract int getLastEntryId();
  

  /**
   * Returns the latest entry fqid for this project
   */
  public final long getLastEntryFqid()
  {
    // Combines two subclass hooks: the last entry number is mapped to its engine fqid.
    return fqid( getLastEntryId() );
  }


}
