/*
 * Exposes this package's logging to SLF4J as a logger factory. Every getLogger call goes through a
 * LogResolver built with an SLF4J-specific provider. The provider wraps each destination, either a
 * PrintWriter or a NamedLogWriter, in an SLF4J Logger.
 */
package com.bralatix.sdk.util.log;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

public final class SLF4JAdapter implements ILoggerFactory {

	/**
	 * Tells LogResolver how to build SLF4J loggers. It is named "SLF4J" and registers no aliases
	 * of its own.
	 */
	private static final class SLF4JLogProvider implements LogResolver.LogProvider<Logger> {

		@Override
		public final String getName() {
			return "SLF4J";
		}
		
		@Override
		public final Logger createForPrintWriter(String providerSafeName, PrintWriter destWriter) {
			return new PrintWriterSLF4JLogger(destWriter);
		}
		
		@Override
		public final Logger createForNamedLogWriter(NamedLogWriter destWriter) {
			return new NamedLogWriterSLF4JLogger(destWriter);
		}
		
		@Override
		public final void onInitAliases(Set<? extends LoggingAdapterUtil.PrefixAlias<Logger>> prefixAliases, Map<String, Logger> exactAliases) {
			//do nothing
		}
	};
	
	/**
	 * One resolver per factory instance, so loggers resolved through different adapters do not
	 * share its state.
	 */
	private final LogResolver<Logger> logResolver = LogResolver.createInstance(new SLF4JLogProvider());
	
    @Override
    public final Logger getLogger(String name) {
    	return logResolver.resolve(name);
    }
}
