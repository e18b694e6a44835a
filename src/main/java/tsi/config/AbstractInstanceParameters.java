package tsi.config;

import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;

import java.io.PrintWriter;

/**
 * <p>
 * Base implementation of instance parameters that holds the shared parameters and
 * handles error logging.
 * </p>
 * 
 * @param <C> The type of object that has been created.  
 *
 */
public abstract class AbstractInstanceParameters<C> implements InstanceParameters<C> 
{

    private final boolean required;
    private final Class<C> superType;
    private final PrintWriter errorStream;
    
   
    /**
     * Core constructor that fills in the shared parameter information for this instance. 
     *  
     * @param required Whether an instance is required
     * @param superType The super type of the object instance
     * @param errorStream The typical error stream to which problems are reported 
     */
    public AbstractInstanceParameters(boolean required, Class<C> superType, PrintWriter errorStream)
    {
	this.required = required;
	this.superType = superType;
	this.errorStream = errorStream;
    }
    
     
    @Override
    public final boolean isRequired() 
    {
	return required;
    }

    @Override
    public final Class<C> getSuperType()
    {
	return superType;
    }
    
    @Override
    public final void logSevere(Throwable throwable, String message) 
    {
	// Severe messages always go to the Debug log and ignore the configured error stream.
	Debug.logSevere(throwable, message);
    }
    
    @Override
    public final void logError(Throwable throwable, String message)
    {
	// A NamedLogWriter error stream is routed through Debug.logError instead of being written to
	// directly.
	if (this.logErrorToNamedLogWriter(throwable, message))
	    return;
	
	// With neither a named writer nor a stream, the error is dropped silently.
	if (this.errorStream != null)
	    Debug.formatError(this.errorStream, throwable, message);
    }
    
    /**
     * <p>If an error log writer is available and its type is Named Log writer then log to Debug.logError and return
     * true.
     * </p>
     * 
     * 
     * @param throwable The throwable that was produced
     * @param message The message to provide as error log text
     * @return true if and only if a named log writer was found and handled
     */
    private final boolean logErrorToNamedLogWriter(Throwable throwable, String message)
    {
	if (this.errorStream instanceof NamedLogWriter)
	{
	    Debug.logError((NamedLogWriter)this.errorStream, throwable, message);

	    return true;
	}
	
	return false;
    }
    
    
}
