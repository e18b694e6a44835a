/*
 * A concrete AbstractPrintWriterSLF4JLogger over a plain PrintWriter, with no behaviour added
 * beyond its base class.
 */
package com.bralatix.sdk.util.log;

import java.io.PrintWriter;

public class PrintWriterSLF4JLogger extends AbstractPrintWriterSLF4JLogger<PrintWriter> {
    private static final long serialVersionUID = 2085832654195897373L;

    public PrintWriterSLF4JLogger(PrintWriter writer) {
        super(writer);
    }
}
