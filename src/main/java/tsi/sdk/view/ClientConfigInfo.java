/*
 * Writes a page with the settings a client needs to configure itself, filled from server data and
 * the current request. generate gathers the server name, the journal display name, the user name,
 * a host name, the request port and its secure flag, and two URLs from the server properties. It
 * then passes them to the clientConfigInfo writer's three methods in order: the opening part, the
 * install script and the closing part.
 */
package tsi.sdk.view;

import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import core.traction.journal.atom.data.ServerDataInterpreter;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;
import tsi.admin.security.CServerPort;
import tsi.sdk.Context_;
import tsi.sdk.view.html.clientConfigInfo;

public class ClientConfigInfo extends TractionView
{
	/**
	 * This generates a page which presents information about how to automatically configure a client.
	 * It is pre-filled with system settings values.
	 */
	
	public ClientConfigInfo(ViewAssembly assembly)
	{
		super(assembly);
	}

	@Override
	public void generate() throws IOException
	{
		PrintWriter out = context.getWriter();
		clientConfigInfo cci = new clientConfigInfo();
		
		ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();

		String serverName = serverData.getServerName();
		
		String journalName = ServerAdmin.getJournalInfo().getDisplayName();
		
		CServerPort port = ((Context_)context).req.getPort();
		
		String serverIp;
		// The host is chosen in order: the port's bind address host name, then the server base,
		// then the local host name. It falls back to an empty string if the local host cannot be
		// resolved.
		if(port.getBindAddress()!=null)
		{
			serverIp = port.getBindAddress().getHostName();
		}
		else
		{
			serverIp=serverData.getServerBase();
			if(StringUtils.isBlank(serverIp))
			{
				try
				{
					InetAddress address = InetAddress.getLocalHost();
					serverIp=address.getHostName();
				}
				catch (UnknownHostException e)
				{
					serverIp = "";
				}
			}
		}
		
		String serverPort = String.valueOf(port.getPort());
		
		String serverSecure;
		// Any secure value above zero counts as "yes".
		if (port.getSecure()>0){
			serverSecure = "yes";
		} else {
			serverSecure = "no";
		}
	
		GetProperty sp = serverData.getPropertiesWithDefaults();
		
		String webInstallUrl = SimpleProperties.loadString(sp, "tipwebinstallurl");
		String autoConfigUrl = SimpleProperties.loadString(sp, "clientautoconfiginstaller");

		// The debug setting is passed as the text "true" or "false". Single quotes in the server
		// and journal names are escaped before they are written.
		cci.writeOpen(out, autoConfigUrl, String.valueOf(Debug.config.enabled()),
				StringEscapeUtil.escapeChars(serverName,'\''),
				StringEscapeUtil.escapeChars(journalName,'\''),
				context.getUser().getName(), serverIp, serverPort, serverSecure, webInstallUrl);
		
		// The link arguments are script snippets that refer to the page's winsturl variable
		cci.writeTIPInstallScript(out, webInstallUrl,i18n.core("tipinstall_installation_should_begin_shortly_message"
				,new String []{ 
						"<a href=\\\"\" + winsturl + \"\\\">",
						"</a>",
				}),i18n.core("tipinstall_automatic_install_in_ie_only_message", new String[]{
						"<a href=\\\"\" + winsturl + \"/setup.exe\\\">",
						"</a>",
				}));

		cci.writeAfterTIPInstallScript(out);
	}

	@Override
	public int getVolumeIndex()
	{
		return(0);
	}

}
