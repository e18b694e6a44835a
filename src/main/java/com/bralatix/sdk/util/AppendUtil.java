package com.bralatix.sdk.util;

import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.function.Consumer;

/**
 * various utilities related to appending text or objects to collections,
 * appendables or char sequences. Useful when standardizing these approaches
 * to handle similar contexts.
 *
 */
public final class AppendUtil
{
    private AppendUtil()
    {
        
    }
    
    /**
     * method to append an object or string to a collection, appendable or charsequence.
     * 
     * @param appendTo non-null appendable, collection, or charsequence
     * @param appendValue non-null object to append
     * @param onUpdate if appendable is a CharSequence, the consumer called with the new value to handle the reassignment
     * @return true if it was successful or false if the type cannot be handled
     * @throws IOException if thrown by the {@link Appendable}
     */
    public static final boolean appendTo(
            Object appendTo, String appendValue, 
            Consumer<Object> onUpdate) throws IOException
    {
        // The raw Collection cast lets the String be added whatever the element type; a wrong
        // element type only shows up later, when an element is read.
        if (appendTo instanceof Collection<?>)
        {
            ((Collection)appendTo).add(appendValue);
            return true;
        }
        else if (appendTo instanceof Appendable)
        {
            ((Appendable)appendTo).append(appendValue);
            return true;
        }
        else if (appendTo instanceof CharSequence)
        {
            onUpdate.accept(((CharSequence)appendTo) + appendValue);
            return true;
        }
        else
        {
            // Any other type, including null, is reported as not handled, not as an error.
            return false;
        }
    }
    
    /**
     * method to safely append an object or string to a collection, appendable or charsequence.
     * 
     * @param appendTo non-null appendable, collection, or charsequence
     * @param appendValue non-null object to append
     * @param onUpdate if appendable is a CharSequence, the consumer called with the new value to handle the reassignment
     * @param log log to write a warning to if the operation fails
     * @return true if it was successful or false if the type cannot be handled or if the operation fails
     */
    public static final boolean appendToSafe(
            Object appendTo, String appendValue, 
            Consumer<Object> onUpdate, NamedLogWriter log)
    {
        try
        {
            return appendTo(appendTo, appendValue, onUpdate);
        }
        catch (IOException | RuntimeException e)
        {
            Debug.logWarning(log, e, "Failed to append " + SnippetUtil.truncatedToString(appendValue, 50, "...") + " to " + 
                    SnippetUtil.truncatedToString(appendTo, 50, "..."));
            return false;
        }
    }
}
