/*
 * A tag that prints one value from the current request, chosen by its "name" attribute,
 * HTML-escaped. Two reserved names select the remote IP address or remote host, and any other name
 * is read as a request header. A missing name, request or value prints nothing. Any exception is
 * written to the debug log instead of being thrown.
 */
package com.bralatix.metrics.sdk;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;
import java.io.PrintWriter;

public class HttpRequestHeader extends Tag
{
	public HttpRequestHeader(Configuration config)
	{
		super(config);
	}

	public void eval(Scope scope, PrintWriter out) throws IOException
	{
		try
		{
			String name = getAttributeValue("name", scope);

			if (name != null)
			{
				TractionRequest req = scope.getContext().getRequest();

				if (req != null)
				{
					String val = null;

					// The reserved names match in any letter case, so "_RemoteIpAddress" also
					// selects the IP address.
					if (name.equalsIgnoreCase("_remoteipaddress"))
					{
						val = req.getRemoteIpAddress();
					}
					else if (name.equalsIgnoreCase("_remotednsaddress"))
					{
						val = req.getRemoteHost();
					}
					else
					{
						val = req.getHeader(name);
					}

					if (val != null)
					{
						// The value is escaped before printing so it cannot add markup to the
						// page.
						out.print(htmlEncode(val));
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace(Debug.log);
		}
	}

	private static String htmlEncode(String s)
	{
		// Each special character becomes an entity, so a<b"c is written as a&lt;b&quot;c.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
