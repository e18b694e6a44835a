/*
 * Reports in plain text how the server classifies a user agent. With a "ua" parameter, it resolves
 * that string and prints it together with the matched agent's name and display name. Without one,
 * the user agent manager writes its result for the current request directly to the writer.
 */
package tsi.sdk.view;

import com.google.common.net.MediaType;
import com.bralatix.sdk.UserAgent;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.config.ConfigurationManager;

public final class UserAgentInfo extends TractionView
{
	public UserAgentInfo(ViewAssembly inAssembly) {
		super(inAssembly);
	}

	@Override
	public final void generate() throws IOException {

		context.getResponse().setContentType(MediaType.PLAIN_TEXT_UTF_8.toString());
		final PrintWriter out = context.getWriter();

		final String userAgentString = context.getUrl().getParameter("ua");
		if (userAgentString != null) {
			final UserAgent ua = ConfigurationManager.getUserAgentManager().getUserAgentFromUserAgentHeader(userAgentString);
			out.print("The requested UA string '"); out.print(userAgentString); out.print("' -> ");
			out.print(ua.getName()); out.print(" ("); out.print(ua.getDisplayName()); out.print(")");
		} else {
			ConfigurationManager.getUserAgentManager().getUserAgent(context.getRequest(), out);
		}
	}

	@Override
	public final int getVolumeIndex() {
		return 0;
	}
}
