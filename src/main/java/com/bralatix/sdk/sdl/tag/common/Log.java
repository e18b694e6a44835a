package com.bralatix.sdk.sdl.tag.common;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.StringUtils;

/**
 * Tag that writes its evaluated children as one message to a log target chosen by the "type"
 * attribute, and calls onAfterLog only when the target reports the message was logged.
 */
public class Log extends Tag
{
    public Log(Configuration config)
    {
        super(config);
    }

  /**
   * One of the "traction", "sdl", "sdltemplate", "err", "error", "warning", "info",
   * "important", or "debug" values.
   */
  public static final String ATTR_TYPE="type";
  
  /**
   * Names in the first group (sdltemplate, sdl, activity, traction, err) resolve through
   * StandardLogTarget.getInstance case-insensitively; info, important, warning and error are
   * matched exactly in getLogTarget.
   */
  public static final String TYPE_SDLTEMPLATE="sdltemplate";
  public static final String TYPE_SDL="sdl";
  public static final String TYPE_ACTIVITY="activity";
  public static final String TYPE_TRACTION="traction";
  public static final String TYPE_ERR="err";
  public static final String TYPE_ERROR="error";
  public static final String TYPE_WARNING="warning";
  public static final String TYPE_INFO="info";
  public static final String TYPE_IMPORTANT="important";
  public static final String TYPE_DEBUG="debug";
  /**
   * A type such as "debug.foo" selects the DebugWriter stream named "foo", if Debug.getStream
   * finds one.
   */
  public static final String DEBUG_PREFIX="debug.";
  
  /**
   * By default the contents of the tag form a single output line. That behavior can be
   * overridden by setting this attribute to "false".
   */
  public static final String ATTR_NEWLINE="newline";
  
  //--
  /**
   * Interface for log messages targets.
   */
  public interface LogTarget
  {
    /**
     * Prints a message to the target log stream.
     *
     * @param scope the current scope
     * @param message the message to print
     * @param nwline flag indicating whether the message string should be followed by a
     * newline character.
     * @return true if the message was logged; false if it was not because the target log
     * stream was disabled or not available for some other reason.
     */
    public boolean print(Scope scope, String message, boolean nwline);
  }
  
  /**
   * Log target implementation that prints messages to a {@link PrintWriter} retrieved
   * by invoking {@link #getLogWriter()}.
   */
  public static abstract class PrintWriterLogTarget implements LogTarget
  {
    /**
     * Returns false without printing when no writer is available, so callers can skip their
     * after-log step.
     */
    public final boolean print(Scope scope, String message, boolean nwline)
    {
      PrintWriter logWriter=getLogWriter();
      if (logWriter == null)
        return false;
      
      if (nwline)
        logWriter.println(message);
      else
      {
        // Without a newline the message is flushed at once so partial lines are not held back in
        // the writer's buffer.
        logWriter.print(message);
        logWriter.flush();
      }
      return true;
    }
    
    /**
     * Returns the target print writer for log messages.
     *
     * @return null if the log target for this PrintWriterLogTarget is not currently
     * enabled. Otherwise the target resturned PrintWriter.
     */
    protected abstract PrintWriter getLogWriter();
  }
  
  /**
   * PrintWriterLogTarget implementation to implement the "sdl", "sdltemplate" and
   * "debug.*" logging stream targets.
   */
  public static abstract class StandardLogTarget extends PrintWriterLogTarget
  {
    public final String typeName;
    
    /**
     * Log target that prints to a named {@link DebugWriter} stream.
     */
    private static final class DebugWriterLogTarget extends StandardLogTarget
    {
      private final DebugWriter debugWriter;
      
      private DebugWriterLogTarget(DebugWriter debugWriter)
      {
        super(DEBUG_PREFIX + debugWriter.getName());
        this.debugWriter=debugWriter;
      }
      
      protected final PrintWriter getLogWriterImpl()
      {
        return debugWriter;
      }
    }
    
    /**
     * Factory method to retrieve the {@link StandardLogTarget} corresponding to the given
     * log type name.
     *
     * @param type the name of a log type that is supported by the Log tag (other than
     * "info", "warning", "important" and "error").
     * @return the requested StandardLogTarget. If an unrecognized type was given, the
     * returned implementation will be the {@link #SDL_TEMPLATE} target.
     */
    public static final StandardLogTarget getInstance(String type)
    {
      // Both "activity" and the target's own name "traction" select ACTIVITY.
      if (TYPE_ACTIVITY.equalsIgnoreCase(type) ||
          ACTIVITY.typeName.equalsIgnoreCase(type))
        return ACTIVITY;
      
      // Only "err" reaches ERROR here; "error" (exact case) was already routed to ERROR_LOG_TARGET
      // by getLogTarget.
      if (ERROR.typeName.equalsIgnoreCase(type))
        return ERROR;
      
      if (SDL.typeName.equalsIgnoreCase(type))
        return SDL;
      
      // The debug prefix is matched ignoring case, but the stream name after it is passed on as
      // written.
      if (StringUtils.startsWithIgnoreCase(type, DEBUG_PREFIX))
      {
        DebugWriter d=Debug.getStream(type.substring(DEBUG_PREFIX.length()));
        // An unknown debug stream name falls through to the SDL_TEMPLATE default instead of
        // failing.
        if (d != null)
          return new DebugWriterLogTarget(d);
      }
      
      // Any unrecognised type, including null, ends up on the sdltemplate stream.
      return SDL_TEMPLATE;
    }
    
    /**
     * If the given DebugWriter is not null and the function
     * {@link DebugWriter#enabled()} returns true, get the buffered print writer for that
     * DebugWriter and return it.
     *
     * @return the buffered print writer of the DebugWriter, or null if the DebugWriter
     * is null or not enabled.
     */
    private static final PrintWriter getIfNotNullAndEnabled(DebugWriter d)
    {
      return d==null ? null : getIfEnabled(d);
    }
    
    /**
     * If the given PrintWriter is a {@link DebugWriter}, check if it is currently
     * enabled for logging using the function {@link DebugWriter#enabled()} and return
     * null if it is not. Otherwise, return the provided {@code PrintWriter}.
     *
     * @return null if {@code output} is a {@code DebugWriter} that is not currently
     * enabled, or the output print writer itself.
     */
    private static final PrintWriter getIfEnabled(PrintWriter output)
    {
      // if there is a debug tag stream for this type, check if it is enabled
      if(output instanceof DebugWriter)
        return getIfEnabled((DebugWriter)output);
      
      return output;
    }
    
    private static final PrintWriter getIfEnabled(DebugWriter debug)
    {
      // if the stream is enabled, return a buffered print writer for it; otherwise null
      return(debug.enabled() ? debug.getBufferedPrintWriter() : null);
    }
    
    //--
    private StandardLogTarget(String typeName)
    {
      this.typeName=typeName;
    }
    
    /**
     * If this {@link StandardLogTarget}'s target print writer is not null, and it is
     * configured to output a log stream, get the reference to the target PrintWriter
     * for this target and return it.
     *
     * @return null if this {@code StandardLogTarget}'s target PrintWriter is null, or if
     * the target print writer is a {@link DebugWriter} that is not currently enabled.
     * Otherwise, this function returns the target print writer for this
     * {@code StandardLogTarget}.
     */
    public final PrintWriter getLogWriter()
    {
      // A disabled DebugWriter yields null here, which makes print return false and suppresses
      // onAfterLog.
      return getIfEnabled(getLogWriterImpl());
    }
    
    /**
     * Returns the target print writer for log messages.
     *
     * @return null if the log target for this StandardLogTarget is not currently enabled.
     * Otherwise the target resturned PrintWriter.
     */
    protected abstract PrintWriter getLogWriterImpl();
  }
  
  /**
   * The {@link #getLogTarget(Scope)} function resolves "traction" to this StandardLogTarget. The
   * <code>{@link Debug#log}</code> stream is used as the target.
   */
  public static final StandardLogTarget ACTIVITY=new StandardLogTarget(TYPE_TRACTION)
  {
    protected final PrintWriter getLogWriterImpl()
    {
      return Debug.log;
    }
  };
  
  /**
   * The {@link #getLogTarget(Scope)} function resolves "err" to this StandardLogTarget. The
   * <code>{@link Debug#err}</code> stream is used as the target.
   */
  public static final StandardLogTarget ERROR=new StandardLogTarget(TYPE_ERR)
  {
    protected final PrintWriter getLogWriterImpl()
    {
      return Debug.err;
    }
  };
  
  /**
   * The {@link #getLogTarget(Scope)} function resolves "SDL" to this StandardLogTarget. The
   * <code>{@link Debug#sdl}</code> stream is used as the target.
   */
  public static final StandardLogTarget SDL=new StandardLogTarget(TYPE_SDL)
  {
    protected final PrintWriter getLogWriterImpl()
    {
      return Debug.sdl;
    }
  };
  
  /**
   * The {@link #getLogTarget(Scope)} function resolve SDLTEMPLATE to this StandardLogTarget. The
   * <code>{@link Debug#sdltemplate}</code> stream is used as the target.
   */
  public static final StandardLogTarget SDL_TEMPLATE=
    new StandardLogTarget(TYPE_SDLTEMPLATE)
  {
    protected final PrintWriter getLogWriterImpl()
    {
      return Debug.sdltemplate;
    }
  };
  
  //--
  public static final LogTarget INFO_LOG_TARGET=new LogTarget()
  {
    public final boolean print(Scope scope, String message, boolean nwline)
    {
      Debug.logInfo(message);
      return true;
    }
  };
  
  public static final LogTarget IMPORTANT_LOG_TARGET=new LogTarget()
  {
    public final boolean print(Scope scope, String message, boolean nwline)
    {
      Debug.logImportantInfo(message);
      return true;
    }
  };
  
  public static final LogTarget WARNING_LOG_TARGET=new LogTarget()
  {
    public final boolean print(Scope scope, String message, boolean nwline)
    {
      Debug.logWarning(message);
      return true;
    }
  };
  
  public static final LogTarget ERROR_LOG_TARGET=new LogTarget()
  {
    public final boolean print(Scope scope, String message, boolean nwline)
    {
      // The scope is passed along with the message so the error is reported with the current
      // scope.
      Debug.logError(null, message, scope);
      return true;
    }
  };
  
  //--
  public final void eval(Scope scope, PrintWriter output)
  {
    // get the current log target
    LogTarget logTarget;
    // A failure to resolve the target only produces a warning; the tag prints nothing and never
    // throws.
    try
    {
      logTarget=getLogTarget(scope);
    }
    catch (IOException e)
    {
      logWarning(scope, e, "Failed to retrieve a PrintWriter for logging");
      return;
    }
    
    // first compile the actual message body
    String logMessage;
    try
    {
      logMessage=getLogMessage(scope);
    }
    catch (IOException e)
    {
      logWarning(scope, e, "Log message generation failed");
      return;
    }
    
    // now print the message to the output stream
    if (logTarget.print(scope, logMessage, useNewline(scope)))
      onAfterLog(scope, output, logMessage);
  }
  
  /**
   * Returns the target log stream for messages produced by this tag.
   *
   * @param scope the current scope
   * @throws IOException if the log stream could not be generated
   * @return the matching LogTarget instance for the log type specified in the tag
   */
  protected LogTarget getLogTarget(Scope scope) throws IOException
  {
    // Exact, case-sensitive comparison: "INFO" is not caught here and falls through to
    // getInstance, which sends it to SDL_TEMPLATE.
    String logType=getLogType(scope);
    if(TYPE_INFO.equals(logType))
      return(INFO_LOG_TARGET);
    
    if(TYPE_IMPORTANT.equals(logType))
      return(IMPORTANT_LOG_TARGET);
    
    if(TYPE_WARNING.equals(logType))
      return(WARNING_LOG_TARGET);
    
    if(TYPE_ERROR.equals(logType))
      return(ERROR_LOG_TARGET);
    
    return(StandardLogTarget.getInstance(logType));
  }
  
  /**
   * Returns the log type from the tag's "type" attribute after resolving any variables.
   *
   * @param scope the current scope
   * @return the resolved value of the "type" attribute or the tag specific default log
   * type if the attribute value is missing
   */
  protected final String getLogType(Scope scope)
  {
    // The subclass default applies only when the "type" attribute is absent or resolves to null.
    return(getAttributeValue(ATTR_TYPE, scope, getDefaultLogType(scope)));
  }
  
  /**
   * The name of the default tag type to use for logging, if the tag does not have a
   * "type" attribute, or if it cannot be resolved to a non-null value.
   * 
   * @param scope the current scope
   * @return the log type to use when a specific log type has not been requested in the
   * tag's "type" attribute.
   */
  protected String getDefaultLogType(Scope scope)
  {
    return(TYPE_SDLTEMPLATE);
  }
  
  /**
   * Returns the text message to print to the log target stream. The implementation in
   * this class uses the output from the children tags of this tag.
   *
   * @param scope the current scope
   * @return the message to print to the log target stream.
   */
  protected String getLogMessage(Scope scope) throws IOException
  {
    return(getEvalChildrenResult(scope));
  }
  
  /**
   * Checks if the log message string should be followed by a newline character when it is
   * printed to the log target stream.
   *
   * @param scope the current scope
   * @return true by default; or the value of the value of the tag's
   * {@link #ATTR_NEWLINE} attribute, if it exists.
   */
  protected boolean useNewline(Scope scope)
  {
    // A missing or unparseable "newline" value defaults to true.
    return(NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_NEWLINE, scope), true));
  }
  
  /**
   * Hook for subclasses; called only after a successful print, with the tag's own output writer.
   */
  protected void onAfterLog(Scope scope, PrintWriter output, String logMessage)
  {}
}
