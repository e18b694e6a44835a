/*
 * Handles a GET by clearing every server cache through ServerAdmin, then writing a fixed HTML
 * confirmation page.
 */
package tsi;

import com.bralatix.sdk.AbstractTractionHttpServlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.admin.ServerAdmin;

public class ClearCachesServlet extends AbstractTractionHttpServlet {

    private static final long serialVersionUID = -1220491640256483265L;

    @Override
    protected void doGet( HttpServletRequest req, HttpServletResponse resp ) throws ServletException, IOException {
        ServerAdmin.clearAllCaches();
        // The page is written only after clearing returns, so its arrival signals completion.
        resp.getWriter().write("<html><head><title>Clear Caches</title></head><body><h1>Done.</h1></body></html>");
    }

}
