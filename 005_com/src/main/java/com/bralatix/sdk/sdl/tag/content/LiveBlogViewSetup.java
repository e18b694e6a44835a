package com.bralatix.sdk.sdl.tag.content;

import com.bralatix.gwt.rpc.tag.GwtRpcLiveBlog;
import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.Context;
import com.bralatix.sdk.JournalRequest;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.view.ViewCompleteException;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Sets up live blog config and view values in a child scope before evaluating the body.
 */
public final class LiveBlogViewSetup
                    extends Tag {

  /**
   * Requires a named account only when the view's author_filter_type resolves to MINE; any other
   * or missing value passes.
   */
  public static final void checkNamedAccountForMyViewX(final Context context) {

    final JournalRequest.AuthorFilterType filterType =
        JournalRequest.AuthorFilterType.fromName(context.getViewAssembly().getConfiguration()
            .getProperty("author_filter_type"));

    // login is only required when they have selected "mine"
    if (JournalRequest.AuthorFilterType.MINE == filterType) {

      try {
        context.getSecurityManager().checkNamedAccountX();
      } catch (final AuthenticationException e) {

        // homemade bail
        try {
          // The bail response is written here, so an IOException while writing it is dropped and
          // the view still ends.
          e.bail(context);
        } catch (IOException e1) {
          // do nothing
        }
        // Ends view rendering after the bail so nothing further is written.
        throw new ViewCompleteException();
      }
    }
  }

  @Override
  public final void eval(final Scope scope, final PrintWriter out)
                                                throws IOException {

    // prevent them from using the LiveBlog view without logging in
    checkNamedAccountForMyViewX(scope.getContext());

    // Properties go into a child scope so they stay visible to this tag's body only.
    final Scope s = scope.create(this);

    // set config values
    GwtRpcLiveBlog.setConfigProperties(s, s);

    // set view values
    GwtRpcLiveBlog.setViewProperties(this, s, s);

    // evaluate as normal
    evalChildren(s, out);
  }
}
