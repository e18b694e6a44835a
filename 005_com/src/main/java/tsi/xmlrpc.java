/*
 * Servlet that answers GET and POST by passing the request body to a shared XML-RPC server and
 * writing its XML reply. That server is built at init from handlers loaded from the config/xmlrpc
 * directory, each registered under its map key. clearCaches builds a new server from configuration
 * and swaps the volatile static reference, so requests already running keep the one they read.
 */
package tsi;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.ConfiguredElement;

import core.traction.server.RequestHandlingUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpcServer;

import tsi.config.AbstractConfiguredElementFactory;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

public final class xmlrpc extends AbstractTractionHttpServlet {

	private static final long serialVersionUID = -6857136433963084730L;

	public static final String ENV_REQUEST = "request";
	public static final String ENV_RESPONSE = "response";

	/**
	 * Shared by every instance; null until init or clearCaches runs.
	 */
	private static volatile XmlRpcServer xmlrpc;
	
	private static class XmlRpcHandlerFactory extends AbstractConfiguredElementFactory {
		
	    private static final String DIRECTORY_NAME_XMLRPC = "xmlrpc";
		
		/**
		 * Keyed by the handler name given to addHandler.
		 */
		private final Map<String, ConfiguredElement> handlers = new ConcurrentHashMap<String, ConfiguredElement>();

	    public final void init(final String baseConfigurationDirectoryPath) {
			final String xmlrpcConfigurationsDirectoryPath = baseConfigurationDirectoryPath + File.separator + DIRECTORY_NAME_XMLRPC;
			loader().createConfiguredElements(xmlrpcConfigurationsDirectoryPath, ConfiguredElement.class, null, handlers);
	    }
			
		public final void applyTo(final XmlRpcServer server) {
			for (final Map.Entry<String, ConfiguredElement> entry: handlers.entrySet()) {
				server.addHandler(entry.getKey(), entry.getValue());
			}
		}
	}

	private static final XmlRpcHandlerFactory createXmlRpcHandlerFactory() {
		final XmlRpcHandlerFactory factory = new XmlRpcHandlerFactory();
		factory.init("config");
		return factory;
	}

	private static final XmlRpcServer createXmlRpcServer() {

		final XmlRpcServer candidate = new XmlRpcServer();
		
		createXmlRpcHandlerFactory().applyTo(candidate);

		return candidate;
	}
	
	/**
	 * Throws IllegalStateException if the server was never built.
	 */
	private static final XmlRpcServer xmlRpcServer() {
		final XmlRpcServer ret = xmlrpc;
		if (ret == null) {
			throw new IllegalStateException();
		}
		return ret;
	}
	
	private static void initXmlRpcServer() {
		xmlrpc = createXmlRpcServer();
	}

    public static void clearCaches() {
		initXmlRpcServer();
	}

	@Override
	public final void init(final ServletConfig config) throws ServletException {
		super.init(config);

		initXmlRpcServer();
	}

	@Override
	public final void doGet(final HttpServletRequest req, final HttpServletResponse res) throws ServletException,
			IOException {
		process(req, res);
	}

	@Override
	public final void doPost(final HttpServletRequest req, final HttpServletResponse res) throws ServletException,
			IOException {
		process(req, res);
	}

	public final void process(final HttpServletRequest servletReq, final HttpServletResponse servletRes) throws ServletException, IOException {
		// The casts sit outside the try, so a request of another type fails before the error
		// handler runs.
		TsiServletRequest req = (TsiServletRequest) servletReq;
	    TsiServletResponse res = (TsiServletResponse) servletRes;
		try {
			// Request and response go into the execute context under the ENV_REQUEST and
			// ENV_RESPONSE keys.
			final Map<String, Object> env = new HashMap<String, Object>();
			env.put(ENV_REQUEST, req);
			env.put(ENV_RESPONSE, res);
	
			byte[] result = xmlRpcServer().execute(req.getInputStream(), env);
			
			res.setContentType("text/xml");
			res.setContentLength(result.length);
	
			OutputStream out = res.getOutputStream();
			out.write(result);
			out.flush();
		}
		catch(Throwable e) {
		    RequestHandlingUtil.handleError(req,res,e);
		}
		finally {
		    // The response stream is shut down on success and on failure.
		    RequestHandlingUtil.shutdownStream(res);
		}
	}

	@Override
	public final String getServletInfo() {
		return "Acme Server 'xmlrpc' Servlet (c) Acme Corp.";
	}

}
