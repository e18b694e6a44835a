/*
 * Converts between server-side SDK objects and the client-side transfer types used over GWT RPC,
 * in both directions. The types covered are users, principals, projects, ids, labels, entries,
 * permissions and email addresses. Every method is static and keeps no state; most take a Context,
 * which supplies the SDK factory, security manager, URL generator and journal used for lookups and
 * URLs. Toward the client, fields are copied into freshly made client objects. Back toward the
 * SDK, objects are resolved by numeric id, with a name lookup used when the id is negative or does
 * not give a valid object. Other helpers turn query scoping objects into request spec strings, map
 * throwables to the client exception type, adapt property interfaces, and assemble the RootData
 * snapshot of requester, target projects and times for a page.
 */
package com.bralatix.gwt.traction;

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
import com.bralatix.sdk.Logo;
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
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.auth.AuthException;
import tsi.auth.AuthProvider;
import tsi.sdk.data.field.type.DateTimeFieldType;

/**
 * Factory class for converting to one type from the other.
 */
public class RpcFactory {
    
    /**
     * Returns a reusable converter for convert(...) that captures the context and sends each SDK
     * user through createUser(Context, User).
     */
    public final static Function<User, com.bralatix.gwt.traction.client.User>
    sdkUser2gwtUser(Context context) {
        return sdkUser -> createUser(context, sdkUser);
    }
    
    /**
     * Converter backed by fromProject, so a null project maps to null and a negative id makes the
     * lookup go by name.
     */
    public final static Function<Project, com.bralatix.sdk.Project>
    gwtProject2sdkProject(Context context) {
        return project -> fromProject(context, project);
    }
    
    /**
     * Converter for principals: those linked to a user account take the full user path, and the
     * rest get the fallback built in createUser(Context, Principal).
     */
    public final static Function<Principal, com.bralatix.gwt.traction.client.User>
    sdkPrincipal2gwtUser(Context context) {
        return principal -> createUser(context, principal);
    }
    
    /**
     * Iterable form; delegates to the iterator overload, so the source is walked once.
     */
    public final static <X, Y> ArrayList<Y> convert(Iterable<? extends X> list, Function<? super X, ? extends Y> provider){
        return convert(list.iterator(), provider);
    }
    
    /**
     * Fills a new ArrayList from a converting iterator that applies provider to each element; an
     * empty iterator gives an empty list.
     */
    public final static <X, Y> ArrayList<Y> convert(Iterator<? extends X> iter, Function<? super X, ? extends Y> provider){
        ArrayList<Y> ret = new ArrayList<>();
        CollectionsUtil.addFromIterator(CollectionsUtil.convertingIterator(
                iter, provider), ret);
        return ret;
    }
    
    /**
     * Sets the flag on the result of copy(), so this method does not modify the request passed in;
     * only the draft preview flag is set here.
     */
    public final static JournalRequest applyDraftPreviewMode(CJournalRequest jreq, boolean isDraftPreviewMode) {
        JournalRequest jreq_ = jreq.copy();
        jreq_.setDraftPreviewMode(isDraftPreviewMode);
        return jreq_;
    }
    
    /**
     * Copies the identity fields straight from the SDK user, then tries to add the medium profile
     * picture URL, built with the context's URL generator.
     */
    public final static com.bralatix.gwt.traction.client.User createUser(Context context, User sdkUser) {
        com.bralatix.gwt.traction.client.User gwtUser = new com.bralatix.gwt.traction.client.User();
        
        gwtUser.id = sdkUser.getId();
        gwtUser.name = sdkUser.getName();
        gwtUser.displayName = sdkUser.getDisplayName();
        gwtUser.preferredEmail = sdkUser.getPreferredEmail(context);
        gwtUser.handle = sdkUser.getHandle();
        
        // load profile picture
        UserPreferences prefs = sdkUser.getUserPreferences(context);
        // An authentication or I/O failure while reading the picture only logs a warning and
        // leaves profilePictureUrl unset, so the user conversion still returns; runtime exceptions
        // are not caught in this method.
        try {
            ProfilePicture picture = prefs.getProfilePicture(ProfilePicture.DisplayType.MEDIUM);
            // A user with no picture keeps a null URL.
            if (picture != null) {
                gwtUser.profilePictureUrl = picture.getImage().getImageURL(
                        context.getUrl().getUrlGenerator());
            }
        } catch (AuthenticationException | IOException e) {
            // not good.. but not catastrophic
            Debug.logWarning(e, "Failed to load profile picture for " + sdkUser);
        }
        
        return gwtUser;
    }
    
    /**
     * Principals linked to a user account reuse the full user conversion. Otherwise a minimal
     * client user is built with only a display name, an id value, possibly an email, and a
     * picture.
     */
    public final static com.bralatix.gwt.traction.client.User createUser(Context context, Principal principal) {
        User sdkUser = principal.getTractionUser();
        if (sdkUser != null) {
            return createUser(context, sdkUser);
        } 
        
        com.bralatix.gwt.traction.client.User gwtUser = new com.bralatix.gwt.traction.client.User();
        
        // Email addresses are only read when the security manager allows address book access. The
        // id is -101 when access is denied or no address exists, and -201 when an address is
        // copied.
        if(context.getSecurityManager().checkAccessAddressBookQ()) {
            Set<String> addresses = principal.getEmailAddresses(context);
            if(CollectionsUtil.isNullOrEmpty(addresses)) {
                gwtUser.id = -101;
            } else {
                // Only the first address the set's iterator yields becomes the preferred email;
                // which one that is depends on the set implementation returned.
                gwtUser.preferredEmail = addresses.iterator().next();
                gwtUser.id = -201;
            }
        } else {
            // for now, require the ability to access the address book before determining information
            // about the principal.
            gwtUser.id = -101;
        }
        
        gwtUser.displayName = principal.getDisplayName();
        
        // This path goes through the Principal overload, which may fall back to another account's
        // picture when the principal has none.
        applyUserProfilePicture(context, principal, gwtUser);
        
        return gwtUser;
    }
    
    /**
     * Sets the medium profile picture URL on gwtUser if a picture exists. Authentication failures
     * log a warning on the gwt debug channel, while I/O and runtime failures log an error. In each
     * caught case the method returns normally, and gwtUser keeps whatever URL it had before.
     */
    public final static void applyUserProfilePicture(Context context, User sdkUser, com.bralatix.gwt.traction.client.User gwtUser) {
        try {
            ProfilePicture picture = sdkUser.getUserPreferences(context).getProfilePicture(
                    ProfilePicture.DisplayType.MEDIUM);
            if (picture != null) {
                gwtUser.profilePictureUrl = picture.getImage().getImageURL(
                        context.getUrl().getUrlGenerator());
            } 
        } catch (AuthenticationException e) {
            // not good.. but not catastrophic
            Debug.logWarning(Debug.gwt, e, "Failed to load profile picture for " + sdkUser);
        } catch(IOException | RuntimeException e) {
            // not good... rather catastrophic -- log as an error.
            Debug.logError(e, "Failed to load profile picture for " + sdkUser);
        }
    }
    
    /**
     * Principal variant: asks the principal itself for its picture, and splits caught failures
     * into warnings and errors the same way as the User overload.
     */
    public final static void applyUserProfilePicture(Context context, Principal principal, com.bralatix.gwt.traction.client.User gwtUser) {
        try {
            ProfilePicture picture = principal.getProfilePicture(context, ProfilePicture.DisplayType.MEDIUM);
            if (picture != null) {
                gwtUser.profilePictureUrl = picture.getImage().getImageURL(
                        context.getUrl().getUrlGenerator());
            } 
        } catch (AuthenticationException e) {
            // not good.. but not catastrophic
            Debug.logWarning(Debug.gwt, e, "Failed to load profile picture for " + principal);
        } catch(IOException | RuntimeException e) {
            // not good... rather catastrophic -- log as an error.
            Debug.logError(e, "Failed to load profile picture for " + principal);
        }
        // When no URL was set (null or blank), the picture of the user returned by
        // createUserVisitor() is applied instead, so principals without a picture can still show
        // one.
        if(StringUtils.isBlank(gwtUser.profilePictureUrl))
            applyUserProfilePicture(context, context.getSdkFactory().createUserVisitor(), gwtUser);
    }
    
    /**
     * Iterable form delegating to the iterator overload.
     */
    public final static ArrayList<com.bralatix.gwt.traction.client.User> 
    createUsers(Context context,Iterable<? extends User> sdkUsers) {
        return createUsers(context, sdkUsers.iterator());
    }
    
    public final static ArrayList<com.bralatix.gwt.traction.client.User> 
    createUsers(Context context,Iterator<? extends User> sdkUsers) {
        ArrayList<com.bralatix.gwt.traction.client.User> users = new ArrayList<com.bralatix.gwt.traction.client.User>();
        
        // Converts each user in iteration order with createUser; an empty iterator gives an empty
        // list.
        while(sdkUsers.hasNext()) {
            users.add(createUser(context, sdkUsers.next()));
        }
        
        return users;
    }
    
    /**
     * Copies only name, display name and id, and needs no Context; createTractionId and
     * createLabelName use it for the project embedded in ids and labels.
     */
    public final static Project createProject(com.bralatix.sdk.Project p) {
        Project ret = new Project();
        
        ret.name = p.getName();
        ret.displayName = p.getDisplayName();
        ret.id = p.getId();
        
        return ret;
    }
    
    public final static ArrayList<Project> createProjects(Iterable<? extends com.bralatix.sdk.Project> sdkProjects) {
        return createProjects(sdkProjects.iterator());
    }
    
    /**
     * Converts each project in iteration order with createProject; an empty iterator gives an
     * empty list.
     */
    public final static ArrayList<Project> createProjects(Iterator<? extends com.bralatix.sdk.Project> sdkProjects) {
        ArrayList<Project> projects = new ArrayList<Project>();
        
        while (sdkProjects.hasNext()) {
            projects.add(createProject(sdkProjects.next()));
        }
        
        return projects;
    }
    
    /**
     * A non-negative id decides the lookup. For example, a project with id -1 and a name set leads
     * to createProject(context, name). A null input gives null.
     */
    public final static com.bralatix.sdk.Project fromProject(Context context, Project project) {
        if (project == null) {
            return null;
        } else if (project.getId() >= 0) {
            return context.getSdkFactory().createProject(context, project.getId());
        } else {
            return context.getSdkFactory().createProject(context, project.getName());
        }
    }
    
    /**
     * Same resolution rule as fromProject, but through the factory's createProjectX variants, so
     * an AuthenticationException reaches the caller.
     */
    public final static com.bralatix.sdk.Project fromProjectX(Context context, Project project) throws AuthenticationException {
        if (project == null){
            return null;
        } else if(project.getId() >= 0) {
            return context.getSdkFactory().createProjectX(context, project.getId());
        } else {
            return context.getSdkFactory().createProjectX(context, project.getName());
        }
    }
    
    /**
     * Resolves by id first and tries the name only when the id lookup is not valid. If neither
     * gives a valid user, null is returned rather than an invalid user object.
     */
    public final static User fromUser(Context context, com.bralatix.gwt.traction.client.User user) {
        if (user == null) {
            return null;
        }
        
        User sdkUser = context.getSdkFactory().createUser(user.id);
        if (sdkUser.isValid()) {
            return sdkUser;
        }
        
        sdkUser = context.getSdkFactory().createUser(user.name);
        if (sdkUser.isValid()) {
            return sdkUser;
        }
        
        return null;
    }

    /**
     * The fully qualified id is sent as a string made with String.valueOf; the project is reduced
     * to its name, display name and id, and the entry and id parts are copied as the SDK id
     * returns them.
     */
    public final static TractionId createTractionId(com.bralatix.sdk.TractionId id) {
        return new TractionId(String.valueOf(id.getFqid()), 
                createProject(id.getProject()),
                id.getEntry(), 
                id.getId());
    }

    /**
     * Resolves without a Context through the engine's atom lookups.
     */
    public final static com.bralatix.sdk.TractionId fromTractionId(TractionId id) {
        if (id == null) {
            return null;
        }
        
        // A null or non-numeric fqid string becomes -1 instead of throwing.
        long fqid = NativeTypeConversion.stringToLong(id.getFqid(), -1L);
        // A negative item id selects getEntryId with only the fqid; otherwise getItemId combines
        // the fqid with the item id.
        if (id.getId() < 0) { // Limitation: loses the entry's project!
            return Engine.atoms.getEntryId(fqid);
        } else {
            return Engine.atoms.getItemId(fqid, id.getId());
        }
    }
    
    /**
     * Context-aware variant: the same negative or non-negative split picks the last argument to
     * createTractionId, 0 in the negative case and 3 otherwise; the item id is passed unchanged in
     * both.
     */
    public final static com.bralatix.sdk.TractionId fromTractionId(Context context, TractionId id) {
        if (id == null) {
            return null;
        }
        
        long fqid = NativeTypeConversion.stringToLong(id.getFqid(), -1L);
        if (id.getId() < 0) {
            return context.getSdkFactory().createTractionId(context, fqid, id.getId(), 0);
        } else {
            return context.getSdkFactory().createTractionId(context, fqid, id.getId(), 3);
        }        
    }
    
    /**
     * Icon and description are read through the given journal request. The id is sent as a decimal
     * string and the label type by its name field.
     */
    public final static LabelName createLabelName(CJournalRequest jrequest, com.bralatix.sdk.LabelName label) {
        Icon icon = label.getIcon(jrequest);

        return new LabelName(createProject(label.getProject()),
                label.getLocalName(), 
                String.valueOf(label.getId()),
                getLabelIconUrl(icon),
                label.getDescription(jrequest),
                label.isActive(),
                label.getType().name);
    }
    
    /**
     * The icon URL is built with a null URL generator and then URL-decoded; a label without an
     * icon gives null.
     */
    private final static String getLabelIconUrl(Icon icon) {
        if(icon == null) return null;
        else return UrlUtil.getUrlDecoded(icon.getImageURL(null));
    }
    
    public final static com.bralatix.sdk.LabelName fromLabelName(Context context, LabelName ln) {
        if(ln == null) return null;
        
        // A missing or unparseable id becomes Long.MIN_VALUE, which sends the lookup down the
        // project-and-name path. For example, id "42" goes to createLabelName(context, 42), while
        // a null id goes to the else branch.
        long lnId = NativeTypeConversion.stringToLong(ln.getId(), Long.MIN_VALUE);
        
        if (lnId >= 0) {
            return context.getSdkFactory().createLabelName(context, lnId);
        } else {
            Project lnProj = ln.getProject();
            // A label with neither a usable id nor a project yields the engine's invalid label
            // name, not null.
            if(lnProj == null) return Engine.atoms.getInvalidLabelName();
            // The cast requires fromProject to return a Project_ instance; a null result passes
            // the cast and is handled on the next line.
            Project_ proj = (Project_)fromProject(context, lnProj);
            if(proj == null) return null;
            // When LabelType.fromString gives null, the type defaults to TOPIC.
            LabelType type = LabelType.fromString(ln.getType());
            if(type == null) type = LabelType.TOPIC;
            // The label's own project is passed to getName when reading the name used for the
            // lookup.
            return proj.getLabelName(type, ln.getName(lnProj));
        }
    }
    
    /**
     * Copies only encoding, display name, group flag and id; createPrincipalForLookup adds the
     * member count and linked user on top of this.
     */
    public final static com.bralatix.gwt.traction.client.Principal createPrincipal(Principal p) {
        com.bralatix.gwt.traction.client.Principal ret = new com.bralatix.gwt.traction.client.Principal();

        ret.encoding = p.getEncoding();
        ret.displayName = p.getDisplayName();
        ret.isGroup = p.isGroup();
        ret.id = p.getId();

        return ret;
    }
    
    /**
     * Create a principal for conversion with the option of showing member counts.
     */
    public final static com.bralatix.gwt.traction.client.Principal createPrincipalForLookup(Context context, Principal p, boolean showMemberCounts) {
        // The member count is only queried for groups, and only when showMemberCounts is true; in
        // every other case, including each non-group principal, -1 is stored.
        com.bralatix.gwt.traction.client.Principal ret = RpcFactory.createPrincipal(p);
        
        if(ret.isGroup()) {
            if(showMemberCounts) {
                ret.groupMemberCount = p.getApproximateMemberCount(context);
            } else {
                ret.groupMemberCount = -1;
            }
        } else {
            ret.groupMemberCount = -1;
            // for users, also load the user
            User user = p.getTractionUser();
            // Principals without a linked user account keep the default active flag and a null
            // user; linked ones get the account's active flag and a full client user with picture.
            if(user != null) {
                ret.setActive(user.isActive());
                ret.user = RpcFactory.createUser(context, user);
            }
        }
        
        return ret;
    }
    
    public final static ArrayList<com.bralatix.gwt.traction.client.Principal> 
    createPrincipals(Iterable<? extends Principal> sdkPrincipals) {
        return createPrincipals(sdkPrincipals.iterator());
    }
    
    /**
     * Uses the plain createPrincipal, so these principals carry no member count or user.
     */
    public final static ArrayList<com.bralatix.gwt.traction.client.Principal> 
    createPrincipals(Iterator<? extends Principal> sdkPrincipals) {
        ArrayList<com.bralatix.gwt.traction.client.Principal> principals = new ArrayList<com.bralatix.gwt.traction.client.Principal>();
        
        while(sdkPrincipals.hasNext()) {
            principals.add(createPrincipal(sdkPrincipals.next()));
        }
        
        return principals;
    }
    
    /**
     * Encodes the set as one character per permission, in the set's iteration order; an empty set
     * gives an empty string.
     */
    public final static Permissions<com.bralatix.gwt.traction.client.Permission> createPermissions(Set<Permission> perms) {
        StringBuilder chars = new StringBuilder(perms.size());
        for(Permission perm : perms) {
            chars.append(perm.getChar());
        }
        return new Permissions<com.bralatix.gwt.traction.client.Permission>(new String(chars));
    }
    
    /**
     * Appends one code per granted capability, always in the fixed order admin, profile details,
     * create or edit profile, worklist, subscriptions, password. For example, a user who may only
     * manage subscriptions and change the password gets the subscriptions code followed by the
     * password code. The builder capacity of 6 matches the six checks.
     */
    public final static Permissions<UserPermission> createPermissions(UserPermissions perms) {
        StringBuilder encoding = new StringBuilder(6);
        if(perms.canAdmin()) {
            encoding.append(UserPermission.ADMIN.code);
        }
        if(perms.canSeeProfileDetails()) {
            encoding.append(UserPermission.SEE_PROFILE_DETAILS.code);
        }
        if(perms.canCreateOrEditProfile()) {
            encoding.append(UserPermission.CREATE_OR_EDIT_PROFILE.code);
        }
        if(perms.canManageWorklist()) {
            encoding.append(UserPermission.MANAGE_WORKLIST.code);
        }
        if(perms.canManageSubscriptions()) {
            encoding.append(UserPermission.MANAGE_SUBSCRIPTIONS.code);
        }
        if(perms.canChangePassword()) {
            encoding.append(UserPermission.CHANGE_PASSWORD.code);
        }
        return new Permissions<UserPermission>(encoding.toString());
    }

    /**
     * Uses the entry's title text as the display content.
     */
    public final static EntryDetails createEntryDetails(Entry entry) {
        return createEntryDetails(entry, entry.getTitleText());
    }
    
    /**
     * The author is converted with the entry's own context, so the picture lookup runs in that
     * context.
     */
    public final static EntryDetails createEntryDetails(Entry entry, String useContent) {
        return new EntryDetails(createTractionId(entry.getTractionId()), useContent, createUser(entry.getContext(), entry.getAuthor()),
                entry.getDate(), entry.getStatus(), entry.getCustomEntryType());
    }
    
    /**
     * Author, date, status and custom entry type come from the item's owning entry; only the id
     * and content text come from the item itself.
     */
    public final static ItemDetails createItemDetails(Item item) {
        Entry entry = item.getEntry();
        return new ItemDetails(createTractionId(item.getTractionId()), item.getContentText(), createUser(entry.getContext(), entry.getAuthor()),
                entry.getDate(), entry.getStatus(), entry.getCustomEntryType());
    }
    
    /**
     * Goals carry no custom entry type, unlike EntryDetails.
     */
    public final static Goal createGoal(Entry entry) {
        return new Goal(createTractionId(entry.getTractionId()), entry.getTitleText(), createUser(entry.getContext(), entry.getAuthor()),
                entry.getDate(), entry.getStatus());
    }
    
    public final static Milestone createMilestone(Entry entry) {
    	// A missing due date leaves dueDateTime null in the milestone.
    	UTCDisplayDate dueDate = entry.getStandardDate(Entry.STANDARD_DATE_DUE);
    	DateTimeValue dueDateTime = null;
    	if(dueDate != null) {
    		boolean allDay = dueDate.isAllDay();
    		// All-day dates keep the raw epoch milliseconds, with 0 for the time part and the
    		// all-day flag set. Timed dates are split into date-box and time-box values computed
    		// in the thread's time zone, so the same instant can fall on a different day for users
    		// in other zones.
    		if(allDay) {
    			dueDateTime = new DateTimeValue(dueDate.getDate().getTime(), 0l, true);
    		} else {
    			TimeZone zone = ThreadLocalData.getTimeZone();
    			long unixTime = dueDate.getDate().getTime(); 
    			dueDateTime = new DateTimeValue(DateTimeFieldType.getDateBoxValue(zone, unixTime),
    											DateTimeFieldType.getTimeBoxValue(zone, unixTime), false);
    		}
    	}
        Milestone ret = new Milestone(createTractionId(entry.getTractionId()), entry.getTitleText(), createUser(entry.getContext(), entry.getAuthor()),
                entry.getDate(), entry.getStatus(), dueDateTime);
        // The owning goal is looked up with the entry's own journal request; when one is found it
        // is attached as a Goal, which also converts that goal's author.
        Entry goal = entry.getOwningGoal(entry.getJournalRequest());
        if(goal != null) ret.setGoal(createGoal(goal));
        return ret;
    }
    
    /**
     * For drafts the title is passed as the single argument of the draft_article_title core
     * message; other titles pass through unchanged.
     */
    private final static String addDraftIndicator(boolean isDraft, String title) {
    	return isDraft 
			? i18n.core("draft_article_title", new String[]{title}) 
			: title;
    }

    /**
     * Same fields as createEntryDetails(Entry), with the draft marker applied to the title.
     */
    public final static EntryDetails createEntryDetailsWithDraftIndicator(Entry entry) {
        return new EntryDetails(createTractionId(entry.getTractionId()), 
                addDraftIndicator(entry.isDraft(), entry.getTitleText()),
                createUser(entry.getContext(), entry.getAuthor()),
                entry.getDate(), entry.getStatus(), entry.getCustomEntryType());
    }
    
    /**
     * Builds details for a referenced entry. The id is taken back to the original version, status
     * comes from the newest version visible in the context's draft mode, and the reference's
     * description stands in for the title.
     */
    public final static EntryDetails createEntryDetails(Reference ref, Context context) {
    	com.bralatix.sdk.TractionId exact = ref.getTractionId();
    	com.bralatix.sdk.TractionId original = exact.getOriginal();
    	com.bralatix.sdk.TractionId latestInMode;
		// In draft preview mode the current draft is preferred; otherwise the current published
		// version is.
		if(context.getDefaultJournalRequest().isDraftPreviewMode()) {
			latestInMode = original.getCurrentDraftId(context);
		} else {
			latestInMode = original.getCurrentPublishedId(context);
		}
		
		// If no version exists for the current mode, the latest version of any kind is used, so a
		// status can still be read.
		if(latestInMode == null) latestInMode = original.getLatest(context);

		String customEntryType = null;
        try {
        	// The entry type is read through a fresh request with draft preview turned off. Any
        	// exception is logged and leaves customEntryType null, so an entry that cannot be
        	// loaded does not fail the whole conversion.
        	JournalRequest jrequest = context.createCleanJournalRequest();
        	jrequest.setDraftPreviewMode(false);
			customEntryType = context.getJournal().getEntry(original, jrequest).getCustomEntryType();
		} catch (Exception e) {
			Debug.logWarning(Debug.gwt, e, "Failed to load " + original + " to determine its entry type");
		}

        // The client id is built from the original id, not from the exact version the reference
        // pointed to.
        return new EntryDetails(createTractionId(original),
                ref.getDescription(),
                null, null, // no author or date
                latestInMode.getStatus(context),
                customEntryType);
    }
    
    /**
     * Only the id is set; every other field is left to the single-argument constructor.
     */
    public final static EntryDetails createEntryDetailsWithIdOnly(com.bralatix.sdk.TractionId id) {
        return new EntryDetails(createTractionId(id));
    }

    public final static ItemDetails createItemDetailsWithIdOnly(com.bralatix.sdk.TractionId id) {
        return new ItemDetails(createTractionId(id));
    }
    
    /**
     * Logo details come from the project's settings: the image URL uses the context's URL
     * generator, and size, link and text come from the logo. The client Project passed in is
     * reused as is.
     */
    public final static ProjectDetails createProjectDetails(com.bralatix.sdk.Project sdkProject, Context context, Project project) {
        
        Logo sdkLogo = sdkProject.getSettings().getLogo(context);
        Icon sdkIcon = sdkLogo.getImage();
        
        ImageDetails logo = new ImageDetails(sdkLogo.getImage().getImageURL(context.getUrl().getUrlGenerator()),
                sdkIcon.getWidth(),
                sdkIcon.getHeight(),
                sdkLogo.getLink(),
                sdkLogo.getText());
        
        return new ProjectDetails(project, sdkProject.getDescription(context), logo);
    }    
    
    /**
     * When the completion has no display text, the address itself becomes the friendly name, so
     * both fields hold the same string.
     */
    public final static EmailAddress createEmailAddress(EmailCompletion email) {
        String address = email.getEmailAddress();
        return EmailAddress.fromAddressAndFriendlyName(address, 
                Objects.toString(email.getDisplayText(), address));
    }
    
    /**
     * Same fallback: a null display name is replaced by the address.
     */
    public final static EmailAddress createEmailAddress(com.bralatix.sdk.EmailAddress email) {
        String address = email.getAddress();
        return EmailAddress.fromAddressAndFriendlyName(address, 
                Objects.toString(email.getDisplayName(), address));
    }

    /**
     * Each configured element becomes a pair built from its internal name and its display name.
     */
    public final static DisplayValuePair[] fromConfiguredElements(Iterable<ConfiguredElement> elements){
    	return getDisplayValuePairs(elements, ConfiguredElement::getDisplayName, ConfiguredElement::getName);
    }
    
    /**
     * Locales show their native display name, so each appears in its own language, while the value
     * stays the element name.
     */
    public final static DisplayValuePair[] fromLocales(Iterable<TractionLocale> elements){
    	return getDisplayValuePairs(elements, TractionLocale::getNativeDisplayName, ConfiguredElement::getName);
    }
    
    public final static <T> DisplayValuePair[] getDisplayValuePairs(
    		Iterable<T> elements, 
    		Function<? super T, String> displayName, 
    		Function<? super T, String> name){

    	// Each element becomes a DisplayValuePair built with the name result first and the display
    	// name second. The pairs are then copied into an array of exactly the collected size.
    	List<DisplayValuePair> pairs = new ArrayList<>();
    	CollectionsUtil.addConvertedFromIterable(elements, pairs, 
    			e -> new DisplayValuePair(name.apply(e), displayName.apply(e)));
    	
    	DisplayValuePair[] ret = new DisplayValuePair[pairs.size()];
    	pairs.toArray(ret);
    	return ret;
    }
    
    public final static <T> DisplayValuePairWithDescription[] getDisplayValuePairsWithDescriptions(
        Iterable<T> elements,
        Function<? super T, String> displayName,
        Function<? super T, String> name,
        Function<? super T, String> description) {
      
      // Here the constructor receives the display name first, then the name, then the description;
      // the result is copied into an exactly sized array.
      List<DisplayValuePairWithDescription> pairs = new ArrayList<>();
      CollectionsUtil.addConvertedFromIterable(elements, pairs,
          e -> new DisplayValuePairWithDescription(displayName.apply(e), name.apply(e), description.apply(e)));

      DisplayValuePairWithDescription[] ret = new DisplayValuePairWithDescription[pairs.size()];
      pairs.toArray(ret);
      return ret;
    }
    
    /**
     * Same as fromConfiguredElements plus each element's description as a third field; accepts
     * subtypes of ConfiguredElement.
     */
    public final static DisplayValuePairWithDescription[] fromConfiguredElementsWithDescriptions(
        Iterable<? extends ConfiguredElement> elements){
      
      return getDisplayValuePairsWithDescriptions(elements, 
          ConfiguredElement::getDisplayName, 
          ConfiguredElement::getName,
          ConfiguredElement::getDescription);
    }
    
    /**
     * Both the raw last-modified date and a display string formatted against the context's current
     * date are passed to the client draft.
     */
    public final static PersonalDraft createPersonalDraft(Context context, com.bralatix.sdk.edit.PersonalDraft draft ) {
        Date lastModified = draft.lastModified();
        String lastModifiedDisplay = getLastModifiedDisplay(context, lastModified);
        return new PersonalDraft(draft.getId(), draft.getDisplayTitle(), draft.isAutoSave(), lastModified, lastModifiedDisplay, draft.useFormFactory());
    }
    
    /**
     * A null date gives the placeholder "---"; otherwise getTimeToday formats it relative to today
     * with the arguments 2 and 3.
     */
    private final static String getLastModifiedDisplay(Context context, Date lastModified) {
        if(lastModified == null) return "---";
        else return DateFormats.getTimeToday(lastModified, context.getTodaysDate(), 2, 3);
    }
    
    /**
     * Checks run in a fixed order and the first match wins. Client exceptions pass through
     * unchanged, friendly runtime and message exceptions are wrapped as friendly, and
     * authentication failures get their message, code 4 and the stack joined with newlines.
     * Incompatible RPC errors become a refresh-required exception, and anything else is wrapped
     * generically.
     */
    public final static GwtTractionException convertToGwtTractionException(Throwable t) {
        if (t instanceof GwtTractionException) {
            return (GwtTractionException)t;
        }  
        
        // A runtime exception of this type without the friendly flag skips this branch and, unless
        // a later check matches, is wrapped generically.
        if((t instanceof TractionRuntimeException) && ((TractionRuntimeException)t).isFriendlyMessage()) {
            return GwtTractionException.wrapFriendly(t);
        }
        
        if(t instanceof MessageException) {
            return GwtTractionException.wrapFriendly((MessageException)t);
        }

        if ((t instanceof AuthenticationException) || (t instanceof AuthException)) {
            String message = t.getMessage();
            GwtTractionException ret = new GwtTractionException(message, 4);
            ret.setStack(GwtUtil.getStackTrace(t, "\n"));
            return ret;
        } 
        
        if (t instanceof IncompatibleRemoteServiceException) {
            return RefreshRequiredException.createInstance((IncompatibleRemoteServiceException)t);
        } 
        
        return GwtTractionException.wrap(t);
    }
    
    /**
     * A null source becomes the SDK's empty property reader, so the result is never null.
     * Otherwise both calls are forwarded to the client object without copying, so later changes in
     * the source stay visible.
     */
    public final static GetProperty fromGetProperty(final com.bralatix.gwt.traction.client.props.GetProperty get) {
        if(get == null) return SimpleProperties.emptyGetProperty();
        return new GetProperty() {
            
            @Override
            public final String getProperty(String name) {
                return get.getProperty(name);
            }
            
            @Override
            public final String[] getPropertyNames() {
                return get.getPropertyNames();
            }
        };
    }
    
    /**
     * Unlike fromGetProperty, a null writer is rejected at once with a NullPointerException naming
     * PutProperty; each put is forwarded as is.
     */
    public final static PutProperty fromPutProperty(final com.bralatix.gwt.traction.client.props.PutProperty put) {
        Objects.requireNonNull(put, "PutProperty");
        return new PutProperty() {
            
            @Override
            public final void putProperty(String name, String value) {
                put.putProperty(name, value);
            }
        };
    }
    
    /**
     * Gathers the per-request state the client needs: requester and permissions, target projects
     * and user, sign-on and invite flags, notification count, draft mode, volume index, times and
     * live activity setting.
     */
    public final static RootData createRootData(Context context, CJournalRequest jrequest) {
        User sdkReqUser = context.getUser();

        RootData root = new RootData();

        com.bralatix.sdk.admin.Permissions sdkPermissions = context.getSecurityManager()
                .getPermissions();
        
        // The requester's account permissions use the user-permission codes, while global
        // permissions use the one-character permission encoding.
        Permissions<UserPermission> selfPerms = createPermissions(
                context.getPersonal().getAccountPermissions());
        root.requestingUser = RootData.RequestingUser.createInstance(createUser(context, sdkReqUser), 
                selfPerms, createPermissions(sdkPermissions.getPermissions()));

        // Target projects are either all projects, or the request's specific projects with the
        // first as the primary one and its permissions attached; an empty project list leaves
        // targetProjects unset.
        if (jrequest.includesAllProjects()) {
            root.targetProjects = RootData.AllTargetProjects.createInstance();
        } else {
            com.bralatix.sdk.Project[] sdkProjects = jrequest.getProjects();
            if (sdkProjects.length > 0) {
                ArrayList<Project> projects = Arrays.stream(sdkProjects)
                        .map(RpcFactory::createProject).collect(
                                Collectors.toCollection(ArrayList::new));
                // Calling getFirst() on a List requires Java 21 or later, where List is a
                // SequencedCollection.
                root.targetProjects = RootData.CertainTargetProjects.createInstance(
                        projects.getFirst(), 
                        createPermissions(sdkPermissions.getPermissions(sdkProjects[0])),
                        projects);
            }
        }

        // if configured, use single sign-on
        root.singleSignOn = !AuthProvider.showSignInLink(context.getRequest());

        root.inviteSupported = jrequest.isInviteSupported();

        if (sdkReqUser.isNamedAccount()) {
            // only get unread notification counts if user is more than anonymous guest
            root.unreadNotificationCount = context.getPersonal().getNotifications()
                    .getUnreadCount();
        }

        root.draftPreviewMode = jrequest.isDraftPreviewMode();

        // When the target user equals the requester, the requesting user already built is reused
        // instead of converting again; otherwise the target's own permissions are encoded.
        if (jrequest.hasTargetUser()) {
            User sdkTargetUser = jrequest.getTargetUser();
            if (sdkReqUser.equals(sdkTargetUser)) {
                root.targetUser = RootData.TargetUser.createInstance(root.requestingUser);
            } else {
                root.targetUser = RootData.TargetUser.createInstance(createUser(context, sdkTargetUser), 
                        createPermissions(sdkTargetUser.getPermissions(context)));
            }
        }

        root.volumeIndex = context.getTractionView().getVolumeIndex();

        Journal journal = context.getJournal();
        // A journal with no last entry date reports 0 as the last entry time.
        Date lastEntryDate = journal.getLastEntryDate();
        root.times = RootData.Times.createInstance(context.getTodaysDate().getTime(),
                lastEntryDate == null ? 0 : lastEntryDate.getTime());

        // Live activity defaults to off when the server setting is absent.
        root.liveActivityEnabled = SimpleProperties.loadBoolean(
                context.getServer().getSettings(), "live_activity_enabled", false);
        root.browserId = context.getBrowserIdValue();
        
        return root;
    }
    
    /**
     * Explicit scoping gives a comma-separated list of project ids; for example, projects 3 and 7
     * give "3,7". Permission-based scoping becomes a QueryBuilder spec. Anything else, including
     * null scoping or a null project list, gives null.
     */
    public final static String getRequestedProjectSpec(ProjectScoping projects) {
        if(projects instanceof SpecificProjectsScoping) {
            SpecificProjectsScoping specific = (SpecificProjectsScoping)projects;
            if(specific.projects != null) {
                return StringUtil.join(specific.projects.stream().map(Project::getId).iterator(),',' );
            } 
        } else if (projects instanceof PermissionBasedProjectScoping) {
            PermissionBasedProjectScoping byPermissions = (PermissionBasedProjectScoping)projects;
            Permission sdkPermission = Permission.getPermission(byPermissions.permission);
            // A missing permission, or one that is not a project permission, is logged and
            // replaced by READ so that a spec is still produced.
            if(sdkPermission == null) {
                Debug.logWarning(Debug.gwt, new NullPointerException("project permission"), "No project permission specified; defaulting to read");
                sdkPermission = Permission.READ;
            } else if(!(sdkPermission.isProjectPermission())) {
                Debug.logWarning(Debug.gwt, new IllegalArgumentException(sdkPermission.name()), sdkPermission + " is not a project permission; defaulting to read");
                sdkPermission = Permission.READ;
            }
            
            return QueryBuilder.getProjectsByPermissionSpec(sdkPermission, 
                    ActiveStatusFilter.fromCode(byPermissions.activeStatusFilterCode));
        }
        return null;
    }
    
    /**
     * Specific users map to CUSTOM, and a named filter type is parsed with EVERYONE as the
     * fallback for unknown names. Null scoping quietly gives EVERYONE, while any other
     * unrecognised scoping is logged first.
     */
    public final static JournalRequest.AuthorFilterType getRequestedAuthorFilterType(UserScoping authors) {
        if(authors instanceof SpecificUserScoping) {
            // filtering by names effectively means we are using a custom author filter type
            return JournalRequest.AuthorFilterType.CUSTOM;
        } else if(authors instanceof AuthorFilterTypeUserScoping) {
            return JournalRequest.AuthorFilterType.fromName(
                    ((AuthorFilterTypeUserScoping)authors).authorFilterTypeName, 
                    JournalRequest.AuthorFilterType.EVERYONE);
        } else {
            if(authors != null) {
                Debug.logWarning(Debug.gwt, new MessageException("Unrecognized user scoping for author filter type."),
                        authors + " is not a known UserScoping; defaulting to EVERYONE");
            }
            return JournalRequest.AuthorFilterType.EVERYONE;
        } 
    }
    
    /**
     * Only specific user scoping with a non-null list yields ids, joined with commas, as in
     * "12,40"; every other case gives null.
     */
    public final static String getRequestedAuthorIdsSpec(UserScoping authors, ActiveStatusFilter statusFilter) {
        if(authors instanceof SpecificUserScoping) {
            SpecificUserScoping specific = (SpecificUserScoping)authors;
            if(specific.users != null) {
                return StringUtil.join(specific.users.stream().map(com.bralatix.gwt.traction.client.User::getId).iterator(),',' );
            }
        }
        return null;
    }
    
    /**
     * Joins the requested entry types with commas; scoping must not be null.
     */
    public final static String getRequestedIndexEntryTypesSpec(EntryTypesScoping scoping) {
        return StringUtil.join(scoping.getRequestedIndexEntryTypes(), ',');
    }
    
    /**
     * Resolves each client user with fromUser and drops those that give null. The LinkedHashSet
     * keeps first-seen order and drops duplicates by User equality, so two client users resolving
     * to the same account appear once. Null, not an empty set, is returned when the scoping is not
     * specific or its user list is null.
     */
    public static Set<User> fromUsers(Context context, UserScoping users) {
        if(users instanceof SpecificUserScoping) {
            SpecificUserScoping specific = (SpecificUserScoping)users;
            if(specific.users != null) {
                Set<User> sdkAuthors = new LinkedHashSet<User>();
                for(com.bralatix.gwt.traction.client.User gwtAuthor : specific.users) {
                    CollectionsUtil.addIfNotNull(RpcFactory.fromUser(context, gwtAuthor),
                            sdkAuthors);
                }
                return sdkAuthors;
            }
        }
        return null;
    }
    
}
