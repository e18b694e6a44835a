/*
 * Prints the supplied path of the current journal, for server administrators only.
 */
package tsi.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.admin.TsiDbAdminFactory;

/**
 * Writes the journal path to the output.
 *
 */
public final class JournalPath extends Tag {
    
    @Override public final void eval(final Scope scope, final PrintWriter output) throws IOException {
        try { 
            scope.getContext().getSecurityManager().checkServerAdminX();
        }
        catch(AuthenticationException e) {
            TractionSecurityException.sendLoginPrompt(e, scope.getContext());
            throw new ViewCompleteException();
        }
        
        output.print(TsiDbAdminFactory.getCurrentTsiDbJournalInfo().getSuppliedPath());
    }
}
