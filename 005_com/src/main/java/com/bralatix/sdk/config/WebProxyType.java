package com.bralatix.sdk.config;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.search.SearchEngine;

import java.io.PrintWriter;

/**
 * A proxy handler for web (HTTP/HTTPS) URLs.
 */
public class WebProxyType extends ProxyType {

	@Override
	public String getUrlForProxyId(Context context, String proxyId) {
		// A null proxyId throws; only http and https prefixes are accepted, compared
		// case-sensitively.
		if (proxyId.startsWith("http://") || proxyId.startsWith("https://")) {
			return proxyId; // no transformation
		}
		return null;
	}

	@Override
	public String getProxyIdForUrl(Context context, String url) {
		// A URL and its proxy ID are identical, so both directions apply the same scheme check.
		return getUrlForProxyId(context, url); // no transformation
	}

	@Override
	public boolean claimsProxyId(Context context, String proxyId) {
		// Claims exactly the strings that have an http or https prefix.
		if (getUrlForProxyId(context, proxyId) == null) {
			return false;
		}
		return true;
	}

	@Override
	public boolean claimsUrl(Context context, String url) {
		if (getProxyIdForUrl(context, url) == null) {
			return false;
		}
		return true;
	}

	@Override
	public boolean claimsDocumentId(Context context, SearchEngine<?,?> engine, String documentId) {
		// Never claims search engine document IDs; this type only handles URLs.
		return false;
	}

	@Override
	public boolean includeEntryInIndex() {
		return true;
	}

	@Override
	public boolean validateConfiguration(Configuration config, PrintWriter errorStream) {
		// Every configuration is reported as invalid; no settings are checked.
		return false;
	}
}
