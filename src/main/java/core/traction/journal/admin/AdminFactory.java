/*
 * Single access point for a journal's admin managers, covering users, projects, labels, the
 * journal, the server, profile pictures, ACLs and id collections. The type parameters tie them to
 * the same D and atom types. It also registers and clears data cache statistics.
 */
package core.traction.journal.admin;

import core.traction.journal.admin.acl.AclManager;
import core.traction.journal.atom.LabelName_;
import core.traction.journal.atom.Project_;
import core.traction.journal.atom.User_;

public interface AdminFactory<D, U extends User_, P extends Project_, L extends LabelName_, J extends JournalInfo<J>> {
	public UserManager<D, U> getUserManager();
	public ProjectManager<D, P> getProjectManager();
	public LabelManager<D, L> getLabelManager();
	public JournalManager<D, J> getJournalManager();
	public ServerManager<D> getServerManager();
	public ProfilePictureManager<U> getProfilePictureManager();
	public AclManager getAclManager();
	public IdCollectionManager<U> getIdCollectionManager();

	public void registerDataCacheStats();
	public void clearDataCaches();

}
