// Stands in for the forked Slide WebDAV client library (org.apache.webdav.lib on Apache HttpClient 5)
// that the 003_com code was written against; slide-webdavlib 2.1 on Maven Central does not match.
// Written from the callers.
package org.apache.webdav.lib.methods;

/** Options for listing the members of a collection. */
public class PropFindMethod {

    private PropFindMethod() {
    }

    /** A filter on the members' names. */
    public static final class FilterSpec {

        private final String nameContains;

        private FilterSpec(String nameContains) {
            this.nameContains = nameContains;
        }

        /** Keeps members whose name contains the text, ignoring case. */
        public static FilterSpec nameContains(String text) {
            return new FilterSpec(text.toLowerCase());
        }

        public boolean matches(String name) {
            return (name != null) && name.toLowerCase().contains(this.nameContains);
        }
    }
}
