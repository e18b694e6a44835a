/*
 * Looks up, builds and removes user accounts, principals, private drafts, profile pictures,
 * collections and temp file records through JPA queries on the entity manager held by a
 * RepositoryManager. Most single-row lookups catch NoResultException and return null.
 * createNewUser checks that the name and principal are free, picks a numeric ID, adds the
 * principal to the everyone group and stores properties through a DbPropertyUpdater. It then
 * copies that account's rows into tsi_user_principals and tsi_effective_permissions; the refresh
 * methods rebuild those tables from user_principals and effective_permissions_vw. Removals and
 * full rebuilds run between startTransaction and commitTransaction, and a finally block always
 * calls cancelTransaction.
 */
package core.traction.db.manager;

import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserCreationException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.util.ActiveStatusFilter;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbPropertyUpdater;
import core.traction.db.atom.DbUser;
import core.traction.db.jpa.JpaFileData;
import core.traction.db.jpa.JpaObjectCollection;
import core.traction.db.jpa.JpaPrincipal;
import core.traction.db.jpa.JpaPrivateDraft;
import core.traction.db.jpa.JpaProject;
import core.traction.db.jpa.JpaUser;
import core.traction.db.jpa.JpaUserProfilePicture;
import core.traction.journal.admin.event.AdminEventManager;
import core.traction.journal.admin.event.PropertyChangeTracker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import tsi.sdk.admin.principal.Owner;
import tsi.sdk.admin.principal.Superuser;
import tsi.sdk.admin.principal.TractionUser;
import tsi.sdk.admin.principal.Visitor;

/**
 * Manages JPA persistence of users.
 *
 */
public class UserManager
{
	/**
	 * Source of the entity manager, transactions, ID manager and project manager; every method
	 * except the constructors and accessors dereferences it.
	 */
	private RepositoryManager repmgr;


	/**
	 * Leaves repmgr null, so setRepositoryManager must be called before any query or create
	 * method.
	 */
	public UserManager (){}

	public UserManager( RepositoryManager repmgr )
	{
		this.repmgr = repmgr;
	}

	public RepositoryManager getRepositoryManager( )
	{
		return repmgr;
	}


	public void setRepositoryManager( RepositoryManager repmgr )
	{
		this.repmgr = repmgr;
	}


	/**
	 * Resolves by name, so it inherits getUserByName's case-insensitive match and returns null
	 * when no account has that name.
	 */
	public JpaUser getUser( DbUser user )
	{
		return getUserByName( user.getName( ) );
	}


	public JpaUser getUserById( int id )
	{
		String          oql   = "Select U from JpaUser U where U.userId = :id";
		Query           query = repmgr.getEntityManager().createQuery( oql ).setParameter( "id", id );

		try
		{
			// A missing row is logged and returned as null; only NoResultException is caught, so
			// other query exceptions reach the caller.
			return (JpaUser) query.getSingleResult();
		}
		catch ( NoResultException ex )
		{
			Debug.jpa.print( "No JpaUser found with numeric ID ", id );
			return null;
		}				
	}


	public JpaUser getUserByName( String name )
	{
		// Folding both sides to upper case makes "alice" find an account stored as "ALICE"; two
		// names differing only in case would make getSingleResult fail with an exception that is
		// not caught.
		String          oql   = "Select U from JpaUser U where UPPER(U.name) = UPPER(:name)";
		Query           query = repmgr.getEntityManager().createQuery( oql ).setParameter( "name", name );

		try
		{
			return (JpaUser) query.getSingleResult();
		}
		catch ( NoResultException ex )
		{
			Debug.jpa.print( "No JpaUser found with username '", name, "'" );
			return null;
		}				
	}


	/**
	 * Returns null when no principal with this encoding is stored; createEveryone builds one with
	 * the same encoding.
	 */
	public JpaPrincipal getEveryonePrincipal()
	{
		return getPrincipalByEncoding( "system:g:everyone" );
	}


	/**
	 * Exact match on the encoding, with no case folding, unlike the user-name lookup.
	 */
	public JpaPrincipal getPrincipalByEncoding( String encoding )
	{
		String          oql   = "Select P from JpaPrincipal P where P.encoding = :encoding";
		Query           query = repmgr.getEntityManager().createQuery( oql ).setParameter( "encoding", encoding );

		try
		{
			return (JpaPrincipal) query.getSingleResult();
		}
		catch ( NoResultException ex )
		{
			return null;
		}				
	}

	public JpaPrincipal getPrincipalByName( String name )
	{
		// Exact name match; a missing principal gives null.
		String          oql   = "Select P from JpaPrincipal P where P.name = :name";
		Query           query = repmgr.getEntityManager().createQuery( oql ).setParameter( "name", name );

		try
		{
			return (JpaPrincipal) query.getSingleResult();
		}
		catch ( NoResultException ex )
		{
			return null;
		}				
	}			


	public List<JpaPrincipal> getProjectGroups( JpaProject project, String encodingPrefix )
	{
		// Only group principals ('G') of the given project are returned.
		String      oql   = 
			"select P from JpaPrincipal P "+
			"where P.project = :project "+
			"and P.principalType = 'G' "+
			"and P.encoding like :prefix";
		Query query = repmgr.getEntityManager().createQuery( oql );
		query.setParameter("project", project);
		// The prefix gets a trailing %, so "traction:g:" matches every group encoding that starts
		// with it; a % or _ inside the prefix also acts as a wildcard.
		query.setParameter("prefix", encodingPrefix + "%");
		return query.getResultList();
	}


	public List<JpaPrincipal> getAllUserPrincipals()
	{
		// Returns every 'U' principal, including ones no JpaUser is bound to.
		String oql = 
			"select P from JpaPrincipal P "+
			"where P.principalType = 'U'";
		Query query = repmgr.getEntityManager().createQuery( oql );
		return query.getResultList();
	}				


	public JpaUser getUserByPrincipal(Principal p)
	{
		return getUserByPrincipal(p.getEncoding());
	}


	public JpaUser getUserByPrincipal( String principalEncoding )
	{
		String      oql = "select U from JpaUser U where U.principal = :principal";
		// Two steps: find the principal by encoding, then the user bound to it; either step
		// failing gives null.
		JpaPrincipal prin = getPrincipalByEncoding(principalEncoding);
		if (prin == null)
		{
			Debug.jpa.print("No principal found with encoding ", principalEncoding);
			return null;
		}
		Query query = repmgr.getEntityManager( ).createQuery(oql).setParameter("principal", prin);
		try
		{
			return (JpaUser) query.getSingleResult();
		}
		catch ( NoResultException ex )
		{
			return null;
		}				
	}


	public List<JpaUser> getAllUsers()
	{
		// Ordered by name, with no active-status filter.
		String      oql = "select U from JpaUser U order by U.name";
		Query query = repmgr.getEntityManager( ).createQuery( oql );
		return query.getResultList( );
	}				


	/**
	 * A null status throws a NullPointerException in the switch. EITHER, and any value not listed,
	 * applies no filter. Results are ordered by name.
	 */
	public List<JpaUser> getUsers(ActiveStatusFilter status)
	{
		String      oql = "select U from JpaUser U ";
		switch (status)
		{
		case ACTIVE:
			oql += "where U.isActive = true ";
			break;
		case INACTIVE:
			oql += "where U.isActive = false ";
			break;
		case EITHER:
		default:
			break;
		}
		// Appended after the optional where clause; the trailing spaces in each fragment keep the
		// tokens apart.
		oql += "order by U.name";

		Query query = repmgr.getEntityManager( ).createQuery(oql);
		List<JpaUser> users = query.getResultList();

		return users;
	}				


	/**
	 * Status -1 counts inactive users and 1 active users; 0 or any other value counts all users.
	 */
	public int getUserCount(int status)
	{
		String      oql = "select count(U) from JpaUser U ";
		switch (status)
		{
		case -1: oql += "where U.isActive = false ";  break;
		case 1:  oql += "where U.isActive = true ";   break;
		case 0 : break;
		}
		Query query = repmgr.getEntityManager( ).createQuery( oql );
		try
		{
			return ((Number) query.getSingleResult()).intValue( );
		}
		catch (NoResultException ex)
		{
			// A NoResultException yields -1 as a failure marker, which no real count can produce.
			Debug.jpa.println("getUserCount failed");
			return -1;
		}				
	}


	public List<JpaPrivateDraft> getDrafts( DbUser user )
	{
		// The DbUser is resolved to its JpaUser by name before it is bound as the parameter.
		String      oql = "select P from JpaPrivateDraft P where P.user = :user";
		Query       query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter( "user", getUser(user) );
		return query.getResultList();
	}				


	public JpaPrivateDraft getDraft(DbUser user, String uuid)
	{
		JpaPrivateDraft obj = null;
		// Matching on both user and objectId means a draft with the same uuid owned by another
		// user is not returned.
		String          oql = "select P from JpaPrivateDraft P where P.user = :user and P.objectId = :id";
		Query           query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter( "user", getUser(user) );
		query.setParameter( "id", uuid );

		try
		{
			return ( (JpaPrivateDraft) query.getSingleResult() );
		}
		catch ( NoResultException nex )
		{
			// A missing draft is only logged, and obj, still null, is returned.
			Debug.edit.println( "No draft found for user ", user.getName(), " with Id: ", uuid );
		}				  

		return obj;
	}				


	public JpaPrivateDraft getAssociatedDraft(DbUser user, String uuid)
	{
		JpaPrivateDraft obj = null;
		// Finds this user's draft whose associatedDraft is the draft with the given uuid; the
		// inner getDraft lookup repeats the name lookup.
		String          oql = "select P from JpaPrivateDraft P where P.user = :user and P.associatedDraft = :draft";
		Query           query = repmgr.getEntityManager().createQuery(oql);
		query.setParameter( "user", getUser(user) );
		query.setParameter( "draft", getDraft(user,uuid) );

		try
		{
			return ( (JpaPrivateDraft) query.getSingleResult() );
		}
		catch ( NoResultException nex )
		{
			Debug.edit.println( "No associated draft found for user ", user.getName(), " with Id: ", uuid );
		}				  

		return obj;
	}				


	public boolean removeDraft(DbUser user, String uuid)
	{
		// A missing draft returns false before any transaction starts.
		JpaPrivateDraft draft = getDraft(user, uuid);
		if (draft == null)
		{
			Debug.edit.println( "Cannot remove private draft for user ", user.getName(), " with Id: " ,uuid, ": no such draft." );	
			return false;
		}

		EntityManager em = repmgr.getEntityManager();

		try
		{
			repmgr.startTransaction();
			em.remove( draft );
			repmgr.commitTransaction();
		}
		finally
		{
			// Runs after success and failure alike, so an exception from remove or commit still
			// ends with the transaction cancelled while the exception propagates; true is returned
			// only when no exception occurred.
			repmgr.cancelTransaction();
		}

		return true;
	}


	public JpaPrivateDraft getManualSave(JpaPrivateDraft autosave)
	{
		// Only autosave drafts are searched; any other draft returns null without a query.
		if ( ! autosave.isAutoSave() ){ return null; }

		// The manual save is the draft whose associatedDraft points at this autosave.
		String          oql   = "Select P from JpaPrivateDraft P where P.associatedDraft = :draft";
		Query           query = repmgr.getEntityManager().createQuery( oql ).setParameter( "draft", autosave );

		try
		{
			return (JpaPrivateDraft) query.getSingleResult();
		}
		catch ( NoResultException ex )
		{
			return null;
		}				
	}


	public List<JpaUserProfilePicture> getProfilePicture( DbUser user )
	{
		// Returns every picture row for the user, possibly an empty list.
		String      sql = "select P from JpaUserProfilePicture P where P.user = :user";
		Query       query = repmgr.getEntityManager().createQuery(sql);
		query.setParameter("user", getUser(user));
		return query.getResultList();
	}


	public JpaUserProfilePicture getProfilePicture(DbUser user, String fileName)
	{
		// Narrows the lookup to one file name; a missing picture is logged and null is returned.
		String      sql = "select P from JpaUserProfilePicture P where P.user = :user and P.fileName = :filename";
		Query       query = repmgr.getEntityManager().createQuery( sql );
		query.setParameter("user", getUser(user));
		query.setParameter("filename", fileName);
		JpaUserProfilePicture jpaPic = null;

		try
		{
			jpaPic = (JpaUserProfilePicture) query.getSingleResult( );
		}
		catch ( NoResultException nex )
		{
			Debug.edit.println( "No profile picture found for user ", user.getName(), " with file name: ", fileName );
		}				  
		return jpaPic;
	}				


	public boolean removeProfilePicture(DbUser user, String fileName)
	{
		// Same pattern as removeDraft: false when nothing matches, otherwise a remove inside a
		// transaction cancelled in finally.
		JpaUserProfilePicture jpaPic = getProfilePicture(user, fileName);
		if ( jpaPic == null )
		{
			Debug.edit.println( "Cannot remove profile picture for user ", user.getName(), " with file name: " ,fileName, ": no such picture." );
			return false;
		}

		try
		{
			EntityManager em = repmgr.getEntityManager();
			repmgr.startTransaction();
			em.remove( jpaPic );
			repmgr.commitTransaction();
		}
		finally
		{
			repmgr.cancelTransaction();
		}

		return true;
	}


	public List<JpaObjectCollection> getCollections( DbUser user )
	{
		// All collections owned by the user, resolved by name.
		String      oql = "select C from JpaObjectCollection C where C.user = :user";
		Query       query = repmgr.getEntityManager().createQuery( oql );
		query.setParameter( "user", getUser(user) );
		return query.getResultList();
	}				


	/**
	 * Runs the full rebuild of tsi_effective_permissions.
	 */
	public void refreshPermissionsView( )
	{
		refreshEffectivePermissions( );
	}		


	/**
	 * Builds unsaved entities only: no ID is assigned and nothing is persisted. The name "alice"
	 * yields the encoding "system:u:alice". The assert is checked only when assertions are
	 * enabled.
	 */
	public JpaUser createUser(String name, JpaProject project)
	{
		assert name != null;
		JpaPrincipal p = new JpaPrincipal(name, 'U');
		p.setEncoding("system:u:" + name);
		p.setProject(project);

		JpaUser user = new JpaUser(name);
		user.setPrincipal(p);
		return user;
	}	


	public JpaUser createNewUser(int numericUserId, String userName, String objectId, String passwordHash, int passwordHashVersion, boolean active, Principal p, HashMap<String,String> properties) throws UserCreationException
	{
		assert userName != null;

		// The case-insensitive name check rejects "Alice" when "alice" exists, with error code 3.
		JpaUser jpaUser = getUserByName(userName);
		if (jpaUser != null)
		{
			Debug.jpa.println("The username '",userName,"' is already in use by account ", jpaUser.getUserId(), ".");
			throw new UserCreationException(i18n.core("ssetup_people_user_name_already_exists_message", new String[]{userName}), 3);
		}
		
		JpaPrincipal usePrincipal = null;
		if (p != null)
		{
			// A supplied principal that already has an account is rejected; otherwise the stored
			// principal with its encoding is reused, or null if none is stored.
			JpaUser principalUserExists = getUserByPrincipal(p);
			String encoding = p.getEncoding();
			if (principalUserExists != null)
			{
				int existingId = principalUserExists.getUserId();
				String existingName = principalUserExists.getName();
				Debug.jpa.println("The principal ", encoding, " is already bound to the user account ",existingName, " (", existingId, ").");
				throw new UserCreationException("A new user account cannot be created for the principal "+encoding+" because the account "+existingName+" ("+existingId+") is already bound to that principal.", 3);
			}
			
			usePrincipal	= getPrincipalByEncoding(encoding);
		}

		jpaUser = new JpaUser(userName);		
		if (objectId != null)
		{
			jpaUser.setObjectId(objectId);
		}
		
		// A numericUserId of -101 asks the ID manager for a fresh ID; any other value, say 42,
		// becomes the ID and is passed to setCurrentUserId(42).
		int newId = -101;
		if (numericUserId == -101)
		{
 			newId = repmgr.getIdManager().newUserId();			
		}
		else
		{
			newId = numericUserId;
			repmgr.getIdManager().setCurrentUserId(newId);
		}

		if (usePrincipal == null) // make one
		{
			// With no principal supplied, a valid 'U' principal is built whose encoding comes from
			// the new numeric ID; otherwise the supplied principal's name, validity, display name
			// and encoding are copied.
			if (p == null)
			{
				usePrincipal = new JpaPrincipal(userName, 'U');
				usePrincipal.setValid(true);
				usePrincipal.setEncoding(TractionUser.getEncodingForId(newId));
			}
			else
			{
				usePrincipal = new JpaPrincipal(p.getName(),'U');
				usePrincipal.setValid(p.isValid());
				usePrincipal.setDisplayName(p.getDisplayName());
				usePrincipal.setEncoding(p.getEncoding());
			}
		}

		// everyone is a member
		if ( usePrincipal != null )
		{
			// The everyone group must already be stored, since a null result would fail at
			// addMember; it is updated and flushed before the user gets the principal.
			JpaPrincipal everyone = getEveryonePrincipal();
			everyone.addMember(usePrincipal);
			repmgr.updateObject( everyone );
			repmgr.flush();

			jpaUser.setPrincipal(usePrincipal);
		}
		
		jpaUser.setUserId(newId);
		jpaUser.setPasswordHash(passwordHash);
		jpaUser.setPasswordHashVersion(passwordHashVersion);
		jpaUser.setIsActive(active);
		
		// "updating" properties; creating user properties uses the same type of updater since user properties are initially null.
		AdminEventManager<RepositoryManager,DbUser> aem = DbEngine.getCurrentDbJournalInfo().admin().getUserManager().events();
		// Without an admin event manager the updater gets a null tracker.
		PropertyChangeTracker<RepositoryManager,DbUser> tracker  = (aem == null) ? null : new PropertyChangeTracker<RepositoryManager,DbUser>( aem );
		DbPropertyUpdater<JpaUser,DbUser> updater = new DbPropertyUpdater<JpaUser,DbUser>( jpaUser, tracker );
		updater = new DbPropertyUpdater<JpaUser,DbUser>( jpaUser, tracker );
		
		// properties must not be null; each entry is put through the updater, and an empty map
		// puts none.
		for (Map.Entry<String, String> prop : properties.entrySet())
		{
			updater.putProperty(prop.getKey(), prop.getValue());
		}
		// The DbUser atom for the new ID is fetched so the updater can merge the entity and notify
		// with it.
		DbUser newUser = DbEngine.getCurrentDbJournalInfo().atoms().getUser(jpaUser.getUserId());
		updater.mergeUpdateNotify( repmgr, newUser );
		// Flushing before each native insert lets the SQL see the user and principal rows JPA has
		// written so far.
		repmgr.flush();
		
		refreshUserPrincipalsForNewAccount(jpaUser);
		repmgr.flush();
		
		refreshEffectivePermissionsForNewAccount(jpaUser);
		
		return jpaUser;
	}


	/**
	 * Full rebuild: every tsi_user_principals row is deleted and re-copied from user_principals
	 * within one transaction.
	 */
	public void refreshUserPrincipals( )
	{
		String dsql = "delete from tsi_user_principals";
		String isql = "insert into tsi_user_principals(user_id,principal_id) select user_id, principal_id from user_principals";
		Query dq = repmgr.getEntityManager( ).createNativeQuery( dsql );
		Query iq = repmgr.getEntityManager( ).createNativeQuery( isql );
		try
		{
			repmgr.startTransaction( );
			dq.executeUpdate( );
			iq.executeUpdate( );
			repmgr.commitTransaction( );
		}
		finally
		{
			repmgr.cancelTransaction( );
		}
	}


	/**
	 * Copies only this account's rows, keyed by the object ID; no transaction is started here, so
	 * it runs inside whatever transaction is open.
	 */
	private void refreshUserPrincipalsForNewAccount(JpaUser user)
	{
		String id = user.getObjectId();
		String isql = "insert into tsi_user_principals(user_id,principal_id) select user_id, principal_id from user_principals where user_id = ?";
		Query iq = repmgr.getEntityManager( ).createNativeQuery( isql );
		iq.setParameter( 1, id );
		iq.executeUpdate( );
	}

	
	/**
	 * Runs the view query for this user and returns the number of rows it yields.
	 */
	private int getEffectivePermissionsCount(JpaUser user)
	{
		int count = 0;
		String qsql = "select user_id, project_id, permission_code from effective_permissions_vw where user_id = ?";
		Query qq = repmgr.getEntityManager( ).createNativeQuery( qsql ) ;
		qq.setParameter( 1, user.getObjectId() );
		List results = qq.getResultList();
		count = results.size();
		return count;
	}

	
	public void refreshEffectivePermissions( )
	{
		// Truncates tsi_effective_permissions and refills it from effective_permissions_vw,
		// between start and commit, with cancel in finally.
		String dsql = "truncate table tsi_effective_permissions";
		String isql = "insert into tsi_effective_permissions(user_id, project_id, permission_code) select user_id, project_id, permission_code from effective_permissions_vw ";
		Query dq = repmgr.getEntityManager( ).createNativeQuery( dsql );
		Query iq = repmgr.getEntityManager( ).createNativeQuery( isql );
		try
		{
			repmgr.startTransaction( );
			dq.executeUpdate( );
			iq.executeUpdate( );
			repmgr.commitTransaction( );
		}
		finally
		{
			repmgr.cancelTransaction( );
		}
	}	
	

	private void refreshEffectivePermissionsForNewAccount(JpaUser user)
	{
		String id = user.getObjectId();
		// Inserts only this account's view rows, keyed by the object ID, with no transaction of
		// its own.
		String isql = "insert into tsi_effective_permissions(user_id, project_id, permission_code) select user_id, project_id, permission_code from effective_permissions_vw where user_id = ?";
		getEffectivePermissionsCount(user);
		Query iq = repmgr.getEntityManager( ).createNativeQuery( isql );
		iq.setParameter( 1, id );
		iq.executeUpdate( );
	}


	public void refreshEffectivePermissions( JpaProject project )
	{
		// Deletes and reinserts the rows for one project by object ID; no transaction is started
		// here, so the caller supplies one.
		String dsql = "delete from tsi_effective_permissions where project_id = ?";
		String isql = "insert into tsi_effective_permissions(user_id, project_id, permission_code) select user_id, project_id, permission_code from effective_permissions_vw where project_id = ?";
		Query dq = repmgr.getEntityManager( ).createNativeQuery( dsql );
		dq.setParameter( 1, project.getObjectId( ) );
		dq.executeUpdate( );
		Query iq = repmgr.getEntityManager( ).createNativeQuery( isql );
		iq.setParameter( 1, project.getObjectId( ) );
		iq.executeUpdate( );
	}


	public JpaFileData getTempFile(String tempFilePath)
	{
		// Exact match on the temp name; a missing record gives null.
		String          oql   = "Select F from JpaFileData F where F.tempName = :tempFilePath";
		Query           query = repmgr.getEntityManager().createQuery( oql ).setParameter( "tempFilePath", tempFilePath );

		try
		{
			return (JpaFileData) query.getSingleResult();
		}
		catch ( NoResultException ex )
		{
			return null;
		}				

	}

	
	public JpaUser createVisitor( )
	{
		// Built-in accounts get fixed negative IDs instead of one from the ID manager.
		return createBuiltInUser(-1, "Visitor", Visitor.principalEncoding());
	}


	public JpaUser createOwner( )
	{
		return createBuiltInUser(-69, "Owner", Owner.principalEncoding());
	}


	public JpaUser createSuperuser( )
	{
		return createBuiltInUser(-126, "(super)", Superuser.principalEncoding());
	}


	/**
	 * Builds an unsaved user bound to the given encoding and the global project; unlike
	 * createNewUser it neither adds the principal to the everyone group nor copies rows into the
	 * derived tables.
	 */
	private final JpaUser createBuiltInUser( int userId, String userName, String principalEncoding )
	{
		JpaPrincipal p = new JpaPrincipal(userName, 'U');
		p.setEncoding(principalEncoding);
		p.setProject(repmgr.getProjectManager().getGlobalProject());

		JpaUser user = new JpaUser(userName);
		user.setUserId(userId);
		user.setPrincipal(p);
		return user;
	}


	public JpaPrincipal createEveryone( )
	{
		// The encoding is the one getEveryonePrincipal looks up, so this group must be stored
		// before createNewUser can run.
		JpaPrincipal everyone = new JpaPrincipal("Everyone", 'G');
		everyone.setEncoding("system:g:everyone");
		everyone.setProject(repmgr.getProjectManager().getGlobalProject());
		return everyone;
	}
	

	public JpaPrincipal createServerAdministrators( String encoding )
	{
		// The encoding gets the "traction:g:" prefix, so "admins" becomes "traction:g:admins";
		// with the global project it is found by getProjectGroups using that prefix.
		JpaPrincipal servadmin = new JpaPrincipal("Server Administrators", 'G');
		servadmin.setEncoding("traction:g:"+encoding);
		servadmin.setProject(repmgr.getProjectManager().getGlobalProject());
		return servadmin;
	}


}
