/*
 * Serves an administrator-only view that reads a target file path from the filename URL parameter
 * and replies with plain text guidance. It checks server-admin rights first, then turns away a
 * missing parameter or an existing path, flushing each message before returning.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

public class DumpAllUsers extends TractionView {

	public DumpAllUsers(ViewAssembly assembly) {
		super(assembly);
	}

	@Override
	public int getVolumeIndex() {
		return 0;
	}

	@Override
	public void generate() throws IOException {
		PrintWriter out = context.getWriter();
		try {
			context.getSecurityManager().checkServerAdminX();
		} catch (AuthenticationException ae) {
			TractionSecurityException.sendLoginPrompt(ae, context);
		    // Ends generation once the login prompt is sent, so the parameter and file checks
		    // never run for an unauthenticated request.
		    throw new ViewCompleteException();
		}
		String fName = context.getUrl().getParameter("filename");
		if (fName==null) {
			out.println("Use the filename= URL parameter to specify a path to which the user account information should be logged.");
			out.flush();
			return;
		}
		File f = new File(fName);
		if (f.exists()) {
			out.println("This feature will not write to an existing file.  Please choose the path of a file that doesn't yet exist.");
			out.flush();
			return;
		}
		
		throw new NotQuiteImplementedException();
	}

}
