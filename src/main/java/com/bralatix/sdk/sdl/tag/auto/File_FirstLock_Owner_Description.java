/*
 * Writes the description of the user owning the current file's first lock, resolving
 * getFirstLock().getOwner().getDescription() inside a lambda passed to
 * writeNonEmptyWithDefaultErrorHandling.
 */
package com.bralatix.sdk.sdl.tag.auto;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.PrintWriter;

public final class File_FirstLock_Owner_Description extends Tag {

	// Construction

	public File_FirstLock_Owner_Description(final Configuration cfg) {
		super(cfg);
	}

	// Implementation

	@Override
	public final void eval(final Scope s, final PrintWriter out) {
		this.writeNonEmptyWithDefaultErrorHandling(s, out, () -> {
			return s.getCurrentFile().getFirstLock().getOwner().getDescription();
		});
	}
}
