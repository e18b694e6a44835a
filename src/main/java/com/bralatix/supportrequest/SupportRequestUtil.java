/*
 * Static helpers that choose which projects and technical support goal a support-request form may
 * use, driven by journal settings read through ServerAdmin on every call. A project is allowed
 * when the user can read, author and reclassify in it and its id is not in the disallowed list.
 * Goals are found by an infix search limited to goal entries, then filtered to those whose label
 * the user may reclassify. getDefaultProjectAndGoal walks a fixed order of fallbacks and fills in
 * a goal only when exactly one candidate exists. Members of the configured group get a preferred
 * project list first and no single-project shortcut.
 */
package com.bralatix.supportrequest;

import com.google.common.collect.ImmutableSet;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryOutOfRangeException;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.TractionSecurityManager;
import com.bralatix.sdk.User;
import com.bralatix.sdk.form.StandardDateRange;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.FilteringEntryIterator;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.Engine;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import tsi.admin.ServerAdmin;
import tsi.sdk.settings.GroupSelect;

public final class SupportRequestUtil {

	/**
	 * Parsed by createInfixExpression in getJournalRequestForTechnicalSupportGoalSearch; a parse
	 * failure becomes ConfigurationException.
	 */
	private static final String TECHNICAL_SUPPORT_GOAL_ENTRIES_SEARCH_EXPRESSION_STR = "i(n(0) and (c(Technical Support) or c(TeamPage Support)))";
	/**
	 * Journal property names: the project lists hold comma-separated integer ids, while default
	 * project and assignee hold one integer id, read with -1 when unset.
	 */
	private static final String JOURNAL_PROP_NAME_DEFAULT_ASSIGNED_USER_ID = "supportrequest_default_assigned";
	private static final String JOURNAL_PROP_NAME_DISALLOWED_PROJECTS = "supportrequest_disallowed_projects";
	private static final String JOURNAL_PROP_NAME_COMMON_PROJECTS = "supportrequest_common_projects";
	private static final String JOURNAL_PROP_NAME_FIRST_SUPERUSER_PROJECTS = "supportrequest_first_superuser_projects";
	private static final String JOURNAL_PROP_NAME_DEFAULT_PROJECT = "supportrequest_default_project";
	private static final String JOURNAL_PROP_NAME_NORMAL_TASK_FORM_ALLOWED_GROUP =  "supportrequest_normal_task_form_allowed_group";
	
	private SupportRequestUtil() {}

	private static final GetProperty journalProps() {
		return ServerAdmin.getJournalInfo().getJournalProperties();
	}
	
	/**
	 * Reads the setting anew on each call, trims it and splits on commas into Integer ids; an
	 * unset setting gives an empty set, and the HashSet collapses duplicates, so "3,7,3" yields
	 * {3, 7}.
	 */
	private static final Set<Integer> getProjectIdsFromJournalSetting(final String propName) {
		final Set<Integer> data = new HashSet<Integer>();
		final String idsStr = SimpleProperties.loadString(journalProps(), propName, "").trim().toLowerCase();
		NativeTypeConversion.stringToList(idsStr, data, false, NativeTypeConversion.STRING2INTEGER, ",");
		return data;
	}
	
	private static final Set<Integer> getDisallowedProjectIds() {
		return getProjectIdsFromJournalSetting(JOURNAL_PROP_NAME_DISALLOWED_PROJECTS);
	}

	private static final Set<Integer> getCommonProjectIds() {
		return getProjectIdsFromJournalSetting(JOURNAL_PROP_NAME_COMMON_PROJECTS);
	}

	private static final Set<Integer> getSuperUserFirstProjectIds() {
		return getProjectIdsFromJournalSetting(JOURNAL_PROP_NAME_FIRST_SUPERUSER_PROJECTS);
	}

	private static final int getDefaultProjectId() {
		return SimpleProperties.loadInt(ServerAdmin.getJournalInfo().getJournalProperties(), JOURNAL_PROP_NAME_DEFAULT_PROJECT, -1);
	}
	
	/**
	 * Membership in the group named by the normal-task-form-allowed setting; such users get the
	 * superuser-first projects in getAllowedProjects and never the single-project default in
	 * getOnlyAllowedProject.
	 */
	public static final boolean isSuperUser(final Context context) {
		return GroupSelect.userIsMemberOfJournalSettingValueGroup(context, JOURNAL_PROP_NAME_NORMAL_TASK_FORM_ALLOWED_GROUP);
	}
	
	/**
	 * Result of default selection; either field may be null, and both are null when no allowed
	 * project was found.
	 */
	public static class DefaultProjectAndGoal {
		public final Project project;
		public final TractionId goalId;
		private DefaultProjectAndGoal(final Project project, final TractionId goalId) {
			this.project = project;
			this.goalId = goalId;
		}
	}

	/**
	 * Preferred ids for group members are turned into projects and checked like any other; a later
	 * project equal to one already added keeps its first position.
	 */
	public static final Iterable<Project> getAllowedProjects(final Context context) {
		final Set<Project> ret = new LinkedHashSet<Project>(); // keeps insertion order: superuser-first projects, then the rest
		final Set<Project> allAuthor = new LinkedHashSet<Project>(context.getProjects().getAuthor());
		if (isSuperUser(context)) {
			for (final int pid : getSuperUserFirstProjectIds()) {
				final Project p = context.getSdkFactory().createProject(pid);
				if (isAllowedProject(context, p)) {
					ret.add(p);
				}
			}
		}
		for (final Project p : allAuthor) {
			if (isAllowedProject(context, p)) {
				ret.add(p);
			}
		}
		return ret;
	}
	
	/**
	 * Tries in order the caller's selected project, the default request's only project, the single
	 * allowed non-common project, then the configured default project; the first that passes
	 * isAllowedProject wins. A non-null goal id is kept as given, otherwise the goal is looked up
	 * for the chosen project.
	 */
	public static final DefaultProjectAndGoal getDefaultProjectAndGoal(final Context context, final Project currentlySelectedProject, final TractionId currentlySelectedGoalId) {
		if ((currentlySelectedProject != null) && isAllowedProject(context, currentlySelectedProject)) {
			return createDefaultProjectAndGoal(context, currentlySelectedProject, currentlySelectedGoalId);
		}
		final Project onlyProject = context.getDefaultJournalRequest().getOnlyProject();
		if ((onlyProject != null) && isAllowedProject(context, onlyProject)) {
			return createDefaultProjectAndGoal(context, onlyProject, currentlySelectedGoalId);
		}
		final Project onlyAllowed = getOnlyAllowedProject(context);
		if (onlyAllowed != null) {
			return createDefaultProjectAndGoal(context, onlyAllowed, currentlySelectedGoalId);
		}
		// Reached only when no earlier candidate applied; the configured id goes through the same
		// permission and disallow checks.
		final Project defaultProject = context.getSdkFactory().createProject(getDefaultProjectId());
		if (isAllowedProject(context, defaultProject)) {
			return createDefaultProjectAndGoal(context, defaultProject, currentlySelectedGoalId);
		}
		return new DefaultProjectAndGoal(null, null);
	}
	
	/**
	 * Unlike the other overload, uses the given project without any allowed check and always
	 * searches for its goal.
	 */
	public static final DefaultProjectAndGoal getDefaultProjectAndGoal(final Context context, final Project project) {
		return new DefaultProjectAndGoal(project, getTechnicalSupportGoalId(context, project));
	}

	private static final DefaultProjectAndGoal createDefaultProjectAndGoal(final Context context, final Project project, TractionId goalId) {
		if (goalId == null) {
			goalId = getTechnicalSupportGoalId(context, project);
		}
		return new DefaultProjectAndGoal(project, goalId);
	}
	
	/**
	 * Returns the single allowed author project not in the common list, or null when there is none
	 * or more than one, or when the user is in the configured group. Example: allowed projects 4
	 * and 9 with common {9} give 4; an extra allowed 12 gives null.
	 */
	private static final Project getOnlyAllowedProject(final Context context) {
		if (isSuperUser(context)) {
			return null;
		}
		final Set<Integer> common = getCommonProjectIds();
		Project onlyAllowed = null;
		for (final Project project : context.getProjects().getAuthor()) {
			if (isAllowedProject(context, project) && (!common.contains(project.getId()))) {
				if (onlyAllowed != null) {
					return null;
				}
				onlyAllowed = project;
			}
		}
		return onlyAllowed;
	}

	public static final boolean isAllowedProject(final Context context, final Project project) {
		// Permissions are checked first; the disallowed list is re-read from journal settings on
		// every call, including each pass of the loops above.
		if (!hasRequiredPermissions(context.getSecurityManager(), project)) { 
			return false;
		}
		if (getDisallowedProjectIds().contains(project.getId())) {
			return false;
		}
		return true;
	}
	
	/**
	 * The entry's custom type is checked through Engine.meta before any permission check, and an
	 * out-of-range id returns false rather than propagating.
	 */
	public static final boolean isAllowedTechnicalSupportGoal(final Context context, final TractionId goalId) {
		try {
			if (!"goal".equals(Engine.meta.getEntryInfo(goalId.getFqid()).getCustomEntryType())) {
				return false; // not a goal, this can't be a technical support goal
			}
		} catch (final EntryOutOfRangeException e) {
			return false; // this ID is so invalid it's not even a valid ID, so obviously it's not an allowed goal
		}
		final TractionSecurityManager security = context.getSecurityManager();
		if (hasRequiredPermissions(security, goalId)) {
			return true;
		}
		return false;
	}
	
	private static final boolean hasRequiredPermissions(final TractionSecurityManager security, final Project project) {
		// Read, author and reclassify must all be granted on the project.
		if (security.checkReadQ(project) && security.checkAuthorQ(project) && security.checkReclassifyQ(project)) {
			return true;
		}
		return false;
	}
	
	private static final boolean hasRequiredPermissions(final TractionSecurityManager security, final TractionId goalId) {
		// the user must be able to read the goal and reclassify to its label
		if (security.checkReadQ(goalId) && security.checkReclassifyQ(goalId.getLabelName())) {
			return true;
		}
		return false;
	}

	public static final EntryIterator getTechnicalSupportEntriesForForm(final Context context) {
		return getTechnicalSupportEntriesForForm(context, null);
	}
	
	/**
	 * Applied after the search, it keeps only goals whose label the current user may reclassify.
	 */
	private static final class AllowedGoalEntryFilter implements Predicate<Entry> {
		private final TractionSecurityManager security;
		private AllowedGoalEntryFilter(final TractionSecurityManager security) {
			this.security = security;
		}
		@Override
		public final boolean test(final Entry goal) {
			if (security.checkReclassifyQ(goal.getTractionId().getLabelName())) {
				return true;
			}
			return false;
		}
	}
	
	/**
	 * A null project searches every project; results pass through AllowedGoalEntryFilter before
	 * the caller sees them.
	 */
	public static final EntryIterator getTechnicalSupportEntriesForForm(final Context context, final Project project) {
		return new FilteringEntryIterator(context.getJournal().getEntries(getJournalRequestForTechnicalSupportGoalSearch(context, project)), new AllowedGoalEntryFilter(context.getSecurityManager()));
	}

	public static final TractionId getTechnicalSupportGoalId(final Context context, final Project project) {
		// returns the goal id only if exactly one allowed Technical Support goal is found, otherwise null
		final EntryIterator e = getTechnicalSupportEntriesForForm(context, project);
		TractionId onlyId = null;
		// The loop stops as soon as a second entry appears, so at most two entries are read from
		// the iterator.
		while (e.hasNext()) {
			if (onlyId != null) {
				return null; // more than one, can't assume
			}
			onlyId = e.next().getTractionId();
		}
		return onlyId;
	}

	/**
	 * Starts from copy() of the context's default request, then sets project scope, a
	 * StandardDateRange built from today's date and 15, the parsed search, and a restriction to
	 * goal index entries.
	 */
	private static final JournalRequest getJournalRequestForTechnicalSupportGoalSearch(final Context context, final Project project) {
		final JournalRequest jrequest = context.getDefaultJournalRequest().copy();
		if (project == null) {
			jrequest.setProjects(null); // search all projects
		} else {
			jrequest.setProject(project);
		}
		jrequest.setFocusRange(new StandardDateRange(context.getTodaysDate(), 15));
		try {
			final SearchExpression exp = context.getSdkFactory().createInfixExpression(TECHNICAL_SUPPORT_GOAL_ENTRIES_SEARCH_EXPRESSION_STR, 2, project);
			jrequest.setSearch(exp);
			jrequest.setSearchActive(true);
		} catch (final InvalidSearchException e) {
			throw new ConfigurationException(e);
		}
		jrequest.setRequestedIndexEntryTypeNames(ImmutableSet.of("goal"));
		return jrequest;
	}

	/**
	 * Returns the user from the default-assigned setting only when it is a named, active account,
	 * otherwise null.
	 */
	public static final User getDefaultAssignee(final Context context) {
		final User assignee = context.getSdkFactory().createUser(SimpleProperties.loadInt(journalProps(), JOURNAL_PROP_NAME_DEFAULT_ASSIGNED_USER_ID, -1));
		if (assignee.isNamedAccount() && assignee.isActive()) {
			return assignee;
		}
		return null;
	}

}
