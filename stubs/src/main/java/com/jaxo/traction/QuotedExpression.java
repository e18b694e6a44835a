// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// Text in double quotes; nothing inside it is taken as a reference.
package com.jaxo.traction;

public class QuotedExpression {

    private final String text;

    public QuotedExpression(String text) {
        this.text = text;
    }

    /** The text with its quotes. */
    @Override
    public String toString() {
        return this.text;
    }
}
