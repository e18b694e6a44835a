/*
 * Serves RPC-style SOAP requests through the Apache SOAP router, with two changes. A
 * ServletException whose message ends with the SoapAuthException class name is logged and dropped
 * rather than rethrown. HTTP TRACE is answered only when the server settings allow it; otherwise
 * the reply is 405.
 */
package tsi.xml.soap;

import com.bralatix.sdk.config.ServerConfiguration;
import com.bralatix.sdk.util.log.Debug;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.soap.server.http.RPCRouterServlet;

public class RPCServlet extends RPCRouterServlet {

	private static final long serialVersionUID = -1519698228344554809L;

	@Override
    public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		try {
			super.service(req, res);
		} catch (ServletException se) {
			// swallows the failure caused by a SoapAuthException, rethrows anything else
			String msg = se.getMessage();
			if (!msg.endsWith(SoapAuthException.class.getName())) {
				throw se;
			}
			Debug.soap.println("ignoring ", se.toString());
		}
	}

	/** override trace so that TRACE can be disabled in server settings */
    @Override
    protected final void doTrace(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // The setting is looked up on each TRACE request rather than held in this servlet.
        final boolean ok = ServerConfiguration.getInstance().getServer().getSettings().httpTraceMethodAllowed();
        if (ok)
            super.doTrace(req, resp);
        else
            resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

}
