/*
 * Prints the current collection's title. It reaches the title through the scope's current user and
 * that user's id collections for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

/**
 * Writes the current collection's title; nothing if the collection or title is null.
 */
public final class User_collections_Current_Title extends com.bralatix.sdk.sdl.Tag {
	public User_collections_Current_Title(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}

	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			write_if_not_null(out,
				s.getCurrentUser()
						.getIdCollections(s.getContext()).getCurrent().getTitle());
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
