package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.EntryClass;
import com.bralatix.sdk.sdl.Scope;

/**
 * 
 * This class will iterate over all label name buckets of the entry
 * class of the current entry.
 * 
 * Parent Tags:
 *	<br>
 * 	None
 * <br>
 * NOTE:  this class requires a current entry
 * <br>
 * Child Tags:
 * <br>
 * 	None
 * <br>
 * Example(s):
 * <br>
 *  <@ labelNameBuckets @> ...				: use current entry.
 * 		<@ labelname			: set the current labelNameBucket here.
 * 		<@ /labelname			: close labelNameBucket here.
 *  <@ /labelNameBuckets @> 
 * 	
 */  
public final class EntryLabelNameBuckets
                extends EntryClassLabelNameBuckets

{
    
    public EntryLabelNameBuckets( final Configuration config )
    {
        super( config );
    }
    
    
    

	/**
	 * Supplies the parent iterator with the current entry's class. Without a current entry it
	 * warns and returns null, so there are no buckets.
	 */
	protected final EntryClass getEntryClass(final Scope scope)
	{
		final Entry entry = scope.getCurrentEntry();
		
		if (entry == null)
		{
			this.logMissingObjectWarning(scope, Entry.class);
			return null;
		}
		
		return entry.getEntryClass();
	}

	
}
