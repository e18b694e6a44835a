/*
 * Serves archived file versions: a request under /db/archive/ is split into a version number and a
 * file path, and the current file at /db plus that path is looked up along with its history URI
 * for that version. The request is then wrapped in an ArchiveRequest that points at the history
 * location and handed to the SlideServlet given at construction. The original path is stored as a
 * request attribute first. Authentication failures redirect, and every other exception goes to
 * RequestHandlingUtil.handleError.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.AbstractTractionHttpServlet;
import com.bralatix.sdk.ConfigurationException;
import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.file.FileVersionNotFoundException;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.FormUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.server.RequestHandlingUtil;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import tsi.auth.AuthException;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;
import tsi.sdk.ContextFactory;
import tsi.sdk.Context_;

public class ArchiveServlet extends AbstractTractionHttpServlet {

    private static final long serialVersionUID = 383658500464070863L;
    
    /**
     * Request attribute key under which service stores the path, without the /db prefix, of the
     * current file that an archived version belongs to.
     */
    public static final String CURRENT_SLIDE_URI = "current_slide_uri";

	private SlideServlet slideServlet;
	
	public ArchiveServlet(SlideServlet slideServlet) {
	    this.slideServlet = slideServlet;
	}

	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}

	public void service(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
	    
	    TsiServletRequest req;
		TsiServletResponse res;

		// These casts sit outside the try, so a request or response of another type surfaces from
		// service as a ClassCastException instead of going to handleError.
		req = (TsiServletRequest)request;
		res = (TsiServletResponse)response;
		
		try {
		    
			String uri = FormUtil.decodeURL(request.getRequestURI());
		    
		    // The bare prefix and any URI outside /db/archive/ are both rejected as configuration
		    // errors, which the outer catch reports through handleError.
		    if (uri.equals("/db/archive")) {
		        throw new ConfigurationException("This server is misconfigured. The ArchiveServlet should not have been set up to handle this type of request.");
		    }
		    if (!uri.startsWith("/db/archive/")) {
		        throw new ConfigurationException("The ArchiveServlet appears to be misconfigured.");
		    }
		    
		    final int len = "/db/archive/".length();
		    
		    // At least two characters must follow the prefix, because the substring below skips
		    // one of them.
		    if (uri.length() <= len+1) {
		        throw new TractionRuntimeException("Invalid request."); // TODO: i18n
		    }
		    
		    // Skips the prefix plus one more character: /db/archive/r7/proj/a.txt becomes
		    // 7/proj/a.txt.
		    uri = uri.substring(len+1);
		    
		    int slash = uri.indexOf('/');
		    
		    if (slash == -1) {
		        throw new TractionRuntimeException("Invalid request."); // TODO: i18n
		    }
		    
		    // Text before the first slash is the version, and the rest, slash included, is the
		    // path: 7/proj/a.txt gives version 7 and path /proj/a.txt.
		    String versionString = uri.substring(0, slash);
		    String path = uri.substring(slash);
		    
			try {
				// The context is attached to the request because the WebDAV client authenticates
				// from the request's context.
				final Context_ ctx = ContextFactory.createWithNoRedirect(req, res);
				req.ctx = ctx;
			    
				// once we get the version, is it an actual version?

				int version = NativeTypeConversion.string2int(versionString, -1);
				// string2int falls back to -1 on text it cannot parse, so -1 marks a bad version;
				// a literal -1 is rejected the same way.
				if (version == -1) {
				    throw new FileVersionNotFoundException("Sorry, but the version (" + versionString + ") does not appear to be a valid version."); // TODO: i18n
				}
				
				Debug.webdav.println("[ArchiveServlet] path=",path," version=",versionString);
				
                // make sure we're still handling a file
				
                String slideUrl = "/db" + path;
                SlideClientFile current = SlideClientFile.createInstance(ctx, slideUrl, false, null, false);
                if (!current.isValid()) {
                    throw new FileVersionNotFoundException("Sorry, but no file could be located at " + slideUrl); // TODO: i18n
                }
                
                String historyUrl = current.getHistoryURI(version);
                if (historyUrl == null) {
                    throw new FileVersionNotFoundException("Sorry, but that version cannot be located in the archive."); // TODO: i18n
                }
                
                Debug.webdav.println("[ArchiveServlet] historyUrl=",historyUrl);

                // so now we have the uri that we want -- dispatch to the SlideServlet with
                // a wrapped request to make it look like a normal request, except with
                // a special attribute indicating the original slide URI

                req.setAttribute(CURRENT_SLIDE_URI, path);
                // Drops the first three characters, the length of /db, so the history location is
                // passed in the same form as path.
                ArchiveRequest areq = new ArchiveRequest(req,historyUrl.substring("/db".length()));
			    
                slideServlet.service(areq, res);
				
			} catch (AuthException e) {
				// Caught in the inner try so the exception issues its own redirect instead of
				// reaching the generic error handling below.
				e.sendRedirect(req, res);
			}
			
		} catch (Exception e) {
			RequestHandlingUtil.handleError(req, res, e);
		}
	}

	public String getServletInfo() {
		return "Sample Product 'WebDAV Archive' Servlet (c) Sample Vendor";
	}
}
