/*
 * Runs digest processing on a background cycle. The singleton first waits until the engine's
 * current digest processor says it is safe to start, and then until the current journal is
 * initialized. After that it skips any cycle while the server's digest setting is off; otherwise
 * it passes each cycle's run time to that processor. The default processor keeps the run time only
 * while a pass is running, so getCurrentCycleRunTime returns null between passes. Errors other
 * than an interrupted cycle are logged and swallowed, so later cycles still run.
 */
package core.traction.server.background;

import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.digest.DigestProcessor;
import core.traction.digest.DigestUtil;

import java.time.Duration;
import java.util.Date;

import tsi.admin.ServerAdmin;

public final class DigestThread extends BackgroundCyclicThread
{
    private static final DigestProcessor DEFAULT_DIGEST_PROCESSOR =
            new DigestProcessor()
            {
                // The field is volatile so that a thread calling getCurrentCycleRunTime sees the
                // value written by the thread running process.
                private volatile Date currentCycleRunTime;

                @Override
                public final String toString()
                {
                    return "DigestThread Default DigestProcessor";
                }

                @Override
                public final boolean safeToStartProcessing()
                {
                    // Readiness for the default processor is the same shared check that
                    // BackgroundCyclicThread uses for view generation.
                    return BackgroundCyclicThread.isReadyToGenerateViews();
                }

                @Override
                public final void process(Date currentCycleRunTime)
                {
                    this.currentCycleRunTime = currentCycleRunTime;
                    try
                    {
                        DigestUtil.findAndFireProcessReadyDigests();
                    }
                    finally
                    {
                        // The field is cleared in finally so that a pass that throws does not
                        // leave an old run time being reported.
                        this.currentCycleRunTime = null;
                    }
                }

                @Override
                public final Date getCurrentCycleRunTime()
                {
                    return this.currentCycleRunTime;
                }
            };

    private static final DigestThread instance;

    static
    {
        // The instance is created eagerly when the class initializes, so getInstance never returns
        // null.
        instance = new DigestThread();
    }

    public static final DigestThread getInstance()
    {
        return instance;
    }

    /**
     * Returns the default digest processor
     */
    public static final DigestProcessor getDefaultDigestProcessor()
    {
        return DEFAULT_DIGEST_PROCESSOR;
    }

    private DigestThread()
    {
        super("digest");
    }

    @Override
    protected final Duration getCycleInterval()
    {
        return DigestUtil.DIGEST_CYCLE_INTERVAL;
    }

    @Override
    protected final boolean wouldBeReadyToRun()
    {
        // The processor check runs before the journal check, and each check logs on every poll. A
        // processor that is not ready therefore stops the journal check from running at all.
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
    }

    /**
     * Overrides {@link BackgroundCyclicThread#shouldRunACycle()} to check the host
     * setting for digests.
     */
    @Override
    protected final boolean shouldRunACycle()
    {
        if (ServerAdmin.getServerDataInterpreter().getDigestOn())
        {
            Debug.digest.println("[Digest Thread] digest processing is enabled; running a cycle now.");
            return true;
        }
        else
        {
            Debug.digest.println("[Digest Thread] digest processing is disabled; skipping this cycle.");
            return false;
        }
    }

    /**
     * Delegates digest processing to the current implementation of
     * {@link DigestProcessor}.
     */
    @Override
    protected final void doACycle(Date cycleRunTime) throws InterruptedBackgroundCyclicTaskException
    {
        try
        {
            // The processor is looked up on Engine.tasks for each cycle, so the one in use can
            // differ from the default processor.
            Engine.tasks.getDigestProcessor().process(cycleRunTime);
        }
        catch (InterruptedBackgroundCyclicTaskException e)
        {
            /*
             * Propagate to the superclass so it can be properly handled
             */
            throw e;
        }
        catch (Exception e)
        {
            // The error is logged instead of rethrown, which keeps one failed pass from ending the
            // cycling thread.
            Debug.logError(e, "An error was encountered during digest processing:");
        }
    }
}
