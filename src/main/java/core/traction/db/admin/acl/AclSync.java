package core.traction.db.admin.acl;

import com.google.common.collect.ImmutableMap;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import core.traction.db.DbEngine;
import core.traction.db.admin.DbJournalInfo;
import core.traction.db.atom.DbProject;
import core.traction.db.jpa.JpaPermission;
import core.traction.db.jpa.JpaPrincipal;
import core.traction.db.jpa.JpaPrincipalPermission;
import core.traction.db.jpa.JpaProject;
import core.traction.db.manager.PermissionManager;
import core.traction.db.manager.ProjectManager;
import core.traction.db.manager.RepositoryManager;
import core.traction.journal.admin.event.JournalEventManager;
import core.traction.journal.admin.event.ProjectEventManager;
import core.traction.journal.admin.event.PropertyChangeEvent;
import core.traction.journal.admin.event.PropertyChangeListener;

import java.util.ArrayList;
import java.util.List;

import tsi.sdk.props.AclEntryProperty;
import tsi.sdk.props.AclProperty;

/**
 * This class attaches property change listeners to perform automatic synchronization
 * of ACL permissions between the old style ACL system using Acl Entry objects and
 * the database storage using Permission objects.
 * 
 * These events ensure that any changes to the ACL entries are properly synced with
 * the JpaPrincipalPermission table.
 */
public final class AclSync {
    
    /**
     * Register the ACL sync listeners with the project and journal event managers.
     */
    public static final void init() {
        // Each call adds a further pair of listeners; both react only to the "acl_data" property.
        AclSync sync = new AclSync();
        ((ProjectEventManager)DbEngine.getCurrentDbJournalInfo().admin().getProjectManager().events())
                .addPropertyChangeListener("acl_data",sync.project);
        ((JournalEventManager)DbEngine.getCurrentDbJournalInfo().admin().getJournalManager().events())
                .addPropertyChangeListener("acl_data",sync.journal);
    }
    
    public ProjectAclSync project = new ProjectAclSync();
    public PropertyChangeListener<RepositoryManager,DbJournalInfo> journal = new JournalAclSync();
    
    /**
     * This class will actually sync project ACL entries to the database
     */
    public final class ProjectAclSync implements PropertyChangeListener<RepositoryManager,DbProject>
    {
        @Override
        public void propertyChanged(DbProject project, PropertyChangeEvent<RepositoryManager> e) 
        {
            if ("acl_data".equals(e.getName()))
            {
                Debug.setup.println("Syncing project permissions for ",project.getName(),"...");

                RepositoryManager rm = e.getDbManager();
                PermissionManager pm = rm.getPermissionManager();
                PrincipalChanges changes = new PrincipalChanges(rm, PrincipalChanges.Mode.ACL_SYNC);

                // The project is looked up through the query manager and then merged so that
                // permissions created against it belong to this transaction.
                JpaProject jpaProject = DbEngine.getRepositoryQueryManager().getProjectManager().getProject(project);
                jpaProject = rm.mergeObject(jpaProject);

                AclProperty aclprop = getAcl(e, AclProperty.Type.PROJECT);
                List<JpaPrincipalPermission> newlist = cvtAcl(rm,aclprop,jpaProject,changes);
                List<JpaPrincipalPermission> exists = pm.getProjectPermissions(jpaProject);
                applyChanges(rm, exists, newlist, changes);

                Debug.setup.println("Done synching project permissions for ",project.getName());
            }
        }
    }
    
    /**
     * This class will actually sync server ACL entries to the database
     */
    public final class JournalAclSync implements PropertyChangeListener<RepositoryManager,DbJournalInfo> 
    {
        @Override
        public void propertyChanged(DbJournalInfo journalInfo, PropertyChangeEvent<RepositoryManager> e) 
        {
            if ("acl_data".equals(e.getName()))
            {
                Debug.setup.println("Syncing server permissions...");
                
                RepositoryManager rm = e.getDbManager();
                PermissionManager pm = rm.getPermissionManager();
                PrincipalChanges changes = new PrincipalChanges(rm, PrincipalChanges.Mode.ACL_SYNC);

                ProjectManager projman = rm.getProjectManager();
                // Server-wide permissions are kept against the global project, so the same
                // conversion and diff as for projects applies.
                JpaProject jpaProject = projman.getGlobalProject();

                AclProperty aclprop = getAcl(e, AclProperty.Type.SERVER);
                List<JpaPrincipalPermission> newlist = cvtAcl(rm,aclprop,jpaProject,changes);
                List<JpaPrincipalPermission> exists = pm.getProjectPermissions(jpaProject);
                applyChanges(rm, exists, newlist, changes);
                
                Debug.setup.println("Done synching server permissions.");
            }
        }
    }
    
    /**
     * Get AclProperty from an event value
     * @param e
     * @param type
     * @return 
     */
    private AclProperty getAcl(PropertyChangeEvent<RepositoryManager> e, AclProperty.Type type)
    {
        // The event value is the serialized ACL; it is wrapped under the key "data" so
        // loadInstance can parse it.
        AclProperty aclprop = type.createAclProperty();
        aclprop.loadInstance(SimpleProperties.asGetProperty(ImmutableMap.of("data", e.getValue())));
        return aclprop;
    }
    
    /**
     * convert a list of old ACL entries into a list for JpaPrincipalPermission objects
     * @param rm
     * @param aclprop
     * @param jpaProject
     * @param changes
     * @return 
     */
    private List<JpaPrincipalPermission> cvtAcl( RepositoryManager rm, AclProperty aclprop, JpaProject jpaProject, PrincipalChanges changes )
    {
        List<JpaPrincipalPermission> newlist = new ArrayList<>();
        List<AclEntryProperty> entries = aclprop.getAclEntryProperties();

        for (AclEntryProperty entry : entries) {
            cvtAclEntry(rm, jpaProject, entry, newlist,changes);
        }
        return newlist;
    }

    /**
     * compare a list of old acl entry permissions with an existing set of 
     * permission entries in the database, figure out collisions, and
     * use that to update the database.
     * @param rm
     * @param exists
     * @param newlist 
     * @param changes 
     */
    private void applyChanges( RepositoryManager rm, List<JpaPrincipalPermission> exists, List<JpaPrincipalPermission> newlist, PrincipalChanges changes )
    {
        List<JpaPrincipalPermission> removes = new ArrayList<>();
        List<JpaPrincipalPermission> updates = new ArrayList<>();
        
        for (JpaPrincipalPermission exist : exists ) {
            boolean foundMatch=false;
            for (int i=0,sz=newlist.size(); i<sz; i++ ) {
                JpaPrincipalPermission update = newlist.get(i);
                if (exist.isEquivalentOrOpposite(update)) {
                    if (exist.isDenied() != update.isDenied()) {
                        exist.setDenied(update.isDenied());
                        updates.add(exist);
                    }
                    foundMatch = true;
                    // Removing the matched entry stops it from matching a second existing row and
                    // leaves only genuinely new entries. i and sz are stepped back to stay
                    // aligned, although the break exits the loop right away.
                    newlist.remove(i--);   // removed processed item.
                    --sz;
                    break;
                }
            }
            if (!foundMatch)
                removes.add(exist);
        }
        
        for ( JpaPrincipalPermission remove : removes ) {
            Debug.setup.println("REMOVE: ",remove);
            rm.removeObject(remove);
        }
        
        for ( JpaPrincipalPermission update : updates ) {
            Debug.setup.println("UPDATE: ",update);
            rm.updateObject(update);
        }
        
        for ( JpaPrincipalPermission add : newlist ) {
            Debug.setup.println("ADD: ",add);
            rm.storeObject(add);
        }
        // Principal changes collected during conversion are applied only after the permission rows
        // are written.
        changes.apply();
    }
    
    /**
     * This method converts an Acl Entry property into JpaPrincipalPermission entries
     * @param rm
     * @param project
     * @param entry
     * @param perms
     * @param changes 
     */
    private void cvtAclEntry( RepositoryManager rm, JpaProject project, AclEntryProperty entry, List<JpaPrincipalPermission> perms, PrincipalChanges changes )
    {
        PermissionManager pm = rm.getPermissionManager();
        JpaPrincipal principal = PrincipalSync.sync(entry.getPrincipal(), null, changes);
        
        // process allow string
        createPerms(pm, project, principal, entry.getAllowString(), true/*isAllow*/, perms);
        // process deny string
        createPerms(pm, project, principal, entry.getDenyString(),  false/*isAllow*/, perms);
    }
    
    /**
     * Create JpaPrincipalPermission from permission strings (allow and deny)
     * @param pm
     * @param project
     * @param principal
     * @param permstr
     * @param isAllow
     * @param perms 
     */
    private void createPerms( PermissionManager pm, JpaProject project, JpaPrincipal principal, String permstr, boolean isAllow, List<JpaPrincipalPermission> perms )
    {
        for (int i=0; i< permstr.length(); i++)
        {
            char code = permstr.charAt(i);
            JpaPermission perm = pm.getPermissionByCode(code);
            if (perm == null)
            {
                // skip unknown permission codes
                Debug.err.println("+++++++++++++++++ WARNING ++++++++++++++");
                Debug.err.println("  No Permission found for code: "+code);
                Debug.err.println("+++++++++++++++++ WARNING ++++++++++++++");
            }
            else
            {
                // add permission to list
                perms.add( new JpaPrincipalPermission(project, principal, perm, !isAllow));
            }
        }
    }

}
