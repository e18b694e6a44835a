package tsi.admin.tag;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.admin.TsiDbAdminFactory;

/**
 * Gets the path to the journal
 * 
 * Requires server admin rights
 */
public final class JournalPath extends Tag {

	public JournalPath(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out)
	throws IOException {
        // make sure we're logged in as a server admin
        try {
			// If the user is not logged in, a login prompt is sent and page rendering ends.
			scope.getContext().getSecurityManager().checkServerAdminX();
		} catch (AuthenticationException e) {
			TractionSecurityException.sendLoginPrompt(e, scope.getContext());
			throw new ViewCompleteException();
		}
        
        // Other security failures are not caught here and propagate.
        out.print(TsiDbAdminFactory.getCurrentTsiDbJournalInfo().getSuppliedPath());
	}



}
