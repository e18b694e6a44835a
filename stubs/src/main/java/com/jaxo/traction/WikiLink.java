// Stands in for the Jaxo HTML/SGML parser (com.jaxo.*, no Maven Central artifact), written from its callers.
// A wiki link "[[[project:name|label]]]".
package com.jaxo.traction;

public class WikiLink extends RapidSelector {

    public WikiLink(String innerText) {
        super(innerText);
    }

    /** The link text without its brackets ("project:name|label"). */
    @Override
    public String toString() {
        return super.toString();
    }
}
