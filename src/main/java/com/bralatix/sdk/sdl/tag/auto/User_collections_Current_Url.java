/*
 * Writes the current collection's URL, generated by the scope's URL generator. The collection is
 * reached through the current user's id collections for the scope's context.
 */
package com.bralatix.sdk.sdl.tag.auto;

/**
 * The collection URL uses the current URL generator.
 */
public final class User_collections_Current_Url extends com.bralatix.sdk.sdl.Tag {
	public User_collections_Current_Url(com.bralatix.sdk.Configuration configuration) {
		super(configuration);
	}

	public final void eval(com.bralatix.sdk.sdl.Scope s, java.io.PrintWriter out) throws java.io.IOException {
		try {
			write_if_not_null(out,
				s.getCurrentUser()
						.getIdCollections(s.getContext()).getCurrent().getUrl(s.getCurrentUrlGenerator()));
		} catch (NullPointerException e) {
			logMissingObjectWarning(s,e);
		} catch (RuntimeException e) {
			logWarning(s, e, "Unexpected SDL tag evaluation error");
		}
	}
}
