/*
 * Collects each message's MailEntryData during a mailbox pass instead of posting it at once, then
 * creates all the entries in postProcess once the mailbox is done. preProcess closes and empties
 * whatever the previous pass left, handleMailEntryData only stores, and hitMax never stops the
 * pass early. The collected data stays held until the next preProcess or close.
 */
package core.traction.sdk.mail.input;

import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.JavaUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.mail.MailboxReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

public class DeferredMailEntryPoster extends MailEntryPoster
{
    protected static final class DeferredMessages implements Iterable<MailEntryData>, AutoCloseable
    {
        /**
         * A synchronized list, so single adds and reads from different threads do not corrupt it;
         * close() closes every item but keeps it in the list, so clear() must follow.
         */
        private final List<MailEntryData> messages = Collections.synchronizedList(new ArrayList<>());

        private DeferredMessages()
        {
        }

        public final void add(MailEntryData med)
        {
            messages.add(med);
        }

        public final void clear()
        {
            messages.clear();
        }

        public final int size()
        {
            return messages.size();
        }

        @Nonnull
        @Override
        public final Iterator<MailEntryData> iterator()
        {
            return messages.iterator();
        }

        @Override
        public final void close()
        {
            // A runtime failure closing one item is logged so the remaining items still get
            // closed.
            for (MailEntryData med : messages)
            {
                try
                {
                    IOUtil.close(med);
                }
                catch (RuntimeException e)
                {
                    Debug.logInfo(Debug.mail, e, "Failed to close " + med);
                }
            }
        }
    }

    protected final JavaUtil.CleanupTargetWrapper<DeferredMessages> deferredMessages;

    public DeferredMailEntryPoster(MailboxReader reader, DirectiveDriver directiveDriver, boolean serverMailbox)
    {
        super(reader, directiveDriver, serverMailbox);
        // The wrapper is given this poster along with the collection, and close() below goes
        // through the wrapper rather than the collection.
        deferredMessages = JavaUtil.CleanupTargetWrapper.create(this, new DeferredMessages());
    }

    @Override
    public void preProcess()
    {
        super.preProcess();
        // Closes and clears data left from an earlier read.
        deferredMessages.get().close();
        deferredMessages.get().clear();
    }

    @Override
    protected void handleMailEntryData(MailEntryData med)
    {
        // Just save it for later
        deferredMessages.get().add(med);
    }

    @Override
    public void postProcess()
    {
        createEntriesFromMailEntryDatas();
    }

    @Override
    protected boolean hitMax()
    {
        // Always false, so a pass that only stores data is never cut short by a count limit.
        return false;
    }

    private final void createEntriesFromMailEntryDatas()
    {
        int processCount = 0;
        int successfulProcessCount = 0;
        int totalCount = deferredMessages.get().size();

        for (MailEntryData med : deferredMessages.get())
        {
            try
            {
                createEntryFromMailEntryData(med);
                successfulProcessCount++;
            }
            catch (Exception e)
            {
                // processCount is zero-based here, so a failure on the third item logs "#2"; one
                // failed item does not stop the rest.
                Debug.logError(e, "Unexpected error during processing of mail entry data #" + processCount + " (" + med + ")");
                // Keep going
            }

            processCount++;
        }

        // totalCount is read before the loop, so if one of four items threw, this reports "3 / 4".
        Debug.mail.println("DeferredMailEntryPoster successfully processed ", successfulProcessCount, " / ", totalCount, " messages.");
    }

    @Override
    public final void close()
    {
        deferredMessages.close();
    }
}
