package com.bralatix.sdk.util.log;

import java.io.PrintWriter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

public class PrintWriterHandler<P extends PrintWriter> extends Handler {
    protected final P pw;
    private final SimpleFormatter formatter = new SimpleFormatter();

    public PrintWriterHandler(P pw) {
        this.pw = pw;
    }

    @Override
    public void publish(final LogRecord record) {
        if (isLoggable(record)) {
            // The handler's level and filter are checked before formatting; the formatted text is
            // written with print.
            pw.print(formatter.format(record));
        }
    }

    @Override
    public void flush() {
        // nothing to do here
    }

    @Override
    public void close() {
        // nothing to do here
    }
}
