package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.sdl.LoopTag;
import com.bralatix.sdk.sdl.Scope;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * Iterates over entries in the membership list of the current <code>Principal</code>.
 * For each membership, a new local <code>Scope</code> is created and the membership item
 * is set as the current <code>Principal</code>.
 * 
 * @sdl.tag name="Principal.MemberOf"
 */
public class PrincipalMemberOf extends LoopTag
{
    public PrincipalMemberOf(Configuration config)
    {
        super(config);
    }

    public void eval(Scope scope, PrintWriter out) throws IOException
    {
        int loopcounter = 0;
        final Principal p = UserPrincipal.getCurrentPrincipal(scope);
        
        if (p != null)
        {
            // One child scope is reused for every membership, so each pass overwrites the current
            // principal.
            final Scope s = scope.create(this);
            
            // Get our membership list
            ArrayList<Principal> principals = new ArrayList<Principal>();
            // The list is filled by the call rather than returned.
            p.getMemberOf(scope.getContext(), principals);
            
            // Now for each item in the membership list, set its principal in scope and eval contents
            final int sz = principals.size();
            final int max = getMaxAttribute(scope);
            
            // Iteration starts at the skip offset. The counter increments on every check, so
            // evalNones sees zero only when no member was evaluated.
            for (int i = getSkipAttribute(scope); i < sz && shouldContinueLoop(loopcounter++, (i+1) < sz, s, max); ++i)
            {
                UserPrincipal.setCurrentPrincipal(s, (Principal)principals.get(i));
                evalChildren(s, out);
            }
        }
        
        evalNones(loopcounter, scope, out);
    }
}
