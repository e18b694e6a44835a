/*
 * Edits the server's base property store, checking server-admin rights each time the store is
 * requested. It also offers a shutdown routine that checks rights and the browser id, sends a
 * shutdown page, schedules a delayed shutdown and then ends the view.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.util.shutdown.ShutdownUtil;

import java.io.IOException;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.Server_;

/** Edits the server's base properties and allows shutting the server down.
 **/
public class TractionDotProperties extends SettingContainer {

    public static final void shutDown(final Context context) {
        try{
            // A failed admin check is answered with a login prompt instead of propagating the
            // exception.
            context.getSecurityManager().checkServerAdminX();
        }catch(AuthenticationException ae){
            TractionSecurityException.sendLoginPrompt(ae, context);
        }
        
        // anti-spoofing
        context.checkBrowserIdX();
        
        Debug.logImportantInfo("Shutdown requested via web interface by user " + context.getUser()+".");
        
        try {
            // An IOException while sending the page is ignored, so the shutdown is still
            // scheduled.
            Server_.sendShutdownPage(context);    
        } catch( IOException x ) {
        }
        
        ShutdownUtil.setupDelayedShutdown();
        
        // Thrown on every path that reaches this point, so the current view stops after the
        // shutdown page.
        throw new ViewCompleteException();
    }
    
    public TractionDotProperties(final Context context, final Configuration config) {
        super(context, config);
    }
    
    @Override
    public SettingType getDefaultSettingType() {
        return getSettingFactory().getServerSettingType();
    }
    
    @Override
    public PropStore getPropertyStore() throws AuthenticationException {
        // Checked on every request for the store, so non-admins fail before the server store is
        // opened.
        context.getSecurityManager().checkServerAdminX();
        return ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(ctx().getUserContext());
    }
    
    @Override
    public void notifyApplyChanges(GetProperty result) {
        // Nothing to do ... changes are written through the property store.
    }
       
    /**
     * Instance shortcut for subclasses, using this container's context.
     */
    protected final void shutDown() { shutDown(this.context); }
    
    private final Context_ ctx() { return (Context_)this.context; }
}
