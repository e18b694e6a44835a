/*
 * Provides the administration factory for splitxml journals, which SplitXmlJournalInfo builds only
 * in USE mode. The factory keeps no state, because the constructor ignores the journal info it is
 * given. Its manager getters hand back no managers, and its cache hooks do nothing, so callers
 * must not assume a manager is present.
 */
package tsi.journal.splitxml.admin;

import core.traction.journal.admin.AdminFactory;
import core.traction.journal.admin.IdCollectionManager;
import core.traction.journal.admin.JournalManager;
import core.traction.journal.admin.LabelManager;
import core.traction.journal.admin.ProfilePictureManager;
import core.traction.journal.admin.ProjectManager;
import core.traction.journal.admin.ServerManager;
import core.traction.journal.admin.UserManager;
import core.traction.journal.admin.acl.AclManager;

import tsi.admin.ServerAdmin;
import tsi.journal.splitxml.SplitXmlQueryEngine;
import tsi.journal.splitxml.atom.SplitXmlLabelName;
import tsi.journal.splitxml.atom.SplitXmlProject;
import tsi.journal.splitxml.atom.SplitXmlUser;

/**
 * AdminFactory for {@code splitxml} journals. None of the managers are provided yet; every
 * getter returns {@code null}.
 */
public final class SplitXmlAdminFactory 
implements AdminFactory<SplitXmlQueryEngine, 
                        		SplitXmlUser,
								SplitXmlProject,
								SplitXmlLabelName,
								SplitXmlJournalInfo> 
{
  

  /**
   * The only way to build the factory. CREATION and INSPECTION journal infos never call it, so
   * admin() returns null in those modes.
   */
  public static final SplitXmlAdminFactory createInstance(SplitXmlJournalInfo journalInfo) {
    return new SplitXmlAdminFactory(journalInfo); 
  }
  
  /**
   * Casts the server's current journal info. A journal of another type makes the cast throw
   * ClassCastException, while a null is returned as null.
   */
  public static final SplitXmlJournalInfo getCurrentSplitXmlJournalInfo() {
    return (SplitXmlJournalInfo) ServerAdmin.getJournalInfo();
  }
  
  // ------------------------------------------------------------------------------------------------------------
  // Constructor
  
  private SplitXmlAdminFactory(SplitXmlJournalInfo journalInfo) {
    
  }

  /**
   * All getters below return null, so any caller must check for null before use.
   */
  @Override
  public UserManager<SplitXmlQueryEngine, SplitXmlUser> getUserManager() {
    return null;
  }

  @Override
  public ProjectManager<SplitXmlQueryEngine, SplitXmlProject> getProjectManager() {
    return null;
  }

  @Override
  public LabelManager<SplitXmlQueryEngine, SplitXmlLabelName> getLabelManager() {
    return null;
  }

  @Override
  public JournalManager<SplitXmlQueryEngine, SplitXmlJournalInfo> getJournalManager() {
    return null;
  }

  @Override
  public ServerManager<SplitXmlQueryEngine> getServerManager() {
    return null;
  }

  @Override
  public ProfilePictureManager<SplitXmlUser> getProfilePictureManager() {
    return null;
  }

  @Override
  public AclManager getAclManager() {
    return null;
  }

  /**
   * Nothing to register or clear, since this factory owns no data caches.
   */
  @Override
  public void registerDataCacheStats() {
    
  }

  @Override
  public void clearDataCaches() {
    
  }

  @Override
  public IdCollectionManager<SplitXmlUser> getIdCollectionManager() {
    return null;
  }
}
