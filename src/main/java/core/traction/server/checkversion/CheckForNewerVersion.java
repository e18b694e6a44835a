package core.traction.server.checkversion;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.LicenseException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.Objects;

/**
 * Check for the latest version of this software and store information about it.
 * With "now" set, check immediately and print the available update description;
 * otherwise check only if it is time to check.
 */
public final class CheckForNewerVersion extends TractionView
{
	public CheckForNewerVersion(final ViewAssembly assembly)
	{
		super(assembly);
	}

	@Override
	public final void generate()
	throws IOException
	{
		// The URL value overrides the configured value, which itself defaults to false.
		final boolean now= SimpleProperties.loadBoolean(context.getUrl(), "now", SimpleProperties.loadBoolean(config, "now", false));
		if(now)
		{
			checkNow();
		}else{
			checkIfReady();
		}
	}


	private final void checkNow()
	throws IOException
	{
		try
		{
			CheckVersionUtil.checkVersion(context);
			// Prints the result of getAvailableUpdateVersionDescriptionHtml, or nothing when it is
			// null because no update is available or it is hidden or skipped.
			context.getWriter().print(Objects.toString(CheckVersionUtil.getAvailableUpdateVersionDescriptionHtml(context.getTodaysDate()), ""));
		} catch (AuthenticationException e) {
			e.bail(context);
		}
	}


	private final void checkIfReady()
	throws IOException
	{
		try
		{
			CheckVersionUtil.checkVersionIfTime(context);
		}
		catch(AuthenticationException e)
		{
			e.bail(context);
		}
		catch(final LicenseException le)
		{
			Debug.logWarning(Debug.daemon, le, "Skipping version update check");
		}
	}


	@Override
	public final int getVolumeIndex()
	{
		return(0);
	}

}
