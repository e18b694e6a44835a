/*
 * Wraps a journal entry for a cache together with its key and a byte size, and tells the entry to
 * expire its cached content either on an early release or when the handle is finalized.
 */
package tsi;

import com.bralatix.sdk.util.cache.CacheableObject;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.atom.TractionId_;

public class JournalEntryHandle 
implements CacheableObject
{
    private journal_entry je = null;
    private TractionId_ key = null;
    private int datasize;

    public
    JournalEntryHandle(journal_entry je, TractionId_ key, int size)
    {
        this.je = je;
        this.key = key;
        this.datasize = size;
    }

    public void
    quickAndEarlyDeath() 
    {
        if (this.je != null) {
            this.je.expireCachedContent();
            // Dropping the reference makes a later finalize skip the expiry, so this handle
            // expires the entry once.
            this.je = null;
        }
    }

    protected void
    finalize()
    throws
        Throwable
    {
        if (this.je != null) {
            this.je.expireCachedContent();
            if (Debug.entrycache.enabled()) {
                Debug.entrycache.println(
                    "JournalEntryHandle:finalize() - "+key+"="+
                    this.je.hashCode() +
                    " - called journal_entry.expireCachedContent()");
            }
            this.je = null;
        }
    }

    public long
    bytesize()
    {
        // Returns the size given to the constructor, widened to long; it is not recomputed from
        // the entry.
        return this.datasize;
    }
}
