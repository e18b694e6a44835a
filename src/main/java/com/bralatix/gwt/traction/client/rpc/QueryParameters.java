/*
 * Serializable base for GWT RPC search requests, holding the query text, whether inactive entries
 * count, and a result limit that subclasses set through the three-argument constructor.
 */
package com.bralatix.gwt.traction.client.rpc;

import com.google.gwt.user.client.rpc.IsSerializable;

public abstract class QueryParameters implements IsSerializable {
	public String query;
	public boolean includeInactive;
	public int maxResults;
	
	public QueryParameters() {
	}

	public QueryParameters(String query, boolean includeInactive, int maxResults) {
		this.query = query;
		this.includeInactive = includeInactive;
		this.maxResults = maxResults;
	}
}
