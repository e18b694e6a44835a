package core.traction.sdk.event;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

import core.traction.Engine;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import tsi.sdk.Context_;

/**
 * TractionView that generates an empty page. It is meant to have any listeners on "init" fire when
 * loaded.
 */
public final class InitListeners extends TractionView
{
    // ================================
    //  Static fields and initialization
    // ================================
    /**
     * The "/traction?type=..." value for the view that fires listeners on init.
     */
    public static final String DEFAULT_VIEW_TYPE = "init_listeners";

    /** The parameter for whether we want to run the "first" events or not. */
    public static final String PARAM_NAME_FIRST = "first";
    
    /**
     * Set only once the first init's listeners have finished, not when it is started.
     */
    private static final AtomicBoolean didFirstInit = new AtomicBoolean(false);
    
    public static final boolean didFirstInit()
    {
        return didFirstInit.get();
    }
    
    // ================================
    //  Constructor
    // ================================
    
    /**
     * Constructor. Does nothing. This class only fires off listeners.
     */
    public InitListeners()
    {
        /* nothing to do. */
    }
    
    @Override
    public final void generate() throws IOException
    {
        // If the parameter is missing it defaults to false, so a bare request runs the re-init.
        if (SimpleProperties.loadBoolean(context.getUrl(), PARAM_NAME_FIRST, false))
        {
            fireInit();
        }
        else
        {
            fireReinit();
        }
        
    }

    /**
     * Fires off listeners for the first-time init, and waits for them to complete.
     */
    private final void fireInit()
    {
        Debug.logInfo("Firing server initialization event (waiting for event listener tasks to complete).");
        // Both paths fire the same "init" system event; the "first" query parameter in the URL is
        // the only thing that tells them apart.
        Notifier_.getInstance().notifyAndWait((Context_) context,
                                              EventContext_.forSystemEvent("init", new Date()),
                                              "/traction?proj=*&first=true");
        Debug.logInfo("Server initialization event listeners complete.");
        
        // Startup is told only after the first-init listeners have completed.
        Engine.startup.onStartupInitListenersComplete();
        // Set after startup is notified, so a true value means both steps are done.
        didFirstInit.set(true);
    }
    
    /**
     * Fires off listeners for the re-init. We don't wait on the listeners to run.
     */
    private final void fireReinit()
    {
        Debug.logInfo("Firing server re-initialization event.");
        Notifier_.getInstance().notify((Context_) context,
                EventContext_.forSystemEvent("init", new Date()),
                "/traction?proj=*&first=false");
    }
    
    /** View requests should be processed by volume 0. */
    @Override
    public final int getVolumeIndex()
    {
        return 0;
    }
}
