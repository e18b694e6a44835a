/*
 * Principal whose name is the user's id as a string. Equality and hash code use that string alone,
 * so two principals for the same user id are equal.
 */
package tsi.http;

import core.traction.journal.atom.User_;

import java.security.Principal;

public final class JavaPrincipal
implements Principal {
    
    private final String encoding_;

    public JavaPrincipal(User_ user) {
        this.encoding_ = String.valueOf(user.getId());
    }

    @Override
    public String getName() {
        return this.encoding_;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof JavaPrincipal) {
            return this.encoding_.equals(((JavaPrincipal)other).encoding_);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return this.encoding_.hashCode();
    }

    @Override
    public String toString() {
        return this.encoding_;
    }
}
