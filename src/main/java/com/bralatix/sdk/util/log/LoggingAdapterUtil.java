/*
 * Keeps the current log alias configuration and applies it to LogResolver instances and to
 * java.util.logging loggers. setLogAliases stores the new aliases, lets every LogResolver rebuild
 * its alias tables, then strips handlers from loggers named by the old aliases and binds fresh
 * handlers for each alias in the prefix and exact namespaces. Each alias maps a logger name to a
 * debug writer name; its logger gets an INFO-level handler for that writer when the writer exists,
 * and always a SEVERE-level handler writing to Debug.err.
 */
package com.bralatix.sdk.util.log;

import com.bralatix.sdk.props.GetProperty;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility class providing static functions helpful for creating a custom
 * LoggingAdapters.
 * 
 */
public class LoggingAdapterUtil {
	/**
	 * Namespace names inside the alias configuration: LogResolver matches prefix aliases by the
	 * start of a logger name and exact aliases by the whole name.
	 */
	public static final String ALIASES_NS_PREFIX = "prefix";
	public static final String ALIASES_NS_EXACT = "exact";
	
	//------------------------------------------
	//NESTED
	public interface PrefixAlias<L> {
        public String getAlias();
		public L getLogger();
	}
	/**
	 * Alias combined with logger, prefix matching
	 *
	 * @param <L>
	 */
	protected static final class SimplePrefixAlias<L> implements PrefixAlias<L> {
		public final String prefix;
		public final L logger;
		protected SimplePrefixAlias(final String prefix, final L logger) {
			super();
			// A dot is appended unless the prefix is empty or already ends with one, so alias
			// com.foo matches com.foo.Bar but not com.foobar, and an empty prefix matches every
			// name.
			this.prefix = prefix.isEmpty() || prefix.endsWith(".")? prefix : prefix + ".";
			this.logger=logger;
		}
		public final String getAlias() {return prefix;}
		public final L getLogger() {return logger;}
		
		@Override
		public final boolean equals(final Object other) {
			// Equality and hash use only the normalized prefix, so a set holds at most one alias
			// per prefix whatever its logger.
			if (other instanceof SimplePrefixAlias<?>) {
				final SimplePrefixAlias<?> otherAlias = (SimplePrefixAlias<?>) other;
				if (prefix.equals(otherAlias.prefix)) return true;
			}
			return false;
		}
		
		@Override 
		public final int hashCode() {return Objects.hash(prefix);}

		@Override
		public final String toString() {
			return prefix + "*";
		}
	}
	
	
//------------------------------------------
	//FACTORY
	private LoggingAdapterUtil() {}

//------------------------------------------
	//STATIC
	private static volatile GetProperty currentLogAliases;
	
	public static final void setLogAliases(final GetProperty newLogAliases) {
		final GetProperty oldLogAliases = currentLogAliases;
		// bindNewHandlers and later LogResolver.createInstance calls read this field, so it must
		// hold the new aliases before the notifications below.
		currentLogAliases = newLogAliases;
		
		//reset resolvers and their aliases
		LogResolver.onAliasesChanged(newLogAliases);
		
		//changed aliases, recreate handlers if present
		onAliasesChanged(oldLogAliases);
	}
	
	public static final GetProperty getCurrentLogAliases() {
		return currentLogAliases;
	}
	
//------------------------------------------
	//static ONALIASESCHANGED
	
	private static final void onAliasesChanged(final GetProperty oldLogAliases) {
		removeOldHandlers(oldLogAliases);
		bindNewHandlers();
	}
	
	private static final void removeOldHandlers(final GetProperty oldLogAliases) {
		// On the first call there are no old aliases, so nothing is removed.
		if (oldLogAliases == null) return;
		
		for (String alias: oldLogAliases.getNamespace(ALIASES_NS_PREFIX).getPropertyNames()) {
			removeHandlers(Logger.getLogger(alias));
		}
		for (String alias: oldLogAliases.getNamespace(ALIASES_NS_EXACT).getPropertyNames()) {
			removeHandlers(Logger.getLogger(alias));
		}
	}
	
	private static final void removeHandlers(final Logger logger) {
		for (final Handler handler: logger.getHandlers()) {
			logger.removeHandler(handler);
		}
	}

	private static final void bindNewHandlers() {
		final Map<String, DebugWriter> writers = Debug.getWriters();
		
		// Reads the stored configuration, so setLogAliases requires a non-null alias
		// configuration.
		final GetProperty prefixes = currentLogAliases.getNamespace(ALIASES_NS_PREFIX);
		for (String alias : prefixes.getPropertyNames()) {
			//alias name -> debug writer name
			final DebugWriter debug = writers.get(prefixes.getProperty(alias));
			handleAlias(alias, debug);
		}
		
		final GetProperty exact = currentLogAliases.getNamespace(ALIASES_NS_EXACT);
		for (final String alias : exact.getPropertyNames()) {
			//alias name -> debug writer name
			final DebugWriter debug = writers.get(exact.getProperty(alias));
			handleAlias(alias, debug);
		}
	}

	private static final void handleAlias(final String logName, final DebugWriter debug) {
		final Logger logger = Logger.getLogger(logName);
		//remove old handlers
		removeHandlers(logger);
		
		//add our handler, writing to the debug writer
		if (debug != null) {
			final DebugHandler debugHandler = new DebugHandler(debug);
			debugHandler.setLevel(Level.INFO );
			logger.addHandler(debugHandler);
		}

		//add err handler, only on severe logging
		final PrintWriterHandler<PrintWriter> errHandler = new PrintWriterHandler<>(Debug.err);
		// Only SEVERE records reach Debug.err, while the debug writer's handler takes INFO and
		// above.
		errHandler.setLevel(Level.SEVERE);
		logger.addHandler(errHandler);

	}

}
