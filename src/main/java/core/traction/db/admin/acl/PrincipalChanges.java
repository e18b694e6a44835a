package core.traction.db.admin.acl;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.jpa.JpaParentChild;
import core.traction.db.jpa.JpaPrincipal;
import core.traction.db.listener.RefreshUserPrincipals;
import core.traction.db.listener.UpdateEveryoneGroup;
import core.traction.db.manager.RepositoryManager;
import core.traction.db.manager.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A utility that collects modifications to the principal collection and applies
 * them all at once.
 * 
 */
public class PrincipalChanges
{
	/**
	 * Mode controls which existing principals isDueForUpdate allows to be refreshed during one
	 * batch.
	 */
	public static enum Mode
	{
		GROUP_SYNC, ACL_SYNC, EVERYONE_GROUP_UPDATE, PRINCIPAL_CACHE;
	}
	
	protected RepositoryManager rm;
	protected UserManager um;
	protected Mode mode;
	
	public JpaPrincipal everyone;
	public JpaPrincipal visitor;
	
	/**
	 * Added and updated entries are keyed by encoding, so queueing the same principal twice keeps
	 * only the last object.
	 */
	public HashMap<String,JpaPrincipal> added = new HashMap<String,JpaPrincipal>();
	public HashMap<String,JpaPrincipal> updated = new HashMap<String,JpaPrincipal>();
	public ArrayList<JpaPrincipal> removed = new ArrayList<JpaPrincipal>();
	public ArrayList<JpaParentChild> removedChildren = new ArrayList<JpaParentChild>();
	
	
	public PrincipalChanges(RepositoryManager rm, Mode mode)
	{
		this.rm = rm;
		this.um = rm.getUserManager();
		this.mode = mode;
	}

	public boolean isDueForUpdate(Principal principal)
	{
		return isDueForUpdate(principal.getEncoding());
	}
	
	public boolean isDueForUpdate(JpaPrincipal principal)
	{
		return isDueForUpdate(principal.getEncoding());
	}
	
	/**
	 * Returns false for anything already queued, so each principal is refreshed at most once per
	 * batch even when it is reached through several groups.
	 */
	public boolean isDueForUpdate(String encoding)
	{
		if(updated.containsKey(encoding))
		{
			return false;
		}
		
		if(added.containsKey(encoding))
		{
			return false;
		}
		
		if(mode == Mode.GROUP_SYNC)
		{
			// Only traction groups can be updated by a group sync.
			return encoding.startsWith("traction:g:");
		}
		else if(mode == Mode.ACL_SYNC)
		{
			return false;
		}
		else if(mode == Mode.EVERYONE_GROUP_UPDATE)
		{
			return false;
		}
		else if(mode == Mode.PRINCIPAL_CACHE)
		{
			// Only principals outside the system and traction namespaces are refreshed.
			return !encoding.startsWith("system:") && !encoding.startsWith("traction:");
		}
		else
		{
			// Fallback for a mode with no rule above: every principal counts as due.
			return true;
		}
	}
	
	public void add(JpaPrincipal principal)
	{
		added.put(principal.getEncoding(), principal);
	}
	
	/**
	 * Update a principal.  Principals already queued for adding are not
	 * queued for updating as well.
	 */
	public void update(JpaPrincipal principal)
	{
		if(!added.containsKey(principal.getEncoding()))
		{
			updated.put(principal.getEncoding(),principal);
		}
	}
	
	/**
	 * Checks pending additions before the database, so a principal created earlier in this batch
	 * is found and reused, not created a second time.
	 */
	public JpaPrincipal getPrincipal(String encoding)
	{
		JpaPrincipal ret = added.get(encoding);
		if(ret == null)
		{
			ret = um.getPrincipalByEncoding(encoding);
		}
		return ret;
	}

	public void remove(JpaPrincipal principal)
	{
		removed.add(principal);
	}
	
	public void removeChild(JpaParentChild child)
	{
		removedChildren.add(child);
	}
	
	/**
	 * Makes every user principal a member of system:g:everyone and recreates the group if it is
	 * missing.
	 */
	public void updateEveryoneGroup()
	{
		JpaPrincipal everyone = um.getEveryonePrincipal();
		
		if(everyone == null)
		{
			Debug.err.println("system:g:everyone was removed, recovering, but there may be ACL issues!");
			everyone = new JpaPrincipal("Everyone",'G');
			everyone.setEncoding("system:g:everyone");
			everyone.setProject(rm.getProjectManager().getGlobalProject());
			// The recreated group is added so getPrincipal can find it. apply() drops it
			// from the add list, so it is also queued directly in the update list.
			add(everyone);
			updated.put(everyone.getEncoding(), everyone);
		}
		
		List<JpaPrincipal> allusers = um.getAllUserPrincipals();
		HashMap<String,JpaPrincipal> all = new HashMap<String,JpaPrincipal>();
		for(JpaPrincipal user : allusers)
		{
			all.put(user.getEncoding(), user);
		}
		// Users with no encoding all collapse into a single null key, which is dropped here.
		all.remove(null);
		
		List<JpaParentChild> children = everyone.getChildren();
		
		if(children != null)
		{
			for(JpaParentChild child : children)
			{
				JpaPrincipal childPrincipal = (JpaPrincipal)child.getChild();
				all.remove(childPrincipal.getEncoding());
			}
		}
		
		// An existing group is queued for update only when at least one user was not yet a child.
		if(!all.isEmpty())
		{
			for(JpaPrincipal user : all.values())
			{
				everyone.addMember(user);
			}
			
			update(everyone);
		}
	}
	
	/**
	 * Writes the collected changes in this order: removals, updates, additions, then removed
	 * memberships. It then registers follow-up listeners on the transaction.
	 */
	public void apply()
	{
		Debug.setup.println("PrincipalChanges.apply()");
		
		boolean needsRefreshUserPrincipals = false;
		boolean needsUpdateEveryoneGroup = false;
		
		for(JpaPrincipal remove : removed)
		{
			Debug.setup.println("REMOVE: ", remove.getEncoding());
			rm.removeObject(remove);
			needsRefreshUserPrincipals = true;
			needsUpdateEveryoneGroup = true;
		}
		
		for(JpaPrincipal update : updated.values())
		{
			Debug.setup.println("UPDATE: ", update.getEncoding());
			rm.updateObject(update);
			needsRefreshUserPrincipals = true;
		}
		
		// the everyone group is not stored from the add list
		added.remove("system:g:everyone");
		
		for(JpaPrincipal add : added.values())
		{
			Debug.setup.println("ADD: ", add.getEncoding());
			// mergeObject returns the managed copy, and that copy is what gets stored.
			add = rm.mergeObject(add);
			rm.storeObject(add);
			needsRefreshUserPrincipals = true;
			needsUpdateEveryoneGroup = true;
		}
		
		for(JpaParentChild remove : removedChildren)
		{
			Debug.setup.println("REMOVE: ", remove);
			rm.removeObject(remove);
			needsRefreshUserPrincipals = true;
			needsUpdateEveryoneGroup = true;
		}
		
		if(needsRefreshUserPrincipals)
		{
			rm.addTransactionListener(RefreshUserPrincipals.getInstance());
		}
		
		// Updates alone do not trigger this; only changes to which principals or memberships exist
		// do.
		if(needsUpdateEveryoneGroup)
		{
			rm.addTransactionListener(UpdateEveryoneGroup.getInstance());
		}
	}
}
