/*
 * Prints a targets URL fragment built by UrlParam.cvtEntriesToUrlParam from the current URL. A
 * single target is preferred: the current item, or else the current entry. All entries selected in
 * the URL are used only when both are null.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionId;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Creates a &amp;targets= fragment out of the current
 * message or the context.
 * 
 *
 */
public class UrlTargets extends Tag
{
	public UrlTargets(Configuration config)
	{
		super(config);
	}

    @Override
	public void eval(Scope scope, PrintWriter out) throws IOException
    {
        Context context = scope.getContext();    
        // The item is checked before the entry, so when both are set the item wins.
        TractionId curentry = context.getUrl().getCurrentItem();
        if (curentry == null)
            curentry = context.getUrl().getCurrentEntry();
        TractionId[] targets;
        if (curentry != null)
        {
            targets = new TractionId [1];
            targets[0] = curentry;
        }
        else
        {
            targets = context.getUrl().getEntriesSelected();
        }
        out.print(com.bralatix.sdk.UrlParam.cvtEntriesToUrlParam(targets));
    }
}
