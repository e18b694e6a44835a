/*
 * When no URL is given, resolves this tag's file to the share of the current entry's id. Without a
 * current entry, it falls back to the inherited FileTag lookup.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.File;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.sdl.Scope;

public class EntryShareFolder extends FileTag
{
    public EntryShareFolder(Configuration config)
    {
        super(config);
    }

    @Override
    protected File getFileFromNoUrl(Scope scope) throws AuthenticationException, MessageException
    {
        Entry entry = scope.getCurrentEntry();
        if (entry == null)
        {
            return super.getFileFromNoUrl(scope);
        }
        else
        {            
            return entry.getTractionId().getShare(scope.getContext());
        }
    }
}
