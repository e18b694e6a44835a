/*
 * Base for SDL errors that can dump a framed report: a top rule, the subclass's token details, the
 * message, then a bottom rule. The report can go to a PrintWriter, to any Appendable, or
 * HTML-escaped inside a pre element. Subclasses supply only printTokenDetails.
 */
package com.bralatix.sdk.sdl;

import com.bralatix.sdk.TractionException;
import com.bralatix.sdk.util.HtmlUtil;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.StringUtil;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class SDLException extends TractionException {
    private static final long serialVersionUID = -4876253299642255055L;

    public SDLException(String msg) {
        super(msg);
    }

    public final void logDetails(PrintWriter log) {
        log.println("+---------------------------------------------------------------------------");
        logTokenDetails(log);
        log.println(this.getMessage());
        log.println("---------------------------------------------------------------------------+");
    }

    public final void printDetails(Appendable out) throws IOException
    {
        out.append("+---------------------------------------------------------------------------");
        out.append(System.lineSeparator());
        printTokenDetails(out);
        out.append(this.getMessage());
        out.append(System.lineSeparator());
        out.append("---------------------------------------------------------------------------+");
        out.append(System.lineSeparator());
    }

    public final void printDetailsHtml(Appendable out) throws IOException
    {
        // The details are HTML-escaped inside the pre element.
        StringBuilder buff = new StringBuilder();
        // Renders the plain report into a buffer first, so the whole text, token details included,
        // is escaped in one pass.
        this.printDetails(buff);
        out.append("<pre>");
        out.append(HtmlUtil.getLiteralText(buff.toString()));
        out.append("</pre>");
    }

    protected abstract void printTokenDetails(Appendable out) throws IOException;

    /**
     * Collects token details into a StringBuilder through IOUtil.runIOOperationSafe, which lets
     * logDetails declare no IOException. The buffer is then split with StringUtil.getLines and
     * each line logged separately.
     */
    private final void logTokenDetails(PrintWriter log) {
        StringBuilder buff = new StringBuilder();
        IOUtil.runIOOperationSafe(() -> this.printTokenDetails(buff));
        StringUtil.getLines(buff.toString()).forEach(log::println);
    }
}
