package com.bralatix.friendly;

import com.bralatix.sdk.util.log.Debug;

import core.traction.server.WebServer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import tsi.file.FileServlet;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * Maps friendly paths to unfriendly urls for the file servlet; one shared instance holds all
 * mappings, kept in concurrent maps so tags and requests can use them at once.
 */
public final class FriendlyUrlRedirectSupplier implements FileServlet.RedirectSupplier {
	private static FriendlyUrlRedirectSupplier instance;

	/**
	 * Synchronized so only one instance is built and registered with the file servlet;
	 * registration happens once, on first use.
	 */
	public final static synchronized FriendlyUrlRedirectSupplier getInstance() {
		if (instance == null) {
			instance = new FriendlyUrlRedirectSupplier();
			WebServer.getInstance().getFileServlet().addRedirectHandler(instance);
		}
		return instance;
	}
	
	/**
	 * Lookups are exact string matches, with no normalisation of case or trailing slash.
	 */
	private final ConcurrentMap<String, String> pretty2ugly = new ConcurrentHashMap<String, String>();
	private final ConcurrentMap<String, String> ugly2pretty = new ConcurrentHashMap<String, String>();
	private final ConcurrentMap<String, String> section2pretty = new ConcurrentHashMap<String, String>();
	
	/**
	 * Removes all redirects, whatever their source.
	 * 
	 * @param source not used
	 */
	public final void reset(String source) {
		pretty2ugly.clear();
		ugly2pretty.clear();
		section2pretty.clear();
		Debug.logImportantInfo("FriendlyServlet reset.");
	}

	/**
	 * Get the ugly url that corresponds to the given pretty, if any
	 * @param pretty
	 * @return the ugly url or null
	 */
	public final String getUgly(String pretty) {
		String ret;
		if(pretty == null) {
			ret = null;
		} else {
			ret = pretty2ugly.get(pretty);
		}
		Debug.file.println(pretty, " -> ", ret);
		return ret;		
	}

	/**
	 * Get the pretty url that corresponds to the given ugly url, if any
	 * @param ugly
	 * @return the pretty url or null
	 */
	public final String getPrettyFromUgly(String ugly) {
		if(ugly == null) {
			return null;
		} else {
			return ugly2pretty.get(ugly);
		}
	}	
	/**
	 * Get the pretty url that corresponds to the given section id, if any
	 * @param section
	 * @return the pretty url or null
	 */
	public final String getPrettyFromSectionId(String section) {
		if(section == null) {
			return null;
		} else {
			return section2pretty.get(section);
		}
	}

	/**
	 * Adds a redirect to the cache.
	 * 
	 * @param source a string that identifies the source of redirect, such as a report name.
	 * @param pretty the friendly url
	 * @param ugly the unfriendly url
	 */
	public final void add(String source, String pretty, String ugly) {
		add(source, pretty, ugly, null);
	}

	/**
	 * Adds a redirect to the cache.
	 * @param source a string that identifies the source of redirect, such as a report name.
	 * @param pretty the friendly url
	 * @param ugly the unfriendly url
	 * @param sectionId optional section id mapped to the friendly url
	 */
	public final void add(String source, String pretty, String ugly, String sectionId) {
		if(pretty != null && ugly != null) {
			pretty2ugly.put(pretty, ugly);
			// A later add with the same pretty or ugly overwrites the earlier entry in that
			// direction only, so the two maps can disagree after such overwrites.
			ugly2pretty.put(ugly, pretty);
			Debug.file.println("Added ",pretty, " -> ", ugly);
		}
		
		// The section id is recorded even when ugly is null, as long as pretty is given.
		if(sectionId != null && pretty != null) {
			section2pretty.put(sectionId, pretty);			
		}
	}
	
	public final FileServlet.Redirect getRedirect(TsiServletRequest req, TsiServletResponse res) {
		String path = req.getServletPath();
		String pathinfo = req.getPathInfo();
		// The lookup key is servlet path plus path info, without the query string.
		if (pathinfo != null)
			path += pathinfo;
		String ugly = getUgly(path);
		if (ugly == null)
			return null;
		String origQueryString = req.getQueryString();
		if (origQueryString == null) {
			return new FileServlet.Redirect(ugly, true);
		}
		// Keeps the request's query string: appended with "&" when the ugly url already has one,
		// otherwise with "?". Example: ugly "/a?x=1" and query "y=2" give "/a?x=1&y=2".
		String connector = "&";
		if (!ugly.contains("?")) {
			connector = "?";
		}
		return new FileServlet.Redirect(ugly+connector+origQueryString, true);  
	}
}
