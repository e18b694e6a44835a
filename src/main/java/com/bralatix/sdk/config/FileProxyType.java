/*
 * Maps local filesystem paths, whether UNC paths starting with two backslashes or paths starting
 * with a slash, to file: URLs, and recognises such paths and URLs for the proxy framework. Proxy
 * ids and document ids are claimed by the same prefix test that getUrlForProxyId applies, and URLs
 * are claimed by their file: prefix. The reverse mapping from a URL back to a path yields no proxy
 * id.
 */
package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.SearchEngine;
import com.bralatix.sdk.util.log.Debug;

import java.io.File;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * ProxyType representing files on the local filesystem.
 */
public class FileProxyType extends ProxyType {
	
	public static final String PATH_PREFIX_UNC    = "\\\\";
	public static final String PATH_PREFIX_SIMPLE = "/";
	public static final String FILE_URL_PREFIX    = "file:";

	public FileProxyType(Configuration config) {
		super(config);
	}

	@Override
	public String getUrlForProxyId(Context context, String proxyId) {
		// The proxyId must be non-null, since there is no null check before startsWith is called
		// on it.
		if (proxyId.startsWith(PATH_PREFIX_UNC) || proxyId.startsWith(PATH_PREFIX_SIMPLE))
			return tryToMakeUrlFromFilePath(proxyId);
		else
			return null;	// Sorry, cannot do.
	}

	private final String tryToMakeUrlFromFilePath(String path) {
		String answer = null;
		try {
			File f = new File(path);
			// File.toURI first makes the path absolute and percent-encodes it, so "/tmp/a b"
			// becomes "file:/tmp/a%20b".
			URI fileUri = f.toURI();
			URL url = fileUri.toURL();
			answer = url.toString();
		}
		catch(MalformedURLException ex) {
			// On failure the warning is logged and null is returned, so the caller sees the path
			// as unclaimed.
			Debug.logWarning(Debug.extsearch, ex, "Unable to make URL from file path '"+path+"'");
		}
		return answer;
	}
	
	// The converted path is not handed back; the result is always null.
	private final String tryToMakeFilePathFromUrlSpec(String url) {
		try {
			URL tempURL = new URL(url);
			URI tempURI = tempURL.toURI();
			File f = new File(tempURI.toString());
			f.toString();
		}
		catch(URISyntaxException | MalformedURLException ex) {
			Debug.logWarning(Debug.extsearch, ex, "Unable to make file path from URL spec '"+url+"'");
		}
		return null;
	}

	@Override
	public String getProxyIdForUrl(Context context, String url) {
		if (url.startsWith(FILE_URL_PREFIX))
			tryToMakeFilePathFromUrlSpec(url);
		return null;	// Sorry, cannot do.
	}

	@Override
	public boolean claimsProxyId(Context context, String proxyId) {
		// A proxy id is claimed exactly when it has the path prefix and converts to a URL without
		// error.
		return (getUrlForProxyId(context, proxyId) != null); // we know file path syntax, so we know there's an equivalent URL
	}

	@Override
	public boolean claimsUrl(Context context, String url) {
		if (url == null)
			return false;

		return url.startsWith(FILE_URL_PREFIX);
	}

	@Override
	public boolean claimsDocumentId(Context context, SearchEngine engine, String documentId) {
		if (documentId == null)
			return false;
		
		return documentId.startsWith(PATH_PREFIX_UNC) || documentId.startsWith(PATH_PREFIX_SIMPLE);
	}

	@Override
	public boolean validateConfiguration(Configuration configuration, PrintWriter recipient) {
		return false;
	}
}
