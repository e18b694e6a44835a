// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// Options of a parse: the path of the document type (ODT/DTD) file and option flags. This stand-in
// parses HTML leniently without a document type; the path is kept for messages only.
package com.jaxo.jasp;

public class ParserOptions {

    private final String odtPath;
    private final int flags;

    public ParserOptions(String odtPath, int flags) {
        this.odtPath = odtPath;
        this.flags = flags;
    }

    public String getOdtPath() {
        return this.odtPath;
    }

    public int getFlags() {
        return this.flags;
    }
}
