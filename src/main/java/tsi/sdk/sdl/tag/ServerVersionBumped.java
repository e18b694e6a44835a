/*
 * A template tag that prints the server's bumped version string, taken from the server data
 * interpreter at evaluation time.
 */
package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.admin.ServerAdmin;

public class ServerVersionBumped extends Tag {

	public ServerVersionBumped(Configuration config) {
		super(config);
	}

	/* (non-Javadoc)
	 * @see com.bralatix.sdk.sdl.Tag#eval(com.bralatix.sdk.sdl.Scope, java.io.PrintWriter)
	 */
	@Override
	public void eval(Scope scope, PrintWriter out) throws IOException {
		// This method writes only the string and never calls evalChildren, so child tags are not
		// evaluated here.
		out.print(ServerAdmin.getServerDataInterpreter().getBumpedVersionString());
	}
}
