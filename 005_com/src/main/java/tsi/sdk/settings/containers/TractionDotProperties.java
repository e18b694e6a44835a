/*
 * Settings container for the server's own properties, plus a shutdown action. getPropertyStore
 * hands out the server data's read-write store only to server administrators, and applying changes
 * needs no extra step. The static shutDown checks admin rights and browser identity, logs the
 * request and sends a shutdown page. It then schedules a delayed shutdown and ends the view by
 * throwing.
 */
package tsi.sdk.settings.containers;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.TractionSecurityException;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.settings.SettingContainer;
import com.bralatix.sdk.settings.SettingType;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.ViewCompleteException;

import core.traction.util.shutdown.ShutdownUtil;

import java.io.IOException;

import tsi.admin.ServerAdmin;
import tsi.sdk.Context_;
import tsi.sdk.Server_;

/**
 * Settings container for Traction.properties
 *
 */
@SuppressWarnings({"javadoc"})
public class TractionDotProperties
	extends SettingContainer
{
	/**
	 * Shuts the Traction server down.
	 * <p>
	 * This method does not return normally.
	 *
	 * @param context the current context
	 */
	public static final void shutDown(Context context)
	{
		// A failed admin check leads to a login prompt instead of propagating the
		// AuthenticationException.
		try
		{
			context.getSecurityManager().checkServerAdminX();
		}
		catch (AuthenticationException e)
		{
			TractionSecurityException.sendLoginPrompt(e, context);
		}
		context.getSecurityManager().checkBrowserIdX(context);
		Debug.logImportantInfo("Shutdown requested via web interface by user "
			+ context.getUser() + ".");
		// A failure to send the page is ignored, so the shutdown is still scheduled.
		try
		{
			Server_.sendShutdownPage(context);
		}
		catch (IOException e)
		{
			// Ignore
		}
		ShutdownUtil.setupDelayedShutdown();
		// Thrown to end the request once the page is sent and the shutdown is scheduled.
		throw new ViewCompleteException();
	}

	@Override
	public SettingType getDefaultSettingType()
	{
		return SettingType.SERVER;
	}

	@Override
	public PropStore getPropertyStore()
		throws AuthenticationException
	{
		context.getSecurityManager().checkServerAdminX();
		return ServerAdmin.getServerDataInterpreter().getPropStoreForReadWrite(ctx().getUserContext());
	}

	@Override
	public void notifyApplyChanges(GetProperty result)
	{
	}

	protected final void shutDown()
	{
		shutDown(context);
	}

	private final Context_ ctx()
	{
		return (Context_)context;
	}
}
