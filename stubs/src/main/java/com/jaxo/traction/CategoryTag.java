// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// A category expression: a name with an optional '+' or '-' modifier.
package com.jaxo.traction;

public class CategoryTag {

    private final String category;
    private final char modifier;

    public CategoryTag(String category, char modifier) {
        this.category = category;
        this.modifier = modifier;
    }

    public String getCategory() {
        return this.category;
    }

    /** '+', '-', or 0 for none. */
    public char getModifier() {
        return this.modifier;
    }

    @Override
    public String toString() {
        return (this.modifier == 0) ? this.category : (this.modifier + this.category);
    }
}
