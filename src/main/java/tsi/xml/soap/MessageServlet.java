package tsi.xml.soap;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.soap.server.http.MessageRouterServlet;

/**
 * Message router that hides auth-driven failures and lets TRACE be turned off.
 */
public class MessageServlet extends MessageRouterServlet {

	private static final long serialVersionUID = 9162496170731041723L;

	@Override
    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			super.service(req, res);
		} catch (ServletException se) {
			// swallows the failure caused by a SoapAuthException, rethrows anything else
			String msg = se.getMessage();
			// Matches on the message ending with the SoapAuthException class name. A
			// ServletException with a null message is rethrown as is.
			if (msg == null || !msg.endsWith(SoapAuthException.class.getName())) {
				throw se;
			}
			Debug.soap.println("ignoring ", se.toString());
		}
	}
	
	/** override trace so that TRACE can be disabled in server settings */
    @Override
    protected final void doTrace(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // The setting is read on every TRACE request, so a change takes effect without a restart.
        final boolean ok = ServerConfiguration.getInstance().getServer().getSettings().httpTraceMethodAllowed();
        if (ok)
        	super.doTrace(req, resp);
        else
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

}
