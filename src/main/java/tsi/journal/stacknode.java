/*
 * Keeps a shared registry of open journal driver handles, mapping each driver to the call stack
 * that opened it so unreleased handles can be listed. Drivers are tracked when a journal handle is
 * opened and untracked when it is freed, and the registry's size gives the open count. Stack
 * traces are captured only while journal debug logging is on; otherwise one shared placeholder
 * string is stored.
 */
package tsi.journal;

import com.bralatix.sdk.util.log.Debug;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang3.exception.ExceptionUtils;

final class stacknode
{

    /**
     * Keyed by driver, so tracking the same driver twice keeps only the latest trace.
     */
    static final Hashtable<dbdriver, stacknode> ht = new Hashtable<dbdriver, stacknode>();
    private static final String STACK_TRACE_PLACEHOLDER = "[activate journal debug logging to collect stack traces]";
    private final String stackTrace;

    public static final void track(dbdriver ndb)
    {
        try {
            // Runtime failures are logged rather than thrown, so tracking cannot stop a handle
            // from being handed out.
            stacknode node = new stacknode(getStackTrace());
            ht.put(ndb, node);
        } catch (RuntimeException e) {
            Debug.logError(e, "Unexpected error trying to track dbdriver " + ndb);
        }
    }/*end track()*/

    private static final String getStackTrace()
    {
        //Stack traces are only collected when journal debug logging is on
        if (Debug.journal.enabled())
        {
            return ExceptionUtils.getStackTrace(new Throwable());
        } else
        {
            return STACK_TRACE_PLACEHOLDER;
        }
    }/*end getStackTrace()*/

    public static final void untrack(dbdriver ndb)
    {
        try {
            ht.remove(ndb);
        } catch (RuntimeException e) {
            Debug.logError(e, "Unexpected error trying to un-track dbdriver " + ndb);
        }
    }/*end untrack()*/

    public static final void logOpenJournalFdsWithStackTraces()
    {
        Debug.journal.println("------ Open TSIDB journal file descriptors start:");
        // Iterates over a copy of the entries so concurrent track or untrack calls don't break the
        // loop.
        for (
            Map.Entry<dbdriver,stacknode> e : new ArrayList<Map.Entry<dbdriver,stacknode>>(stacknode.ht.entrySet())
        )
        {
            dbdriver d = e.getKey();
            stacknode n = e.getValue();
            Debug.journal.println(d + ":");
            // Reference comparison suffices because every untraced node holds the same placeholder
            // constant.
            if (n.stackTrace == STACK_TRACE_PLACEHOLDER)
            {
                Debug.journal.println("[No stack trace captured]");
            } else {
                Debug.journal.println(n.stackTrace);
            }/*end if no stack trace captured*/
            Debug.journal.println("------------------------");
        }/*end for each found dbdriver*/
        Debug.journal.println("------ Open TSIDB journal file descriptors end.");
    }/*end logOpenJournalFdsWithStackTraces()*/

    private stacknode(String stackTrace)
    {
        this.stackTrace = stackTrace;
    }
}
