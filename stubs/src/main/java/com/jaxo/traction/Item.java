// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// An item (paragraph-like element) of an entry.
package com.jaxo.traction;

public class Item {

    private final int id;
    private final String element;

    public Item(int id, String element) {
        this.id = id;
        this.element = element;
    }

    /** The id given by the item marker "[[0N]]" of the element's traction_rs attribute or of the text, or 0 for none. */
    public int getId() {
        return this.id;
    }

    @Override
    public String toString() {
        return this.element + "#" + this.id;
    }
}
