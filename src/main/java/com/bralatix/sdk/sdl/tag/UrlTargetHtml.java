package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.FormUtil;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Outputs the current target setting, if any, as an HTML attribute.
 *
 */
public class UrlTargetHtml extends Tag
{
    public UrlTargetHtml(Configuration config)
    {
        super(config);
    }

    // implementation of Tag abstract method
    @Override
	public void eval(Scope scope, PrintWriter out) throws IOException
    {
        String target = scope.getCurrentJournalRequest().getLinkTarget();
        // Nothing is printed without a link target, so the tag can sit inside an HTML element
        // unconditionally.
        if (target != null)
        {
            out.print("target=\"");
            // Quotes are converted so the value cannot close the attribute early.
            out.print(FormUtil.cvtQuotesForFormField(target));
            out.print("\"");
        }
    }
}
