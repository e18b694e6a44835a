package com.bralatix.sdk;

import javax.servlet.http.HttpServlet;

/**
 * Lets a plug-in add its servlets to the server (see {@link PluginServletProvider}).
 */
public interface ServletRegistrar {

    /**
     * Serves the path and everything below it with the servlet.
     */
    void addServletWildcardPath(HttpServlet servlet, String path);

    /**
     * Serves exactly the path with the servlet.
     */
    void addServlet(HttpServlet servlet, String exactPath);
}
