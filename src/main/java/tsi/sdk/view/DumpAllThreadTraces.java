/*
 * Lets a server administrator dump every thread's stack trace to the response and to a chosen log.
 * Access is checked first. The traces are collected once and printed to the page, then the "log"
 * URL parameter (default "err") selects a standard log target that gets the same text and is
 * flushed.
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.tag.lang.LogTag;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.view.TractionView;
import com.bralatix.sdk.view.ViewAssembly;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.util.ThreadUtil;

/**
 * This utility view class forces a complete thread trace dump.
 */
public final class DumpAllThreadTraces extends TractionView {

    public DumpAllThreadTraces(final ViewAssembly va) {
        super(va);
    }

    @Override
    public final void generate() throws IOException {
        try {
            context.getSecurityManager().checkServerAdminX();
        } catch (final AuthenticationException e) {
            e.bail(context);
        }
        context.getWriter().println(context.getUser() + " has requested to have a complete thread trace be logged:");
        final String traces = ThreadUtil.getAllThreadTraces();
        context.getWriter().println(traces);

        final String logType = SimpleProperties.loadString(context.getUrl(), "log", "err");
        // The default "err" covers an absent parameter, so only a null result skips the log copy.
        if (logType == null) {
            return;
        }
        final PrintWriter log = LogTag.StandardLogTarget.getInstance(logType).getLogWriter();
        // A log target with no writer gets no copy.
        if (log != null) {
            log.println(traces);
            IOUtil.flush(log);
        }
    }

    @Override
    public final int getVolumeIndex() {
        return 0;
    }
}
