package tsi.admin.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.lang.LogTag;
import com.bralatix.sdk.util.IOUtil;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.util.ThreadUtil;

/**
 * This tag dumps all thread traces to just printwriter.
 * In addition, if the attribute of "type" is given then this will be also
 * be written to the standard log directory based on the type.
 * 
 * see {@link LogTag} for more information about log directories.
 * This tag is for admin tools. 
 *
 */
public final class DumpAllThreadTracesTag extends Tag {

    public DumpAllThreadTracesTag(Configuration config) {
        super(config);
    }

    @Override
    public final void eval(Scope scope, PrintWriter out) throws IOException {
        // The same trace text is used for the page and the log, so both show one snapshot.
        String traces = ThreadUtil.getAllThreadTraces();
        // output to the page
        out.println(traces);

        //  if we have the type specified, write to the standard log directories
        // under that type: error, activity, etc
        String logType= getAttributeValue("type", scope, null);
        // Without a type the dump only goes to the page.
        if (null==logType) { return; }
        
        PrintWriter log = LogTag.StandardLogTarget.getInstance(logType).getLogWriter();
        if (null!=log) {
            log.println(traces);
            // Flushed right away so the dump reaches the log even if the process stops soon after.
            IOUtil.flush(log);
        }
    }
}
