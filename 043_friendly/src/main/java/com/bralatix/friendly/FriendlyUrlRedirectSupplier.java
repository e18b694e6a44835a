/*
 * Keeps one process-wide registry of pretty-to-ugly URL mappings and acts as a redirect hook for
 * the web server's file servlet. The singleton is created lazily and registers itself with the
 * file servlet on first access, so requests are only redirected after some caller has called
 * getInstance. Three concurrent maps hold the shared state: pretty to ugly for incoming requests,
 * and ugly to pretty and section id to pretty for building links. Calling reset empties all three
 * together.
 */
package com.bralatix.friendly;

import com.bralatix.sdk.util.log.Debug;

import core.traction.server.WebServer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import tsi.file.FileServlet;
import tsi.http.TsiServletRequest;
import tsi.http.TsiServletResponse;

/**
 * This is really just a central store for pretty -> ugly mappings
 * 
 */
public final class FriendlyUrlRedirectSupplier implements FileServlet.RedirectSupplier {

    private static FriendlyUrlRedirectSupplier instance;

    /**
     * Synchronized so that concurrent first calls create and register only one instance.
     */
    public static final synchronized FriendlyUrlRedirectSupplier getInstance() {
        if (instance == null) {
            instance = new FriendlyUrlRedirectSupplier();
            WebServer.getInstance().getFileServlet().addRedirectHandler(instance);
        }
        return instance;
    }

    private final ConcurrentMap<String, String> pretty2ugly = new ConcurrentHashMap<String, String>();
    private final ConcurrentMap<String, String> ugly2pretty = new ConcurrentHashMap<String, String>();
    private final ConcurrentMap<String, String> section2pretty = new ConcurrentHashMap<String, String>();

    /**
     * Clears all three maps together, so no reverse or section entry can point at a pretty URL
     * that no longer resolves.
     */
    public final void reset(final String source) {
        pretty2ugly.clear();
        ugly2pretty.clear();
        section2pretty.clear();
        Debug.logImportantInfo("FriendlyServlet reset.");
    }

    public final String getUgly(final String pretty) {
        String ret;
        if (pretty == null)
            ret = null;
        else
            ret = pretty2ugly.get(pretty);
        // Logs misses too; ret is null when the path has no mapping.
        Debug.file.println(pretty, " -> ", ret);
        return ret;
    }

    public final String getPrettyFromUgly(final String ugly) {
        if (ugly == null)
            return null;
        else
            return ugly2pretty.get(ugly);
    }

    public final String getPrettyFromSectionId(final String section) {
        if (section == null)
            return null;
        else
            return section2pretty.get(section);
    }

    public final void add(final String source, final String pretty, final String ugly) {
        add(source, pretty, ugly, null);
    }

    /**
     * A two-way mapping needs both pretty and ugly, while a section entry needs only pretty. A
     * repeated key overwrites the earlier entry. If two pretty URLs share one ugly URL,
     * pretty2ugly keeps both, but ugly2pretty keeps only the last one added.
     */
    public final void add(final String source, final String pretty, final String ugly, final String sectionId) {
        if (pretty != null && ugly != null) {
            pretty2ugly.put(pretty, ugly);
            ugly2pretty.put(ugly, pretty);
            Debug.file.println("Added ", pretty, " -> ", ugly);
        }
        if (sectionId != null && pretty != null) {
            section2pretty.put(sectionId, pretty);
        }
    }

    @Override
    public FileServlet.Redirect getRedirect(final TsiServletRequest req, final TsiServletResponse res) {
        // The lookup key joins servlet path and path info, for example "/news" and "/today" give
        // "/news/today".
        String path = req.getServletPath();
        final String pathinfo = req.getPathInfo();
        if (pathinfo != null)
            path += pathinfo;
        final String ugly = getUgly(path);
        if (ugly == null)
            return null;
        final String origQueryString = req.getQueryString();
        if (origQueryString == null)
            return new FileServlet.Redirect(ugly, true);
        // The query is appended with "&" when ugly already has one, otherwise with "?": for query
        // "lang=en", "/page?id=4" becomes "/page?id=4&lang=en" and "/page" becomes
        // "/page?lang=en".
        String connector = "&";
        if (!ugly.contains("?"))
            connector = "?";
        final FileServlet.Redirect redir = new FileServlet.Redirect(ugly + connector + origQueryString, true);
        return redir;
    }

}
