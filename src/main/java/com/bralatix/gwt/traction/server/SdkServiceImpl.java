/*
 * Serves the client's remote calls by turning each request into work against the server-side SDK
 * and converting SDK objects back into client transfer types such as Project, User and
 * EntryDetails. Each call starts by obtaining a per-request Context, either plainly from the
 * servlet base or from query parameters that may carry a skin name and search text. It then either
 * delegates to GwtSdkServiceUtil, RpcFactory or InvitationUtil, or walks SDK iterators itself.
 * Several methods copy the user's default journal request, pin its focus range to today and store
 * it back before loading entries, so later reads of the default on that context see the adjusted
 * request. Lookups and membership changes that may touch many objects run inside a thread-local
 * fast-mode resource closed by try-with-resources, and SDK failures are mostly wrapped in
 * GwtTractionException so the client sees one checked error type.
 */
package com.bralatix.gwt.traction.server;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.bralatix.gwt.traction.RpcFactory;
import com.bralatix.gwt.traction.client.DisplayValuePair;
import com.bralatix.gwt.traction.client.EmailAddress;
import com.bralatix.gwt.traction.client.EntryContent;
import com.bralatix.gwt.traction.client.EntryDetails;
import com.bralatix.gwt.traction.client.EntryDetailsNode;
import com.bralatix.gwt.traction.client.Goal;
import com.bralatix.gwt.traction.client.GwtTractionException;
import com.bralatix.gwt.traction.client.ItemDetails;
import com.bralatix.gwt.traction.client.LabelName;
import com.bralatix.gwt.traction.client.LabelNamesResult;
import com.bralatix.gwt.traction.client.Milestone;
import com.bralatix.gwt.traction.client.Principal;
import com.bralatix.gwt.traction.client.Project;
import com.bralatix.gwt.traction.client.ProjectDetails;
import com.bralatix.gwt.traction.client.StatusChangeResult;
import com.bralatix.gwt.traction.client.User;
import com.bralatix.gwt.traction.client.ViewState;
import com.bralatix.gwt.traction.client.rpc.InvitationRequest;
import com.bralatix.gwt.traction.client.rpc.InvitationResponse;
import com.bralatix.gwt.traction.client.rpc.ResolvedUsers;
import com.bralatix.gwt.traction.client.rpc.SdkService;
import com.bralatix.gwt.traction.client.rpc.query.EntryQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.GoalQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.ItemQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.MilestoneQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.ProjectQueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.QueryParameters;
import com.bralatix.gwt.traction.client.rpc.query.UserQueryParameters;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.CIdCollection;
import com.bralatix.sdk.CJournalRequest;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.DraftNotVisibleException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.File;
import com.bralatix.sdk.GenericNotFoundMessageException;
import com.bralatix.sdk.IdCollectionSet;
import com.bralatix.sdk.JournalException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.LabelNameSet;
import com.bralatix.sdk.Resource;
import com.bralatix.sdk.SdkFactory;
import com.bralatix.sdk.SimpleFileRequest;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.admin.FollowListChanges;
import com.bralatix.sdk.admin.FollowListChangesException;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.edit.NewStatusChange;
import com.bralatix.sdk.file.FileSearchExpression;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.gwt.TractionServiceServlet;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.iter.CIdCollectionIterator;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FileIterator;
import com.bralatix.sdk.iter.LabelNameIterator;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.SdlEvaluator;
import com.bralatix.sdk.search.SearchFilter;
import com.bralatix.sdk.search.SimpleSearchFilter;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.journal.atom.Project_;
import core.traction.server.WebServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import tsi.sdk.Context_;
import tsi.sdk.TractionSecurityManager_;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.gwt.GwtServiceUtil;
import tsi.sdk.props.GroupsProperty;

/**
 * \internal
 * 
 * The server-side implementation of <code>SdkService</code>.
 * 
 * \ingroup GwtTraction
 */
public final class SdkServiceImpl extends TractionServiceServlet 
    implements SdkService
{
    private static final long serialVersionUID = -5519318331565170503L;

    /**
     * The configuration goes to the servlet base unchanged; apart from the serial version and the
     * SDL template constant, this class keeps no fields, so all per-call state lives in the
     * Context each method obtains.
     */
    public SdkServiceImpl(final Configuration config) {
        super(config);
    }
    
    /**
     * Create a display value pair representing a collection member entry.
     * 
     * @param entry the entry
     * @return the display value pair
     */
    private static final DisplayValuePair collectionEntryToDisplayValuePair(final Entry entry) {
        // The value half is the entry's fqid rendered as a string and the display half is the id
        // name, a colon and a space, then the title; an entry whose id name is N and title T shows
        // as "N: T", with the fqid as its value.
        final TractionId id = entry.getTractionId();
        return new DisplayValuePair(NativeTypeConversion.longToString(id.getFqid()), 
                id.getName() + ": " + entry.getTitle());
    }

    /**
     * Make a copy of the current user's default journal request object, set it
     * to match today's date, store it back as the default journal request and
     * return it.
     * 
     * @param context
     *            the context for the current session.
     * @return the current user's default request, with the focus range adjusted
     *         to the current day.
     */
    private static final JournalRequest getAndSetDefaultJournalRequest(final Context context) {
        // The adjusted request is stored back as the context's default before being returned, so
        // later calls on the same context that read getDefaultJournalRequest see the today-focused
        // range as well as the returned object.
        final JournalRequest jrequest = context.getDefaultJournalRequest().copy();
        jrequest.setFocusRange(StandardDateRange.createSimpleAllInstance(context.getTodaysDate()));
        context.setDefaultJournalRequest(jrequest);
        return jrequest;
    }

    /**
     * Matches files whose filename is any of the given names and that are not version controlled;
     * duplicate names collapse in the ImmutableSet, and a null names list makes
     * ImmutableSet.copyOf throw NullPointerException before any search runs.
     */
    private static final FileSearchExpression getOverwriteFilesSearch(ArrayList<String> names) {
        return FileSearchExpression.createInstance(new SimpleSearchFilter(SearchFilter.createAnyEncoding("filename", ImmutableSet.copyOf(names))))
                                    .andWithFilter(new SimpleSearchFilter(SearchFilter.createEncoding("versioncontrolled", false)));
    }
    
    /**
     * With a non-blank skin name the context is built from the view state plus extras under the
     * keys skin and q; q is added only when the query text is non-null. A null, empty or
     * whitespace skin name skips the extras entirely, so the search text is then not forwarded
     * either.
     */
    private final Context getContext(final QueryParameters<?,?> params)
            throws GwtTractionException {
        if (StringUtils.isNotBlank(params.queryContext.skinName)) {
            ImmutableMap.Builder<String,String> extras = ImmutableMap.<String,String>builder();
            extras.put("skin", params.queryContext.skinName);
            if (params.text != null) {
                extras.put("q", params.text);
            }
            return getContext(params.queryContext.viewState, extras.build());
        } else {
            return getContext(params.queryContext.viewState);
        }
    }
    
    // /////////////////////////////////////////////////////////////
    // ////////////////////// Interface methods ////////////////////
    // /////////////////////////////////////////////////////////////

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#findProjects(ProjectQueryParameters)
     */
    @Override
    public ArrayList<Project> findProjects(final ProjectQueryParameters params)
            throws GwtTractionException {
        final ArrayList<Project> results = new ArrayList<Project>();
        // The fast-mode resource is closed when the block exits, whether the finder completes or
        // throws, and before the list is returned.
        try (final Resource fastMode = ThreadLocalData.startFastMode()) {
            final FindProjects finder = FindProjects.get(getContext(params), params);
            Debug.gwt.println("findProject: ", finder);
            // Every match the finder yields is drained into the list; this method applies no size
            // cap of its own, so only the finder bounds the result.
            CollectionsUtil.addFromIterator(finder.allMatches(), results);
            Debug.gwt.println("findProject: returning ", results.size(), " results");
        }
        return results;
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#findUsers(com.bralatix.gwt.traction.client.rpc.query.UserQueryParameters)
     */
    @Override
    public ArrayList<User> findUsers(final UserQueryParameters params)
            throws GwtTractionException {
        // Users, entries, items, goals and milestones below all follow this shape: a context built
        // from the parameters, so any skin name and query text reach it, then a single call into
        // GwtSdkServiceUtil.
        return GwtSdkServiceUtil.findUsers(getContext(params), params);
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#findEntries(EntryQueryParameters)
     */
    @Override
    public ArrayList<EntryDetails> findEntries(final EntryQueryParameters params)
            throws GwtTractionException {
        return GwtSdkServiceUtil.findEntries(getContext(params), params);
    }
    
    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#findItems(ItemQueryParameters)
     */
    @Override
    public ArrayList<ItemDetails> findItems(final ItemQueryParameters params)
            throws GwtTractionException {
        return GwtSdkServiceUtil.findItems(getContext(params), params);
    }
    
    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#findProjectMember(Project,
     *      String, int)
     */
    @Override
    public ArrayList<User> findProjectMember(final Project project,
                                             final String query,
                                             final int maxResults)
            throws GwtTractionException {
        // The plain context is used here rather than the parameter-derived one, so no skin or
        // query extras are applied.
        final Context context = getContext();
        try {
            // ensure valid project (yes this throws an exception if it can't be created)
            RpcFactory.fromProjectX(context, project);
        } catch (Exception x) {
            // Any exception from the validation, checked or runtime, ends up as this message; the
            // cause is not attached, so the client sees only the text with the project's string
            // form.
            throw new GwtTractionException("Unrecognized space " + project);
        }
        // The member search is scoped to the now-validated project and capped at maxResults by the
        // parameter object.
        final UserQueryParameters params = UserQueryParameters.createInstanceForProjectMembersQuery(query, project, maxResults);
        return GwtSdkServiceUtil.findUsers(context, params);
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#findGoalMember(Goal,
     *      String, int)
     */
    @Override
    public ArrayList<User> findGoalMember(final Goal goal,
                                          final String query,
                                          final int maxResults)
            throws GwtTractionException {
        final Context context = getContext();
        // The today-focused request is created and stored as the default before the goal is
        // loaded, so the validation read uses it.
        final CJournalRequest jrequest = getAndSetDefaultJournalRequest(context);
        // The loaded entry is discarded; the call only proves that the goal's id resolves and is
        // readable, and an authentication or journal failure is logged and wrapped before any
        // member search runs.
        try {
            // validate the input by loading the goal entry
            context.getJournal().getEntry(RpcFactory.fromTractionId(goal.getId()), jrequest);
        } catch (AuthenticationException | JournalException e) {
            Debug.logWarning(Debug.gwt, e, "Failed to load project entry " + goal + " to look up members");
            throw GwtTractionException.wrap(e);
        }
        return GwtSdkServiceUtil.findUsers(context, UserQueryParameters.createInstanceForGoalMembersQuery(query, goal, maxResults));
    }
    
    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#findEmailAddress(String,
     *      int)
     */
    @Override
    public ArrayList<EmailAddress> findEmailAddress(final String query, final int maxResults)
            throws GwtTractionException {
        // The context here carries no view state or skin extras; the query text and limit go
        // straight to the address search.
        return GwtSdkServiceUtil.findEmailAddresses(getContext(), query, maxResults);
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#findGoals(GoalQueryParameters)
     */
    @Override
    public ArrayList<Goal> findGoals(final GoalQueryParameters params)
        throws GwtTractionException
    {
        return GwtSdkServiceUtil.findGoals(getContext(params), params);
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#findMilestones(MilestoneQueryParameters)
     */
    @Override
    public ArrayList<Milestone> findMilestones(final MilestoneQueryParameters params)
            throws GwtTractionException
    {
        return GwtSdkServiceUtil.findMilestones(getContext(params), params);
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getProjects(char)
     */
    @Override
    public ArrayList<Project> getProjects(final char permission)
            throws GwtTractionException {
        final Context context = getContext();
        final ArrayList<Project> results = new ArrayList<Project>();
        // The single character is turned into an SDK permission, and getActive(perm) supplies the
        // projects, each mapped through RpcFactory.projectCreator and appended in the order the
        // stream yields them.
        final Permission perm = Permission.getPermission(permission);
        context.getProjects().getActive(perm).stream()
               .map(RpcFactory.projectCreator(context))
               .forEach(results::add);
        return results;
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getProjectsFromIds(String)
     */
    @Override
    public ArrayList<Project> getProjectsFromIds(final String ids)
            throws GwtTractionException {
        final Context context = getContext();
        final ArrayList<Project> ret = new ArrayList<Project>();
        // The input is a comma-separated list of numeric project ids; a blank string returns an
        // empty list, and blank pieces such as the gap in "3,,5" are skipped.
        if (StringUtils.isNotBlank(ids)) {
            for (final String idSpec : ids.split(",")) {
                if (StringUtils.isNotBlank(idSpec)) {
                    // A piece that does not parse as an int takes the default -1 passed to
                    // stringToInt and is then looked up like any other id.
                    final int id = NativeTypeConversion.stringToInt(idSpec, -1);
                    final com.bralatix.sdk.Project sdkProject = context.getSdkFactory().createProject(id);
                    // Ids that are not valid still produce a bare Project(id), so the result keeps
                    // one element per non-blank piece in input order; for "3,abc", project 3 gets
                    // full details if valid, followed by Project(-1).
                    if (sdkProject.isValid()) {
                        // valid project - look up details
                        ret.add(RpcFactory.createProject(context, sdkProject));
                    } else {
                        // invalid or invisible project
                        ret.add(new Project(id));
                    }
                }
            }
        }
        return ret;
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getLabelNames(com.bralatix.gwt.traction.client.Project,
     *      java.lang.String, boolean)
     */
    @Override
    public LabelNamesResult getLabelNames(final Project project,
                                          final String requireAnyPermission,
                                          final boolean requireActive)
            throws GwtTractionException {
        final Context context = getContext();
        // The list stays null when the project is invalid or the user holds none of the required
        // permissions; LabelNamesResult then carries null rather than an empty list, while project
        // permissions are still reported alongside it.
        ArrayList<LabelName> list = null;
        final com.bralatix.sdk.Project sdkproject = RpcFactory.fromProject(context, project);
        if (sdkproject.isValid()) {
            // requireAnyPermission is parsed into a permission set, and holding any one of them is
            // enough for checkAnyPermissionQ to pass.
            final Set<Permission> perms = Permission.getPermissions(requireAnyPermission);
            if (context.getSecurityManager().checkAnyPermissionQ(sdkproject, perms)) {
                list = new ArrayList<LabelName>();
                final LabelNameSet set = sdkproject.getLabelNames(context);
                // With requireActive only the active label names are listed, otherwise all of
                // them.
                final LabelNameIterator iter = (requireActive ? set.getActive()
                                                              : set.getAll());
                while (iter.hasNext()) {
                    // Each label is converted with the context's default journal request as it
                    // currently stands; unlike the collection methods, this one does not refocus
                    // it on today.
                    list.add(RpcFactory.createLabelName(context.getDefaultJournalRequest(),
                            iter.next()));
                }
            }
        }
        return new LabelNamesResult(list, GwtSdkServiceUtil.getProjectPermissions(context, sdkproject));
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getCollectionNames()
     */
    @Override
    public ArrayList<String> getCollectionNames() throws GwtTractionException {
        final ArrayList<String> ret = new ArrayList<String>();
        final Context context = getContext();
        // Titles come back in the iterator's order; titles that repeat across collections are not
        // deduplicated.
        final IdCollectionSet collections = context.getUser().getIdCollections(context);
        final CIdCollectionIterator iter = collections.getIdCollections();
        while (iter.hasNext()) {
            final CIdCollection cur = iter.next();
            ret.add(cur.getTitle());
        }
        return ret;
    }
    
    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getCollection(String)
     */
    @Override
    public ArrayList<DisplayValuePair> getCollection(final String title)
            throws GwtTractionException {
        final Context context = getContext();
        // The request is refocused on today before the collection's entries are read through it.
        final CJournalRequest jrequest = getAndSetDefaultJournalRequest(context);
        final IdCollectionSet collections =  context.getUser().getIdCollections(context);
        final CIdCollection cur = collections.getCollection(title);
        // An unknown title returns null rather than an empty list, so a missing collection and an
        // empty one reach the client differently.
        if (cur != null) {
            return cur.getEntries(jrequest).stream()
                      .map(SdkServiceImpl::collectionEntryToDisplayValuePair)
                      .collect(Collectors.toCollection(ArrayList::new));
        }
        return null;
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getCollectionFromData(String)
     */
    @Override
    public ArrayList<DisplayValuePair> getCollectionFromData(final String data)
            throws GwtTractionException {
        final Context context = getContext();
        final ArrayList<DisplayValuePair> ret = new ArrayList<DisplayValuePair>();
        final ArrayList<Long> fqids = new ArrayList<Long>();
        // The comma-separated data is parsed into longs and appended to fqids; parsing is
        // delegated entirely to stringToList.
        NativeTypeConversion.stringToList(data, fqids, false, NativeTypeConversion.STRING2LONG, ",");
        final CJournalRequest jrequest = getAndSetDefaultJournalRequest(context);
        // Each fqid yields at most one pair, in input order; negative values are skipped with no
        // log entry before any lookup.
        for (final long fqid : fqids) {
            // filter bad input
            if (fqid < 0L) {
                continue;
            }
            final TractionId id = context.getSdkFactory().createTractionId(fqid);
            // An id that does not resolve is logged with a not-found exception and dropped, with
            // no placeholder in the result.
            if (!id.isValid()) {
                Debug.logWarning(
                        Debug.gwt,
                        new GenericNotFoundMessageException("Can't find entry with fqid "
                                + fqid + "."), "Invalid or invisible entry ID");
                continue;
            }
            // Entries the user cannot read, and entries that fail to load, still appear as a pair
            // whose value and display are both the fqid, so fqid 42 becomes ("42", "42") and the
            // client keeps the member without its title.
            final String fqidStr = NativeTypeConversion.longToString(fqid);
            try {
                final Entry entry = context.getJournal().getEntry(id, jrequest);
                ret.add(collectionEntryToDisplayValuePair(entry));
            } catch (AuthenticationException|DraftNotVisibleException e) {
                Debug.logInfo(Debug.gwt, e, "Requesting user can't read " + id);
                ret.add(new DisplayValuePair(fqidStr, fqidStr));
            } catch (EntryOutOfRangeException e) {
                // Java requires a subclass catch to come before its superclass, so out-of-range
                // entries reach this branch and are only logged, leaving them out of the result
                // unlike the unreadable case.
                Debug.logWarning(
                        Debug.gwt,
                        new GenericNotFoundMessageException("Can't find entry " + id + "."),
                        "No such entry ID "+id);
            } catch (JournalException e) {
                Debug.logError(e, "Failed to load entry "+id);
                ret.add(new DisplayValuePair(fqidStr, fqidStr));
            }
        }
        return ret;
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getProjectRoots(String,
     *      boolean)
     */
    @Override
    public ArrayList<EntryDetailsNode> getProjectRoots(final String proj, final boolean isDraftPreviewMode)
            throws GwtTractionException {
        final Context context = getContext();
        // The project is created from the spec string as given; the draft-preview flag and the
        // trailing 1 are passed through unchanged, as in getChildren and getTreeToRoot.
        return GwtSdkServiceUtil.getProjectRoots(context, context.getSdkFactory().createProject(proj), isDraftPreviewMode, 1);
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getChildren(String,
     *      boolean)
     */
    @Override
    public ArrayList<EntryDetailsNode> getChildren(final String fqidStr, final boolean isDraftPreviewMode)
            throws GwtTractionException {
        // The fqid string is handed to the util unparsed, together with the draft-preview flag.
        return GwtSdkServiceUtil.getChildren(getContext(), fqidStr, isDraftPreviewMode, 1);
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getTreeToRoot(String,
     *      boolean)
     */
    @Override
    public ArrayList<EntryDetailsNode> getTreeToRoot(final String fqidStr, final boolean isDraftPreviewMode)
            throws GwtTractionException {
        final Context context = getContext();
        // The today-focused request is stored, then replaced by its draft-preview variant and
        // stored again, so the context default matches the request this method uses for every
        // parent and child lookup.
        JournalRequest jrequest = getAndSetDefaultJournalRequest(context);
        jrequest = RpcFactory.applyDraftPreviewMode(jrequest, isDraftPreviewMode);
        context.setDefaultJournalRequest(jrequest);
        // A missing or unparseable fqid becomes -1 and the method returns null before any lookup,
        // though the defaults above have already been stored.
        final long fqid = NativeTypeConversion.string2long(fqidStr, -1L);
        if (fqid < 0L) {
            return null;
        }
        final SdkFactory sdk = context.getSdkFactory();
        final TractionId id = sdk.createTractionId(fqid);
        final ArrayList<Entry> parents = new ArrayList<Entry>();
        // getParents fills the chain into parents; an empty chain means no tree can be built, so
        // null is returned.
        GwtSdkServiceUtil.getParents(jrequest, id, parents);
        if (parents.isEmpty()) {
            return null;
        }
        // convert parent list into an equivalent tree; start with the project
        // roots, then replace with the special-to-this-request subtrees at that
        // level until we get one that corresponds to the entry's parent's
        // children
        ArrayList<EntryDetailsNode> ret = GwtSdkServiceUtil.getProjectRoots(context, parents.getFirst().getTractionId().getProject(), isDraftPreviewMode, 1);
        // loop through the chain of parents
        ArrayList<EntryDetailsNode> curChildren = ret;
        // The walk starts at the project roots, so the first element of parents is matched against
        // those roots and each later one against the children just loaded one level down.
        for (final Entry cur : parents) {
            // Fqids are compared as decimal strings because the client node holds its id as a
            // string.
            final String curfqid = String.valueOf(cur.getTractionId().getFqid());
            // loop through the current set of siblings to locate the one
            // corresponding to the current entry in the parent chain
            ArrayList<EntryDetailsNode> nextChildren = null;
            for (final EntryDetailsNode child : curChildren) {
                final String childfqid = child.details.getId().getFqid();
                // we found the one we're looking for, so grab the jrequest-dependent children
                if (curfqid.equals(childfqid)) {
                    // Clearing first means the node ends up holding only the children loaded under
                    // this request's journal request.
                    child.children.clear();
                    GwtSdkServiceUtil.getChildren(jrequest, cur.getTractionId(), cur, child.children, 1);
                    nextChildren = child.children;
                }
            }
            // if we fell through the loop without finding anything, we can't provide a meaningful tree list
            if (nextChildren == null) {
                // Stopping keeps the tree expanded as far as the chain matched; for a chain A, B,
                // C where B is not among A's reloaded children, A's children are refreshed and the
                // roots are returned with nothing deeper expanded.
                break;
            }
            curChildren = nextChildren;
        }
        return ret;
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getProjectDetails(Project)
     */
    @Override
    public ProjectDetails getProjectDetails(final Project project)
            throws GwtTractionException {
        try {
            final Context context = getContext();
            // The project is looked up by name, not id; an AuthenticationException from the access
            // check or from building the details comes back as a ProjectDetails holding a
            // localized error and null rather than as an exception.
            final com.bralatix.sdk.Project sdkProject = context.getSdkFactory().createProject(project.getName());
            ((TractionSecurityManager_)context.getSecurityManager()).checkAccessX(sdkProject);
            return RpcFactory.createProjectDetails(context, sdkProject, project);
        } catch (final AuthenticationException e) {
            return new ProjectDetails(project, i18n.core("gwtsdksvc_project_details_error_message_auth"), null);
        }
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getFavoriteProjects()
     */
    @Override
    public ArrayList<Project> getFavoriteProjects()
            throws GwtTractionException {
        final Context context = getContext();
        // Favorites are mapped through the same project creator as getProjects, keeping the order
        // getFavorites yields.
        return context.getProjects().getFavorites().stream()
                      .map(RpcFactory.projectCreator(context))
                      .collect(Collectors.toCollection(ArrayList::new));
    }
    
    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#setFavoriteProjects(ArrayList)
     */
    @Override
    public ArrayList<Project> setFavoriteProjects(final ArrayList<Project> projects)
            throws GwtTractionException {
        final Context context = getContext();
        // can't set favs for builtin user account
        try {
            // The named-account check throws for the built-in account; the failure is logged and
            // wrapped before any settings are touched.
            context.getSecurityManager().checkNamedAccountX();
        } catch (AuthenticationException e) {
            Debug.logWarning(Debug.gwt, e, "Trying to set favorite spaces for built-in user account?");
            throw GwtTractionException.wrap(e);
        }
        // Settings are initialised under the key favs with the user's id as a parameter, and the
        // submitSettings call below uses the same key, so the two calls are paired and must keep
        // this order.
        initSettings(ImmutableSet.of("favs"), ImmutableMap.of("userid", String.valueOf(context.getUser().getId())));
        // Client projects that map to invalid SDK projects are dropped silently; the remaining ids
        // are joined with commas, so valid projects 4 and 9 give "4,9", and an input with no valid
        // projects gives an empty string.
        final String idSpecList =
            StringUtil.join(projects.stream()
                                    .map(RpcFactory.gwtProject2sdkProject(context))
                                    .filter(com.bralatix.sdk.Project::isValid)
                                    .mapToInt(com.bralatix.sdk.Project::getId)
                                    .mapToObj(NativeTypeConversion::intToString),
                            ',');
        final HashMap<String, String> map = new HashMap<String, String>();
        map.put("favorite_projects", idSpecList);
        submitSettings("favs", map);
        // The favorites are re-read and returned rather than echoing the input, so projects
        // dropped as invalid do not reach the client.
        return getFavoriteProjects();
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#setFollowing(String,
     *      boolean)
     */
    @Override
    public Boolean setFollowing(final String userIdStr, final boolean following)
            throws GwtTractionException {
        final Context context = getContext();
        FollowListChanges changes;
        try {
            // Creating the change set can fail authentication, which is wrapped before any target
            // user is resolved.
            changes = context.getSdkFactory().createFollowListChanges();
        } catch (final AuthenticationException e)  {
            throw GwtTractionException.wrap(e);
        }
        // An unparseable user id becomes Integer.MIN_VALUE, and the isValid check below turns an
        // invalid user into an unchecked IllegalArgumentException with a localized message instead
        // of a GwtTractionException.
        final com.bralatix.sdk.User target = 
            getContext().getSdkFactory().createUser(NativeTypeConversion.stringToInt(userIdStr, Integer.MIN_VALUE));
        if (!target.isValid()) {
            throw new IllegalArgumentException(i18n.core("gwtsdksvc_follow_error_message_invalid_userid", new String[]{userIdStr}));
        }
        try {
            changes.setFollowing(target, following);
            changes.submit();
        } catch (final FollowListChangesException e) {
            // A FollowListChangesException flagged as a friendly message is swallowed, so the
            // method falls through and reports the current follow state.
            if (!e.isFriendlyMessage()) {
                Debug.logWarning(Debug.gwt, e, "Failed to modify follow list for " + getContext().getUser());
                throw GwtTractionException.wrap(e);
            }
            // it's a friendly message, which we treat as success.
        } catch (AuthenticationException|RuntimeException e) {
            Debug.logWarning(Debug.gwt, e, "Failed to modify follow list for " + context.getUser());
            throw GwtTractionException.wrap(e);
        }
        // The result is read back from the user after submission, so it reflects the state
        // actually stored rather than the requested flag.
        return context.getUser().isFollowing(target);
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#changeStatus(String[],
     *      String)
     */
    @Override
    public StatusChangeResult changeStatus(final String[] targetFqidSpecs, final String statusChangeActionName)
            throws GwtTractionException {
        final Context context = getContext();
        // A null or empty target array returns the no-targets result before any parsing or action
        // lookup.
        if (targetFqidSpecs==null || targetFqidSpecs.length==0) {
            // must specify targets
            Debug.action.println("No targets specified for status change action.");
            return StatusChangeResult.noTargetsErrorResult(statusChangeActionName);
        }
        // Specs are parsed to longs, turned into ids, and invalid ids are filtered out; distinct
        // then removes duplicates by TractionId equality, so "7", "7" yields one target if 7 is
        // valid. If no spec is valid the list is empty and the method still continues, returning a
        // result with no targets rather than the no-targets error.
        final ArrayList<TractionId> sdkTargetIds =
            Arrays.stream(targetFqidSpecs)
                  .mapToLong(NativeTypeConversion.STRING2L)
                  .mapToObj(context.getSdkFactory()::createTractionId)
                  .filter(TractionId::isValid)
                  .distinct()
                  .collect(Collectors.toCollection(ArrayList::new));
        // targetIds is built index-for-index from sdkTargetIds, so position i in both lists names
        // the same entry; the loop below relies on that pairing.
        final ArrayList<com.bralatix.gwt.traction.client.TractionId> targetIds =
            sdkTargetIds.stream()
                        .map(sdkEntryId -> RpcFactory.createTractionId(context, sdkEntryId))
                        .collect(Collectors.toCollection(ArrayList::new));
        final StatusChangeResult result = new StatusChangeResult(targetIds, statusChangeActionName);
        final NewStatusChange.StatusChangeAction action = NewStatusChange.StatusChangeAction.fromName(statusChangeActionName);
        // An unknown action name sets a fatal error but still returns the result with its target
        // list filled in.
        if (action == null) {
            // must specify valid action
            result.setFatalError(i18n.core("gwtsdksvc_status_change_error_message_invalid_action", new String[]{statusChangeActionName}));
            return result;
        }
        // loop through targets
        final int targetCount = sdkTargetIds.size();
        // Each target is attempted on its own, and the util records each outcome into the shared
        // result rather than throwing here.
        for (int i=0; i<targetCount; i++) {
            GwtSdkServiceUtil.tryToPerformRequestedAction(context, action, sdkTargetIds.get(i), targetIds.get(i), result);
        }
        return result;
    }

    /**
     * Returns null when no non-version-controlled file in the folder at path has one of the given
     * names, otherwise a localized confirmation whose argument is the conflicting filenames joined
     * one per line.
     */
    @Override
    public String getOverwriteFilesMessage(final String path, final ArrayList<String> names) throws GwtTractionException {
        final Context context = getContext();
        final CJournalRequest jrequest = getAndSetDefaultJournalRequest(context);
        try {
            final File folder = context.getJournal().getFile(path, jrequest);
            final SimpleFileRequest<File> fileReq = new SimpleFileRequest<File>(jrequest);
            fileReq.setSearch(getOverwriteFilesSearch(names));
            FileIterator matchingChildren = folder.getChildren(fileReq);
            List<String> conflicts;
            // A null iterator from getChildren is treated as no matches, so the method returns
            // null instead of failing.
            if (matchingChildren == null) {
                conflicts = ImmutableList.of();
            } else {
                conflicts = matchingChildren.stream().map(File::getFilename).collect(Collectors.toList());
            }
            if (conflicts.isEmpty()) {
                return null;
            } else {
                return i18n.core("cfi_file_controls_confirmation_message_replace_existing_file", new String[]{StringUtil.join(conflicts, "\n")});
            }
        } catch (Exception x) {
            // failures are reported to the caller rather than treated as no conflicts
            throw GwtTractionException.wrap(x);
        }
    }
    
    /**
     * Each map supplies its template under the key template and is passed whole as the variable
     * set; outputs come back in element order.
     */
    @Override
    public ArrayList<String> getLiveContent(final ArrayList<HashMap<String, String>> elements) throws GwtTractionException {
        final ArrayList<String> contents = new ArrayList<String>();
        for (HashMap<String, String> variables : elements) {
            String result;
            try {
                result = evalSdlTemplate(variables.get("template"), variables);
            } catch (GwtTractionException e) {
                // log at warning level unless it's got a redirect option (e.g. requires login)
                if (e.getRedirect() == null) {
                    Debug.logWarning(Debug.gwt, e, "SdkServiceImpl.getLiveContent failed");
                } else {
                    Debug.logInfo(Debug.gwt, e, "SdkServiceImpl.getLiveContent failed (likely requires a login)");
                }
                // A GwtTractionException aborts the whole batch after logging, while a runtime
                // failure only replaces that element's output with the exception message.
                throw e;
            } catch (RuntimeException e) {
                Debug.logWarning(Debug.gwt, e, "SdkServiceImpl.getLiveContent failed");
                result = e.getMessage();
            }
            // defaultString turns a null result or a null exception message into an empty string,
            // so every element that does not abort the batch adds exactly one non-null string.
            contents.add(StringUtils.defaultString(result));
        }
        return contents;
    }

    @Override
    public String evalSdlTemplate(final String template, final HashMap<String,String> variables) throws GwtTractionException {
        // The short form evaluates with no view state and no skin.
        return evalSdlTemplate(template, variables, null, null);
    }
    
    @Override
    public String evalSdlTemplate(final String template, final HashMap<String,String> variables, final ViewState state, final String forSkin)
            throws GwtTractionException
    {
        // Variable q is exposed to the evaluator under the URL parameter name query, while query
        // itself maps to null; both entries go to getSdlEvaluator together with the caller's
        // variables.
        final Map<String,String> varNames2UrlParamNames = new HashMap<String,String>();
        varNames2UrlParamNames.put("q", "query");
        varNames2UrlParamNames.put("query", null);
        final SdlEvaluator sdlEval = GwtServiceUtil.getSdlEvaluator(this, template, variables, varNames2UrlParamNames, state, forSkin);
        // An evaluator that is not valid becomes a wrapped not-found exception naming the template
        // spec, and nothing is evaluated.
        if (sdlEval.isValid()) {
            return sdlEval.eval();
        } else {
            throw GwtTractionException.wrap(new GenericNotFoundMessageException("Invalid template specification: "+template));
        }
    }
    
    @Override
    public ResolvedUsers getResolvedUsers(final ArrayList<User> users, final Project project) throws GwtTractionException {
        // Only runtime exceptions are wrapped here; a GwtTractionException from getContext
        // propagates unchanged.
        try {
            return InvitationUtil.getResolvedUsers(getContext(), users, project);
        } catch (RuntimeException e) {
            throw GwtTractionException.wrap(e);
        }
    }

    @Override
    public InvitationResponse inviteUsers(final InvitationRequest request) throws GwtTractionException {
        // Authentication, messaging and runtime failures from sending invitations are all wrapped
        // into the client's exception type.
        try {
            return InvitationUtil.send(getContext(), request);
        } catch (AuthenticationException|MessagingException|RuntimeException e) {
            throw GwtTractionException.wrap(e);
        }
    }
    
    // //////////////////////////////////////////////////////////////
    //  Project members methods
    // //////////////////////////////////////////////////////////////
    
    @Override
    public final ArrayList<Principal> getMembers(final Project project) throws GwtTractionException {
        final Context context = getContext();
        // Principals are read inside fast mode, and the resource is closed before the list is
        // returned.
        try (final Resource fastMode = ThreadLocalData.startFastMode()) {
            return GwtSdkServiceUtil.getMemberPrincipals(context, project);
        }
    }

    @Override
    public final ArrayList<User> setMembers(final Project project, final ArrayList<Principal> newPrincipalMembers) throws GwtTractionException {
        final Context context = getContext();
        try (final Resource fastMode = ThreadLocalData.startFastMode()) {
            final com.bralatix.sdk.Project sdkProject = GwtSdkServiceUtil.getValidAdminProject(context, project);
            // LinkedHashSet keeps the client's order while dropping duplicate principals, and
            // principals whose encoding does not produce a valid SDK principal are skipped
            // silently.
            final Set<com.bralatix.sdk.admin.Principal> sdkPrincipals = new LinkedHashSet<>();
            for (final Principal principal : newPrincipalMembers) {
                com.bralatix.sdk.admin.Principal sdkPrincipal = Principal_.create(null, principal.getEncoding());
                if (sdkPrincipal.isValid()) {
                    sdkPrincipals.add(sdkPrincipal);
                }
            }
            // The SDK project and context are cast to their internal types so the whole member set
            // can be replaced in one call rather than by adding and removing individual members.
            GroupsProperty.setProjectMembers((Project_)sdkProject, sdkPrincipals, ((Context_)context).getUserContext());
            // The members are re-read from the project after the change and returned as client
            // users, not as the principals that were sent.
            final ArrayList<User> ret = new ArrayList<>();
            sdkProject.getMembers(context)
                      .getAll().stream()
                      .map(RpcFactory.sdkUser2gwtUser(context))
                      .forEach(ret::add);
            return ret;
        }
    }

    // //////////////////////////////////////////////////////////////
    //  Goal and task members methods
    // //////////////////////////////////////////////////////////////

    /*__________________________________________________ owners _____*/
    
    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getOwners(String, boolean)
     */
    @Override
    public final ArrayList<User> getOwners(final String goalFqid, final boolean activeOnly)
            throws GwtTractionException {
        final Context context = getContext();
        try {
            // Owners come from the OWNER role of the entry named by goalFqid with "goal" as the
            // type argument; failures are wrapped through the exception constructor rather than
            // wrap().
            return RpcFactory.createUsers(context, GwtSdkServiceUtil.getRoleUsers(context, goalFqid, "goal", Entry.StandardAuthoredUserRole.OWNER, activeOnly)); 
        } catch (AuthenticationException | JournalException e) {
            throw new GwtTractionException(e);
        }
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#setOwners(String, ArrayList)
     */
    @Override
    public final ArrayList<User> setOwners(final String goalFqid, final ArrayList<User> newOwners)
            throws GwtTractionException {
        // The new owners are written to the entry property named owners; the property names used
        // for members and assignees below differ from their role names.
        return GwtSdkServiceUtil.updateEntryFromValidIdSpecWithNewUsersEntryProperty(getContext(), goalFqid, "goal", "owners", newOwners);
    }

    /*__________________________________________________ members _____*/

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getMembers(String, boolean)
     */
    @Override
    public final ArrayList<User> getMembers(final String goalFqid, final boolean activeOnly)
            throws GwtTractionException {
        final Context context = getContext();
        try {
            // The fast-mode resource sits inside the outer try, so it is closed before any
            // authentication or journal exception is converted.
            try (final Resource fastMode = ThreadLocalData.startFastMode()) {
                return RpcFactory.createUsers(context, GwtSdkServiceUtil.getRoleUsers(context, goalFqid, "goal", Entry.StandardAuthoredUserRole.MEMBER, activeOnly));
            }
        } catch (AuthenticationException | JournalException e) {
            throw new GwtTractionException(e);
        }
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#setMembers(String, ArrayList)
     */
    @Override
    public final ArrayList<User> setMembers(final String goalFqid, final ArrayList<User> newMembers)
            throws GwtTractionException {
        final Context context = getContext();
        try (final Resource fastMode = ThreadLocalData.startFastMode()) {
            // Members are written to the members property inside fast mode.
            return GwtSdkServiceUtil.updateEntryFromValidIdSpecWithNewUsersEntryProperty(context, goalFqid, "goal", "members", newMembers);
        }
    }

    /*_________________________________________________ assignees ____*/

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getAssignees(String, boolean)
     */
    @Override
    public final ArrayList<User> getAssignees(final String taskFqid, final boolean activeOnly)
            throws GwtTractionException {
        final Context context = getContext();
        try {
            // Assignees are read from the ASSIGNEE role with "task" as the type argument.
            return RpcFactory.createUsers(context, GwtSdkServiceUtil.getRoleUsers(context, taskFqid, "task", Entry.StandardAuthoredUserRole.ASSIGNEE, activeOnly));
        } catch (AuthenticationException | JournalException e) {
            throw new GwtTractionException(e);
        }
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#setAssignees(String, ArrayList)
     */
    @Override
    public final ArrayList<User> setAssignees(final String taskFqid, final ArrayList<User> newAssignees)
            throws GwtTractionException {
        // Assignees are written to the property named assigned, not assignees.
        return GwtSdkServiceUtil.updateEntryFromValidIdSpecWithNewUsersEntryProperty(getContext(), taskFqid, "task", "assigned", newAssignees);
    }
    
    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#checkGwtSecureId(String)
     * 
     * Check whether the supplied secure ID matches the configured one.
     */
    @Override
    public final Boolean checkGwtSecureId(final String secureId) throws GwtTractionException {
        final Context context = getContext();
        // A blank supplied id and an unset gwt_secure_id setting both throw instead of returning
        // false, so only a configured, non-blank value can ever compare equal.
        if (StringUtils.isBlank(secureId)) {
            throw new GwtTractionException("No secure ID was supplied.");
        }
        final String actualSecureId = SimpleProperties.loadString(context.getServer().getSettings(), "gwt_secure_id");
        if (StringUtils.isBlank(actualSecureId)) {
            throw new GwtTractionException("No secure ID has been set in Traction.properties.");
        }
        // The comparison is an exact, case-sensitive String.equals.
        return actualSecureId.equals(secureId);
    }
    
    // //////////////////////////////////////////////////////////////
    //  Messaging
    // //////////////////////////////////////////////////////////////
    
    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#sendClientMessage(String)
     */
    @Override
    public void sendClientMessage(final String message) throws GwtTractionException {
        // The message goes to the web server's router with null as the first argument; no context
        // is obtained, so no per-user check happens in this method.
        WebServer.getInstance().getMessageRouter().relayClientMessage(null, message);
    }

    /**
     * @see com.bralatix.gwt.traction.client.rpc.SdkService#getListContents(java.lang.String, java.util.ArrayList, com.bralatix.gwt.traction.client.ViewState, java.lang.String)
     */
    @Override
    public ArrayList<EntryContent> getListContents(final String listContext,
                                                   final ArrayList<String> fqids,
                                                   final ViewState state,
                                                   final String forSkin)
            throws GwtTractionException
    {
        // The evaluator is created first and its scope supplies the context, so the journal
        // request and the entries come from the same context the template renders with.
        final SdlEvaluator evaluator = GwtServiceUtil.getSdlEvaluator(this, SDL_TEMPLATE_SPEC_LIST_FEED_ENTRY_DISPLAY, null, null, state, forSkin);
        evaluator.setVariable("list-context", listContext);
        final Scope scope = evaluator.getScope();
        final Context context = scope.getContext();
        // The entry-specific journal request is installed on the scope before any entries are
        // loaded, so the template sees the same request used for the lookup.
        final CJournalRequest jrequest = GwtSdkServiceUtil.getJournalRequestForSpecificEntries(context);
        scope.setCurrentJournalRequest(jrequest);
        final ArrayList<TractionId> ids = new ArrayList<>();
        // Each fqid spec is converted through fqidSpec2TractionId, invalid ids are dropped, and
        // the order of the remaining ids is kept for the entry lookup.
        fqids.stream()
             .map(SdkServiceUtil.fqidSpec2TractionId(context))
             .filter(TractionId::isValid)
             .forEach(ids::add);
        final EntryIterator entries = context.getJournal().getEntries(ids, jrequest);
        return GwtSdkServiceUtil.getEntryContent(entries, evaluator);
    }
    
    /**
     * SDL template spec for building feed list item entry display names.
     * <br>
     * Provide a <tt>list-context</tt> variable specifying the actual context.
     */
    private static final String SDL_TEMPLATE_SPEC_LIST_FEED_ENTRY_DISPLAY = "com.bralatix.sdl.gwtrpc.shared#feed-list-content";
}
