/*
 * Evaluates its children into a message and sends it to a log destination chosen by the type
 * attribute, which defaults to sdl. eval first resolves the target through getLogTarget, then
 * builds the message, then prints it. It calls onAfterLog only when the target reports that it
 * printed. The types info, important, warning and error go straight to the matching Debug log
 * methods. Every other type goes through StandardLogTarget.getInstance, which picks a Debug stream
 * or a named debug stream and falls back to the sdl stream.
 */
package com.bralatix.sdk.sdl.tag.lang;

import com.bralatix.sdk.Configuration;
import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.Tag;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.DebugWriter;

import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.lang3.Strings;

/**
 * Tag that logs its contents to one of several locations.
 * <p>
 * The location of the logs can be configured with the $(type) attribute.
 * <table>
 * <tr><th>Type</th><th>Writes To</th></tr>
 * <tr><td>sdl</td><td>Debug.sdl</td></tr>
 * <tr><td>activity</td><td>Debug.log (traction)</td></tr>
 * <tr><td>err</td><td>Debug.err</td></tr>
 * <tr><td>error</td><td>Debug.logError</td></tr>
 * <tr><td>warning</td><td>Debug.logWarning</td></tr>
 * <tr><td>info</td><td>Debug.logInfo</td></tr>
 * <tr><td>important</td><td>Debug.logImportantInfo</td></tr>
 * <tr><td>traction</td><td>Debug.log</td></tr>
 * <tr><td>debug.&lt;stream name&gt;</td><td>The debug stream name after <code>debug.</code>.</td></tr>
 * </table>
 * @see	Debug
 */
public class LogTag extends Tag {

	/** Attribute selecting to where in the log the {@link LogTag} will be writing. */
	public static final String ATTR_TYPE = "type";
	
	/**
	 * Values of the type attribute: info, important, warning and error are matched
	 * case-sensitively in getLogTarget, the rest case-insensitively in
	 * StandardLogTarget.getInstance; traction and err are the typeNames of ACTIVITY and ERROR.
	 */
	public static final String TYPE_SDL = "sdl";
	public static final String TYPE_ACTIVITY = "activity";
	public static final String TYPE_TRACTION = "traction";
	public static final String TYPE_ERR = "err";
	public static final String TYPE_ERROR = "error";
	public static final String TYPE_WARNING = "warning";
	public static final String TYPE_INFO = "info";
	public static final String TYPE_IMPORTANT = "important";
	public static final String TYPE_DEBUG = "debug";
	/**
	 * A type starting with this prefix names a debug stream, e.g. debug.foo selects the stream
	 * foo.
	 */
	public static final String DEBUG_PREFIX = TYPE_DEBUG+'.';

	/** Destination that a log message is printed to. */
	public static interface LogTarget {
		
		/**
		 * Returns true only if the message was actually handed to a destination; eval uses this to
		 * decide whether onAfterLog runs.
		 */
		public boolean print(Scope scope, String message, boolean useNewline);
		
	}
	
	/**
	 * Prints to whatever writer getLogWriter supplies, and returns false without printing when
	 * that writer is null.
	 */
	public static abstract class PrintWriterLogTarget implements LogTarget {
		
		@Override
		public final boolean print(Scope scope, String message, boolean useNewline) {
			PrintWriter logWriter = getLogWriter();
			if (logWriter == null) {
				return false;
			}
			if (useNewline) {
				logWriter.println(message);
			} else {
				logWriter.print(message);
				// A message without a newline is flushed explicitly so partial lines reach the log
				// immediately.
				logWriter.flush();
			}
			return true;
		}
		
		protected abstract PrintWriter getLogWriter();
		
	}
	
	/**
	 * Named target whose raw writer from getLogWriterImpl is filtered through getIfEnabled, so a
	 * disabled DebugWriter yields null and print returns false.
	 */
	public static abstract class StandardLogTarget extends PrintWriterLogTarget {
		
		/**
		 * Wraps one named debug stream; its typeName is debug. plus the stream name, and a new
		 * instance is built on each matching getInstance call.
		 */
		private static final class DebugWriterLogTarget extends StandardLogTarget {
			
			private final DebugWriter debugWriter;
			
			private DebugWriterLogTarget(DebugWriter debugWriter)
			{
				super(DEBUG_PREFIX+debugWriter.getName());
				this.debugWriter = debugWriter;
			}
			
			@Override
			protected final PrintWriter getLogWriterImpl() {
				return debugWriter;
			}
			
		}
		
		/**
		 * @param typeName A String specification of the desired type (case insensitive)
		 * @return The matching target, or {@link LogTag#SDL} if the type is not recognized
		 */
		public static final StandardLogTarget getInstance(String typeName) {
			// ACTIVITY answers to both activity and its typeName traction, in any letter case.
			if (TYPE_ACTIVITY.equalsIgnoreCase(typeName) || ACTIVITY.typeName.equalsIgnoreCase(typeName)) {
				return ACTIVITY;
			}
			// Only err matches here; error is intercepted earlier by getLogTarget and goes to
			// Debug.logError instead.
			if (ERROR.typeName.equalsIgnoreCase(typeName)) {
				return ERROR;
			}
			if (SDL.typeName.equalsIgnoreCase(typeName)) {
				return SDL;
			}
			// Case-insensitive prefix test, e.g. Debug.foo looks up the stream foo; a null
			// typeName fails every test and ends at SDL.
			if (Strings.CI.startsWith(typeName, LogTag.DEBUG_PREFIX)) {
				DebugWriter tgt = Debug.getStream(typeName.substring(DEBUG_PREFIX.length()));
				if (tgt != null) {
					return new DebugWriterLogTarget(tgt);
				}
			}
			// Unknown types and unknown debug stream names both fall back to the sdl stream.
			return SDL;
		}
		
		private static final PrintWriter getIfNotNullAndEnabled(DebugWriter w)
		{
			return (w == null) ? null : getIfEnabled(w);
		}
		
		/**
		 * Non-debug writers are returned unchanged, and a null writer passes through as null.
		 */
		private static final PrintWriter getIfEnabled(PrintWriter w)
		{
			return (w instanceof DebugWriter) ? getIfEnabled((DebugWriter) w) : w;
		}
		
		/**
		 * A disabled stream yields null, which makes PrintWriterLogTarget.print skip the message
		 * and return false.
		 */
		private static final PrintWriter getIfEnabled(DebugWriter w)
		{
			if (w.enabled()) {
				return (w.getBufferedPrintWriter());
			}
			return (null);
		}
		
		public final String typeName;
		
		private StandardLogTarget(String typeName)
		{
			this.typeName = typeName;
		}
		
		@Override
		public final PrintWriter getLogWriter() {
			return getIfEnabled(getLogWriterImpl());
		}
		
		protected abstract PrintWriter getLogWriterImpl();
		
	}
	
	/**
	 * ACTIVITY writes to Debug.log under the name traction; ERROR and SDL follow the same pattern
	 * for Debug.err and Debug.sdl.
	 */
	public static final StandardLogTarget ACTIVITY = new StandardLogTarget(TYPE_TRACTION) {
		@Override
		protected final PrintWriter getLogWriterImpl() {
			return Debug.log;
		}
	};
	public static final StandardLogTarget ERROR = new StandardLogTarget(TYPE_ERR) {
		@Override
		protected final PrintWriter getLogWriterImpl() {
			return Debug.err;
		}
	};
	public static final StandardLogTarget SDL = new StandardLogTarget(TYPE_SDL) {
		@Override
		protected final PrintWriter getLogWriterImpl() {
			return Debug.sdl;
		}
	};
	/**
	 * The four Debug-method targets ignore useNewline and always report success.
	 */
	public static final LogTarget INFO_LOG_TARGET = new LogTarget() {
		@Override
		public final boolean print(Scope scope, String message, boolean useNewline) {
			Debug.logInfo(message);
			return true;
		}
	};
	public static final LogTarget IMPORTANT_LOG_TARGET = new LogTarget() {
		@Override
		public final boolean print(Scope scope, String message, boolean useNewline) {
			Debug.logImportantInfo(message);
			return true;
		}
	};
	public static final LogTarget WARNING_LOG_TARGET = new LogTarget() {
		@Override
		public final boolean print(Scope scope, String message, boolean useNewline) {
			Debug.logWarning(message);
			return true;
		}
	};
	public static final LogTarget ERROR_LOG_TARGET = new LogTarget() {
		@Override
		public final boolean print(Scope scope, String message, boolean useNewline) {
			// Only this target passes the scope through to Debug.
			Debug.logError(null, message, scope);
			return true;
		}
	};
	
	/**
	 * Attribute controlling whether a newline follows the message (default true).
	 */
	public static final String ATTR_NEWLINE = "newline";
	
	public LogTag(Configuration config) {
		super(config);
	}
	
	/**
	 * Each failure logs a warning and stops. Because the target is resolved first, a target
	 * failure means the children are never evaluated.
	 */
	@Override
	public final void eval(Scope context, PrintWriter out) {
		LogTarget target;
		try {
			target = getLogTarget(context);
		} catch(IOException e) {
			logWarning(context, e, "Failed to retrieve a PrintWriter for logging");
			return;
		}
		String message;
		try {
			message = getLogMessage(context);
		} catch(IOException e) {
			logWarning(context, e, "Log message generation failed");
			return;
		}
		if (target.print(context, message, useNewline(context))) {
			onAfterLog(context, out, message);
		}
	}
	
	protected LogTarget getLogTarget(Scope scope) throws IOException {
		String logType = getLogType(scope);
		// Case-sensitive, so INFO is not caught here; getInstance does not recognize it either,
		// and it is logged to sdl.
		if (TYPE_INFO.equals(logType)) {
			return INFO_LOG_TARGET;
		}
		if (TYPE_IMPORTANT.equals(logType)) {
			return IMPORTANT_LOG_TARGET;
		}
		if (TYPE_WARNING.equals(logType)) {
			return WARNING_LOG_TARGET;
		}
		if (TYPE_ERROR.equals(logType)) {
			return ERROR_LOG_TARGET;
		}
		return StandardLogTarget.getInstance(logType);
	}
	
	protected final String getLogType(Scope scope) {
		// Subclasses change the fallback by overriding getDefaultLogType; an explicit type
		// attribute always wins.
		return getAttributeValue(ATTR_TYPE, scope, getDefaultLogType(scope));
	}
	
	protected String getDefaultLogType(Scope scope) {
		return TYPE_SDL;
	}
	
	protected String getLogMessage(Scope scope) throws IOException {
		// The message is the rendered output of the tag's children.
		return getEvalChildrenResult(scope);
	}
	
	protected boolean useNewline(Scope scope) {
		// A missing newline attribute gives true, so each message ends its own line.
		return NativeTypeConversion.stringToBoolean(getAttributeValue(ATTR_NEWLINE, scope), true);
	}
	
	/**
	 * Runs only after a successful print and receives the tag's own output writer, so subclasses
	 * can echo or record the message.
	 */
	protected void onAfterLog(Scope context, PrintWriter out, String message) {
		// by default do nothing
	}
	
}
