/*
 * Runs the view action handler held by the context for the current request, then redirects to the
 * view named by the "redirecttype" URL parameter. With no handler, it fails instead, and the
 * message says whether the action name was missing or not recognized.
 */
package com.bralatix.gwt.view.server;

import com.bralatix.sdk.MessageException;
import com.bralatix.sdk.i18n;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewActionHandler;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;

public final class ActionHandler extends TractionView
{
    public ActionHandler(ViewAssembly views) {
        super(views);
    }

    @Override
    public final void generate() throws IOException
    {
        final ViewActionHandler handler = context.getViewActionHandler();
        // A null handler means no action was resolved; the form's action name is read only to
        // choose the error message.
        if (handler == null) {
            final String actionName = context.getFormParser().getViewAction();

            if (actionName == null) {
                throw new MessageException("No action specified.");
            } else {
                throw new MessageException(i18n.core("gwtsdksvc_action_error_message_invalid_action_name", new String[] {actionName}));
            }
        } else {
            handler.execute();

            // The redirect comes only after execute returns, so a handler that throws never
            // redirects.
            context.sendRedirectAndCompleteView(context.getUrl().getUrlGenerator().view(context.getUrl().getParameter("redirecttype")));
        }
    }

    @Override
    public final int getVolumeIndex()
    {
        return 0;
    }
}
