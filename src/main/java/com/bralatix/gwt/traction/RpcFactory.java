package com.bralatix.gwt.traction;

import com.google.common.collect.ImmutableSet;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.bralatix.gwt.traction.client.DateTimeValue;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.DisplayValuePairWithDescription;
import com.bralatix.gwt.traction.client.EmailAddress;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ImageDetails;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.Permissions;
import com.bralatix.gwt.traction.client.PersonalDraft;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ProjectDetails;
import com.bralatix.gwt.traction.client.RefreshRequiredException;
import com.bralatix.gwt.traction.client.TractionId;
import com.bralatix.gwt.traction.client.UserPermission;
import com.bralatix.gwt.traction.client.rpc.query.AuthorFilterTypeUserScoping;
import com.bralatix.gwt.traction.client.rpc.query.EntryTypesScoping;
import com.bralatix.gwt.traction.client.rpc.query.PermissionBasedProjectScoping;
import com.bralatix.gwt.traction.client.rpc.query.ProjectScoping;
import com.bralatix.gwt.traction.client.rpc.query.SpecificProjectsScoping;
import com.bralatix.gwt.traction.client.rpc.query.SpecificUserScoping;
import com.bralatix.gwt.traction.client.rpc.query.UserScoping;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.gwt.view.client.rpc.RootData;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.Icon;
import com.bralatix.sdk.Item;
import com.bralatix.sdk.Journal;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelType;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.Reference;
import com.bralatix.sdk.TractionLocale;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.UTCDisplayDate;
import com.bralatix.sdk.User;
import com.bralatix.sdk.UserPermissions;
import com.bralatix.sdk.UserPreferences;
import com.bralatix.sdk.admin.EmailCompletion;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.PutProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.query.QueryBuilder;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.UrlUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ProfilePicture;
import com.bralatix.sdk.view.ProfilePicture.DisplayType;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.SequencedSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthException;
import tsi.auth.AuthProvider;
import tsi.sdk.data.field.type.DateTimeFieldType;

/**
 * Utility class to convert between our internal sdk types and the gwt ones
 * for rpc.
 */
public class RpcFactory {

  /**
   * Returns a function to apply to the sdk user that will produce a user
   * in the given context
   */
  public static final Function<User, com.bralatix.gwt.traction.client.User>
      sdkUser2gwtUser(Context context)
  {
    return sdkUser -> createUser(context, sdkUser);
  }

  /**
   * Returns a function to apply to the gwt project that will produce a project
   * in the given context
   */
  public static final Function<Project, com.bralatix.sdk.Project>
      gwtProject2sdkProject(Context context)
  {
    return project -> fromProject(context, project);
  }

  /**
   * Returns a function to apply to the sdk principal that will produce a user
   * in the given context
   */
  public static final Function<Principal, com.bralatix.gwt.traction.client.User>
      sdkPrincipal2gwtUser(Context context)
  {
    return principal -> createUser(context, principal);
  }

  /**
   * Returns a function to return a {@link Project} that maps to the
   * given {@link com.bralatix.sdk.Project} in the given context.
   */
  public static final Function<com.bralatix.sdk.Project, Project>
      projectCreator(Context context)
  {
    return sdkProject -> createProject(context, sdkProject);
  }

  /**
   * Returns a function to return a {@link User} that maps to the
   * given {@link User} in the given context.
   */
  public static final Function<User, com.bralatix.gwt.traction.client.User>
      userCreator(Context context)
  {
    return sdkUser -> createUser(context, sdkUser);
  }

  /**
   * Convert an {@link Iterable} of X to an {@link ArrayList} of Y,
   * using the given conversion function.
   *
   * @param sdkThings the iterable with objects to convert
   * @param conversionFunction the function to convert X to Y
   */
  public static final <X, Y> ArrayList<Y> convert(
      Iterable<? extends X> sdkThings,
      Function<? super X, ? extends Y> conversionFunction)
  {
    return convert(sdkThings.iterator(), conversionFunction);
  }

  /**
   * Convert an {@link Iterator} of X to an {@link ArrayList} of Y,
   * using the given conversion function.
   *
   * @param sdkThings the iterator with objects to convert
   * @param conversionFunction the function to convert X to Y
   */
  public static final <X, Y> ArrayList<Y> convert(
      Iterator<? extends X> sdkThings,
      Function<? super X, ? extends Y> conversionFunction)
  {
    // The result is always a new list, in iteration order; an empty source gives an empty list.
    ArrayList<Y> ret = new ArrayList<Y>();
    CollectionsUtil.addFromIterator(
        CollectionsUtil.convertingIterator(
            sdkThings,conversionFunction), ret);
    return ret;
  }

  /**
   * Make a copy of {@link CJournalRequest} as a {@link JournalRequest} with
   * the draft preview mode set appropriately.
   *
   * @param jreq the journalrequest to copy and set the draft preview mode
   * @param isDraftPreviewMode true to enable draft preview mode
   *
   * @return a copy of the argument, with the requested draft preview mode
   */
  public static final JournalRequest
    applyDraftPreviewMode(CJournalRequest jreq, boolean isDraftPreviewMode)
  {
    // The copy is changed so that the caller's request keeps its own draft preview mode.
    JournalRequest jreq_= jreq.copy();
    jreq_.setDraftPreviewMode(isDraftPreviewMode);
    return jreq_;
  }

  /**
   * Constructs a client user representation of the given server user. In
   * particular, includes user links, preferred email address and profile
   * picture URLs.
   *
   * @param context the traction context
   * @param sdkUser the server user
   * @return a client user representation of the server user
   */
  public static final com.bralatix.gwt.traction.client.User createUser(
      Context context,
      User sdkUser)
  {
    return createUser(context, sdkUser, ProfilePicture.DisplayType.MEDIUM);
  }

  /**
   * Constructs a client user representation of the given server user. In
   * particular, includes user links, preferred email address and profile
   * picture URLs.
   *
   * @param context the traction context
   * @param sdkUser the server user
   * @param profilePictureDisplayType which display type of profile
   *   picture to include (default is {@link DisplayType#MEDIUM})
   * @return a client user representation of the server user
   */
  public static final com.bralatix.gwt.traction.client.User createUser(
      Context context,
      User sdkUser,
      DisplayType profilePictureDisplayType)
  {
    com.bralatix.gwt.traction.client.User gwtUser =
        new com.bralatix.gwt.traction.client.User();
    gwtUser.id = sdkUser.getId();
    gwtUser.name = sdkUser.getName();
    gwtUser.displayName = sdkUser.getDisplayName();
    gwtUser.preferredEmail = sdkUser.getPreferredEmail(context);
    gwtUser.profileUrl =
        context.getOriginalUrl().getUrlGenerator().userDetails(sdkUser);
    gwtUser.handle = sdkUser.getHandle();

    UserPreferences prefs = sdkUser.getUserPreferences(context);
    try {
      ProfilePicture picture = prefs.getProfilePicture(
          ObjectUtils.getIfNull(profilePictureDisplayType,
              DisplayType.MEDIUM));
      if (picture != null)
        gwtUser.profilePictureUrl = picture.getImage().getImageURL(
            context.getUrl().getUrlGenerator());
    } catch (AuthenticationException | IOException e) {
      Debug.logWarning(e, "Failed to load profile picture for " + sdkUser);
    }

    return gwtUser;
  }

  /**
   * Constructs a client user representation of the given server user or group.
   * In particular, includes user links, preferred email address and profile
   * picture URLs.
   *
   * @param context the traction context
   * @param sdkPrincipal the server user or group
   * @return a client user representation of the server user or group
   */
  public static final com.bralatix.gwt.traction.client.User createUser(
      Context context,
      Principal sdkPrincipal)
  {
    User sdkUser = sdkPrincipal.getTractionUser();
    if (sdkUser != null) {
      return createUser(context, sdkUser);
    } else {
      com.bralatix.gwt.traction.client.User gwtUser =
          new com.bralatix.gwt.traction.client.User();
      // negative ids mark users without a traction account:
      // -101 without a known email address, -201 with one
      if (context.getSecurityManager().checkAccessAddressBookQ()) {
        Set<String> addresses = sdkPrincipal.getEmailAddresses(context);
        if (CollectionsUtil.isNullOrEmpty(addresses))
          gwtUser.id = -101;
        else {
          // Only the first address in the set's iteration order is used.
          gwtUser.preferredEmail = addresses.iterator().next();
          gwtUser.id = -201;
        }
      } else
        gwtUser.id = -101;
      gwtUser.displayName = sdkPrincipal.getDisplayName();
      // This overload falls back to the visitor's picture when the principal has none.
      applyUserProfilePicture(context, sdkPrincipal,gwtUser);
      return gwtUser;
    }
  }

  public static final void applyUserProfilePicture(
      Context context, User sdkUser, com.bralatix.gwt.traction.client.User gwtUser)
  {
    try {
      // Unlike createUser, a failure here is caught, including RuntimeException, so a bad picture
      // never stops the conversion; only the URL is left unset.
      ProfilePicture picture = sdkUser.getUserPreferences(context).getProfilePicture(DisplayType.MEDIUM);
      if (picture != null)
        gwtUser.profilePictureUrl = picture.getImage().getImageURL(context.getUrl().getUrlGenerator());
    } catch (AuthenticationException e) {
      Debug.logWarning(Debug.gwt, e, "Failed to load profile picture for " + sdkUser);
    } catch (IOException | RuntimeException e) {
      Debug.logError(e, "Failed to load profile picture for " + sdkUser);
    }
  }

  public static final void applyUserProfilePicture(
      Context context, Principal principal, com.bralatix.gwt.traction.client.User gwtUser)
  {
    try {
      ProfilePicture picture = principal.getProfilePicture(context, DisplayType.MEDIUM);
      if (picture != null)
        gwtUser.profilePictureUrl = picture.getImage().getImageURL(context.getUrl().getUrlGenerator());
    } catch (AuthenticationException e) {
      Debug.logWarning(Debug.gwt, e, "Failed to load profile picture for " + principal);
    } catch (IOException | RuntimeException e) {
      Debug.logError(e, "Failed to load profile picture for " + principal);
    }
    // The fallback uses the User overload, which has no further fallback, so it cannot recurse
    // endlessly.
    if (StringUtils.isBlank(gwtUser.profilePictureUrl))
      // fall back to the visitor's profile picture
      applyUserProfilePicture(context, context.getSdkFactory().createUserVisitor(), gwtUser);
  }

  /**
   * Converts a set of server users into a list of client user objects.
   * In particular, includes user links, preferred email address and profile
   * picture URLs.
   *
   * @param context the traction context
   * @param sdkUsers the server user objects
   * @return a list of client users
   */
  public static final ArrayList<com.bralatix.gwt.traction.client.User>
    createUsers(Context context, Iterable<? extends User> sdkUsers)
  {
    return createUsers(context, sdkUsers.iterator());
  }

  /**
   * Converts a set of server users into a list of client user objects.
   * In particular, includes user links, preferred email address and profile
   * picture URLs.
   *
   * @param context the traction context
   * @param sdkUsers the server user objects
   * @return a list of client users
   */
  public static final ArrayList<com.bralatix.gwt.traction.client.User>
    createUsers(Context context, Iterator<? extends User> sdkUsers)
  {
    ArrayList<com.bralatix.gwt.traction.client.User> users =
        new ArrayList<com.bralatix.gwt.traction.client.User>();
    for(; sdkUsers.hasNext();)
      users.add(createUser(context, sdkUsers.next()));
    return users;
  }

  /**
   * Converts an sdk Project to a client side Project
   *
   * @param context the context to reference the project
   * @param p the project on the server
   * @return the project on the client
   */
  public static final Project
    createProject(Context context, com.bralatix.sdk.Project p)
  {
    Project ret = new Project();
    ret.id = p.getId();
    ret.name = p.getName();
    ret.displayName = p.getDisplayName();
    ret.url = p.getUrl(context.getOriginalUrl().getUrlGenerator());
    return ret;
  }

  /**
   * Converts a client side Project to a server side sdk Project
   *
   * @param context the context to reference the project
   * @param p the project on the client
   * @return the project on the server
   */
  public static final com.bralatix.sdk.Project
    fromProject(Context context, Project p)
  {
    if (p == null)
      return null;
    // A non-negative id is treated as authoritative; negative ids, such as those of projects not
    // yet resolved on the client, fall back to lookup by name.
    if (p.getId() >= 0)
      return context.getSdkFactory().createProject(p.getId());
    else
      return context.getSdkFactory().createProject(p.getName());
  }

  /**
   * Strict version of {@link #fromProject(Context, Project)}.
   * Returns null if passed a null client side Project, like
   * the regular fromProject(), but otherwise uses the strict
   * project lookups of the sdk factory.
   *
   * @throws AuthenticationException if the sdk factory rejects the lookup.
   */
  public static final com.bralatix.sdk.Project
    fromProjectX(Context context, Project p) throws AuthenticationException
  {
    if (p == null)
      return null;
    if (p.getId() >= 0)
      return context.getSdkFactory().createProjectX(p.getId());
    else
      return context.getSdkFactory().createProjectX(p.getName());
  }

  /**
   * Converts a client side User to a server side sdk User
   *
   * @param context the context to reference the user
   * @param u the user on the client
   * @return the user on the server
   */
  public static final User fromUser(Context context, com.bralatix.gwt.traction.client.User u)
  {
    if (u == null)
      return null;
    // The id is tried first and the name second, so a stale id still resolves when the name is
    // valid. Returns null only when neither is valid, never an invalid user.
    User ret = context.getSdkFactory().createUser(u.id);
    if (ret.isValid())
      return ret;
    ret = context.getSdkFactory().createUser(u.name);
    if (ret.isValid())
      return ret;
    return null;
  }

  /**
   * Creates a TractionId for an entry
   */
  public static final TractionId createTractionId(Entry entry)
  {
    return createTractionId(entry.getContext(), entry.getTractionId());
  }

  /**
   * Creates a TractionId for an item
   */
  public static final TractionId createTractionId(Item item)
  {
    return createTractionId(item.getEntry().getContext(), item.getTractionId());
  }

  /**
   * Creates a TractionId for a tractionId
   */
  public static final TractionId createTractionId(Context context, com.bralatix.sdk.TractionId id)
  {
    return new TractionId(
        String.valueOf(id.getFqid()),
        createProject(context, id.getProject()), id.getEntry(), id.getId());
  }

  /**
   * Creates an sdk TractionId from a client side TractionId
   */
  public static final com.bralatix.sdk.TractionId fromTractionId(TractionId id)
  {
    if (id == null)
      return null;
    // A missing or unparsable fqid becomes -1 and is passed on as it is.
    long fqid = NativeTypeConversion.stringToLong(id.getFqid(), -1L);
    // A negative item id marks an entry reference; zero or more addresses an item within the
    // entry.
    if (id.getId() < 0)
      return Engine.atoms.getEntryId(fqid);
    else
      return Engine.atoms.getItemId(fqid, id.getId());

  }

  /**
   * Creates an sdk context-bound TractionId from a client side TractionId
   */
  public static final com.bralatix.sdk.TractionId fromTractionId(Context context, TractionId id)
  {
    if (id == null)
      return null;
    long fqid = NativeTypeConversion.stringToLong(id.getFqid(), -1L);
    // Entry ids pass 0 and item ids pass 3 as the third argument; the two cases must stay paired
    // with the id sign test.
    if (id.getId() < 0)
      return context.getSdkFactory().createTractionId(fqid, id.getId(), 0);
    else
      return context.getSdkFactory().createTractionId(fqid, id.getId(), 3);
  }

  /**
   * Creates a client label name from a server side label name
   *
   * @param jrequest the journal request
   * @param label the label on the server
   * @return the label name for the client
   */
  public static final LabelName createLabelName(CJournalRequest jrequest, com.bralatix.sdk.LabelName label)
  {
    final Icon icon = label.getIcon(jrequest);
    return new LabelName(
        createProject(jrequest.getContext(), label.getProject()),
        label.getLocalName(),
        String.valueOf(label.getId()),
        getLabelIconUrl(icon),
        label.getDescription(jrequest), label.isActive(), label.getType().name);
  }

  /**
   * Utility method that gets a label icon URL in a deterministic way: with
   * URL decoding applied.
   *
   * @param icon the icon
   *
   * @return the URL for the icon -- always decoded URL
   */
  private static final String getLabelIconUrl(Icon icon)
  {
    if (icon == null)
      return null;

    return UrlUtil.getUrlDecoded(icon.getImageURL(null));
  }

  /**
   * Creates a server side label item from a label name (of which it
   * may ignore several fields, such as the icon URL).
   *
   * @param context the context
   * @param ln the label name
   * @return the label on the server
   */
  public static final com.bralatix.sdk.LabelName fromLabelName(Context context, LabelName ln)
  {
    if (ln == null)
      return null;
    // Long.MIN_VALUE is the fallback when the id is missing or unparsable, so the test below fails
    // and the label is looked up by project, type and name instead.
    long lnId = NativeTypeConversion.stringToLong(ln.getId(), Long.MIN_VALUE);
    if (lnId >= 0)
      return context.getSdkFactory().createLabelName(lnId);

    Project lnProj = ln.getProject();
    // A label with no project cannot be looked up, so the invalid label name is returned.
    if (lnProj == null)
      return Engine.atoms.getInvalidLabelName();

    // Reached only for a label with no usable numeric id (missing, unparsable or negative) and a
    // project.
    Project_ proj = (Project_)fromProject(context, lnProj);
    if (proj == null)
      return null;
    LabelType type = LabelType.fromString(ln.getType());
    // An unknown or missing type string falls back to TOPIC.
    if (type == null)
      type = LabelType.TOPIC;
    return proj.getLabelName(type, ln.getName(lnProj));
  }

  /**
   * Converts an server Principal (user or group) to a client Principal. The group member
   * count will NOT be populated.
   */
  public static final com.bralatix.gwt.traction.client.Principal
      createPrincipal(Principal p)
  {
    com.bralatix.gwt.traction.client.Principal ret =
        new com.bralatix.gwt.traction.client.Principal();
    ret.encoding = p.getEncoding();
    ret.displayName = p.getDisplayName();
    ret.isGroup = p.isGroup();
    ret.id = p.getId();
    return ret;
  }

  /**
   * Converts an server Principal (user or group) to a client Principal for lookup in the UI.
   * The include group member count param indicates whether or not group member counts
   * should be loaded.
   *
   * This will NOT populate groupMemberCount if isGroup() is false.
   */
  public static final com.bralatix.gwt.traction.client.Principal
      createPrincipalForLookup(Context context, Principal p, boolean includeGroupMemberCount)
  {
    com.bralatix.gwt.traction.client.Principal ret = createPrincipal(p);
    if (ret.isGroup()) {
      if (includeGroupMemberCount ) {
        ret.groupMemberCount = p.getApproximateMemberCount(context);
      } else
        // group member counts not requested
        ret.groupMemberCount = -1;
    } else {
      ret.groupMemberCount = -1;
      // load up the full user
      User user = p.getTractionUser();
      if (user != null) {
        ret.setActive(user.isActive());
        ret.user = createUser(context, user);
      }
    }

    return ret;
  }

  /**
   * Converts an ordered set of server Principals (users or groups) to a list of
   * client Principals.
   */
  public static final ArrayList<com.bralatix.gwt.traction.client.Principal>
      createPrincipals(Iterable<? extends Principal> sdkPrincipals)
  {
    return createPrincipals(sdkPrincipals.iterator());
  }

  /**
   * Converts an ordered set of server Principals (users or groups) to a list of
   * client Principals.
   */
  public static final ArrayList<com.bralatix.gwt.traction.client.Principal>
      createPrincipals(Iterator<? extends Principal> sdkPrincipals)
  {
    ArrayList<com.bralatix.gwt.traction.client.Principal> principals = new ArrayList<com.bralatix.gwt.traction.client.Principal>();

    while (sdkPrincipals.hasNext())
      principals.add(createPrincipal(sdkPrincipals.next()));
    return principals;
  }

  /**
   * Create a Permissions from a sdk Permission set.
   */
  public static final Permissions<com.bralatix.gwt.traction.client.Permission>
      createPermissions(Set<Permission> perms)
  {
    // One character per permission; the capacity equals the set size. The character order follows
    // the set's iteration order.
    StringBuilder chars = new StringBuilder(perms.size());
    for (Permission perm : perms)
      chars.append(perm.getChar());
    return new com.bralatix.gwt.traction.client.Permissions<com.bralatix.gwt.traction.client.Permission>(
        new String(chars));
  }

  /**
   * Create a Permissions from a {@link UserPermissions} object.
   */
  public static final Permissions<UserPermission>
    createPermissions(UserPermissions perms)
  {
    // At most six codes are appended, one per granted permission, always in this fixed order. With
    // no permissions the encoding is the empty string.
    StringBuilder encoding = new StringBuilder(6);
    if (perms.canAdmin())
      encoding.append(UserPermission.ADMIN.code);

    if (perms.canSeeProfileDetails())
      encoding.append(UserPermission.SEE_PROFILE_DETAILS.code);
    
    if (perms.canCreateOrEditProfile())
      encoding.append(UserPermission.CREATE_OR_EDIT_PROFILE.code);
    
    if (perms.canManageWorklist())
      encoding.append(UserPermission.MANAGE_WORKLIST.code);
    
    if (perms.canManageSubscriptions())
      encoding.append(UserPermission.MANAGE_SUBSCRIPTIONS.code);
    
    if (perms.canChangePassword())
      encoding.append(UserPermission.CHANGE_PASSWORD.code);

    return new Permissions<UserPermission>(encoding.toString());
  }


  /**
   * Creates a client-side rendering of entry details from a server side
   * entry, using the entry's computed title text.
   */
  public static final EntryDetails createEntryDetails(Entry entry)
  {
    return createEntryDetails(entry, entry.getTitleText());
  }

  /**
   * Creates a client-side rendering of entry details from a server side
   * entry, using the given title text.
   */
  public static final EntryDetails createEntryDetails(Entry entry, String useContent)
  {
    return new EntryDetails(
        createTractionId(entry),
        useContent,
        createUser(entry.getContext(), entry.getAuthor()),
        entry.getDate(), entry.getStatus(),
        entry.getCustomEntryType());
  }

  /**
   * Creates a client-side rendering of item details from a server side item
   */
  public static final ItemDetails createItemDetails(Item item)
  {
    Entry entry = item.getEntry();
    return new ItemDetails(
        createTractionId(item),
        item.getContentText(),
        createUser(entry.getContext(), entry.getAuthor()),
        entry.getDate(), entry.getStatus(),
        entry.getCustomEntryType());
  }

  /**
   * Creates a client-side rendering of goal details from a server side
   * entry.
   */
  public static final Goal createGoal(Entry entry)
  {
    return new Goal(
        createTractionId(entry),
        entry.getTitleText(),
        createUser(entry.getContext(), entry.getAuthor()),
        entry.getDate(), entry.getStatus());
  }

  /**
   * Creates a client-side rendering of milestone details from a server side
   * entry.
   */
  public static final Milestone createMilestone(Entry entry)
  {
    UTCDisplayDate dueDate = entry.getStandardDate(Entry.STANDARD_DATE_DUE);
    DateTimeValue dueDateTime = null;
    if (dueDate != null) {
      boolean allDay = dueDate.isAllDay();
      // An all-day due date keeps its raw epoch millis with a zero time part. Timed dates are
      // split into date and time box values in the thread's time zone, so the result depends on
      // that zone.
      if (allDay)
        dueDateTime = new DateTimeValue(
            dueDate.getDate().getTime(), 0L, true);
      else {
        TimeZone zone = ThreadLocalData.getTimeZone();
        long unixTime = dueDate.getDate().getTime();
        dueDateTime = new DateTimeValue(
            DateTimeFieldType.getDateBoxValue(zone, unixTime),
            DateTimeFieldType.getTimeBoxValue(zone, unixTime),
            false);
      }
    }

    Milestone ret = new Milestone(
        createTractionId(entry),
        entry.getTitleText(),
        createUser(entry.getContext(), entry.getAuthor()),
        entry.getDate(), entry.getStatus(),
        dueDateTime);

    // The goal is loaded with the entry's own journal request, so the goal lookup follows its
    // draft mode.
    Entry goal = entry.getOwningGoal(entry.getJournalRequest());
    if (goal != null) ret.setGoal(createGoal(goal));

    return ret;
  }

  private static final String addDraftIndicator(
      boolean isDraft, String title)
  {
    // The title is passed as the single argument to the localized draft_article_title message.
    return isDraft ? i18n.core("draft_article_title", new String[]{title}) : title;
  }

  /**
   * Creates a client-side rendering of entry details from a server side
   * entry, using the entry's computed title text, and draft indicator
   * if it is a draft article.
   */
  public static final EntryDetails createEntryDetailsWithDraftIndicator(
      Entry entry)
  {
    return new EntryDetails(
        createTractionId(entry),
        addDraftIndicator(entry.isDraft(),entry.getTitleText()),
        createUser(entry.getContext(), entry.getAuthor()),
        entry.getDate(), entry.getStatus(),
        entry.getCustomEntryType());
  }

  /**
   * Creates a client-side rendering of entry details from a reference
   */
  public static final EntryDetails createEntryDetails(Reference ref)
  {
    Context context = ref.getContext();

    com.bralatix.sdk.TractionId exact = ref.getTractionId();

    // Details are always built from the original id, so every revision of an entry maps to the
    // same client id.
    com.bralatix.sdk.TractionId original = exact.getOriginal();
    com.bralatix.sdk.TractionId latestInMode;
    // The status comes from the current draft in draft preview mode, otherwise from the current
    // published revision; if neither exists, the latest revision is used.
    if (context.getDefaultJournalRequest().isDraftPreviewMode())
      latestInMode = original.getCurrentDraftId(context);
    else
      latestInMode = original.getCurrentPublishedId(context);
    if (latestInMode == null)
      latestInMode = original.getLatest(context);

    // load the referenced entry outside of draft preview mode to find its entry type
    String customEntryType;
    try {
      // The entry type is read with a clean request that has draft preview off, so it does not
      // depend on the caller's mode.
      JournalRequest jrequest = context.createCleanJournalRequest();
      jrequest.setDraftPreviewMode(false);
      customEntryType = context.getJournal().getEntry(original, jrequest).getCustomEntryType();
    } catch (Exception e) {
      // the entry could not be loaded; continue without an entry type
      Debug.logWarning(Debug.gwt, e, "Failed to load " + original + " to determine its entry type");
      customEntryType = null;
    }

    // Reference details carry no author or date; those positions are null.
    return new EntryDetails(
        createTractionId(context, original),
        ref.getDescription(),
        null,
        null,
        latestInMode.getStatus(context),
        customEntryType);
  }

  /**
   * Creates a client-side rendering of entry details that only contain
   * the traction ID.  Useful when initializing a client-side entry that
   * will have its details loaded shortly thereafter.
   */
  public static final EntryDetails createEntryDetailsWithIdOnly(
      Context context, com.bralatix.sdk.TractionId id)
  {
    return new EntryDetails(
        createTractionId(context, id));
  }

  /**
   * Creates a client-side rendering of item details that only contain
   * the traction ID.  Useful when initializing a client-side item
   * that will have its details loaded shortly thereafter.
   */
  public static final ItemDetails createItemDetailsWithIdOnly(
      Context context, com.bralatix.sdk.TractionId id)
  {
    return new ItemDetails(
        createTractionId(context, id));
  }

  public static final ProjectDetails createProjectDetails(
      Context context, com.bralatix.sdk.Project sdkProject, Project project)
  {
    // This assumes the project settings always return a logo with an image; a null here would
    // throw. The logo URL uses the current request URL, not the original one.
    var sdkLogo = sdkProject.getSettings().getLogo(context);
    var sdkIcon = sdkLogo.getImage();
    var logo = new ImageDetails(
        sdkLogo.getImage().getImageURL(context.getUrl().getUrlGenerator()),
        sdkIcon.getWidth(), sdkIcon.getHeight(),
        sdkLogo.getLink(), sdkLogo.getText());

    return new ProjectDetails(
        project,
        sdkProject.getDescription(context),
        logo);
  }

  public static final EmailAddress createEmailAddress(EmailCompletion email)
  {
    String address = email.getEmailAddress();
    // When the completion has no display text, the address itself becomes the friendly name.
    return EmailAddress.fromAddressAndFriendlyName(address,
        Objects.toString(email.getDisplayName(), address));
  }

  public static final EmailAddress createEmailAddress(com.bralatix.sdk.EmailAddress email)
  {
    String address = email.getAddress();
    return EmailAddress.fromAddressAndFriendlyName(address,
        Objects.toString(email.getFriendlyName(), address));
  }

  public static final DisplayValuePair[] fromConfiguredElements(Iterable<ConfiguredElement> elements)
  {
    return getDisplayValuePairs(elements, ConfiguredElement::getDisplayName, ConfiguredElement::getName);
  }

  public static final DisplayValuePair[] fromLocales(Iterable<TractionLocale> elements)
  {
    return getDisplayValuePairs(elements, TractionLocale::getNativeDisplayName, ConfiguredElement::getName);
  }

  public static final <T> DisplayValuePair[] getDisplayValuePairs(
      Iterable<T> elements,
      Function<? super T,String> displayName,
      Function<? super T,String> name)
  {
    List<DisplayValuePair> pairs = new ArrayList<>();
    // The pair's constructor takes name first, then display name, which differs from this method's
    // parameter order.
    CollectionsUtil.addConvertedFromIterable(elements, pairs, e -> new DisplayValuePair(name.apply(e),displayName.apply(e)));
    DisplayValuePair[] ret = new DisplayValuePair[pairs.size()];
    pairs.toArray(ret);
    return ret;
  }

  public static final <T> DisplayValuePairWithDescription[] getDisplayValuePairsWithDescriptions(
      Iterable<T> elements,
      Function<? super T,String> displayName,
      Function<? super T,String> name,
      Function<? super T,String> description)
  {
    List<DisplayValuePairWithDescription> pairs = new ArrayList<>();
    CollectionsUtil.addConvertedFromIterable(elements, pairs,
        e -> new DisplayValuePairWithDescription(
            displayName.apply(e),
            name.apply(e),
            description.apply(e)));
    DisplayValuePairWithDescription[] ret = new DisplayValuePairWithDescription[pairs.size()];
    pairs.toArray(ret);
    return ret;
  }

  public static final DisplayValuePairWithDescription[] fromConfiguredElementsWithDescriptions(
      Iterable<? extends ConfiguredElement> elements)
  {
    return getDisplayValuePairsWithDescriptions(
        elements, ConfiguredElement::getDisplayName,
        ConfiguredElement::getName, ConfiguredElement::getDescription);
  }

  public static final PersonalDraft createPersonalDraft(
      Context context, com.bralatix.sdk.edit.PersonalDraft draft)
  {
    Date lastModified = draft.lastModified();
    String lastModifiedDisplay = getLastModifiedDisplay(context, lastModified);
    return new PersonalDraft(draft.getId(), draft.getDisplayTitle(),
        lastModified, lastModifiedDisplay,
        draft.useFormFactory(),
        draft.isPersisted());
  }

  public static final PersonalDraft createResetPersonalDraft(
      Context context, String id)
  {
    Date now = context.getTodaysDate();
    return new PersonalDraft(id, i18n.core("Untitled"),
        now, getLastModifiedDisplay(context, now), true, false);
  }

  public static final String getLastModifiedDisplay(Context context, Date lastModified)
  {
    // A null date displays as "---" instead of throwing.
    return (lastModified == null) ? "---" :
      DateFormats.getTimeToday(lastModified, context.getTodaysDate(),
          2, 3);
  }

  /**
   * Returns a {@link GwtTractionException} {@link Throwable} that can be
   * safely returned via an RPC method to the client side.  If the argument
   * is already a {@link GwtTractionException} then it will be returned
   * verbatim. Otherwise, one is created.
   * <p>
   * For {@link TractionRuntimeException}, we instead use their method
   * {@link TractionRuntimeException#isFriendlyMessage} and if true, return
   * {@link GwtTractionException#wrapFriendly(Throwable)}.
   * <p>
   * We also handle {@link AuthenticationException} and {@link AuthException}
   * specially: they are converted to a new exception carrying their message
   * and stack trace.
   */
  public static final GwtTractionException convertToGwtTractionException(
      Throwable t)
  {
    // The checks run in order: a friendly TractionRuntimeException is wrapped as friendly, while a
    // non-friendly one falls through to the generic wrap at the end.
    if (t instanceof GwtTractionException)
      return (GwtTractionException)t;
    else if (t instanceof TractionRuntimeException tre &&
        tre.isFriendlyMessage())
      return GwtTractionException.wrapFriendly(t);
    else if (t instanceof MessageException me)
      return GwtTractionException.wrapFriendly(me);
    else if (t instanceof AuthenticationException || t instanceof AuthException) {
      // Auth failures keep only their message and a newline-joined stack string, under code 4,
      // instead of being wrapped.
      GwtTractionException ret = new GwtTractionException(t.getMessage(), 4);
      ret.setStack(GwtUtil.getStackTrace(t, "\n"));
      return ret;
    }
    else if (t instanceof IncompatibleRemoteServiceException irse)
      return RefreshRequiredException.createInstance(irse);
    else
      return GwtTractionException.wrap(t);
  }

  public static final GetProperty fromGetProperty(com.bralatix.gwt.traction.client.props.GetProperty get)
  {
    // A null source gives an empty property view rather than null.
    if (get == null) return SimpleProperties.emptyGetProperty();
    return new GetProperty() {
      @Override
      public final String getProperty(String name) { return get.getProperty(name); }
      @Override
      public final Set<String> getPropertyNames() { return ImmutableSet.copyOf(get.getPropertyNames()); }
    };
  }

  public static final PutProperty fromPutProperty(com.bralatix.gwt.traction.client.props.PutProperty put)
  {
    // Unlike fromGetProperty, a null argument is rejected here.
    Objects.requireNonNull(put, "PutProperty");
    return new PutProperty() {
      @Override
      public final void putProperty(String name, String value) { put.putProperty(name, value); }
    };
  }

  /**
   * Use the request user to fill in the other aspects of the root data.
   */
  public static final RootData createRootData(CJournalRequest jrequest)
  {
    Context context = jrequest.getContext();
    User sdkReqUser = context.getUser();
    RootData root = new RootData();

    com.bralatix.sdk.admin.Permissions sdkPermissions =
        context.getSecurityManager().getPermissions();
    Permissions<UserPermission> selfPerms =
        createPermissions(context.getPersonal().getAccountPermissions());
    root.requestingUser = RootData.RequestingUser.createInstance(
        createUser(context, sdkReqUser, ProfilePicture.DisplayType.SMALL),
        selfPerms,
        createPermissions(sdkPermissions.getPermissions()));

    if (jrequest.includesAllProjects())
       root.targetProjects = RootData.AllTargetProjects.createInstance();
    else {
      // An empty project set leaves targetProjects unset rather than creating an empty
      // CertainTargetProjects.
      SequencedSet<? extends com.bralatix.sdk.Project> sdkProjects = jrequest.getProjects();
      if (!sdkProjects.isEmpty()) {
        ArrayList<Project> projects =
            sdkProjects.stream().map(projectCreator(context)).
            collect(Collectors.toCollection(ArrayList::new));
        // The first project in the request's iteration order is the primary target, and its
        // permissions are taken from that same first sdk project; the stream keeps order, so
        // projects.getFirst() and sdkProjects.getFirst() refer to the same project.
        root.targetProjects = RootData.CertainTargetProjects.createInstance(
            projects.getFirst(),
            createPermissions(sdkPermissions.getPermissions(sdkProjects.getFirst())),
            projects);
      }
    }

    // single sign-on when no sign-in link is shown for this request
    root.singleSignOn = !AuthProvider.showSignInLink(context.getRequest());

    root.inviteSupported = jrequest.isInviteSupported();

    // Anonymous or unnamed accounts get no notification count, so the field keeps its default.
    if (sdkReqUser.isNamedAccount())
      root.unreadNotificationCount = context.getPersonal().getNotifications().getUnreadCount();

    // default preference for draft preview mode
    root.draftPreviewMode = jrequest.isDraftPreviewMode();

    if (jrequest.hasTargetUser()) {
      User sdkTargetUser = jrequest.getTargetUser();
      // when the target user is the requesting user, reuse the
      // requesting user's data and permissions
      if (sdkReqUser.equals(sdkTargetUser))
        root.targetUser = RootData.TargetUser.createInstance(root.requestingUser);
      else
        root.targetUser = RootData.TargetUser.createInstance(
            createUser(context, sdkTargetUser, ProfilePicture.DisplayType.SMALL),
            createPermissions(sdkTargetUser.getPermissions(context)));
    }

    root.volumeIndex = context.getTractionView().getVolumeIndex();

    Journal journal = context.getJournal();
    Date lastEntryDate = journal.getLastEntryDate();
    root.times = RootData.Times.createInstance(
        context.getTodaysDate().getTime(),
        (lastEntryDate == null) ? 0 : lastEntryDate.getTime()
        );

    root.liveActivityEnabled =
        context.getServer().getSettings().liveActivityEnabled();
    root.browserId = context.getBrowserIdValue();

    if (context.getPersonal().getPreferences().hasValidNonHomeStartPage())
      root.startPageUrl =
          context.getUrl().getUrlGenerator().startpage(context);

    root.preferredChunkSize =
        context.getPersonal().getPreferences().getDefaultChunkSize();

    return root;
  }



  public static final String getRequestedProjectSpec(ProjectScoping projects)
  {
    if (projects instanceof SpecificProjectsScoping selectedProjects
        && (selectedProjects.projects != null)) {
      // The result is a comma-joined list of project ids, for example "3,7". A null project list
      // falls through to the final branch and gives null, meaning no explicit project spec.
      return StringUtil.join(selectedProjects.projects.stream().map(Project::getId).iterator(), ',');
    } else if (projects instanceof PermissionBasedProjectScoping projectsByPermission) {
      Permission sdkPermission = Permission.getPermission(projectsByPermission.permission);
      // A missing permission name or a non-project permission is logged and replaced by READ, so
      // the request still returns projects.
      if (sdkPermission == null) {
        Debug.logWarning(Debug.gwt,
            new NullPointerException("project permission"),
            "No project permission specified; defaulting to read");
        sdkPermission = Permission.READ;
      } else if (!sdkPermission.isProjectPermission()) {
        Debug.logWarning(Debug.gwt,
            new IllegalArgumentException(sdkPermission.name()),
            sdkPermission + " is not a project permission; defaulting to read");
        sdkPermission = Permission.READ;
      }

      return QueryBuilder.getProjectsByPermissionSpec(sdkPermission,
          ActiveStatusFilter.fromCode(projectsByPermission.activeStatusFilterCode));
    } else
      return null;
  }

  /**
   * Note: despite allowing a null {@link UserScoping} as input, the
   * result of this method is never null, and defaults to
   * {@link JournalRequest.AuthorFilterType#EVERYONE}.
   */
  public static final JournalRequest.AuthorFilterType getRequestedAuthorFilterType(UserScoping authors)
  {
    if (authors instanceof SpecificUserScoping)
      return JournalRequest.AuthorFilterType.CUSTOM;
    else if (authors instanceof AuthorFilterTypeUserScoping authorFilterType) {
      // An unknown author filter type name falls back to EVERYONE.
      return JournalRequest.AuthorFilterType.fromName(authorFilterType.authorFilterTypeName, JournalRequest.AuthorFilterType.EVERYONE);
    } else {
      // Null input is not logged; only an unrecognized scoping type is.
      if (authors != null)
        Debug.logWarning(Debug.gwt,
            new MessageException("Unrecognized user scoping for author filter type."),
            authors + " is not a known UserScoping; defaulting to EVERYONE");
      return JournalRequest.AuthorFilterType.EVERYONE;
    }
  }

  public static final String getRequestedAuthorIdsSpec(
      UserScoping authors,
      ActiveStatusFilter statusFilter)
  {
    // The status filter argument is not used. Null means no specific authors were given.
    if (authors instanceof SpecificUserScoping authorsSet && (authorsSet.users != null)) {
      return StringUtil.join(authorsSet.users.stream().map(com.bralatix.gwt.traction.client.User::getId).iterator(), ',');
    } else
      return null;
  }

  public static final String getRequestedIndexEntryTypesSpec(EntryTypesScoping scoping)
  {
    // The scoping must not be null.
    return StringUtil.join(scoping.getRequestedIndexEntryTypes(), ',');
  }

  /**
   * Parse the user scoping.  Returns null unless specific users are
   * given; users that cannot be resolved are skipped.
   * 
   * @param context the context
   * @param users the user scoping filter
   *
   * @return the resolved users, or null if no specific users are given
   */
  public static Set<User> fromUsers(Context context, UserScoping users)
  {
    Set<User> ret = null;

    if (users instanceof SpecificUserScoping authorsSet && (authorsSet.users != null)) {
      // A LinkedHashSet keeps the client's order and drops duplicate users.
      Set<User> sdkAuthors = new LinkedHashSet<User>();
      for (com.bralatix.gwt.traction.client.User gwtAuthor : authorsSet.users) {
        User sdkAuthor = fromUser(context, gwtAuthor);
        // Users that cannot be resolved are skipped, so the set may be empty but never contains
        // null.
        CollectionsUtil.addIfNotNull(sdkAuthor, sdkAuthors);
      }
      ret = sdkAuthors;
    }

    return ret;
  }
}
