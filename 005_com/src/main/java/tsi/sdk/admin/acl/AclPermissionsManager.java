package tsi.sdk.admin.acl;

import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.admin.acl.Acl;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.GetPutProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.acl.AclProvider;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;
import core.traction.sdk.OtherUserContext;
import core.traction.server.background.AsyncPrincipalCacheFiller;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import tsi.cache.CacheableClass;
import tsi.cache.CacheableClasses;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.admin.principal.Everyone;
import tsi.sdk.props.AclEntryProperty;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.GroupProperty;
import tsi.sdk.props.GroupsProperty;

public class AclPermissionsManager implements PermissionsManager
{
    /**
     * Modifies every project ACL to add an "all participants"(Everyone) allow-access rule to every 
     * ACL that does not already have an access rule for Everyone.
     */
    public static final void modifyAllProjectAclsToAllowEveryoneAccess() 
        throws IOException
    {    
        Principal everyone = Everyone.getInstance();
        for (Project_ project : Engine.atoms.getProjects()) {
            ProjectDataInterpreter projData = project.getProjectDataInterpreter();
            ArrayList<AclEntryProperty> projectAclEntries = new ArrayList<AclEntryProperty>();
            AclProperty acl = projData.getAclProperty();
            List<AclEntry_> entries = acl.getAclEntries();
            boolean hasEveryoneEntry = false;
            // Existing entries are copied over so the saved ACL keeps them as well as the new
            // Everyone rule.
            if (entries != null) {
                for (AclEntry_ ae : entries) {
                    projectAclEntries.add(ae.getProperty());
                    if ( everyone.equals(ae.getPrincipal()) ) {
                        hasEveryoneEntry = true;
                    }
                }
            }
            // Only projects lacking any Everyone entry are changed, so running this again changes
            // nothing.
            if (! hasEveryoneEntry) {
                // Using a different initializer because we know this is only for migration.
                projectAclEntries.add(
                    AclEntryProperty.createForMigration(everyone.getEncoding(), String.valueOf('a'), "")
                );
                // Writes run as the super user so they do not depend on whoever calls this.
                PropStore propstore = projData.getPropStoreForReadWrite( OtherUserContext.forUser(
                                        Engine.atoms.getSuperUser() ) );
                acl.saveAcls( propstore.toReadWrite().getNamespace("acl"), projectAclEntries );
                propstore.commitChanges( new AdminRecord_() );
                Debug.logImportantInfo(" * Added Everyone allow Access rule for "+project.getName());
            }
        }
    }
    
    /**
     * Registers a group named according to when it was created;
     * returns the name of the group created, (which is based on when this method was
     * called).
     * 
     * Adds a LOGIN deny entry to the server ACL for the group.
     */
    public static final String createAclRecoveryErrorGroupAndDenyLoginAclEntry(
                                                        List<? extends User> badList,
                                                        Map<? extends Principal,? extends User> badMap)
    {
        JournalDataInterpreter journalData = Engine.journal.getJournalDataInterpreter();
        PropStore jpropstore = journalData.getPropStoreForReadWrite(
                                                    OtherUserContext.forUser(Engine.atoms.getSuperUser()));
        GetPutProperty jrw = jpropstore.toReadWrite();
        AclProperty acl = journalData.getAclProperty();
        GroupsProperty groups = journalData.getGroupsProperty();
        
        // Create a group to put the listed bad principals in
        String groupName
            = DateFormats.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date())
              + " Recovery";
        GroupProperty group = GroupProperty.createInstanceForName(groupName, null);
        
        // Set the group members
        group.setMembers(
            badList.stream()
                   .map(User_.class::cast)
                   .map(User_::getPrincipalImpl)
                   .map(Principal::getEncoding)
                   .collect( Collectors.toSet() )
        );
        
        List<GroupProperty> existingGroups = groups.getGroups();
        ArrayList<GroupProperty> allGroups = new ArrayList<>();
        if (existingGroups != null) { allGroups.addAll(existingGroups); }
        allGroups.add(group);
        
        // Create the server acl entry to login-deny
        List<AclEntry_> existingACLs = acl.getAclEntries();
        ArrayList<AclEntryProperty> allAclEntries = new ArrayList<>();
        // The journal ACL is rebuilt with all existing entries plus the new deny rule, since
        // saveAcls writes the full list.
        if (existingACLs != null) {
            existingACLs.stream().map(AclEntry_::getProperty).forEach(allAclEntries::add);
        }
        // Using a different initializer because we know this is only for migration and emergency.
        allAclEntries.add(
            AclEntryProperty.createForMigration(group.getPrincipalEncoding(), "", "l")
        );
        
        // Groups and ACL are written to the same store and committed once, so the group and the
        // rule referring to it are saved together.
        groups.saveGroups(jrw.getNamespace("groups"), allGroups);
        acl.saveAcls(jrw.getNamespace("acl"), allAclEntries);
        
        AdminRecord_ rec = new AdminRecord_();
        jpropstore.commitChanges(rec);
        
        return groupName;
    }
    
    
    
    /*
     * CACHING AND INITIALIZATION.
     */
    
    public static final String ACL_CACHE_TIME_SECONDS
        = "acl_cache_time_seconds";

    public static final String ACL_CACHE_ENABLED
        = "acl_cache_enabled";
    
    public static final String ACL_CACHE_UPDATE_TIME_MILLIS
        = "acl_cache_update_time_millis";
    
    public static final String ACL_CACHE_UPDATE_INTERVAL_MILLIS
        = "acl_cache_update_interval_millis";

    
    // ONE UserDirectory per instance.
    private volatile UserDirectory directory;
    private volatile GetProperty settings;

    
    @Override
    public void init(UserDirectory directory, GetProperty settings)
    {
        this.directory = directory;
        this.settings = settings;

        // The cache and the change listeners are set up only for a directory that is not in
        // testing mode.
        if (! directory.isForTesting() ) {
            // If testing an external user directory, the internal one may not be loaded,
            //  so don't run init.
            handleCaching();

            Engine.admin.getAclManager().addAclAndGroupChangeEventListeners();
        }
    }

    
    /**
     * Initialize the Acl cache.
     */
    private final void handleCaching()
    {
        if ( this.enableAsynchronousPrincipalCacheFill() ) {
            Debug.extidentity.println("Initializing Principal Cache:");
            long cacheUpdateTime
                = SimpleProperties.loadLong(directory.getConfiguration(), ACL_CACHE_UPDATE_TIME_MILLIS, 0L);
            long cacheUpdateInterval
                = SimpleProperties.loadLong(directory.getConfiguration(), ACL_CACHE_UPDATE_INTERVAL_MILLIS, (60*60*1000L));
            // Cached entries outlive one update interval by half an hour.
            long cacheTime = cacheUpdateInterval + (30*60*1000L);
            
            // Cache class 3 is configured by both branches, so whichever mode is enabled sets its
            // lifetime.
            CacheableClass cls = CacheableClasses.getClass(3);
            cls.setMaxLifetimeMilliseconds( cacheTime );
            // Hard references and a permanent cache keep entries alive between background fills.
            cls.setUseSoftReferences(false);
            cls.setIsPermanent(true);
            
            AsyncPrincipalCacheFiller.start(cacheUpdateTime, cacheUpdateInterval);
        }
        else {
            Debug.extidentity.println("Asynchronous Principal Cache disabled.");
            long cacheTime
                = SimpleProperties.loadLong(directory.getConfiguration(), ACL_CACHE_TIME_SECONDS, 5*(6*(10)) ) * 1000;
            
            CacheableClass cls = CacheableClasses.getClass(3);
            cls.setMaxLifetimeMilliseconds( cacheTime );
            
            // Stops any background filler left from an earlier init when caching is turned off.
            AsyncPrincipalCacheFiller.stop();
        }
    }
    
    
    /**
     * Returns a Boolean configuration property value.
     * 
     * Override to change whether the principal cache is filled asynchronously.
     */
    protected boolean enableAsynchronousPrincipalCacheFill() {
        return SimpleProperties.loadBoolean(this.directory.getConfiguration(), ACL_CACHE_ENABLED);
    }
    
    
    @Override
    public UserDirectory getUserDirectory() { return directory; }
    
    
    // the implementation
    
    

    /**
     * Returns a list of Principals, users or groups, which have the given permission
     * according to the given project's ACL.
     */
    @Override
    public List<? extends Principal> getPrincipals(Permission p, Project project)
    {
        Acl acl = getAclProvider().getProjectAcl(project);
        return acl.getPrincipals(p);
    }
    

    /**
     * Unsupported.
     *
     * @throws NotQuiteImplementedException
     */
    @Override
    public List<? extends Principal> getPrincipals(Permission p)
    {
        throw new NotQuiteImplementedException();
    }
    
    
    @Override
    public Permissions getPermissions(Principal p) {
        // A new Permissions object each call, bound to the provider current at that moment.
        return new AclPermissions(p, directory.getAdminContext(), getAclProvider());
    }
    
    
    // data access
    
    public AclProvider getAclProvider() {
        // The provider is fetched from the ACL manager on each call rather than held in a field.
        return Engine.admin.getAclManager().getAclProvider(directory, settings);
    }
    
}
