package com.bralatix.ringi.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.sdl.BooleanTag;
import com.bralatix.sdk.sdl.Scope;

import org.apache.commons.lang3.StringUtils;

/**
 * Evaluates to true if the current ringi_article entry has "copies"
 * references in the configured direction.
 */

public final class RingiArticleHasCopyReferences extends BooleanTag {

	public RingiArticleHasCopyReferences(Configuration config) {
		super(config);
    	// The direction is worked out once when the tag is configured, not each time it is
    	// evaluated.
    	this.direction = getDirection(config);
	}

	/**
	 * Holds 1, 2 or 3 as mapped by getDirection. It is volatile so that a value set in
	 * the constructor is seen by threads that later call isTrue.
	 */
	private volatile int direction;
	
    //////////////////////////////////////////////////////////////////////
    // basic initialization
    //////////////////////////////////////////////////////////////////////

    // 1 = incoming, 2 = outgoing, 3 = both
    private static final int getDirection(Configuration config) {
    	// A missing property becomes "", which falls to the default and gives 3, so with no
    	// setting both directions are checked.
    	switch(StringUtils.defaultString(config.getProperty("direction"))) {
			case "incoming":
				return 1;

			case "outgoing":
				return 2;

	    	default:
			case "both":
				return 3;
    	}
    }
    
    
    @Override
    public final boolean isTrue(Scope scope) {
        Entry entry = scope.getCurrentEntry();

        if (entry == null) {
            logMissingObjectWarning(scope,Entry.class);
            return false;
        }

        // Entries of any other class never count as having copies, even when they do have "copies"
        // references.
        if (!"ringi_article".equals(entry.getEntryClass().getName())) {
        	// bail out early
        	return false;
        }
        
        // Only one matching reference is needed, so the check looks at hasNext and never walks the
        // whole list.
        if (entry.getReferences().getReferences("copies",this.direction).hasNext()) {
        	return true;
        }
        
        return false;
    }
    
}





//END OF FILE
