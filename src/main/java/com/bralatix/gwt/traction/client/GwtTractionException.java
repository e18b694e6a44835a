/*
 * A checked, RPC-serializable error that tells the client how to present it. Flag bits mark a
 * friendly message or an authentication error, or suppress the bug-report link or the exception
 * name. Factory methods fill in the cause and a newline-joined stack text, or a redirect URL.
 */
package com.bralatix.gwt.traction.client;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.bralatix.gwt.traction.client.util.GwtUtil;
import com.bralatix.sdk.TractionRuntimeException;

public class GwtTractionException extends Exception implements IsSerializable
{
    private static final long serialVersionUID = -2916927314677769596L;

    // "Bits" - allow combinations of flags.
    public static final int NO_RED_BUG_REPORT = 1;
    public static final int NO_XCP_NAME = 1 << 1;
    public static final int AUTH_XCP = 1 << 2;
    // A message meant for the user: neither a bug report link nor the exception name is shown.
    public static final int FRIENDLY_MSG = NO_RED_BUG_REPORT | NO_XCP_NAME;

    @GwtIncompatible()
    public static GwtTractionException wrap(Throwable t)
    {
        int flags = 0;
        
        if (t instanceof TractionRuntimeException)
        {
            flags = ((TractionRuntimeException)t).getFlags();
        }
        return wrap(t, flags);
    }

    /**
     * Uses the cause's message as the message and captures its stack as text joined with newlines.
     */
    public static GwtTractionException wrap(Throwable t, int flags)
    {
        GwtTractionException ret = new GwtTractionException(t.getMessage(), t, flags);
        ret.stack = GwtUtil.getStackTrace(t, "\n");
        return ret;
    }
    
    /**
     * Same as wrap with FRIENDLY_MSG, which hides both the bug-report link and the exception name.
     */
    public static GwtTractionException wrapFriendly(Throwable t)
    {
        GwtTractionException ret = new GwtTractionException(t.getMessage(), t, FRIENDLY_MSG);
        ret.stack = GwtUtil.getStackTrace(t, "\n");
        return ret;
    }
    
    /**
     * Carries only a redirect URL; the message and stack stay null and flags stay 0.
     */
    public static GwtTractionException redirect(String url)
    {
        GwtTractionException ret = new GwtTractionException();
        ret.redirect = url;
        return ret;
    }

    // Members
    
    private int flags = 0;
    private String redirect = null;
    private String stack;

    public GwtTractionException()
    {
        // Give a default constructor to allow IsSerializable
    }

    public GwtTractionException(String message, int flags)
    {
        super(message);
        this.flags = flags;
    }
    
    public GwtTractionException(String message)
    {
        this (message, 0);
    }

    public GwtTractionException(Throwable cause)
    {
        this (cause, 0);
    }
    
    protected GwtTractionException(Throwable cause, int flags)
    {
        super(cause);
        this.flags = flags;
    }

    protected GwtTractionException(String message, Throwable cause, int flags)
    {
        super(message, cause);
        this.flags = flags;
    }

    public boolean isFriendlyMessage()
    {
        // Both bits are needed: flags 3 is friendly, flags 1 alone is not.
        return (flags & FRIENDLY_MSG) == FRIENDLY_MSG;
    }

    public boolean isAuthenticationException()
    {
        return (flags & AUTH_XCP) == AUTH_XCP;
    }

    public boolean showBugReportLink()
    {
        // These flag bits hide features, so flags 0 shows both the link and the exception name.
        return (flags & NO_RED_BUG_REPORT) == 0;
    }

    public boolean showExceptionName()
    {
        return (flags & NO_XCP_NAME) == 0;
    }
    
    public int getFlags()
    {
        return flags;
    }
    
    public String getRedirect()
    {
        return redirect;
    }
    
    public String getStack()
    {
        return stack;
    }
    
    public void setStack(String stack)
    {
        this.stack = stack;
    }
}
