/*
 * Wraps a permission as a Slide action node named by the Uri's string. toString shows the
 * permission's display name, and equality and hash code depend only on the wrapped permission, so
 * nodes with different Uris but equal permissions are equal.
 */
package tsi.file.webdav.slide;

import com.bralatix.sdk.admin.Permission;

import org.apache.slide.common.Uri;
import org.apache.slide.structure.ActionNode;

public class TractionPermission extends ActionNode {
    private final Permission p;
    public TractionPermission(Uri uri, Permission p) {
        super(uri.toString());
        this.p = p;
    }
    public Permission getTractionPermission() {
        return p;
    }
    public String toString() {
        return p.getDisplayName();
    }
    public boolean equals(Object other) {
        if (other instanceof TractionPermission) {
            return p.equals(((TractionPermission) other).p);
        } else {
            return false;
        }
    }
    public int hashCode() {
        return p.hashCode();
    }
}
