/*
 * Evaluates the tag's children and prints the result as one line to a log or debug stream chosen
 * by the type attribute, which defaults to sdltemplate. LogTarget turns the type name into a
 * PrintWriter from Debug. It returns null when the chosen stream is disabled or cannot be found,
 * and eval then writes nothing. An IOException while evaluating the children is reported as a
 * warning on the sdl stream instead of being thrown.
 */
package com.bralatix.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;

import java.io.IOException;
import java.io.PrintWriter;

/**
 * Logs evaluated content to the log or debug stream specified.
 */
public class Log extends Tag {
    public Log(Configuration config) {
        super(config);
    }

  public static final String ATTR_TYPE = "type";

  public static enum LogTarget {
    Traction(TYPE_TRACTION), Error(TYPE_ERR), SDL(TYPE_SDL), SDLTemplate(TYPE_SDLTEMPLATE), OtherDebug(TYPE_DEBUG), Unknown("");

    public final String typeName;

    private LogTarget(final String typeName) {
      this.typeName = typeName;
    }

    /**
     * Names are matched ignoring case. The traction and err writers are returned without an
     * enabled check, while sdl, debug.-prefixed and all other names return a writer only when its
     * stream is enabled.
     */
    public static final PrintWriter getEnabledPrintWriterFromTypeName(final String typeName) {
      if (Traction.typeName.equalsIgnoreCase(typeName)) {
        return Debug.log;
      }
      if (Error.typeName.equalsIgnoreCase(typeName)) {
        return Debug.err;
      }
      if (SDL.typeName.equalsIgnoreCase(typeName)) {
        return getIfEnabled(Debug.sdl);
      }
      // Only the text after the prefix, in its given case, picks the stream, so "Debug.Cache"
      // looks up "Cache". A bare "debug" has no dot and falls through to the sdltemplate default.
      if (typeName.toLowerCase().startsWith(DEBUG_PREFIX)) {
        return getIfNotNullAndEnabled(Debug.getStream(typeName.substring(DEBUG_PREFIX.length())));
      }
      // catch sdltemplate as the default here.
      return getIfEnabled(Debug.sdltemplate);
    }

    private static final PrintWriter getIfNotNullAndEnabled(final DebugWriter writer) {
      if (writer == null) {
        return null;
      }
      return getIfEnabled(writer);
    }

    private static final PrintWriter getIfEnabled(final DebugWriter writer) {
      if (writer.enabled()) {
        return writer.getBufferedPrintWriter();
      }
      return null;
    }

  }

  public static final String TYPE_SDLTEMPLATE = "sdltemplate";
  public static final String TYPE_SDL = "sdl";
  public static final String TYPE_TRACTION = "traction";
  public static final String TYPE_ERR = "err";
  public static final String TYPE_DEBUG = "debug";
  public static final String DEBUG_PREFIX = "debug.";

  @Override
  public void eval(Scope scope, PrintWriter out) {
    PrintWriter pw = LogTarget.getEnabledPrintWriterFromTypeName(getAttributeValue(ATTR_TYPE, scope, TYPE_SDLTEMPLATE));
    if (pw == null) {
      return;// if print writer is not defined, return.
    }
    try {
      pw.println(getEvalChildrenResult(scope, this));
      pw.flush();
    } catch (final IOException e) {
      Debug.logWarning(Debug.sdl, e, "Log tag failed");
    }
  }
}
