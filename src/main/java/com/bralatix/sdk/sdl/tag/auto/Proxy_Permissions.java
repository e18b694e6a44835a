/*
 * Writes the permissions value of the current Proxy in the scope, through the base Tag helper that
 * writes non-empty values and applies the default error handling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Proxy;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class Proxy_Permissions extends Tag {
	public Proxy_Permissions(Configuration config) {
		super(config);
	}

	@Override
	public void eval(Scope scope, PrintWriter out) {
		writeNonEmptyWithDefaultErrorHandling(scope, out, () -> scope.getCurrent(Proxy.class).getPermissions());
	}
}
