package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.sdl.tag.Log;
import com.bralatix.sdk.util.FileUtil;

import java.io.IOException;
import java.io.PrintWriter;

import tsi.util.ThreadUtil;

/**
 * <p>Unconditionally dumps all current thread traces to the tag output and optionally to a specified log.
 * The log target is given by the "type" attribute.
 */
public final class DumpAllThreadTraces extends Tag
  {

  public DumpAllThreadTraces(Configuration config) {
    super(config);
  }
  

  public final void eval(Scope scope, PrintWriter out) throws IOException
    {
    String traces = ThreadUtil.getAllThreadTraces();
    
    // Write to the tag output
    out.println(traces);
    
    String logType = getAttributeValue("type", scope, null);
    // Without a "type" the traces go only to the tag output. An unknown or disabled log type is
    // also ignored.
    if (logType == null)
      return;

    PrintWriter log = Log.LogTarget.getEnabledPrintWriterFromTypeName(logType);
    
    if (log == null)
      return;
    
    // Also to the configured log
    log.println(traces);
    // Flushes so the traces reach the log right away.
    FileUtil.flush(log);
    
    }


  }
