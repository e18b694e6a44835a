/*
 * Implements the GWT RPC service on the server, turning client calls into SDK work and SDK objects
 * back into client types. Each method first gets a Context for the current request from the
 * servlet base; query methods build it from the parameters' view state and skin. Most work is
 * passed on to GwtSdkServiceUtil, RpcFactory or InvitationUtil. Several methods replace the
 * context's default journal request with an all-dates copy before loading entries, so later
 * lookups in the same call also use that request. SDK failures are mostly wrapped in
 * GwtTractionException for the client.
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
import com.bralatix.sdk.ProjectSet;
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
import com.bralatix.sdk.search.SimpleSearchFilter;
import com.bralatix.sdk.token.EntryField;
import com.bralatix.sdk.util.SdkServiceUtil;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.ThreadLocalData;
import com.bralatix.sdk.util.log.Debug;
import com.tractionsoftware.commons.util.CollectionsUtil;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.server.WebServer;

import java.util.ArrayList;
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
 * Keeps no per-call state in fields; every method works only on the Context it gets for the
 * current request.
 */
public class SdkServiceImpl extends TractionServiceServlet implements SdkService {
    
    private static final long serialVersionUID = -5519318331565170503L;

    /**
     * SDL Template used to render the entries of a feed list.
     */
    private static final String SDL_TEMPLATE_SPEC_LIST_FEED_ENTRY_DISPLAY = 
            "com.bralatix.sdl.gwtrpc.shared#feed-list-content";
    
    /**
     * The value is the entry's fqid as a string and the label is the id name, a colon and the
     * title; an entry whose id name is X and title is Plan shows as "X: Plan".
     */
    private static final DisplayValuePair collectionEntryToDisplayValuePair(Entry entry) {
        TractionId id = entry.getTractionId();
        return new DisplayValuePair(
                NativeTypeConversion.longToString(id.getFqid()),
                id.getName() + ": " + entry.getTitle());
    }
    
    // Set the default journal request to a copy whose focus range covers
    // all dates, and return it.
    private static final JournalRequest getAndSetDefaultJournalRequest(Context context) {
        JournalRequest jrequest = context.getDefaultJournalRequest().copy();
        // Anchoring the all-dates range on today's date keeps entries of any age in view for
        // lookups that use this request.
        jrequest.setFocusRange(StandardDateRange.createSimpleAllInstance(
            context.getTodaysDate()));
        // Storing the request as the context default means helpers called later with only the
        // context also read with the widened range, not just code using the returned object.
        context.setDefaultJournalRequest(jrequest);
        return jrequest;
    }
    
    /**
     * Matches files whose filename is any of the given names and that are not under version
     * control; ImmutableSet.copyOf merges duplicate names and throws if any name is null.
     */
    private static final FileSearchExpression getOverwriteFilesSearch(ArrayList<String> names) {
        return FileSearchExpression
                .createInstance(new SimpleSearchFilter(EntryField.createAnySearchFilter("filename", ImmutableSet.copyOf(names))))
                .andWithFilter(new SimpleSearchFilter(EntryField.createSearchFilter("versioncontrolled", "false")));
    }
    
    // Return a Context configured to match the specified queryContext 
    private final Context getContext(QueryParameters<?, ?> params) throws GwtTractionException {
        // A blank skin name skips the extras map, so the context comes from the view state alone.
        if (StringUtils.isNotBlank(params.queryContext.skinName)) {
            ImmutableMap.Builder<String, String> extras = ImmutableMap.builder();
            extras.put("skin", params.queryContext.skinName);
            // The query text is added only when present, because ImmutableMap builders reject null
            // values.
            if (params.text != null) extras.put("q", params.text);
            return getContext(params.queryContext.viewState, extras.build());
        }
        return getContext(params.queryContext.viewState);
    }
    
    @Override
    public ArrayList<Project> findProjects(ProjectQueryParameters params) throws GwtTractionException {
        // Results are copied out while fast mode is still open, so the iterator is fully drained
        // before the resource closes at the end of the try block.
        ArrayList<Project> results = new ArrayList<Project>();
        // Auto-close the underlying SDK resource
        try (Resource fastMode = ThreadLocalData.startFastMode()) {
            FindProjects finder = FindProjects.get(getContext(params), params);
            Debug.gwt.println("findProject: ", finder);
            CollectionsUtil.addFromIterator(finder.allMatches(), results);
            Debug.gwt.println("findProject: returning ", results.size(), " results");
        }
        return results;
    }

    @Override
    public ArrayList<User> findUsers(UserQueryParameters params) throws GwtTractionException {
        // The same delegation pattern is used for users, entries, items, goals and milestones:
        // build the context from the parameters, then let GwtSdkServiceUtil run the query.
        return GwtSdkServiceUtil.findUsers(getContext(params), params);
    }

    @Override
    public ArrayList<EntryDetails> findEntries(EntryQueryParameters params) throws GwtTractionException {
        return GwtSdkServiceUtil.findEntries(getContext(params), params);
    }

    @Override
    public ArrayList<ItemDetails> findItems(ItemQueryParameters params) throws GwtTractionException {
        return GwtSdkServiceUtil.findItems(getContext(params), params);
    }

    @Override
    public ArrayList<User> findProjectMember(Project project, String query, int maxResults) throws GwtTractionException {
        // This uses the plain request context, not one built from query parameters, since only a
        // project and text are passed in.
        Context context = getContext();
        try {
            // The converted project is not used; the call only checks that the client project maps
            // to a real one, and any exception it throws becomes the "Unrecognized space" error.
            RpcFactory.fromProjectX(context, project);
        } catch (Exception e) {
            throw new GwtTractionException("Unrecognized space " + project);
        }
        UserQueryParameters params  = UserQueryParameters.createInstanceForProjectMembersQuery(query, project, maxResults);
        return GwtSdkServiceUtil.findUsers(context, params);
    }

    @Override
    public ArrayList<User> findGoalMember(Goal goal, String query, int maxResults) throws GwtTractionException {
        Context context = getContext();
        // The all-dates request is also made the context default, so the member search below runs
        // with the same widened request.
        CJournalRequest jrequest = getAndSetDefaultJournalRequest(context);
        // Load the goal entry first; failures to read it are reported to the caller
        try {
            // The loaded goal entry is thrown away; this read only proves the goal exists and is
            // readable before its members are searched.
            context.getJournal().getEntry(RpcFactory.fromTractionId(goal.getId()), jrequest);
        } catch (AuthenticationException | JournalException e) {
            Debug.logWarning(Debug.gwt, e, "Failed to load project entry " + goal + " to look up members");
            throw GwtTractionException.wrap(e);
        }
        return GwtSdkServiceUtil.findUsers(context, UserQueryParameters.createInstanceForGoalMembersQuery(query, goal, maxResults));
    }

    @Override
    public ArrayList<EmailAddress> findEmailAddress(String query, int maxResults) throws GwtTractionException {
        return GwtSdkServiceUtil.findEmailAddresses(getContext(), query, maxResults);
    }

    @Override
    public ArrayList<Goal> findGoals(GoalQueryParameters params) throws GwtTractionException {
        return GwtSdkServiceUtil.findGoals(getContext(params), params);
    }
    
    @Override
    public ArrayList<Milestone> findMilestones(MilestoneQueryParameters params) throws GwtTractionException {
        return GwtSdkServiceUtil.findMilestones(getContext(params), params);
    }

    @Override
    public ArrayList<Project> getProjects(char permission) throws GwtTractionException {
        Context context = getContext();
        ArrayList<Project> results = new ArrayList<Project>();
        // The single permission character is mapped to an SDK Permission, and only active projects
        // the user holds that permission on are returned.
        Permission perm = Permission.getPermission(permission);
        context.getJournal()
            .getProjects(context).getActive(perm).stream()
            .map(RpcFactory::createProject)
            .forEach(results::add);
        return results;
    }

    @Override
    public ArrayList<Project> getProjectsFromIds(String ids) throws GwtTractionException {
        Context context = getContext();
        ArrayList<Project> ret = new ArrayList<Project>();
        if (StringUtils.isNotBlank(ids)) {
            // Splits the comma-separated list; for "3,,7" the empty middle spec is skipped and two
            // projects are returned, in input order.
            for (String idSpec : ids.split(",")) {
                if (StringUtils.isNotBlank(idSpec)) {
                    // A spec that does not parse becomes -1 and is still looked up, so it ends up
                    // as a placeholder if the SDK treats it as invalid.
                    int id = NativeTypeConversion.stringToInt(idSpec, -1);
                    com.bralatix.sdk.Project sdkProject =
                        context.getSdkFactory().createProject(context, id);
                    if (sdkProject.isValid()) {
                        ret.add(RpcFactory.createProject(sdkProject));
                    } else {
                        // A project that is not valid is still returned as a bare Project holding
                        // only its numeric id, so every non-blank spec yields exactly one result.
                        ret.add(new Project(id));
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public LabelNamesResult getLabelNames(
            Project project, String requireAnyPermission, boolean requireActive)
            throws GwtTractionException {
        Context context = getContext();
        // The list stays null when the project is invalid or the user has none of the required
        // permissions, so a null list means labels were not read, unlike an empty list.
        ArrayList<LabelName> list = null;
        com.bralatix.sdk.Project sdkproject = RpcFactory.fromProject(context, project);
        if (sdkproject.isValid()) {
            // The permission string may name several permissions; holding any one of them is
            // enough to read the labels.
            Set<Permission> perms = Permission.getPermissions(requireAnyPermission);
            if (context.getSecurityManager().checkAnyPermissionQ(sdkproject, perms)) {
                list = new ArrayList<LabelName>();
                LabelNameSet set = sdkproject.getLabels(context);
                // requireActive picks between active labels only and all labels, including
                // inactive ones.
                LabelNameIterator iter = requireActive ? set.getActive() : set.getAll();
                while (iter.hasNext()) {
                    list.add(RpcFactory.createLabelName(
                        context.getDefaultJournalRequest(), iter.nextLabelName()));
                }
            }
        }
        // Project permissions are returned even when the label list is null, so the caller can see
        // why no labels came back.
        return new LabelNamesResult(list, GwtSdkServiceUtil.getProjectPermissions(context, sdkproject));
    }

    @Override
    public ArrayList<String> getCollectionNames() throws GwtTractionException {
        ArrayList<String> ret = new ArrayList<String>();
        
        Context context = getContext();
        // Collections belong to the current user, so the names are only that user's collections,
        // in the SDK iterator's order.
        IdCollectionSet collections = context.getUser().getIdCollections(context);
        CIdCollectionIterator iter = collections.getIdCollections();

        while (iter.hasNext()) {
          CIdCollection cur = iter.nextIdCollection();
          ret.add(cur.getTitle());
        }
        return ret;
    }
    
    @Override
    public ArrayList<DisplayValuePair> getCollection(String title) throws GwtTractionException {
		Context context = getContext();
		// Uses the all-dates request so collection entries of any date can be loaded.
		CJournalRequest jrequest = getAndSetDefaultJournalRequest(context);

        IdCollectionSet collections = context.getUser().getIdCollections(context);
        
        CIdCollection cur = collections.getCollection(title);
		// An unknown title gives null rather than an empty list, so the caller can tell a missing
		// collection from an empty one.
		if (cur!= null) {
			return cur.getEntries(jrequest)
					.stream()
					.map(SdkServiceImpl::collectionEntryToDisplayValuePair)
					.collect(Collectors.toCollection(ArrayList::new));
		}
        
        return null;
    }

    @Override
    public ArrayList<DisplayValuePair> getCollectionFromData(String data) throws GwtTractionException {
        Context context = getContext();
        ArrayList<DisplayValuePair> ret = new ArrayList<DisplayValuePair>();
        ArrayList<Long> fqids = new ArrayList<Long>();
        // Parses comma-separated fqids into longs; for "101,-1,205" the -1 is skipped by the loop
        // below.
        NativeTypeConversion.stringToList(data, fqids, false, NativeTypeConversion.STRING2LONG, ",");
        CJournalRequest jrequest = getAndSetDefaultJournalRequest(context);
        for (long fqid : fqids) {
            if (fqid < 0) continue;
            TractionId id =  context.getSdkFactory().createTractionId(context, fqid);
            // Ids that do not resolve are logged and dropped, with no placeholder in the result.
            if (!id.isValid()) {
                Debug.logWarning(Debug.gwt, new GenericNotFoundMessageException(
                    "Can't find entry with fqid " + fqid + "."), "Invalid or invisible entry ID");
                continue;
            }

            String fqidStr = NativeTypeConversion.longToString(fqid);
            try {
                Entry entry = context.getJournal().getEntry(id, jrequest);
                ret.add(collectionEntryToDisplayValuePair(entry));
            } catch (AuthenticationException | DraftNotVisibleException e) {
                Debug.logInfo(Debug.gwt, e, "Requesting user can't read " + id);
                ret.add(new DisplayValuePair(fqidStr, fqidStr));
            } catch (EntryOutOfRangeException e) {
                Debug.logWarning(Debug.gwt, new GenericNotFoundMessageException(
                    "Can't find entry " + id + "."), "No such entry ID " + id);
            } catch (JournalException e) {
                // Other journal failures are logged as errors but still produce a placeholder, so
                // the list keeps its size for readable ids.
                Debug.logError(e, "Failed to load entry " + id);
                ret.add(new DisplayValuePair(fqidStr, fqidStr));
            }
        }
        return ret;
    }

    @Override
    public ArrayList<EntryDetailsNode> getProjectRoots(String proj, boolean isDraftPreviewMode) throws GwtTractionException {
        Context context = getContext();
        // The project is looked up by the name or spec string the client sent; validity is left to
        // the helper.
        return GwtSdkServiceUtil.getProjectRoots(
                context,
                context.getSdkFactory().createProject(context, proj),
                isDraftPreviewMode,
                1);
    }

    @Override
    public ArrayList<EntryDetailsNode> getChildren(String fqidStr, boolean isDraftPreviewMode) throws GwtTractionException {
        return GwtSdkServiceUtil.getChildren(getContext(), fqidStr, isDraftPreviewMode, 1);
    }
    
    @Override
    public ArrayList<EntryDetailsNode> getTreeToRoot(String fqidStr, boolean isDraftPreviewMode) throws GwtTractionException {
        Context context = getContext();
        // The request is widened to all dates, set to the draft preview mode, and stored back as
        // the context default, so the helper calls below see drafts exactly as requested.
        JournalRequest jrequest = getAndSetDefaultJournalRequest(context);
        jrequest = RpcFactory.applyDraftPreviewMode(jrequest, isDraftPreviewMode);
        context.setDefaultJournalRequest(jrequest);
        long fqid = NativeTypeConversion.string2long(fqidStr, -1);
        // An fqid that does not parse defaults to -1 and ends the call with null before any
        // lookup.
        if (fqid < 0) return null;
        SdkFactory sdk = context.getSdkFactory();
        TractionId id = sdk.createTractionId(context, fqid);
        ArrayList<Entry> parents = new ArrayList<Entry>();
        
        // getParents fills the list with the entry's ancestor chain; an empty chain makes the
        // method return null.
        GwtSdkServiceUtil.getParents(jrequest, id, parents);
        
        if (parents.isEmpty()) return null;
        
        // Only the first entry's project is used to load the top-level nodes, so the walk below
        // relies on parents starting at a top-level entry.
        ArrayList<EntryDetailsNode> ret = 
                GwtSdkServiceUtil.getProjectRoots(context, parents.getFirst().getTractionId().getProject(), isDraftPreviewMode, 1);
        ArrayList<EntryDetailsNode> curChildren = ret;
        
        // Walks down the chain: each entry is looked for among the nodes loaded at the level
        // above, its children are reloaded into that node, and the search moves into them; for a
        // chain A, B, C the roots are loaded, A is expanded, B is found among A's children, and so
        // on.
        for (Entry cur:parents) {
            String curfqid = String.valueOf(cur.getTractionId().getFqid());
            ArrayList<EntryDetailsNode> nextChildren = null;
            for (EntryDetailsNode child:curChildren) {
                // Fqids are compared as strings, so the client id's fqid text must match
                // String.valueOf of the SDK long for a node to be found.
                String childfqid = child.details.getId().getFqid();
                if (curfqid.equals(childfqid)) {
                    child.children.clear();
                    // The node's old children are cleared first so the reload does not append
                    // duplicates to what getProjectRoots already put there.
                    GwtSdkServiceUtil.getChildren(jrequest, cur.getTractionId(), cur, child.children, 1);
                    nextChildren = child.children;
                }
            }
            // If an entry is not found at the current level, the walk stops and returns the tree
            // expanded only as far as it got.
            if (nextChildren == null) break;
            curChildren = nextChildren;
        }
        
        return ret;
    }

    @Override
    public ProjectDetails getProjectDetails(Project project) throws GwtTractionException {
        try {
            Context context = getContext();
            com.bralatix.sdk.Project sdkProject = 
                    context.getSdkFactory().createProject(context, project.getName());
            ((TractionSecurityManager_)context.getSecurityManager()).checkAccessX(sdkProject);
            return RpcFactory.createProjectDetails(sdkProject, context, project);
        } catch (AuthenticationException e) {
            // Access failures are not thrown: the client gets details with a localized error
            // message and no further data.
            return new ProjectDetails(project, i18n.core("gwtsdksvc_project_details_error_message_auth"), null);
        }
    }

    @Override
    public ArrayList<Project> getFavoriteProjects() throws GwtTractionException {
        Context context = getContext();
        ProjectSet set = context.getJournal().getProjects(context);
        // Favorites come from the current user's project set in the order the SDK returns them.
        com.bralatix.sdk.Project[] favorites = set.getFavorites();
        ArrayList<Project> ret = new ArrayList<Project>();
        for (com.bralatix.sdk.Project f:favorites) {
            ret.add(RpcFactory.createProject(f));
        }
        return ret;
    }

    @Override
    public ArrayList<Project> setFavoriteProjects(ArrayList<Project> projects) throws GwtTractionException {
        Context context = getContext();
        // Settings must be initialised under the "favs" name with the user's id before
        // submitSettings below can write to that same name.
        initSettings(ImmutableSet.of("favs"), ImmutableMap.of("userid", String.valueOf(context.getUser().getId())));
        // Build a comma-separated list of project ID specifications
        String idSpecList = StringUtil.join(projects.stream()
            .map(RpcFactory.gwtProject2sdkProject(context))
            .filter(com.bralatix.sdk.Project::isValid)
            .map(p -> NativeTypeConversion.intToString(p.getId()))
            .iterator(), ',');
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("favorite_projects", idSpecList);
        submitSettings("favs", map);
        
        // Return the latest version of the favorite projects
        return getFavoriteProjects();
    }

    @Override
    public Boolean setFollowing(String userIdStr, boolean following) throws GwtTractionException {
        // An id string that does not parse becomes Integer.MIN_VALUE, which is then judged by the
        // SDK's validity check below.
        int userId = NativeTypeConversion.stringToInt(userIdStr, Integer.MIN_VALUE);
        com.bralatix.sdk.User target = getContext().getSdkFactory().createUser(userId);
        if (!target.isValid()) {
            // An invalid target raises IllegalArgumentException, not GwtTractionException, and no
            // follow list changes are made.
            throw new IllegalArgumentException(
                i18n.core("gwtsdksvc_follow_error_message_invalid_userid", new String[]{userIdStr}));
        }

        try {
            FollowListChanges changes = getContext().getSdkFactory().createFollowListChanges(
                getContext(), getContext().getUser());
            changes.setFollowing(target, following);
            changes.submit();
        } catch (FollowListChangesException e) {
            // A failure that carries a user-friendly message is not rethrown; the method goes on
            // and returns the user's real following state.
            if (!e.isFriendlyMessage()) {
                Debug.logWarning(Debug.gwt, e, "Failed to modify follow list for " + getContext().getUser());
                throw GwtTractionException.wrap(e);
            }
        } catch (AuthenticationException | RuntimeException e) {
            Debug.logWarning(Debug.gwt, e, "Failed to modify follow list for " + getContext().getUser());
            throw GwtTractionException.wrap(e);
        }
        
        // Report whether the user now follows the target
        return getContext().getUser().isFollowing(target);
    }

    @Override
    public StatusChangeResult changeStatus(
            String[] targetFqidSpecs, String statusChangeActionName)
                throws GwtTractionException {
        Context context = getContext();
        // A null or empty target list returns a no-targets result instead of throwing.
        if (targetFqidSpecs == null || targetFqidSpecs.length == 0) {
            Debug.action.println("No targets specified for status change action.");
            return StatusChangeResult.noTargetsErrorResult(statusChangeActionName);
        }
        
        int targetCount = targetFqidSpecs.length;
        ArrayList<com.bralatix.gwt.traction.client.TractionId> targets = 
                new ArrayList<com.bralatix.gwt.traction.client.TractionId>(targetCount);
        ArrayList<TractionId> sdkTargets =
                new ArrayList<TractionId>(targetCount);

        for (String fqidSpec : targetFqidSpecs) {
            // Each spec is parsed to a long, with -1 when it does not parse, and resolved directly
            // through the engine's atom table.
            TractionId sdkTarget = Engine.atoms.getEntryId(NativeTypeConversion.stringToLong(fqidSpec, -1));
            // sdkTargets and targets are filled in the same order, so index i in each refers to
            // the same entry in the loop below.
            sdkTargets.add(sdkTarget);
            targets.add(new com.bralatix.gwt.traction.client.TractionId(
                fqidSpec,
                RpcFactory.createProject(sdkTarget.getProject()),
                sdkTarget.getEntry()));
        }
        
        // The result is built with all targets before the action name is checked, so even a
        // fatal-error result lists what was asked for.
        StatusChangeResult result = new StatusChangeResult(targets, statusChangeActionName);
        NewStatusChange.StatusChangeAction action =
            NewStatusChange.StatusChangeAction.fromName(statusChangeActionName);
        // An action name that is unknown sets a fatal error with the name and skips every target.
        if (action == null) {
            result.setFatalError(i18n.core("gwtsdksvc_status_change_error_message_invalid_action",
                new String[]{statusChangeActionName}));
            return result;
        } 
        
        for (int i = 0; i < targetCount; i++) {
            // Each target is tried on its own, and the helper records its outcome in the shared
            // result, so one failure does not stop the others.
            GwtSdkServiceUtil.tryToPerformRequestedAction(context, action, sdkTargets.get(i), targets.get(i), result);
        }
        
        return result;
    }
    
    @Override
    public String getOverwriteFilesMessage(String path, ArrayList<String> names) throws GwtTractionException {
        Context context = getContext();
        CJournalRequest jrequest = getAndSetDefaultJournalRequest(context);
        try {
            // Every lookup uses the all-dates request made the context default above.
            File folder = context.getJournal().getFile(path, jrequest);
            SimpleFileRequest<File> fileReq = new SimpleFileRequest<File>(context);
            // The search restricts the folder's children to non-version-controlled files whose
            // names are among those being uploaded.
            fileReq.setSearch(getOverwriteFilesSearch(names));
            
            List<String> conflicts;
            FileIterator matchingChildren = folder.getChildren(fileReq);
            // A null iterator is treated as no matching children rather than an error.
            if (matchingChildren == null) {
                conflicts = ImmutableList.of();
            } else {
                conflicts = matchingChildren.stream()
                        .map(File::getFilename)
                        .collect(Collectors.toList());
            }
            // Conflicting names are joined one per line into the localized replace-confirmation
            // message; with no conflicts the method returns null.
            if (!conflicts.isEmpty()) {
                return i18n.core("cfi_file_controls_confirmation_message_replace_existing_file",
                        new String[]{StringUtil.join(conflicts, "\n")});
            }

        } catch (Exception e) {
            // Failures are reported to the caller rather than treated as no conflicts.
            throw GwtTractionException.wrap(e);
        }
        return null;
    }

    @Override
    public ArrayList<String> getLiveContent(ArrayList<HashMap<String, String>> elements)
            throws GwtTractionException {
        ArrayList<String> contents = new ArrayList<>();
        // Output is index-aligned with the input: each element's variables map also carries the
        // template spec under the key "template".
        for (HashMap<String, String> variables : elements) {
            String result;
            try {
                result = evalSdlTemplate(variables.get("template"), variables);
            } catch (GwtTractionException e) {
                // A redirect on the exception is logged at info level, since it is likely a login
                // prompt and not a fault.
                if (e.getRedirect() == null) {
                    Debug.logWarning(Debug.gwt, e, "SdkServiceImpl.getLiveContent failed");
                } else {
                    Debug.logInfo(Debug.gwt, e, "SdkServiceImpl.getLiveContent failed (likely requires a login)");
                }
                // A GwtTractionException from any element fails the whole batch, and no partial
                // list is returned.
                throw e; // always bubble up exception
            } catch (RuntimeException e) {
                Debug.logWarning(Debug.gwt, e, "SdkServiceImpl.getLiveContent failed");
                // Runtime failures do not stop the batch; the exception message is used as that
                // element's content.
                result = e.getMessage();
            }
            // A null result, or a null exception message, becomes an empty string so every element
            // contributes a string.
            contents.add(StringUtils.defaultString(result));
        }
        return contents;
    }

    @Override
    public String evalSdlTemplate(String template, HashMap<String, String> variables) throws GwtTractionException {
        // Evaluates with no view state and no skin, leaving both choices to getSdlEvaluator.
        return evalSdlTemplate(template, variables, null, null);
    }
    
    @Override
    public String evalSdlTemplate(String template, HashMap<String, String> variables, ViewState state, String forSkin) throws GwtTractionException {
        // Maps template variable names to URL parameter names
        Map<String, String> varNames2UrlParamNames = new HashMap<String, String>();
        // "q" maps to "query" and "query" maps to null; the map is handed unchanged to
        // getSdlEvaluator together with the template variables.
        varNames2UrlParamNames.put("q", "query");
        varNames2UrlParamNames.put("query", null);

        SdlEvaluator sdlEval = GwtServiceUtil.getSdlEvaluator(this, template, variables, varNames2UrlParamNames, state, forSkin);
        // An evaluator that is not valid, such as one built from an unknown template spec, is
        // reported as a not-found error that names the template.
        if (sdlEval.isValid()) {
            return sdlEval.eval();
        } else {
            throw GwtTractionException.wrap(new GenericNotFoundMessageException("Invalid template specification: " + template));
        }
    }

    @Override
    public ResolvedUsers getResolvedUsers(ArrayList<User> users, Project project) throws GwtTractionException {
        try {
            return InvitationUtil.getResolvedUsers(getContext(), users, project);
        } catch (RuntimeException e) {
            throw GwtTractionException.wrap(e);
        }
    }
    
    @Override
    public InvitationResponse inviteUsers(InvitationRequest request) throws GwtTractionException {
        try {
            return InvitationUtil.send(getContext(), request);
        } catch (AuthenticationException | MessagingException | RuntimeException e) {
            throw GwtTractionException.wrap(e);
        }
    }

    @Override
    public final ArrayList<com.bralatix.gwt.traction.client.Principal> getMembers(Project project) throws GwtTractionException {
        Context context = getContext();
        // Auto-close the underlying SDK resource
        try (Resource fastMode = ThreadLocalData.startFastMode()) {
            // The member lookup runs inside fast mode, which is closed when the method returns.
            return GwtSdkServiceUtil.getMemberPrincipals(context, project);
        }
    }
    
    @Override
    public final ArrayList<com.bralatix.gwt.traction.client.User> setMembers(
            Project project, ArrayList<com.bralatix.gwt.traction.client.Principal> newPrincipalMembers)
            throws GwtTractionException {
        Context context = getContext();
        // Auto-close the underlying SDK resource
        try (Resource fastMode = ThreadLocalData.startFastMode()) {
            // Pull the current Project definition
            com.bralatix.sdk.Project sdkProject = GwtSdkServiceUtil.getValidAdminProject(context, project);

            // Convert the specified client principals into SDK admin
            // principals, keeping only the valid ones.
            Set<com.bralatix.sdk.admin.Principal> sdkPrincipals = new LinkedHashSet<>();
            for (com.bralatix.gwt.traction.client.Principal principal : newPrincipalMembers) {
                // Principals are rebuilt from their client encodings; invalid ones are skipped,
                // and the LinkedHashSet drops duplicates while keeping the client's order.
                com.bralatix.sdk.admin.Principal sdkPrincipal = Principal_.create(null, principal.getEncoding());
                if (sdkPrincipal.isValid()) {
                    sdkPrincipals.add(sdkPrincipal);
                }
            }

            // Inject the new set into the project we pulled
            GroupsProperty.setProjectMembers(
                    (Project_)sdkProject, sdkPrincipals, ((Context_)context).getUserContext());
            
            // Return current, resolved members
            ArrayList<com.bralatix.gwt.traction.client.User> ret = new ArrayList<>();
            // Members are read back after the update and returned as resolved users, so groups in
            // the new set show as the users they resolve to.
            sdkProject.getMembers(context).getAll()
                .stream()
                .map(RpcFactory.sdkUser2gwtUser(context))
                .forEach(ret::add);
            return ret;
        }
    }
    
    @Override
    public final ArrayList<com.bralatix.gwt.traction.client.User> getOwners(String goalFqid, boolean activeOnly) throws GwtTractionException {
        Context context = getContext();
        try {
            // Owners are read from the goal entry given by the fqid; activeOnly is passed through
            // to filter the users.
            return RpcFactory.createUsers(context, GwtSdkServiceUtil.getRoleUsers(
                context, goalFqid, "goal", Entry.StandardAuthoredUserRole.OWNER, activeOnly));
        } catch (AuthenticationException | JournalException e) {
            // Authentication and journal failures become a GwtTractionException built with the
            // original exception as its argument.
            throw new GwtTractionException(e);
        }
    }

    @Override
    public final ArrayList<com.bralatix.gwt.traction.client.User> setOwners(
            String goalFqid, ArrayList<com.bralatix.gwt.traction.client.User> newOwners)
            throws GwtTractionException {
        // Replaces the goal's "owners" user property from the id spec and returns the users the
        // helper reports.
        return GwtSdkServiceUtil.updateEntryFromValidIdSpecWithNewUsersEntryProperty(
                getContext(), goalFqid, "goal", "owners", newOwners);
    }

    @Override
    public final ArrayList<com.bralatix.gwt.traction.client.User> getMembers(String goalFqid, boolean activeOnly)
            throws GwtTractionException {
        Context context = getContext();
        try {
            // Auto-close the underlying SDK resource
            try (Resource fastMode = ThreadLocalData.startFastMode()) {
                // Same as getOwners but for the member role, and run inside fast mode.
                return RpcFactory.createUsers(context, GwtSdkServiceUtil.getRoleUsers(
                    context, goalFqid, "goal", Entry.StandardAuthoredUserRole.MEMBER, activeOnly));
            }
        } catch (AuthenticationException | JournalException e) {
            throw new GwtTractionException(e);
        }
    }

    @Override
    public final ArrayList<com.bralatix.gwt.traction.client.User> setMembers(
            String goalFqid, ArrayList<com.bralatix.gwt.traction.client.User> newMembers)
            throws GwtTractionException {
        Context context = getContext();
        // Auto-close the underlying SDK resource
        try (Resource fastMode = ThreadLocalData.startFastMode()) {
            // Updates the goal's "members" property inside fast mode, which closes when the helper
            // returns.
            return GwtSdkServiceUtil.updateEntryFromValidIdSpecWithNewUsersEntryProperty(
                    context, goalFqid, "goal", "members", newMembers);
        }
    }

    @Override
    public final ArrayList<com.bralatix.gwt.traction.client.User> getAssignees(String taskFqid, boolean activeOnly)
            throws GwtTractionException {
        Context context = getContext();
        try {
            // Assignees are read from a task entry, not a goal, using the assignee role.
            return RpcFactory.createUsers(context, GwtSdkServiceUtil.getRoleUsers(
                context, taskFqid, "task", Entry.StandardAuthoredUserRole.ASSIGNEE, activeOnly));
        } catch (AuthenticationException | JournalException e) {
            throw new GwtTractionException(e);
        }
    }

    @Override
    public final ArrayList<com.bralatix.gwt.traction.client.User> setAssignees(
            String taskFqid, ArrayList<com.bralatix.gwt.traction.client.User> newAssignees)
            throws GwtTractionException {
        // Assignees are stored in the task's "assigned" property.
        return GwtSdkServiceUtil.updateEntryFromValidIdSpecWithNewUsersEntryProperty(
                getContext(), taskFqid, "task", "assigned", newAssignees);
    }
    
    @Override
    public final Boolean checkGwtSecureId(String secureId) throws GwtTractionException {
        Context context = getContext();
        // A blank secure ID from the client is an error, not a false result.
        if (StringUtils.isBlank(secureId))  {
            throw new GwtTractionException("No secure ID was supplied.");
        }
        
        // Load the secure ID from Traction.properties and compare it
        String actualSecureId =
            SimpleProperties.loadString(context.getServer().getSettings(), "gwt_secure_id");
        // A missing server setting is also an error, so an unset ID never compares equal to
        // anything.
        if (StringUtils.isBlank(actualSecureId))  {
            throw new GwtTractionException("No secure ID has been set in Traction.properties.");
        }
        // Case-sensitive exact match between the configured and supplied IDs.
        return actualSecureId.equals(secureId);
    }

    @Override
    public void sendClientMessage(String message) throws GwtTractionException {
        // The message is relayed with a null first argument; the router decides where it goes.
        WebServer.getInstance().getMessageRouter().relayClientMessage(null, message);
    }
    
    @Override
    public ArrayList<EntryContent> getListContents(
            String listContext, ArrayList<String> fqids, ViewState state, String forSkin) 
                throws GwtTractionException {
        // The list-entry template is fixed; only the view state and skin come from the client.
        SdlEvaluator evaluator =
            GwtServiceUtil.getSdlEvaluator(this, SDL_TEMPLATE_SPEC_LIST_FEED_ENTRY_DISPLAY, null, null, state, forSkin);
        evaluator.setVariable("list-context", listContext);
        // The context is taken from the evaluator's scope, so entry lookups run under the same
        // context the template is evaluated with.
        Scope scope = evaluator.getScope();
        Context context = scope.getContext();
        CJournalRequest jrequest = GwtSdkServiceUtil.getJournalRequestForSpecificEntries(context);
        // The request is set on the scope before entries are loaded, so the template reads them
        // with the same request used to fetch them.
        scope.setCurrentJournalRequest(jrequest);
        
        ArrayList<TractionId> ids = new ArrayList<>();
        // Specs that do not resolve to a valid id are dropped, so the result can be shorter than
        // the fqids list.
        fqids.stream()
            .map(SdkServiceUtil.fqidSpec2TractionId(context))
            .filter(TractionId::isValid)
            .forEach(ids::add);
        // All entries are fetched in one call with the request built for specific entries.
        EntryIterator entries = context.getJournal().getEntries(
            ids.toArray(new TractionId[ids.size()]), jrequest);
        
        return GwtSdkServiceUtil.getEntryContent(entries, evaluator);
    }
}
