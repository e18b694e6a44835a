/*
 * Lets a server admin dump the stack traces of all threads into the response and also into a
 * standard log target. The target is named by the "log" URL parameter, which defaults to "err".
 */
package tsi.sdk.view;

import com.bralatix.sdk.AuthenticationException;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.sdl.tag.common.Log;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.view.TractionView;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.util.ThreadUtil;

/**
 * Dump the stack traces of all active Java threads.
 *
 */
public final class DumpAllThreadTraces
extends TractionView {

	@Override
	public final void generate()
	throws IOException {
		try {
			// The admin check comes before any output, so no traces are written for a request that
			// fails it.
			context.getSecurityManager().checkServerAdminX();
		} catch (AuthenticationException e) {
			e.bail(context);
		}
		context.getWriter().println(context.getUser() + " has requested to have a complete thread trace be logged:");
		String traces = ThreadUtil.getAllThreadTraces();
		context.getWriter().println(traces);
		String logType = SimpleProperties.loadString(context.getUrl(), "log", "err");
		// A null name ends the request with the traces in the response only, and a target without
		// a writer is skipped.
		if (logType == null) {
			return;
		}
		PrintWriter log = Log.StandardLogTarget.getInstance(logType).getLogWriter();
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
