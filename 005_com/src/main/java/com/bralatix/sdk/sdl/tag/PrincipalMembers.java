/*
 * Loops the tag body once per member of the current principal. Members are collected into a list,
 * and each in turn is set as the current principal inside one child scope that every iteration
 * shares.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Iterates over the members of a <code>Principal</code>.
 * 
 * @sdl.tag name="Principal.Members"
 */
public class PrincipalMembers extends LoopTag
{
    public PrincipalMembers(Configuration config)
    {
        super(config);
    }

    public void eval(final Scope scope, final PrintWriter out) throws IOException
    {
        int loopcounter = 0;
        final Principal p = UserPrincipal.getCurrentPrincipal(scope);

        if (p != null)
        {
            final Scope s = scope.create(this);
            final ArrayList<Principal> principals = new ArrayList<Principal>();
            
            // The principal fills the supplied list rather than returning one.
            p.getMembers(scope.getContext(), principals);
            
            final int sz = principals.size();
            final int max = getMaxAttribute(scope);
            
            // The loop starts at the skip index, and the counter is incremented on each check; the
            // second argument tells whether more members follow.
            for (int i = getSkipAttribute(scope); i < sz && shouldContinueLoop(loopcounter++, (i+1) < sz, s, max); ++i)
            {
                UserPrincipal.setCurrentPrincipal(s, (Principal)principals.get(i));
                evalChildren(s, out);
            }
        }
        
        // Runs in the parent scope; with no current principal the counter passed is still zero.
        evalNones(loopcounter, scope, out);
    }
}
