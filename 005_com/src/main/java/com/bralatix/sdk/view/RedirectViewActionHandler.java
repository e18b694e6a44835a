/*
 * Ends a view action by redirecting the HTTP response to the URL that each subclass supplies.
 */
package com.bralatix.sdk.view;

import java.io.IOException;

public abstract class RedirectViewActionHandler extends ViewActionHandler {
    @Override
    public final void execute() throws IOException {
        this.context.getHttpResponse().sendRedirect(this.getRedirectUrl());
    }

    protected abstract String getRedirectUrl();
}
