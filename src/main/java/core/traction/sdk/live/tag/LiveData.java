/*
 * Template tag that, for server administrators only, puts every active activity record from the
 * shared ActivityRegistry_ into the scope variable "livedata" and renders the tag's children;
 * other users get no output at all.
 */
package core.traction.sdk.live.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import core.traction.sdk.live.ActivityRegistry_;

import java.io.IOException;
import java.io.PrintWriter;

public final class LiveData extends Tag {

	public LiveData(Configuration config) { super(config); }

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException
	{
		//
		// Ensure that the active user is a server administrator
		//
		if (scope.getContext().getSecurityManager().checkServerAdminQ())
		{
			// Set before evalChildren so that the child content can read the variable.
			scope.setVariable("livedata", ActivityRegistry_.getInstance().getAllActiveActivityRecords());
			evalChildren(scope, out);
		}
	}
}
