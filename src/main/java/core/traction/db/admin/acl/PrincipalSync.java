package core.traction.db.admin.acl;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.atom.DbProject;
import core.traction.db.jpa.JpaParentChild;
import core.traction.db.jpa.JpaPrincipal;
import core.traction.db.jpa.JpaProject;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import tsi.sdk.admin.principal.Everyone;
import tsi.sdk.admin.principal.Principal_;
import tsi.sdk.admin.principal.TractionGroup;
import tsi.sdk.props.GroupProperty;

/**
 * <p> Class with capabilities for syncing state between Principals stored for
 *     objects in the DB and those in the repository.  The most important
 *     parts are:</p>
 *     
 *     <ul>
 *     <li>syncing traction groups, including checking for modified membership
 *         and stale groups;</li>
 *     <li>creating principals for new members and groups.</li>
 *     </ul>
 *     
 * <p> Changes are collected in a PrincipalChanges object and applied
 *     later.</p>
 *
 */
public final class PrincipalSync
{
	/**
	 * Synchronize a principal and its group membership with entries from the server.
	 * 
	 * @param principal
	 * @param jpaPrincipal
	 * @param changes
	 */
	public static final JpaPrincipal sync(Principal principal, JpaPrincipal jpaPrincipal, PrincipalChanges changes)
	{
		// are we pulling the principal up-to-date, or re-fetching / updating
		// the principal metadata?
		boolean isDueForUpdate = changes.isDueForUpdate(principal);
		boolean needsUpdate = false;
		
		// With no row given, pending additions are checked before the database, so a principal
		// queued earlier in this batch is reused.
		if(jpaPrincipal == null)
		{
			jpaPrincipal = changes.getPrincipal(principal.getEncoding());
		}
		
		if(jpaPrincipal == null)
		{
			jpaPrincipal = createPrincipal(principal, changes);
			// A new principal's members are always synced, whatever the mode would allow.
			isDueForUpdate = true;	// force a metadata update on creation...
		}
		else if(isDueForUpdate)
		{			
			String curname = jpaPrincipal.getName();
			String newname = principal.getLocalName();
			// Assumes getLocalName() is not null; a null would throw here.
			if(!newname.equals(curname))
			{
				jpaPrincipal.setName(newname);
				needsUpdate = true;
			}
		}
		Debug.setup.println("sync: ", principal.getDisplayName(), " (",principal.getEncoding(), ")",
							isDueForUpdate ? " [update]" : " [ok]");

		// Members are only walked when this principal is due, and a principal already queued is
		// never due. This stops repeated walks and endless recursion through nested groups.
		if(isDueForUpdate)
		{
			syncGroupMembers(principal, jpaPrincipal, changes);
		}
		
		if(needsUpdate)
		{
			changes.update(jpaPrincipal);
		}

		return jpaPrincipal;
	}

	/**
	 * Synchronize principal group membership with entries from the server.
	 * 
	 * @param principal
	 * @param group
	 * @param changes
	 */
	public static final void syncGroupMembers(Principal principal, JpaPrincipal group, PrincipalChanges changes)
	{
		boolean needsUpdate = false;
		
		// Process child groups
		if(principal.isGroup() && !(principal instanceof Everyone))
		{
			Principal_ tractionPrincipal = (Principal_)principal;
			Set<Principal> members = tractionPrincipal.getAvailableMembersInternal();
			
			// Starts with all current children. Each server member found is taken out, so only
			// stale memberships are left at the end.
			HashMap<String,JpaParentChild> existmap = new HashMap<String,JpaParentChild>();

			List<JpaParentChild> children = group.getChildren();
			if(children != null)
			{
				for(JpaParentChild child : children)
				{
					JpaPrincipal childPrincipal = (JpaPrincipal)child.getChild();
					existmap.put(childPrincipal.getEncoding(), child);
				}
			}

			if(members != null)
			{
				for(Principal member : members)
				{
					// look for match
					String encoding = member.getEncoding();
					JpaParentChild match = existmap.get(encoding);
					if(match != null)
					{
						existmap.remove(encoding);
						// matching member found in list - sync membership
						JpaPrincipal jpaMember = (JpaPrincipal)match.getChild();
						// Recursion syncs nested principals; changes.isDueForUpdate stops
						// principals already handled in this batch.
						sync(member, jpaMember, changes);
					}
					else
					{
						// member was not already a member of the group - add
						JpaPrincipal jpaMember = sync(member, null, changes);
						group.addMember(jpaMember);
						needsUpdate = true;
					}
				}
			}
			
			// ones left in the map were no longer found in the server's list -
			// remove.
			for(JpaParentChild remove : existmap.values())
			{
				// The membership row is queued for deletion, and it is also taken out of the
				// in-memory group so the later update does not write it back.
				changes.removeChild(remove);
				group.removeChild(remove);
				needsUpdate = true;
			}
		}
		
		if(needsUpdate)
		{
			changes.update(group);
		}
	}
	
	/**
	 * Create a new principal from a Traction Lib Principal.
	 * 
	 * @param principal
	 * @return
	 */
	private static final JpaPrincipal createPrincipal(Principal principal, PrincipalChanges changes)
	{
		// For a TractionGroup, the name passed here is replaced by the local name below.
		JpaPrincipal ret = new JpaPrincipal(principal.getName(), principal.isGroup() ? 'G' : 'U');
		ret.setEncoding(principal.getEncoding());

		if(principal instanceof TractionGroup)
		{
			// Assumes any containing project is a DbProject; a null project means the group
			// belongs to the global project.
			DbProject project = (DbProject)principal.getContainingProject();
			JpaProject jpaProject;
			if(project != null)
			{
				jpaProject = changes.rm.getProjectManager().getProject(project);
			}
			else
			{
				jpaProject = changes.rm.getProjectManager().getGlobalProject();
			}
			ret.setProject(jpaProject);
			ret.setName(principal.getLocalName());
		}

		changes.add(ret);
		// The principal is stored and flushed right away, even though apply() merges and stores it
		// again. This lets later lookups and membership links in the same batch refer to a row
		// that exists.
		changes.rm.storeObject(ret);
		
		changes.rm.flush();
		
		return ret;
	}
	
	//---------------------------------------------------------------------
	//
	//---------------------------------------------------------------------

	/**
	 * Sync traction groups with existing groups.  Types of changes include:
	 * 
	 * <ul>
	 * <li>new groups</li>
	 * <li>membership changes of existing groups</li>
	 * <li>existing groups that no longer exist</li>
	 * </ul>
	 * 
	 * @param groups the groups
	 * @param exists existing groups
	 * @param jpaProject the project containing these groups
	 * @param changes collected principal changes
	 */
	public static final void syncTractionGroups(List<GroupProperty> groups, List<JpaPrincipal> exists,
													 JpaProject jpaProject, PrincipalChanges changes)
	{
		// Groups must all exist before membership is synced, so a group that contains another new
		// group can link to it.
		jpaProject = changes.rm.mergeObject(jpaProject);
		
		// creating groups first is important, because this allows us to sync
		// their membership safely.
		createNewGroups(groups, jpaProject, exists, changes);
		
		for(GroupProperty group : groups)
		{
			Principal groupPrincipal = group.getPrincipal();
			// Must not be null here, because createNewGroups has already created or queued every
			// listed group.
			JpaPrincipal jpaGroup = getExistingGroup(groupPrincipal, exists, changes);
			syncGroupMembers(groupPrincipal, jpaGroup, changes);
		}
		
		// remove groups that no longer exist
		for(JpaPrincipal exist : exists)
		{
			boolean foundMatch = false;
			for(GroupProperty group : groups)
			{
				if(group.getPrincipal().getEncoding().equals(exist.getEncoding()))
				{
					foundMatch = true;
					break;
				}
			}
			if(!foundMatch)
			{
				changes.remove(exist);
			}
		}
	}
	
	private static final void createNewGroups(List<GroupProperty> groups, JpaProject jpaProject, List<JpaPrincipal> exists, PrincipalChanges changes)
	{
		for(GroupProperty group : groups)
		{
			Principal groupPrincipal = group.getPrincipal();
			JpaPrincipal jpaGroup = getExistingGroup(groupPrincipal, exists, changes);
			
			if(jpaGroup == null)
			{
				jpaGroup = createPrincipal(groupPrincipal, changes);
				Debug.setup.println("sync: ", groupPrincipal.getDisplayName(), " (",groupPrincipal.getEncoding(), ") [new]");
			}
		}
	}
	
	/**
	 * Checks the given existing list first, then pending additions and the database when changes
	 * is not null.
	 */
	private static final JpaPrincipal getExistingGroup(Principal group, List<JpaPrincipal> exists, PrincipalChanges changes)
	{
		String encoding = group.getEncoding();
		
		for(JpaPrincipal exist : exists)
		{
			if(encoding.equals(exist.getEncoding()))
			{
				return exist;
			}
		}
		
		if(changes != null)
		{
			return changes.getPrincipal(encoding);
		}
		else
		{
			return null;
		}
	}
}
