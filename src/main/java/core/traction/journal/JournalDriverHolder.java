/*
 * Lazily creates a driver on the first get() through the subclass's getInitDriver() and caches it.
 * close() closes it and clears the field, so a later get() builds a fresh one. A null from
 * getInitDriver is returned as is and retried on the next get().
 */
package core.traction.journal;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.log.Debug;

public abstract class JournalDriverHolder<D extends JournalDriver, X extends Exception>
implements AutoCloseable
{
    private D driver;


    public final D get()
    {
        if(driver == null) {
            fillInDriver();
        }
        return driver;
    }


    @Override
    public final void close()
    {
        if(driver != null) {
            driver.close();
            driver = null;
        }
    }


    private final void fillInDriver()
    throws TractionRuntimeException
    {
        try {
            driver = getInitDriver();
        } catch(Exception e) {
            Debug.logError(e, "Unable to load a journal driver");
            // Any failure, checked or unchecked, is logged and rethrown as
            // TractionRuntimeException carrying only the exception's string form, so get()
            // declares no checked exception.
            throw new TractionRuntimeException(e.toString());
        }
    }

    protected abstract D getInitDriver()
    throws X;
}
