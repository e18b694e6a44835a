/*
 * Serves XML-RPC calls over GET and POST through one shared XmlRpcServer, whose handlers are
 * loaded from the "xmlrpc" folder under the configuration directory. init builds that server, and
 * clearCaches rebuilds it from the configuration. For each request, process puts the request and
 * response into an env map and carries it in an EnvContext; EnvHandler then puts the map in front
 * of the call's parameters before invoking the handler object. The reply bytes are sent as UTF-8
 * XML, and any throwable goes to handleError.
 */
package tsi;

import com.google.common.net.MediaType;
import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.ConfiguredElement;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.ContextXmlRpcHandler;
import org.apache.xmlrpc.DefaultXmlRpcContext;
import org.apache.xmlrpc.Invoker;
import org.apache.xmlrpc.XmlRpcContext;
import org.apache.xmlrpc.XmlRpcHandlerMapping;
import org.apache.xmlrpc.XmlRpcServer;

import tsi.config.AbstractConfiguredElementFactory;
import tsi.config.ConfigurationManager;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

public final class xmlrpc extends AbstractTractionHttpServlet {
    
    private static final long serialVersionUID = -6857136433963084730L;

    /**
     * These are the keys under which handlers find the request and response in the env map.
     */
    public static final String ENV_REQUEST = "request";
    public static final String ENV_RESPONSE = "response";
    
    // see static method initXmlRpcServer()
    private static volatile XmlRpcServer xmlrpc;

    private static class XmlRpcHandlerFactory extends AbstractConfiguredElementFactory {
        private static final String DIRECTORY_NAME_XMLRPC = "xmlrpc";
        private final Map<String,ConfiguredElement> handlers = new ConcurrentHashMap<String,ConfiguredElement>();
        private XmlRpcHandlerFactory(String baseConfigurationDirectoryPath) {
            super(baseConfigurationDirectoryPath);
            String xmlrpcConfigurationsDirectoryPath = baseConfigurationDirectoryPath + File.separator + DIRECTORY_NAME_XMLRPC;
            // Fills the handlers map with the objects configured in that folder.
            initLoader().createConfiguredObjects(xmlrpcConfigurationsDirectoryPath, ConfiguredElement.class, null, handlers);
        }
        public final void applyTo(XmlRpcServer server) {
            for (Map.Entry<String, ConfiguredElement> entry : handlers.entrySet()) {
                // Each handler object is wrapped in an EnvHandler and registered under its map
                // key.
                server.addHandler(entry.getKey(), new EnvHandler(entry.getValue()));
            }
        }
    }
    
    /** Carries the request's env map (ENV_REQUEST, ENV_RESPONSE) to the handlers. */
    private static final class EnvContext extends DefaultXmlRpcContext {
        private final HashMap<String,Object> env;
        private EnvContext(HashMap<String,Object> env, XmlRpcHandlerMapping mapping) {
            // Passes no user name or password; only the handler mapping is given.
            super(null, null, mapping);
            this.env = env;
        }
    }

    /** Calls the handler's method with the env map as its first argument, as the handlers expect. */
    private static final class EnvHandler implements ContextXmlRpcHandler {
        private final Invoker invoker;
        private EnvHandler(Object target) {
            this.invoker = new Invoker(target);
        }
        @Override
        public Object execute(String method, Vector params, XmlRpcContext context) throws Exception {
            // Copies the params so the caller's vector is not changed, then puts env first, so a
            // call with params (a, b) reaches the handler as (env, a, b).
            final Vector<Object> withEnv = new Vector<Object>(params);
            // The cast depends on process always executing with an EnvContext.
            withEnv.add(0, ((EnvContext) context).env);
            return invoker.execute(method, withEnv);
        }
    }

    private static final XmlRpcHandlerFactory createXmlRpcHandlerFactory() {
        return new XmlRpcHandlerFactory(ConfigurationManager.getConfigDirectoryPath());
    }
    
    private static final XmlRpcServer createXmlRpcServer() {            
        XmlRpcServer candidate = new XmlRpcServer();
        
        // one set of handlers, shared by every request (see static variable 'xmlrpc')
        createXmlRpcHandlerFactory().applyTo(candidate);
        return candidate;
    }
    
    private static final XmlRpcServer xmlRpcServer() {
        XmlRpcServer ret = xmlrpc;
        // Throws if no server has been built yet, that is, before init.
        if (ret==null) throw new IllegalStateException();
        return ret;
    }

    private static void initXmlRpcServer() {
        // Replaces the shared server as a whole. A request already running keeps the server it
        // read, because process holds it in a local variable.
        xmlrpc = createXmlRpcServer();
    }
    /**
     * Clear any caches, or return the application to a state in which it would require warm-up.
     */
    public static void clearCaches() {
        initXmlRpcServer();
    }


    @Override
    public final void init(ServletConfig config) throws ServletException {
        super.init(config);
        // Builds the handlers only after super.init has set up the servlet.
        initXmlRpcServer();

    }
    
    // ------------------------------------------ Servlet Interface
    @Override
    public final void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException{
	process(req,res);
    }

    @Override
    public final void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException{
	process(req,res);
    }

    public final void process(HttpServletRequest servletRequest, HttpServletResponse servletResponse) throws ServletException, IOException {
        final TsiServletRequest req = (TsiServletRequest)servletRequest;
        final TsiServletResponse res = (TsiServletResponse)servletResponse;
        try {
            final HashMap<String,Object> env = new HashMap<String,Object>();
            env.put(ENV_REQUEST, req);
            env.put(ENV_RESPONSE, res);
            // Reads the server once, so a concurrent clearCaches cannot switch servers partway
            // through this request.
            final XmlRpcServer server = xmlRpcServer();
            final byte[] result = server.execute(req.getInputStream(), new EnvContext(env, server.getHandlerMapping()));
            res.setContentType(MediaType.XML_UTF_8.toString());
            // Sets the length from the reply bytes, which are written out whole and flushed.
            res.setContentLength(result.length);
            final OutputStream out = res.getOutputStream();
            out.write(result);
            out.flush();
        } catch(Throwable e) {
            // Catching Throwable also sends Errors, not only exceptions, to handleError.
            handleError(req, res, e);
        }
    }


    @Override
    public final String getServletInfo() {
	return "Example Portal 'xmlrpc' Servlet (c) Example Software, Inc.";
    }
}
