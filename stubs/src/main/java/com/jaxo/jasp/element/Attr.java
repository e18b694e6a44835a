// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// One attribute of a start tag: its name and its value as written (entities not decoded).
package com.jaxo.jasp.element;

public class Attr {

    private final String name;
    private final String rawValue;

    public Attr(String name, String rawValue) {
        this.name = name;
        this.rawValue = rawValue;
    }

    public String getName() {
        return this.name;
    }

    /** The value as written, without quotes; null for an attribute without a value. */
    public String getRawValue() {
        return this.rawValue;
    }
}
