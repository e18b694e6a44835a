/*
 * On the init event, invalidates every session held by the web server's session id manager. It
 * does this only when the "first" parameter loads as true; otherwise sessions are left untouched.
 */
package com.bralatix.clearsessionsonstartup.view.listener;

import com.bralatix.sdk.event.InitEvent;
import com.bralatix.sdk.event.SimpleEventListener;
import com.bralatix.sdk.props.SimpleProperties;

import core.traction.server.WebServer;
import core.traction.server.jetty.TractionSessionIdManager;

public final class ClearSessionsOnStartup extends SimpleEventListener
{
    private static final void clearAllSessions()
    {
        TractionSessionIdManager sessionIdManager = WebServer.getInstance().getSessionIdManager();
        sessionIdManager.invalidateAll();
    }

    public final void init(InitEvent event)
    {
        if (SimpleProperties.loadBoolean(context.getUrl(), "first", false)) {
            clearAllSessions();
        }
    }


}
