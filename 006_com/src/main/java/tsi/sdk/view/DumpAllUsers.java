package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.NotQuiteImplementedException;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.view.TractionView;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Meant to dump all the users on the server to a named file.
 * Requires the filename parameter; aborts if the file already exists.
 * The dump itself is not implemented yet.
 **/

public class DumpAllUsers extends TractionView {

	public int getVolumeIndex() {
		return 0;
	}

	public void generate() throws IOException {
		//	costruct print writer
		PrintWriter out = context.getWriter();
		
		//	check user is an admin
		try {
			// Only a server administrator may go on; anyone else gets a login prompt and nothing
			// more is written.
			context.getSecurityManager().checkServerAdminX();
		} catch (AuthenticationException ae) {
			TractionSecurityException.sendLoginPrompt(ae, context);
			return;
		}
		
		//	get the file name
		String fileName = context.getUrl().getParameter("filename");
		// Stops early when the filename parameter is missing, before any file check is made.
		if (fileName==null) {
			out.println("Use the filename= URL parameter to specify a path to which the user account information should be logged.");
			out.flush();
			return;
		}
		
		//	turn it into a file, check its status
		File file = new File(fileName);
		// Refuses to go on when the file already exists, so an existing file is never overwritten.
		if (file.exists()) {
			out.println("This feature will not write to an existing file.  Please choose the path of a file that doesn't yet exist.");
			out.flush();
			return;
		}
		
		// Reached only for a new, non-existent path.
		throw new NotQuiteImplementedException();
		
	}

}
