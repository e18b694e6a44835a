/*
 * Serves the admin-only AJAX endpoint behind the update notification. After the browser-id and
 * server-admin checks, it reads the "method" URL parameter and dispatches to CheckVersionUtil.
 * skipVersion and remindMeLater take a "date" parameter and always answer {"success":"true"},
 * because the util methods only log when that date does not match the cached update.
 * checkForUpdateNow runs a fresh check and answers with updateAvailable, plus either rendered
 * notification HTML or an up-to-date message. Any other method value raises a MessageException.
 */
package core.traction.server.checkversion;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.JSONUtil;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AjaxUpdateManager extends TractionView
{
	public AjaxUpdateManager(final ViewAssembly assembly)
	{
		super(assembly);
	}


	private static final String PARAM_MEHTOD= "method";

	@Override
	public final void generate()
	throws IOException
	{
		context.checkBrowserIdX();
		try
		{
			context.getSecurityManager().checkServerAdminX();
		}
		catch(AuthenticationException e)
		{
			e.bail(context);
		}

		// A missing method parameter becomes the empty string, which falls through to the default
		// case and its exception.
		final String method= SimpleProperties.loadString(context.getUrl(), PARAM_MEHTOD, "");
		switch(method)
		{
			case "skipVersion":
			{
				CheckVersionUtil.skipAvailableUpdate(context, getVersionDateX());
				JSONUtil.printObject(context.getWriter(), Collections.singletonMap("success", "true"));
				break;
			}
			case "remindMeLater":
			{
				CheckVersionUtil.remindMeAvailableUpdateLater(context, getVersionDateX());
				JSONUtil.printObject(context.getWriter(), Collections.singletonMap("success", "true"));
				break;
			}
			case "checkForUpdateNow":
			{
				try
				{
					final boolean updateAvailable= CheckVersionUtil.forceCheckForNewVersion(context);
					final Map<String, String> map= new HashMap<>();
					map.put("updateAvailable", NativeTypeConversion.booleanToString(updateAvailable));
					if(updateAvailable)
					{
						// By this point forceCheckForNewVersion has already cleared the skip and
						// hide settings, so the rendered notification shows the update again.
						map.put("cvInnerHtml", getUpdateAvailableInfo(context));
					}else{
						map.put("message", "Your Traction TeamPage installation is already up to date.");
					}
					JSONUtil.printObject(context.getWriter(), map);
				}
				catch(AuthenticationException e)
				{
					e.bail(context);
				}
				break;
			}

			default:
				throw new MessageException("No such method '"+method+"'");
		}
	}


	@Override
	public final int getVolumeIndex()
	{
		return(0);
	}

	private final Date getVersionDateX()
	{
		// A missing date ends the request with IllegalArgumentException before any setting is
		// changed.
		final Date versionDate= SimpleProperties.loadDate(context.getUrl(), "date", null);
		if(versionDate==null)
		{
			throw new IllegalArgumentException("No version date specified.");
		}
		return(versionDate);
	}

	private final String getUpdateAvailableInfo(final Context context)
	{
		return(context.getSdlFactory().createSdlEvaluator(context, "com.bralatix.sdl.admin.setup#available-update-notification-inner").eval());
	}

}
