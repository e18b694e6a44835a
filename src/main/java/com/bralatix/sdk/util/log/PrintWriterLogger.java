/*
 * A java.util.logging Logger that publishes only through the PrintWriterHandler it is given.
 * Parent handlers are turned off, so records are not also passed up the logger hierarchy.
 */
package com.bralatix.sdk.util.log;

import java.util.logging.Logger;

public class PrintWriterLogger extends Logger {
    protected PrintWriterLogger(final String name,
                                final String resourceBundleName,
                                final PrintWriterHandler<?> handler) {
        super(name,
              resourceBundleName);
        addHandler(handler);
        setUseParentHandlers(false);
    }
}
