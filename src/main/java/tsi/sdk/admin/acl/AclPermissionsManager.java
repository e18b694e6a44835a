/*
 * Implements permissions for a user directory on top of ACLs held by the engine's ACL manager.
 * getPermissions wraps a principal in an AclPermissions tied to this directory's AclProvider.
 * Construction configures the principal cache and registers ACL and group change listeners, but
 * only for a directory marked for use. Two static helpers rewrite stored ACLs: one adds an
 * Everyone entry to each project's ACL, and one creates a dated group whose members are denied
 * login in the journal ACL.
 */
package tsi.sdk.admin.acl;

import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SimpleUserDirectoryComponent;
import com.bralatix.sdk.admin.UserDirectory;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import tsi.cache.CacheableClass;
import tsi.cache.CacheableClasses;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.admin.principal.Everyone;
import tsi.sdk.props.AclEntryProperty;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.GroupProperty;
import tsi.sdk.props.GroupsProperty;

public final class AclPermissionsManager extends SimpleUserDirectoryComponent implements PermissionsManager {

    public static final String ACL_CACHE_TIME_SECONDS = "acl_cache_time_seconds";

    public static final String ACL_CACHE_ENABLED = "acl_cache_enabled";

    public static final String ACL_CACHE_UPDATE_TIME_MILLIS = "acl_cache_update_time_millis";

    public static final String ACL_CACHE_UPDATE_INTERVAL_MILLIS = "acl_cache_update_interval_millis";

    /**
     * Each project is handled on its own. The existing entries are copied as properties, and the
     * new entry is appended so the full list can be saved back. Any existing entry whose principal
     * is Everyone, allow or deny, makes the project be skipped. Each project commits separately,
     * so an IOException partway through leaves the earlier projects already changed.
     */
    public static final void modifyAllProjectAclsToAllowEveryoneAccess() throws IOException {
        final Principal everyone = Everyone.getInstance();
        for (Project_ project : Engine.atoms.getProjects()) {
            ProjectDataInterpreter projData = project.getProjectDataInterpreter();
            ArrayList<AclEntryProperty> projectAclEntries = new ArrayList<>();
            AclProperty acl = projData.getAclProperty();
            List<AclEntry_> entries = acl.getAclEntries();
            boolean hasEveryoneEntry = false;
            if (entries != null) {
                for (AclEntry_ ae : entries) {
                    projectAclEntries.add(ae.getProperty());
                    if (everyone.equals(ae.getPrincipal())) {
                        hasEveryoneEntry = true;
                    }
                }
            }
            if (hasEveryoneEntry) {
                continue;
            }
            // The arguments are the principal encoding, then the allow characters, then the deny
            // characters; the login-deny entry below uses the same order with an empty allow
            // string.
            projectAclEntries.add(AclEntryProperty.createForMigration(everyone.getEncoding(), String.valueOf('a'), ""));
            // Changes are written with super-user rights, and saveAcls replaces the whole "acl"
            // namespace. That is why the copied entries must be included in the saved list.
            PropStore propstore = projData.getPropStoreForReadWrite(OtherUserContext.forSuper());
            acl.saveAcls(propstore.toReadWrite().getNamespace("acl"), projectAclEntries);
            propstore.commitChanges(new AdminRecord_());
            Debug.logImportantInfo(" * Added Everyone allow Access rule for " + project.getName());
        }
    }

    /**
     * Add a group and acl entry for the provided list of users.
     *
     * @param badList list of users.
     * @param badMap map of unresolved Principals, but no longer used.
     * @return name of the Group that has been created.
     */
    public static final String createAclRecoveryErrorGroupAndDenyLoginAclEntry(
            List<? extends User> badList,
            Map<? extends Principal, ? extends User> badMap) {
        // Groups and ACL entries are written into the same journal prop store and committed once
        // at the end. The new group and the entry that references it are therefore stored
        // together.
        JournalDataInterpreter journalData = Engine.journal.getJournalDataInterpreter();
        PropStore jpropstore = journalData.getPropStoreForReadWrite(OtherUserContext.forSuper());
        GetPutProperty jrw = jpropstore.toReadWrite();

        AclProperty acl = journalData.getAclProperty();
        GroupsProperty groups = journalData.getGroupsProperty();

        // The name is the current date and time in long format followed by " Recovery". It is both
        // the group's name and this method's return value.
        String groupName = DateFormats.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(new Date()) + " Recovery";
        GroupProperty group = GroupProperty.createInstanceForName(groupName, null);

        // add the users to the new group
        group.setMembers(badList.stream()
                .map(User_.class::cast)
                .map(User_::getPrincipalImpl)
                .map(Principal::getEncoding)
                .collect(Collectors.toSet()));

        // .........  Add the groups props.
        // add any pre existing groups too.
        List<GroupProperty> existingGroups = groups.getGroups();
        // saveGroups replaces the stored list, so existing groups are copied first. A null list
        // counts as empty.
        ArrayList<GroupProperty> allGroups = new ArrayList<GroupProperty>();
        if (existingGroups != null) {
            allGroups.addAll(existingGroups);
        }
        allGroups.add(group);

        // ........... Add the ACL properties      
        // add any pre exising ACLs too
        List<AclEntry_> existingACLs = acl.getAclEntries();

        ArrayList<AclEntryProperty> allAclEntries = new ArrayList<>();
        if (existingACLs != null) {
            existingACLs.stream()
                    .map(AclEntry_::getProperty)
                    .forEach(allAclEntries::add);

        }
        //add entry to disallow everybody in the group to login.
        allAclEntries.add(AclEntryProperty.createForMigration(group.getPrincipalEncoding(), "", String.valueOf(Permission.LOGIN.getChar())));

        //save everything.
        groups.saveGroups(jrw.getNamespace("groups"), allGroups);
        // The group's encoding is used as the principal of the new deny-login entry. Every member
        // of the group is denied LOGIN even if another entry allows it, because in Acl_ deny wins.
        acl.saveAcls(jrw.getNamespace("acl"), allAclEntries);
        AdminRecord_ rec = new AdminRecord_();
        // Nothing is persisted until this commit.
        jpropstore.commitChanges(rec);
        return groupName;
    }

    /**
     * Sets the lifetime of the cacheable class with id 3 and starts or stops
     * AsyncPrincipalCacheFiller, depending on whether ACL_CACHE_ENABLED is set.
     */
    private static final void applyPrincipalCacheSettings(final UserDirectory directory) {
        if (SimpleProperties.loadBoolean(directory.getConfiguration(), ACL_CACHE_ENABLED)) {
            Debug.extidentity.println("Initializing Principal Cache:");

            long cacheUpdateTimeMillisFromMidnight = SimpleProperties.loadLong(
                    directory.getConfiguration(),
                    ACL_CACHE_UPDATE_TIME_MILLIS,
                    0);

            long cacheUpdateIntervalMillis = SimpleProperties.loadLong(
                    directory.getConfiguration(),
                    ACL_CACHE_UPDATE_INTERVAL_MILLIS,
                    Duration.ofHours(1).toMillis());

            // The lifetime exceeds the refresh interval by 30 minutes. With the default one-hour
            // interval that is 3,600,000 + 1,800,000 = 5,400,000 ms, or 90 minutes. The update
            // time is an offset from midnight and defaults to 0.
            long cacheTimeMillis = cacheUpdateIntervalMillis + Duration.ofMinutes(30).toMillis();

            CacheableClass cls = CacheableClasses.getClass(3);

            cls.setMaxLifetimeMilliseconds(cacheTimeMillis);
            cls.setUseSoftReferences(false);
            cls.setIsPermanent(true);

            AsyncPrincipalCacheFiller.start(cacheUpdateTimeMillisFromMidnight, cacheUpdateIntervalMillis);
        } else {
            Debug.extidentity.println("Asynchronous Principal Cache disabled.");
            // The setting is in seconds and is multiplied by 1000. The default of 300 seconds
            // gives 300,000 ms. This branch also stops the filler, so switching the cache off
            // takes effect without a restart.
            long cacheTimeMillis = 1000 * SimpleProperties.loadLong(
                    directory.getConfiguration(),
                    ACL_CACHE_TIME_SECONDS,
                    Duration.ofMinutes(5).toSeconds());

            CacheableClass cls = CacheableClasses.getClass(3);

            cls.setMaxLifetimeMilliseconds(cacheTimeMillis);

            //make sure background thread stops.
            AsyncPrincipalCacheFiller.stop();
        }
    }

    public AclPermissionsManager(UserDirectory directory, String id) {
        super(directory, id);
        // Directories not marked for use skip cache setup and listener registration entirely.
        if (directory.isForUse()) {
            //Setup work is only done for a user directory that is for normal use.
            applyPrincipalCacheSettings(directory);
            Engine.admin.getAclManager().addAclAndGroupChangeEventListeners();
        }
    }

    @Override
    public final Stream<? extends Principal> getPrincipals(Permission p, Project project) {
        return getAclProvider().getProjectAcl(project).getPrincipals(p);
    }

    @Override
    public final Stream<? extends Principal> getPrincipals(Permission p) {
        throw new NotQuiteImplementedException();
    }

    @Override
    public final Permissions getPermissions(Principal p) {
        return new AclPermissions(p, this.getAclProvider());
    }

    /**
     * Looked up from the engine's ACL manager on every call, keyed by this component's directory.
     */
    public AclProvider getAclProvider() {
        return Engine.admin.getAclManager().getAclProvider(this.directory);
    }

    @Override
    protected final String getDefaultName() {
        return "permissions_manager";
    }
}
