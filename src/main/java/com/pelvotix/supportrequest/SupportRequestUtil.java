package com.pelvotix.supportrequest;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.InvalidSearchException;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.SearchExpression;
import com.bralatix.sdk.User;
import com.bralatix.sdk.iter.EntryIterator;
import com.bralatix.sdk.iter.GenericTractionIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.GenericFilterProvider;

import tsi.sdk.settings.GroupSelect;

/**
 * Static helpers shared by the form, tags, notifier and tool; the class is final with a private
 * constructor, so it is never instantiated.
 */
public final class SupportRequestUtil {

	private static final String PROP_NAME_SUPPORT_REQUEST_ENABLED = "pelvotix_supportrequest_enabled";
	private static final String PROP_NAME_DEFAULT_ASSIGNED_USERID = "pelvotix_supportrequest_default_assigned_userid";
	private static final String PROP_NAME_SUPER_USER_GROUP = "pelvotix_supportrequest_superuser_group";
	
	private SupportRequestUtil() { }
	
	/*
	 * Returns true if user is a member of the support request super user group.
	 */
	public final static boolean isSuperUser(Context context) {
		return GroupSelect.userIsMemberOfJournalSettingValueGroup(context, PROP_NAME_SUPER_USER_GROUP);
	}

	/*
	 * Returns the default assignee configured in the given project's
	 * settings, or null if none is set or the user is not valid.
	 */
	public final static User getDefaultAssignee(Context context, Project homeProj) {
		User ret = null;
		
		// A missing setting loads as -1, and only ids above zero are looked up, so zero and
		// negative ids both mean "no default assignee".
		int defAssignUserId = SimpleProperties.loadInt(homeProj.getSettings(), PROP_NAME_DEFAULT_ASSIGNED_USERID, -1);

		if (defAssignUserId > 0) {
			User un = context.getSdkFactory().createUser(defAssignUserId);

			if (un.isValid()) {
				ret = un;
			}
		}
		
		return ret;
	}
	
	/*
	 * Returns the project configured as our "home project" in the journal
	 * properties.
	 * 
	 * This method will return null if we're unable to find the project. 
	 */
	public final static Project getHomeProject(Context context) {
		int projId = SimpleProperties.loadInt(
			context.getJournal().getJournalProperties(), "pelvotix_supportrequest_home_projid", -1	
		);
		// The -1 default is still passed to createProject, and the isValid check below is what
		// turns that into a null return.
		Project proj = context.getSdkFactory().createProject(projId);
		
		return proj.isValid() ? proj : null;
	}
	
	/*
	 * Returns true if support requests are enabled in the specified project's settings.
	 */
	public static final boolean isSupportRequestProject(Context context, Project proj) {
		if (!SimpleProperties.loadBoolean(proj.getSettings(), PROP_NAME_SUPPORT_REQUEST_ENABLED, false)) {
			return false;
		}
		
		return true;
	}
	
	/*
	 * If the only project in the user's current journal request is a support request project, return it.
	 * Otherwise return the passed project.
	 */
	private final static Project getOnlyJournalRequestSupportRequestProject(Context context, Project targetProject) {
		// getOnlyProject is null unless the request is scoped to a single project, which sends
		// every multi-project request to the fallback.
		Project jreqProj = context.getDefaultJournalRequest().getOnlyProject();

		if (jreqProj != null) {
			// Check if the project is a support request project 
			if (!isSupportRequestProject(context, jreqProj)) {
				return targetProject;
			}
			
			// The user must be able to author and reclassify in it
			if (!context.getSecurityManager().checkAuthorQ(jreqProj) || !context.getSecurityManager().checkReclassifyQ(jreqProj)) {
				return targetProject;
			}
		} else {
			return targetProject;
		}
		
		return jreqProj;
	}
	
	/*
	 * Returns the first suitable space to create a support request in, or null.
	 */
	public final static Project getPostProject(Context context) {
		// Super users skip the search over postable spaces and fall back to the home project, even
		// where they could not post there.
		if (isSuperUser(context)) {
			return getOnlyJournalRequestSupportRequestProject(context,getHomeProject(context)); 
		}

		Project candidate = null;
		
		Project homeProj = getHomeProject(context);

		// Check Journal Request
		candidate = getOnlyJournalRequestSupportRequestProject(context,null);
		// The home project is set aside here so it only wins through the pairing rule below.
		if (candidate != null && !candidate.equals(homeProj)) {
			return candidate;
		}

		// Support request spaces that include home project?
		// Chance to optimize this by query for spaces that include home project
		// instead of giving up if there are multiple spaces...
		ProjectIterator location = getAuthorSupportRequest(context);
		if (!location.hasNext()) {
			return null;
		}
		candidate = location.nextProject();
		if (!location.hasNext()) {
			return candidate;
		}
		Project projOne = candidate;
		candidate = location.nextProject();
		// Three or more matches are treated as ambiguous and give null.
		if (location.hasNext()) {
			return null;
		}
		// Now we have two projects or home project and one other one...
		Project projTwo = candidate;
		// With exactly two matches the one that is not the home project is chosen, e.g. [home, X]
		// gives X; two non-home spaces give null.
		if (projTwo.equals(homeProj)) {
			return projOne;
		} else if (projOne.equals(homeProj)) {
			return projTwo;
		}
		
		return null;
	}
	
	/*
	 * Return the "Help Desk" goal for a given support request project
	 */
	public final static Entry getSupportRequestGoal(Context context, Project proj) {
		try {
		    // The default request is copied so the search settings below do not change the user's
		    // current request.
		    JournalRequest jrequest = context.getDefaultJournalRequest().copy();
	
		    SearchExpression exp = context.getSdkFactory().createInfixExpression("i(n(0) and c('Help Desk'))",2,proj); 
		    jrequest.setSearch(exp);
		    jrequest.setSearchActive(true);
		    jrequest.setVolume('t');
		    // Only one result is wanted, so the first goal in sort order 1 is returned.
		    jrequest.setMaxResults(1);
		    jrequest.setSortOrder(1);
		    // The author filters are turned off and only "goal" entries are kept, so the goal is
		    // found whoever wrote it.
		    jrequest.setFilters(new GenericFilterProvider(context) {
				
				@Override
				protected String getAuthorFilterTypeName() { return null; }
				
				@Override
				protected String getAuthorIdsSpec() { return null; }
				
				@Override
				protected final EntryTypeFilterProvider getEntryTypeFilterProvider() {
					return new SpecificTypesEntryFilterProvider("goal");
				}
			});
		    
		    EntryIterator entries = context.getJournal().getEntries(jrequest);
		    
		    return entries.hasNext() ? entries.nextEntry() : null;
		} catch (InvalidSearchException e) {
		    Debug.logError(e, "Unable to create search expression to search for help desk project");
		}
	
		return null;
	}
	
	/*
	 * Return the support request spaces that the current user can post to and reclassify in.
	 */
	public final static ProjectIterator getAuthorSupportRequest(Context context) {
		return new AuthorSupportRequestProjectIterator(context);
	}
	
	/**
	 * Lazy filter over postable spaces; next always holds the value to return next, and null means
	 * the iterator is exhausted.
	 */
	private final static class AuthorSupportRequestProjectIterator extends  GenericTractionIterator<Project> implements ProjectIterator {
		private final Context context;
		private final ProjectIterator author;
		private Project next;
		
		private AuthorSupportRequestProjectIterator(Context context) {
			this.context = context;
			this.author = context.getProjects().getAuthorIterator();
			// Fetching ahead here lets hasNext answer without touching the underlying iterator.
			findNext();
		}
		
		private final void findNext() {
			this.next = getNextSupportRequestProject();
		}
		
		private final Project getNextSupportRequestProject() {
			while (author.hasNext()) {
				Project candidate = author.next();
				// Any postable project can match, but only when it has support requests turned
				// on.
				if (isSupportRequestProject(context, candidate)) {
					if (!context.getSecurityManager().checkReclassifyQ(candidate)) {
						continue;
					}
					return candidate;
				}
			}
			return null;
		}

		@Override
		public final void reset() {
			// The underlying iterator has to be reset before the look-ahead is refilled, or the
			// old value would carry over.
			this.author.reset();
			findNext();
		}

		@Override
		public final ProjectIterator copy() {
			// The copy is built from the context and starts again from the first match, not from
			// this iterator's position.
			return new AuthorSupportRequestProjectIterator(this.context);
		}

		@Override
		public final boolean hasNext() {
			return this.next == null ? false : true;
		}

		@Override
		public final Project next() { return nextProject(); }

		@Override
	    public final Project nextProject() {
	        if (hasNext()) {
	        	Project ret = this.next;
	            findNext();
	            return ret;
	        }
	        return null;
	    }
	}
}
