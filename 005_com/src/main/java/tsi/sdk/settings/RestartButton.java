package tsi.sdk.settings;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.settings.Button;

import tsi.admin.ServerAdmin;

/**
 * Server admin restart button.
 * Only appears when restarting is enabled.
 */
public class RestartButton
	extends Button
{
	
	
	public RestartButton () {}

	
	@Override
	public boolean modifyScope (Scope scope)
	{
		// Hidden unless the parent shows it and the server allows restarts.
		if(!super.modifyScope(scope)) return false;
		
		boolean enabled = ServerAdmin.getServerDataInterpreter().getEnableRestart();
		if (enabled)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
