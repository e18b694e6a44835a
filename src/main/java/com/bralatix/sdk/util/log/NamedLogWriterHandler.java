/*
 * Publishes java.util.logging records through a NamedLogWriter, but only while that writer reports
 * itself enabled.
 */
package com.bralatix.sdk.util.log;

import java.util.logging.LogRecord;

public class NamedLogWriterHandler extends PrintWriterHandler<NamedLogWriter> {
    public NamedLogWriterHandler(NamedLogWriter debug) {
        super(debug);
    }

    @Override
    public void publish(LogRecord record) {
        // The flag is read on every record, so switching the writer on or off takes effect without
        // replacing the handler.
        if (pw.enabled()) {
            super.publish(record);
        }
    }
}
