/*
 * Holds a token's type, key and attributes, fixed at construction and returned unchanged, so the
 * inherited encoding, equality and hash work on exactly what the caller passed.
 */
package com.bralatix.sdk.gwt;

import java.util.Map;

/**
 * Basic concrete implementation of a {@link GwtRegionToken} with finalized
 * properties.
 *
 */
public final class SimpleGwtRegionToken extends GwtRegionToken {
	private final char type ;
	private final String key ;
	private final Map<String,String> attrs ;
	
	public SimpleGwtRegionToken( final char type, final String key, final Map<String,String> attrs ) {
		this.type = type ;
		this.key = key ;
		// The map is kept by reference, so later changes to it alter getEncoding, equals and
		// hashCode; it must be non-null because getEncoding iterates it.
		this.attrs = attrs ;
	}
	
	@Override public final char getType() {
		return type ;
	}
	@Override public final String getKey() {
		return key ;
	}
	@Override public final Map<String,String> getAttributes() {
		return attrs ;
	}
}
