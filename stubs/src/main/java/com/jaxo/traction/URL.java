// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// A URL found in text: explicit ("http://...") or implied ("www.example.com").
package com.jaxo.traction;

public class URL {

    private final String text;
    private final boolean implied;

    public URL(String text, boolean implied) {
        this.text = text;
        this.implied = implied;
    }

    /** Whether the URL was written without a scheme. */
    public boolean isImplied() {
        return this.implied;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
