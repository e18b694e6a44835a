/*
 * Base for configured importers: request hands the importer to ImportTaskManager, which calls
 * setup on one super-user task and, once that ends, run on another; getSetupLock returns the lock
 * ImporterFactory keeps under this importer's name.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.ConfiguredElement;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

import tsi.config.ImporterFactory;

public abstract class Importer extends ConfiguredElement {
    
    public Importer(final Configuration config) {
        super(config);
    }
    
    
    public final void request(final Context context)
            throws AuthenticationException, MessageException {
        
        ImportTaskManager.requestImportTask(context, this);
    }
    
    
    public final Lock getSetupLock() {
        return ImporterFactory.getSetupLock(getName());
    }
    
    
    public abstract void setup(final Context context)
            throws IOException, ConfigurationException;
    
    
    /**
     * Called with this import's task as the scope's current one, so it can call
     * registerRunningTask, then incrementProcessedCount.
     */
    public abstract void run(final Context context) throws IOException;

}
