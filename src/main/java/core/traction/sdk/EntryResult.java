package core.traction.sdk;

import core.traction.Engine;

import java.util.Date;
import java.util.function.LongSupplier;

public interface EntryResult extends LongSupplier {

    public long getFqid();
    
    /**
     * The date comes from the post date recorded for the fqid, not from a field of the result.
     */
    public default Date getDate() {
    	return Engine.meta.getPostDate(getFqid());
    }
    
    /**
     * Returns the fqid for this entry, so that it can serve as a {@link LongSupplier}.
     */
    @Override
    public default long getAsLong() {
    	return getFqid();
    }
    
    /**
     * Falls back to the post date unless an implementation overrides it.
     */
    public default Date getSortDate() {
    	return getDate();
    }
}
