// Stands in for slideroles.basic.UserRoleImpl (Apache Slide's example "roles" classes, never
// published): a Slide subject node with the user role.
package slideroles.basic;

import org.apache.slide.structure.SubjectNode;

public class UserRoleImpl extends SubjectNode implements UserRole {

    private static final long serialVersionUID = 1L;

    public UserRoleImpl(String uri) {
        super(uri);
    }

    /** The last segment of the node's URI, e.g. "jsmith" for "/users/jsmith". */
    @Override
    public String getDisplayName() {
        String uri = getUri();
        if (uri == null) {
            return null;
        }
        while (uri.endsWith("/") && (uri.length() > 1)) {
            uri = uri.substring(0, uri.length() - 1);
        }
        return uri.substring(uri.lastIndexOf('/') + 1);
    }
}
