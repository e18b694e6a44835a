// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// The parser's log: messages go to a PrintWriter (e.g. a DebugWriter) or a PrintStream.
package com.jaxo.io;

import java.io.PrintStream;
import java.io.PrintWriter;

public class LogWriter {

    private final PrintWriter writer;
    private final PrintStream stream;
    private final boolean enabled;

    public LogWriter(PrintWriter writer, boolean enabled) {
        this.writer = writer;
        this.stream = null;
        this.enabled = enabled;
    }

    public LogWriter(PrintStream stream, boolean enabled) {
        this.writer = null;
        this.stream = stream;
        this.enabled = enabled;
    }

    /** Writes a line to the log, if it is enabled. */
    public void println(String message) {
        if (!this.enabled) {
            return;
        }
        if (this.writer != null) {
            this.writer.println(message);
            this.writer.flush();
        } else if (this.stream != null) {
            this.stream.println(message);
        }
    }
}
