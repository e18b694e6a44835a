/*
 * Button setting that shows and toggles the live SDL editing state, offered only to server admins.
 */
package tsi.sdk.settings;

import com.google.common.annotations.Beta;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

import tsi.admin.ServerAdmin;

@Beta
public final class ServerSdlLive extends Button
{

	public ServerSdlLive(Configuration config)
	{
		super(config);
	}

	@Override
	public final boolean modifyScope(Scope scope)
	{
		// Non-admins get false with nothing added to the scope; admins get the "active" flag and
		// its localized label before the parent runs.
		if (scope.getContext().getSecurityManager().checkServerAdminQ())
		{
			boolean active = ServerAdmin.getServerDataInterpreter().liveSdlEditingActive();
			scope.putBooleanProperty("active", active);
			scope.setVariable("activeDisplay", active ? i18n.core("Active") : i18n.core("Inactive"));
			return super.modifyScope(scope);
		}
		return false;
	}

	@Override
	protected final String getButtonValue(Scope scope)
	{
		// The label offers the opposite of the current state: "Deactivate" while editing is
		// active, "Activate" otherwise.
		if (ServerAdmin.getServerDataInterpreter().liveSdlEditingActive())
		{
			return i18n.core("Deactivate");
		}
		else
		{
			return i18n.core("Activate");
		}
	}

}
