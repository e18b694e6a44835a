/*
 * Renders the result of a connection test. It reads the account and a recipient from the request's
 * form fields, sends a test message through JabberService.testX, and prints a success or error
 * line to the output. Connections made here go into the same session cache as those used for
 * notifications, keyed by the submitted values.
 */
package com.bralatix.jabber;

import com.bralatix.sdk.CTractionUrl;
import com.bralatix.sdk.TractionOutputStream;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

public class JabberTest extends TractionView
{
	public JabberTest(ViewAssembly architecture)
	{
		super(architecture);
	}

	public void generate() throws IOException
	{
		TractionOutputStream out = context.getOutputStream();

		String recipient = this.getRecipient();

		try {
			JabberService.getInstance().testX(recipient, this.getServerConnectionProperties());
			out.print("Test message successfully sent to " + recipient + ".");
		} catch (Exception e) {
			out.print("Test message was not successfully sent to " + recipient
				+ " due to the following error: " + e.getMessage() + " (See the log file for more information.)");
		}
	}

	public int getVolumeIndex()
	{
		return 0;
	}

	protected String getRecipient()
	{
		return SimpleProperties.loadString(this.context.getUrl(), "recipient", "");
	}

	private final JabberService.ServerConnectionProperties getServerConnectionProperties()
	{
		final CTractionUrl formdata = this.context.getUrl();

		// Every value is read from the form data each time it is asked for. A missing server or
		// user name comes back as an empty string, which the service rejects.
		return new JabberService.ServerConnectionProperties()
		{
			public final String getServerHostOrIpAddressSpec()
			{
				return SimpleProperties.loadString(formdata, "server", "");
			}

			public final int getPort()
			{
				// Defaults to 5223 when the secureport field is true and to 5222 otherwise, the
				// same defaults as the settings-based properties.
				return SimpleProperties.loadInt(formdata, "port", this.useSecure() ? 5223 : 5222);
			}

			public final boolean useSecure()
			{
				return SimpleProperties.loadBoolean(formdata, "secureport", false);
			}

			public final String getUsername()
			{
				return SimpleProperties.loadString(formdata, "username", "");
			}

			public final String getPassword()
			{
				String password;
				password = SimpleProperties.loadString(formdata, "password", "");

				// When the form sends this fixed marker in place of a password, the stored
				// password is used instead. That happens only if the form's server matches the
				// stored one ignoring case and the user name matches exactly; otherwise the marker
				// itself is returned as the password.
				if ("xxXXxxXXxx".equals(password)) {
					String storedServer =
						SimpleProperties.loadTrimmedOrEmpty(JabberTest.this.context.getServer().getSettings(), JabberService.PROP_JABBER_SERVER);
					String storedUsername =
						SimpleProperties.loadTrimmedOrEmpty(JabberTest.this.context.getServer().getSettings(), JabberService.PROP_JABBER_USERNAME);
					String server = this.getServerHostOrIpAddressSpec();
					String username = this.getUsername();

					if (server != null && username != null
						&& server.trim().equalsIgnoreCase(storedServer)
						&& username.trim().equals(storedUsername)) {
						password =
							SimpleProperties.loadLicenseEncrypted(JabberTest.this.context.getServer().getSettings(), JabberService.PROP_JABBER_PASSWORD, null);
					}
				}

				return password;
			}

			public final NamedLogWriter getLogWriter()
			{
				return Debug.event;
			}

			public final String getLogNamespace()
			{
				return "JabberTest";
			}
		};
	}
}
