/*
 * Replaces the JDK `LogManager` so that `java.util.logging` loggers are served by this package's
 * `LogResolver` once `Debug` is initialised. Resolved loggers are `PrintWriterLogger`s whose
 * handler writes to either a `PrintWriter` or a `NamedLogWriter`. Names the resolver does not map,
 * and any lookup before initialisation, go to the standard `LogManager`.
 */
package com.bralatix.sdk.util.log;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Special implementation taking care of the Java Logging {@link java.util.logging.LogManager} and redirecting the calls.
 *
 */
public class JavaLogManager extends java.util.logging.LogManager {
    private LogResolver<Logger> logResolver;

    private static final class JavaLoggerProvider implements LogResolver.LogProvider<Logger> {

        @Override
        public final String getName() {
            return "javaLogManager";
        }

        @Override
        public final Logger createForPrintWriter(String name, PrintWriter writer) {
            return new PrintWriterLogger(name, null, new PrintWriterHandler<>(writer));
        }

        @Override
        public final Logger createForNamedLogWriter(NamedLogWriter writer) {
            return new PrintWriterLogger(writer.getName(), null, new PrintWriterHandler<>(writer));
        }

        @Override
        public final void onInitAliases(Set<? extends LoggingAdapterUtil.PrefixAlias<Logger>> prefixAliases, Map<String, Logger> aliases) {
        }

    }

    /**
     * Before `Debug` is initialised, the resolver is not even created, and a null result from it
     * also falls back to the JDK's own logger lookup.
     */
    @Override
    public final Logger getLogger(final String name) {
        if (Debug.isInitialized()) {
            final Logger forName = logResolver().resolve(name);
            if (forName != null) {
                return forName;
            }
        }
        return super.getLogger(name);
    }

    /**
     * The resolver is created lazily on first use. The method is `synchronized` so concurrent
     * `getLogger` calls cannot create two resolvers.
     */
    final synchronized LogResolver<Logger> logResolver() {
        if (this.logResolver == null) {
            this.logResolver = LogResolver.createInstance(new JavaLoggerProvider());
        }

        return this.logResolver;
    }
}
