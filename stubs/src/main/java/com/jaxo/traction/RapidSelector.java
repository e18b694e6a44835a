// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// A rapid selector expression "[[...]]".
package com.jaxo.traction;

public class RapidSelector {

    private final String text;

    public RapidSelector(String text) {
        this.text = text;
    }

    /** The expression with its brackets. */
    @Override
    public String toString() {
        return this.text;
    }
}
