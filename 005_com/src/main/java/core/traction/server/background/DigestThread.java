/*
 * Runs digest processing as the single shared "digest" background cyclic thread, every five
 * minutes. A default processor is supplied that reports readiness from Traction's view-generation
 * state and, while processing, exposes the cycle run time as it fires the digests that are ready.
 * The readiness hook asks whichever processor Engine.tasks currently holds, then waits for the
 * journal to initialize. A cycle runs only while the server's digest switch is on. Errors other
 * than interruption are logged and swallowed, so one failed cycle does not stop later ones.
 */
package core.traction.server.background;

import com.bralatix.Traction;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.digest.DigestProcessor;
import core.traction.digest.DigestUtil;

import java.util.Date;

import tsi.admin.ServerAdmin;

public final class DigestThread extends BackgroundCyclicThread
{
    private static final DigestProcessor DEFAULT_DIGEST_PROCESSOR = new DigestProcessor()
    {
        public final @Override String toString()
        {
            return "DigestThread Default DigestProcessor";
        }

        public final @Override boolean safeToStartProcessing()
        {
            return Traction.isReadyToGenerateViews();
            
        } /* safeToStartProcessing(...) */

        // Volatile so that other threads calling getCurrentCycleRunTime see the value; it is
        // non-null only while process is running.
        private volatile Date currentCycleRunTime;
        
        public final @Override void process(final Date tprcRunTime)
        {
            this.currentCycleRunTime = tprcRunTime;
            try
            {
                DigestUtil.findAndFireProcessReadyDigests();                
            }
            finally
            {
                // Cleared in finally, so the field is back to null even when firing digests
                // throws.
                this.currentCycleRunTime = null;                
            }
        } /* process(...) */
        
        public final @Override Date getCurrentCycleRunTime()
        {
            return this.currentCycleRunTime;            
        }
    };

    private static final DigestThread instance = new DigestThread();

    public static final DigestThread getInstance()
    {
        return instance;
    }

    public static final DigestProcessor getDefaultDigestProcessor()
    {
        return DEFAULT_DIGEST_PROCESSOR;
    }

    private DigestThread()
    {
        super("digest");
    }

    /* (non-Javadoc)
     * @see core.traction.server.background.BackgroundCyclicThread#getCycleIntervalSecs()
     */
    @Override protected final long getCycleIntervalSecs()
    {
        // 5 minutes
        return 5 * 60L;
    }

    /* (non-Javadoc)
     * @see core.traction.server.background.BackgroundCyclicThread#wouldBeReadyToRun()
     */
    @Override protected final boolean wouldBeReadyToRun()
    {
        // Uses the processor held by Engine.tasks rather than DEFAULT_DIGEST_PROCESSOR, so a
        // replacement processor decides readiness and does the work in doACycle.
        if (!Engine.tasks.getDigestProcessor().safeToStartProcessing())
        {
            Debug.digest.println("[Digest Thread] waiting until the processor reports that it is safe to start processing.");
            return false;
        }
        
        Debug.digest.println("[Digest Thread] the processor has reported that it is safe to start processing.");
        
        if (!Engine.admin.getJournalManager().currentJournalInitialized())
        {
            Debug.digest.println("[Digest Thread] waiting for journal initialization to finish.");
            return false;
        }
        Debug.digest.println("[Digest Thread] journal initialization has finished.");

        return true;
    } /* wouldBeReadyToRun() */
    
    /* (non-Javadoc)
     * @see core.traction.server.background.BackgroundCyclicThread#shouldRunACycle()
     */
    @Override protected final boolean shouldRunACycle()
    {
        if (ServerAdmin.getServerDataInterpreter().getDigestOn())
        {
            Debug.digest.println("[Digest Thread] digest processing is enabled; running a cycle now.");
            return true;
        }
        Debug.digest.println("[Digest Thread] digest processing is disabled; skipping this cycle.");
        return false;
    }

    @Override protected final void doACycle(
        final Date                                diThreadRunTime)
            throws InterruptedBackgroundCyclicTaskException
    {
        try
        {
            Engine.tasks.getDigestProcessor().process(diThreadRunTime);
        }
        catch (final InterruptedBackgroundCyclicTaskException ex)
        {
            // Rethrown so the interruption reaches the caller; without this catch the broader
            // Exception handler below would log it and swallow it.
            throw ex;
        }
        catch (final Exception p_ex)
        {
            // Any other failure is only logged, and the cycle returns normally.
            Debug.logError(p_ex, "An error was encountered during digest processing:");
        }
    }
}
