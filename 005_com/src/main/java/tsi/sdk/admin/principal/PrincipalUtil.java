/*
 * Swaps one principal for another in the groups and ACL data of the server journal and of every
 * project, then records the new principal for the user in the permissions cache. Each store is
 * updated and committed on its own, server first and then project by project.
 */
package tsi.sdk.admin.principal;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.props.ReadWritePropStore;

import core.traction.Engine;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;
import core.traction.journal.atom.data.JournalDataInterpreter;
import core.traction.journal.atom.data.ProjectDataInterpreter;

import tsi.admin.ServerAdmin;
import tsi.sdk.admin.AdminRecord_;
import tsi.sdk.props.AclProperty;
import tsi.sdk.props.GroupsProperty;
import tsi.sdk.props.MasterPropStore;

public class PrincipalUtil {

  /**
   * Because each store commits separately, an exception partway through leaves earlier stores
   * changed and the permissions cache not yet updated.
   */
  public static final void updateGroupsAndAclsForNewPrincipal(
    Context context,
    Principal original,
    Principal updated,
    User_ user
  ) {
    //server
    final JournalDataInterpreter journalData = Engine.journal.getJournalDataInterpreter();
    // The groups and ACL instances are written into the "groups" and "acl" subspaces of this store
    // before one commit.
    final PropStore jpropstore = journalData.getPropStoreForReadWrite(context);
    final ReadWritePropStore jrw = new ReadWritePropStore(jpropstore);
    final GroupsProperty serverGroups = journalData.getGroupsProperty();
    serverGroups.updatePrincipal(original, updated);
    serverGroups.saveInstance(jrw.getSubSpace("groups"));
    final AclProperty serverACL = journalData.getAclProperty();
    serverACL.updatePrincipal(original, updated);
    serverACL.saveInstance(jrw.getSubSpace("acl"));
    jpropstore.commitChanges(new AdminRecord_());
    //projects
    for (Project_ project : Engine.atoms.getProjects()) {
      final ProjectDataInterpreter projData = project.getProjectDataInterpreter();
      // Project stores are wrapped with MasterPropStore.wrapWithChanges before editing, unlike the
      // server store.
      final PropStore propstore = MasterPropStore.wrapWithChanges(projData.getPropStoreForReadWrite(context));
      final ReadWritePropStore rw = new ReadWritePropStore(propstore);
      final GroupsProperty projectGroups = projData.getGroupsProperty();
      projectGroups.updatePrincipal(original, updated);
      projectGroups.saveInstance(rw.getSubSpace("groups"));
      final AclProperty projectACL = projData.getAclProperty();
      projectACL.updatePrincipal(original, updated);
      projectACL.saveInstance(rw.getSubSpace("acl"));
      propstore.commitChanges(new AdminRecord_());
    }
    //set cache
    ServerAdmin.getJournalInfo().getPermissionsCache().setPrincipalForUser(user, updated);
  }


}
