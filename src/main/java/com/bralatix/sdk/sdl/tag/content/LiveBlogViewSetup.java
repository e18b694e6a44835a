package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.gwt.rpc.tag.GwtRpcLiveBlog;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;

public final class LiveBlogViewSetup extends Tag {
	
	/**
	 * If the view's configured {@link JournalRequest.AuthorFilterType} is
	 * MINE, requires a named account; otherwise the authentication failure
	 * is answered and the view is ended.
	 * 
	 * @param context
	 *            the current request context
	 */
	public static final void checkNamedAccountForMyViewX(Context context) {
		// the author filter type configured for this view
		JournalRequest.AuthorFilterType filterType = JournalRequest.AuthorFilterType.fromName(context.getViewAssembly().getConfiguration().getProperty(
				"author_filter_type"));

		// Other filter types, and a missing property, need no named account.
		if (JournalRequest.AuthorFilterType.MINE == filterType) {
			// filtering on the user's own entries needs a named account
			try {
				context.getSecurityManager().checkNamedAccountX();
			} catch (AuthenticationException e) {
				try {
					// bail writes the authentication response; the view then ends whether or not
					// writing fails.
					e.bail(context);
				} catch (IOException ex) {
					// ignored, the view ends below anyway
				}
				throw new ViewCompleteException();
			}
		}
	}

	public LiveBlogViewSetup(Configuration config) {
		super(config);
	}

	@Override
	public final void eval(Scope scope, PrintWriter out) throws IOException {
		// a "mine" view requires a named account
		checkNamedAccountForMyViewX(scope.getContext());

		// Config and view properties go into a child scope so they reach only this tag's children.
		Scope s = scope.create(this);
		// setup configuration stuff
		GwtRpcLiveBlog.setConfigProperties(s, s);

		// setup liveblog instance
		GwtRpcLiveBlog.setViewProperties(this, s, s);

		evalChildren(s, out);
	}
}
