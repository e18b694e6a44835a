/*
 * Saves the submitted server settings through the parent, then refreshes the runtime state that
 * depends on them: daemon status, the feed manager, the permissions cache and the activity
 * registry. Each refresh has its own try block, so a failure is logged and the later refreshes
 * still run.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.feed.FeedManager_;
import core.traction.sdk.live.ActivityRegistry_;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;

public class ServerComponents extends TractionDotProperties {

  public ServerComponents(Context context, Configuration config) {
    super(context, config);
  }
  
  /**
   * Saving comes before any refresh, and a failing refresh neither undoes the save nor stops the
   * steps after it.
   */
  @Override
  public void notifyApplyChanges(GetProperty result) {
    // save the results first
    super.notifyApplyChanges(result);
    
    try {
      Debug.setup.println("Upading daemon factory.");
      ConfigurationManager.getDaemonFactory().updateStatus();            
    } catch (Exception e) {
      Debug.logError(e, "There was an unexpected error ");
    }
    
    try {
      Debug.setup.println("Re-initializing feed mananger.");
      FeedManager_.init(); //reinitialize    		        
    } catch (Exception e) {
      Debug.logError(e, "There was an unexpected error ");
    }
    
    try {
      Debug.setup.println("Expiring permissions cache.");
      ServerAdmin.getJournalInfo().getPermissionsCache().expireAll(); 
    } catch (Exception e) {
      Debug.logError(e, "There was an unexpected error ");
    }            		     

    try {
      ActivityRegistry_.reset();
    } catch (Exception e) {
      Debug.logError(e, "There was an unexpected error ");
    }
 
  }
}
