/*
 * Writes a stack trace of every thread to the page output and, when a type attribute is given,
 * also to the matching standard log.
 */
package tsi.admin.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.common.Log;
import com.bralatix.sdk.util.IOUtil;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.util.ThreadUtil;

/**
 * &lt;dumpAllThreadTraces type="..."/&gt;
 *
 */
public final class DumpAllThreadTraces extends Tag {

  public DumpAllThreadTraces(Configuration config) {
    super(config);
  }
    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        String traces = ThreadUtil.getAllThreadTraces();
        out.println(traces);

        // Without a type attribute the dump goes only to the page; a log target whose writer is
        // null is skipped the same way.
        String logType = getAttributeValue("type", scope, null);
        if (logType==null) return;

        PrintWriter log = Log.StandardLogTarget.getInstance(logType).getLogWriter();
        if (log==null) return;

        log.println(traces);
        IOUtil.flush(log);
    }
}
