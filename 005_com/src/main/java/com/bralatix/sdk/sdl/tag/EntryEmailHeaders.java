package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.EmailHeader;
import com.bralatix.sdk.EmailHeaders;
import com.bralatix.sdk.Entry;
import com.bralatix.sdk.iter.EmailHeaderIterator;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * The <b>EntryEmailHeaders</b> SDL tag
 * executes its contents for each email header available on the current
 * Entry.
 *
 * <br>
 *
 * The <code>skip</code> and <code>max</code> attributes limit which elements
 * are iterated upon.
 *
 * <br>
 *
 * The active element is available within the tag's body as
 * the variables <b><code>emailheader.name</code></b> and
 * <b><code>emailheader.value</code></b>.
 *
 */
public class EntryEmailHeaders
    extends LoopTag
{
    public EntryEmailHeaders(Configuration config)
    {
        super(config);
    }

    @Override
    public void eval ( Scope scope
                     , PrintWriter out
                     )
    throws IOException
    {
        int loopcounter = 0;
        // The child scope is created before the entry check, although the body runs only when an
        // entry is in scope.
        Scope childScope = scope.create(this);
        Entry msg = scope.getCurrentEntry();
        if ( msg != null )
        {
            EmailHeaders headers = msg.getEmailHeaders();
            if ( headers != null )
            {
                EmailHeaderIterator iter = headers.iterator();

                // Apply the skip attribute.
                applySkipAttribute(scope, iter);

                // Apply the max attribute:
                int max = getMaxAttribute(scope);

                while ( iter.hasNext() )
                {
                    EmailHeader cur = iter.nextEmailHeader();

                    // loopcounter is incremented on every header that is examined, including the
                    // one that ends the loop. evalNones therefore sees a non-zero count whenever
                    // there was at least one header.
                    if ( shouldContinueLoop(loopcounter++, iter, childScope, max) )
                    {
                        // The header variables are set on childScope, where the body reads them.
                        childScope.setVariable("emailheader.name",cur.getName());
                        childScope.setVariable("emailheader.value",cur.getValue());

                        evalChildren(childScope,out);
                    }
                    else
                    {
                        break;
                    }
                }
            }
            // This also runs when the entry has no headers, with loopcounter at 0. It does not run
            // when no entry is in scope.
            evalNones(loopcounter,childScope,out);
        }
    }
}
