package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Sleeps the current thread.
 * <code>time</code> is a numerical value of milliseconds to sleep, default 0.
 */

public final class Sleep extends Tag
{
    public Sleep(Configuration config) {
        super(config);
    }

    public final void eval(Scope scope, PrintWriter out) throws IOException
    {
        String time = getAttributeValue("time", scope, "0");
        // An unparsable time sleeps 0 ms.
        long ms = NativeTypeConversion.string2long(time, 0);
        try {
            // An interrupt ends the sleep early and the thread's interrupt flag
            // is set again.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
