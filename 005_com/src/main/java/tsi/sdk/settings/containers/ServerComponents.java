/*
 * Applies server component settings through the inherited step, then refreshes the daemon factory,
 * feed manager, permissions cache and activity registry in that order. Each refresh sits in its
 * own try block, so a failure is logged and the remaining refreshes still run.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.feed.FeedManager_;
import core.traction.sdk.live.ActivityRegistry_;

import tsi.admin.ServerAdmin;
import tsi.config.ConfigurationManager;

/**
 * SettingContainer for the server components settings.
 */
public class ServerComponents extends TractionDotProperties{
    @Override
    public void notifyApplyChanges(GetProperty result) {
        
        // Runs first so that the refreshes below act on whatever the inherited apply step has
        // changed.
        super.notifyApplyChanges(result);
        
        try
        {
           Debug.setup.println( "Upading daemon factory." );
           ConfigurationManager.getDaemonFactory().updateStatus();
        }
        catch( Exception e )
        {
           // Exceptions are only logged, so the caller sees no failure from any refresh.
           Debug.logError( e, "There was an unexpected error " );
        }
        
        try
        {
           Debug.setup.println( "Re-initializing feed mananger." );
           FeedManager_.init();
        }
        catch( Exception e )
        {
           Debug.logError( e, "There was an unexpected error " );
        }
        
        try
        {
           Debug.setup.println( "Expiring permissions cache." );
           ServerAdmin.getJournalInfo().getPermissionsCache().expireAll();
        }
        catch( Exception e )
        {
           Debug.logError( e, "There was an unexpected error " );
        }

        try
        {
        	ActivityRegistry_.reset();
        }
        catch( Exception e )
        {
           Debug.logError( e, "There was an unexpected error " );
        }

    }
}
