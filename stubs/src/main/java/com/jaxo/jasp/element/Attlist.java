// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// The attributes of a start tag, in document order.
package com.jaxo.jasp.element;

import java.util.ArrayList;
import java.util.List;

public class Attlist {

    private final List<Attr> attrs = new ArrayList<Attr>();

    public void add(Attr attr) {
        this.attrs.add(attr);
    }

    public int getCount() {
        return this.attrs.size();
    }

    public Attr getAttr(int index) {
        return this.attrs.get(index);
    }

    /** The attribute of the name (ignoring case), or null. */
    public Attr getAttr(String name) {
        for (Attr a : this.attrs) {
            if (a.getName().equalsIgnoreCase(name)) {
                return a;
            }
        }
        return null;
    }
}
