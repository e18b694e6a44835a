package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.DocumentLoadFailedException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.sdl.Scope;

/**
 * Description:
 * <pre>
 * Retrieves a file belonging to the current entry.  If a file URL is given, the file
 * is loaded from the journal and only returned if it belongs to the current entry;
 * otherwise the lookup of the parent class is used.
 * 
 * 
 * Parent Tags:
 * 	
 * 	User Request Set Tags
 * 
 * Child Tags:
 * 	
 * 	EntryFileProperty (see parent class, {@link EntryShareFolder})
 * 
 * </pre>
 * 
 */
public class EntryFile extends EntryShareFolder
{


	
	public EntryFile(Configuration config)
	{
		super(config);
	}
	
	
	
	
    /**
     * With no file URL, lookup is delegated to the parent class. With a URL, the file is fetched
     * directly and kept only if it belongs to the current entry.
     */
    protected File getFile( final Scope scope )
        throws AuthenticationException,
            DocumentLoadFailedException
    {
        //use URL if specified to avoid loading from search
        final String url = this.getFileUrl(scope);
        
        
        if (url == null)
        {
            return super.getFile( scope );
        }
        else
        {
            //ENTRY VALIDATION 
            // need to make sure the file retrieved belongs to the current entry
            final Entry entry = scope.getCurrentEntry();

            if ( entry == null )
            {
                this.logMissingObjectWarning(scope, Entry.class);
                return null;
            }

            // The result is dereferenced without a null check, so getFile is assumed to either
            // return a file or throw.
            final File result = scope.getContext().getJournal().getFile(url,scope.getCurrentJournalRequest());

            //make sure file entry id is the same as the current entry id
            if(result.getEntryTractionId().equals(entry.getTractionId().getOriginal()))
            {
                return result;
            }
            else
            {
                return null;
            }
        }
    }

}
