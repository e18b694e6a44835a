/*
 * Plugs Apache Commons Logging into this package's logging. It replaces
 * `LogFactoryImpl.getInstance` with a lookup through a `LogResolver`. That resolver builds commons
 * `Log` objects either over a plain `PrintWriter` or over a `NamedLogWriter`, using the nested
 * provider.
 */
package com.bralatix.sdk.util.log;

import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.LogFactoryImpl;

/**
 * Acts as a wrapper around {@code org.apache.commons.logging.impl.LogFactoryImpl}
 *
 */
public class CommonsLoggingAdapter extends LogFactoryImpl {
    private static final class CommonsLogProvider implements LogResolver.LogProvider<Log> {

        @Override
        public final String getName() {
            return "Apache Commons Logging";
        }

        @Override
        public final Log createForPrintWriter(String name, PrintWriter writer) {
            return new PrintWriterCommonsLog<>(writer);
        }

        @Override
        public final Log createForNamedLogWriter(NamedLogWriter writer) {
            return new NamedLogWriterCommonsLog(writer);
        }

        /**
         * The provider does nothing with prefix aliases or alias maps for Commons Logging.
         */
        @Override
        public final void onInitAliases(Set<? extends LoggingAdapterUtil.PrefixAlias<Log>> ignored, Map<String, Log> ignored2) { }

    }

    /**
     * Each adapter instance owns its own resolver, created eagerly when the adapter is
     * constructed.
     */
    private final LogResolver<Log> logResolver = LogResolver.createInstance(new CommonsLogProvider());

    @Override
    public final Log getInstance(String name) {
        return logResolver.resolve(name);
    }
}
