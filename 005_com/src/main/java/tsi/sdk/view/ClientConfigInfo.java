/*
 * Writes a page that gives a client the settings it needs to connect to this server, followed by
 * an install script. It collects the server and journal names and the host, port and secure flag
 * of the port that served the request. It also gathers the current user name and two install URLs
 * from server properties. These are passed to the clientConfigInfo writer, whose three write calls
 * run in sequence to produce the page.
 */
package tsi.sdk.view;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.StringEscapeUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.view.TractionView;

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
    @Override
    protected void init(Context ctx)
    {
        super.init(ctx);
    }

    @Override
    public void generate() throws IOException
    {
        PrintWriter out = context.getWriter();
        clientConfigInfo cci = new clientConfigInfo();

        ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
        String serverName = serverData.getServerName();
        String journalName = ServerAdmin.getJournalInfo().getDisplayName();
        
        // The cast to Context_ reaches the underlying request, whose port supplies the bind
        // address, port number and secure flag used below.
        CServerPort port = ((Context_)context).req.getPort();
        String serverIp;
        // The host is chosen in order: a bound address, then the configured server base, then the
        // local host name, and an empty string if that lookup fails.
        if (port.getBindAddress() != null)
        {
            serverIp = port.getBindAddress().getHostName();
        }
        else
        {
            serverIp = serverData.getServerBase();
            if (StringUtils.isBlank(serverIp))
            {
                try
                {
                    InetAddress address = InetAddress.getLocalHost();
                    serverIp = address.getHostName();
                }
                catch(UnknownHostException e1)
                {
                    serverIp = "";
                }
            }            
        }
        
        String serverPort = String.valueOf(port.getPort());
        // Any secure value above zero counts as secure, so 0 gives no and 1 gives yes.
        String serverSecure = (port.getSecure() > 0 ? "yes" : "no");
                
        // Both install URLs come from server properties with defaults applied, and no fallback
        // value is given here for either key.
        GetProperty sp = serverData.getPropertiesWithDefaults();
        String webInstallUrl = SimpleProperties.loadString(sp, "tipwebinstallurl");
        String autoConfigUrl = SimpleProperties.loadString(sp, "clientautoconfiginstaller");

        // Server and journal names have their single quotes escaped before output, while the user
        // name and host are passed as they are.
        cci.writeOpen(out,
                autoConfigUrl,
                String.valueOf(Debug.config.enabled()),
                StringEscapeUtil.escapeChars(serverName, '\''),
                StringEscapeUtil.escapeChars(journalName, '\''),
                context.getUser().getName(),
                serverIp,
                serverPort,
                serverSecure,
                webInstallUrl);
        
        // The link markup is a JavaScript string fragment that concatenates the script's winsturl variable
        cci.writeTIPInstallScript(out, webInstallUrl,
                i18n.core("tipinstall_installation_should_begin_shortly_message", new String[] {"<a href=\\\"\" + winsturl + \"\\\">", "</a>"}),
                i18n.core("tipinstall_automatic_install_in_ie_only_message", new String[] {"<a href=\\\"\" + winsturl + \"/setup.exe\\\">", "</a>"}));
        
        cci.writeAfterTIPInstallScript(out);
    }

    /* (non-Javadoc)
     * @see com.bralatix.sdk.view.TractionView#getVolumeIndex()
     */
    @Override
    public int getVolumeIndex()
    {
        return 0;
    }
}
