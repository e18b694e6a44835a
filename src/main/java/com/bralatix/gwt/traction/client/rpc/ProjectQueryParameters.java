/*
 * Adds a one-character permission to the inherited query, inactive flag and result limit, so
 * project searches carry all four over GWT RPC.
 */
package com.bralatix.gwt.traction.client.rpc;

public final class ProjectQueryParameters extends QueryParameters {
	
	public char permission;

	// for GWT 
	public ProjectQueryParameters() {
	}

	public ProjectQueryParameters(String query, boolean includeInactive, int maxResults, char permission) {
		super(query, includeInactive, maxResults);
		this.permission = permission;
	}
}
