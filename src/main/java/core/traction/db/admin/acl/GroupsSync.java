/*
 * Reconciles stored traction groups with the group list carried by a "groups_data" property
 * change, either for one project or for the whole server. init() creates one GroupsSync and
 * registers its two listener fields with the project and journal event managers. Both listeners
 * hand the event to syncTractionGroups, which parses the new list, loads the existing
 * "traction:g:" groups and collects additions, membership changes and removals in a
 * PrincipalChanges before applying them together.
 */
package core.traction.db.admin.acl;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.atom.DbProject;
import core.traction.db.jpa.JpaPrincipal;
import core.traction.db.jpa.JpaProject;
import core.traction.db.manager.ProjectManager;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.manager.UserManager;
import core.traction.journal.admin.event.JournalEventManager;
import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.admin.event.PropertyChangeEvent;
import core.traction.journal.admin.event.PropertyChangeListener;
import core.traction.journal.atom.Project_;

import java.util.List;

import tsi.sdk.props.GroupProperty;
import tsi.sdk.props.GroupsProperty;

/**
 * Utility for syncing group data.
 * 
 */
public final class GroupsSync {
	
	public static final void init()
	{
		// The instance exists only to supply the two listener objects held in its fields.
		GroupsSync sync = new GroupsSync();
		
		((ProjectEventManager)DbEngine.getCurrentDbJournalInfo().admin().getProjectManager().events())
					.addPropertyChangeListener("groups_data", sync.project);
		
		((JournalEventManager)DbEngine.getCurrentDbJournalInfo().admin().getJournalManager().events())
					.addPropertyChangeListener("groups_data", sync.journal);
	}

	public ProjectGroupsSync project = new ProjectGroupsSync();
	public JournalGroupsSync journal = new JournalGroupsSync();
	
	public static final class ProjectGroupsSync implements PropertyChangeListener<RepositoryManager,DbProject>
	{
		@Override
		public void propertyChanged(DbProject project, PropertyChangeEvent<RepositoryManager> e)
		{
			// Events for any other property name are ignored.
			if("groups_data".equals(e.getName()))
			{
				Debug.setup.println("Synching project groups for ",project.getName(),"...");
				
				RepositoryManager rm = e.getDbManager();
					
				// The DbProject serves twice: its stored JPA row is fetched as the target, and it
				// is passed on as the Project_ so the parsed groups get its id.
				syncTractionGroups(rm,e,DbEngine.getRepositoryQueryManager().getProjectManager().getProject(project),project);
				
				Debug.setup.println("Done synching project groups for ",project.getName());
			}
		}
	}
	
	public static final class JournalGroupsSync implements PropertyChangeListener<RepositoryManager,DbJournalInfo>
	{
		@Override
		public void propertyChanged(DbJournalInfo ji, PropertyChangeEvent<RepositoryManager> e)
		{
			if("groups_data".equals(e.getName()))
			{
				Debug.setup.println("Syncing server groups...");
				
				RepositoryManager rm = e.getDbManager();
				
				ProjectManager projman = rm.getProjectManager();
				
				// Server-level groups are stored under the global project, and the null project
				// leaves the parsed group property unscoped.
				syncTractionGroups(rm,e,projman.getGlobalProject(), null);
				
				Debug.setup.println("Done synching server groups");
			}
		}
	}
	
	//---------------------------------------------------------------------
	//
	//---------------------------------------------------------------------

	/**
	 * Sync traction groups - checking for new groups, removed
	 * groups, and membership changes.
	 * 
	 * @param rm
	 * @param e
	 * @param jpaProject
	 * @param project
	 */
	private static final void syncTractionGroups(RepositoryManager rm, PropertyChangeEvent<RepositoryManager> e, JpaProject jpaProject, Project_ project)
	{
		// The merged instance replaces the argument so the queries and new group rows below use
		// it.
		jpaProject = rm.mergeObject(jpaProject);
		
		GroupsProperty groupsProp = getGroups(e, project);
		List<GroupProperty> groups = groupsProp.getGroups();
		UserManager um = rm.getUserManager();
		
		// Only principals with this prefix count as existing, which matches the only encodings
		// GROUP_SYNC mode lets isDueForUpdate accept.
		List<JpaPrincipal> exists = um.getProjectGroups(jpaProject,"traction:g:");
		
		if(Debug.setup.enabled())
		{
			dumpGroups(exists);
		}
		
		// Removals and updates wait for apply(), but groups missing from the existing list are
		// stored and flushed immediately by createPrincipal during the sync.
		PrincipalChanges changes = new PrincipalChanges(rm,PrincipalChanges.Mode.GROUP_SYNC);
		PrincipalSync.syncTractionGroups(groups, exists, jpaProject, changes);
		changes.apply();
	}
	
	/**
	 * Get a GroupsProperty containing server or project level groups from the
	 * event data.
	 * 
	 * @param e
	 * @param project
	 * @return
	 */
	private static final GroupsProperty getGroups(PropertyChangeEvent<RepositoryManager> e, Project_ project)
	{
		GroupsProperty groups = new GroupsProperty();

		// For a project the id and project selector are set before loading, so the parsed groups
		// are tied to that project.
		if(project != null)
		{
			groups.setShowProjectSelector(true);
			groups.setProjectId(project.getId());
		}

		// The raw event value becomes the single "data" property that loadInstance reads the group
		// list from.
		groups.loadInstance(SimpleProperties.asGetProperty(ImmutableMap.of("data",e.getValue())));
		
		return groups;
	}
	
	private static final void dumpGroups(List<JpaPrincipal> exists)
	{
		final String sep = "------------------------------";
		
		Debug.setup.println("Existing Groups");
		Debug.setup.println("--------------------------------------------------");
		
		for(JpaPrincipal exist : exists)
		{
			Debug.setup.println(exist);
			Debug.setup.println(sep);
		}
	}
}
