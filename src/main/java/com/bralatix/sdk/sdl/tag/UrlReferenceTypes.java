package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.ReferenceType;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Loop over reference types of the current context's URL, and execute the
 * contents once per reference type.
 */
public class UrlReferenceTypes extends LoopTag
{
    public UrlReferenceTypes(Configuration config)
    {
        super(config);
    }


    @Override
    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        int loopcounter = 0;
        // The child scope is created once and shared by every iteration, so each pass overwrites
        // current.ReferenceType.
        Scope s = scope.create(this);
        ReferenceType[] types = scope.getContext().getUrl().getReferenceTypes().toArray(new ReferenceType[0]);
        if (types.length > 0)
        {
            // find the maximum to loop for
            int max = getMaxAttribute(scope);
            // Iteration starts at the skip attribute; loopcounter counts iterations, and the
            // second argument tells shouldContinueLoop whether another type follows.
            for (int i = getSkipAttribute(scope); i < types.length && shouldContinueLoop(loopcounter++, i + 1 < types.length, s, max);  i++)
            {
                s.setVariable("current.ReferenceType", types[i]);
                evalChildren(s, out);
            }
        }
        // This runs even when there are no types, so loopcounter 0 lets the "none" content be
        // shown.
        evalNones(loopcounter, s, out);
    }
}
