package tsi.admin.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.BooleanTag;

import tsi.admin.ServerAdmin;

/**
 * A boolean tag that simply indicates whether or not server restart is enabled.
 */
public final class ServerRestartEnabled extends BooleanTag 
{
	/** Create a new {@code ServerRestartEnabled}. */
	public ServerRestartEnabled() 
	{
		// intentionally empty
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This method obtains the value from
	 * {@link ServerAdmin#getServerDataInterpreter()}.{@link ServerDataInterpreter#getEnableRestart() getEnableRestart()}.
	 */
	@Override
	public final boolean isTrue(Scope scope) 
	{
		// No security check is made here; any caller of the tag can read whether restart is
		// enabled.
		return ServerAdmin.getServerDataInterpreter().getEnableRestart();
	}
}
