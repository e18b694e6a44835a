/*
 * Supplies user-directory components that skip normal sign-in and permission checks, built around
 * one user name or one principal. Each public factory returns a new instance of one private class:
 * a login manager that always reports the same user name, an authenticator that accepts every
 * login, or one of two permissions managers that answer every query with a single principal taken
 * from a supplier. The two permissions managers share their lookup logic in an abstract base and
 * differ only in what they grant: all permissions, or a given set of server permissions.
 */
package core.traction.sdk.util;

import com.google.common.collect.ImmutableList;
import com.bralatix.sdk.Project;
import com.bralatix.sdk.TractionRequest;
import com.bralatix.sdk.TractionResponse;
import com.bralatix.sdk.User;
import com.bralatix.sdk.admin.AbstractLoginManager;
import com.bralatix.sdk.admin.Authenticator;
import com.bralatix.sdk.admin.ClientCertificate;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.LoginManager;
import com.bralatix.sdk.admin.Permission;
import com.bralatix.sdk.admin.Permissions;
import com.bralatix.sdk.admin.PermissionsManager;
import com.bralatix.sdk.admin.Principal;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.admin.SimpleUserDirectoryComponent;
import com.bralatix.sdk.util.FormattedMessage;

import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public final class UserDirectoryUtil {

    /**
     * Reports the fixed user name on every request, whatever the request holds; keepLogin always
     * returns true and the setters do nothing, so the reported login never changes.
     */
    private static final class SingleUserNoOpLoginManager extends AbstractLoginManager {

        private final String singleUserName;

        private SingleUserNoOpLoginManager(final String singleUserName) {
            this.singleUserName = singleUserName;
        }

        @Override
        public final Login<?> getLogin(TractionRequest req, TractionResponse res) {
            // The login holds only the name; its password and client certificate are null.
            return createLogin(req, singleUserName, null, null);
        }

        @Override
        public final Login<?> createLogin(TractionRequest req, String user, char[] password, ClientCertificate certificate) {
            return new SimpleLogin(user, password, certificate);
        }

        @Override
        public final boolean keepLogin(TractionRequest req, TractionResponse res, User user) {
            return true;
        }

        @Override
        public final void promptLogin(TractionRequest req, TractionResponse res, Login<?> login, FormattedMessage loginMessage, String afterLoginURL) {
            //NO-OP TO SUPPORT LOGIN JUST CHECKING AND NOT CHANGING FOR SINGLE USER
        }

        @Override
        public final void setLogin(TractionRequest req, TractionResponse res, Login<?> login, long duration) {
            //NO-OP TO SUPPORT LOGIN JUST CHECKING AND NOT CHANGING FOR SINGLE USER
        }

        @Override
        public final void removeLogin(TractionRequest req, TractionResponse res) {
            //NO-OP TO SUPPORT LOGIN JUST CHECKING AND NOT CHANGING FOR SINGLE USER
        }
    }

    /**
     * Allows both owner and visitor logins, and verifyLogin returns normally for any Login, with
     * or without a required certificate.
     */
    private static final class AlwaysAllowedAuthenticator extends SimpleUserDirectoryComponent implements Authenticator {

        @Override
        public final boolean getAllowOwnerLogin() {
            return true;
        }

        @Override
        public final boolean getAllowVisitorLogin() {
            return true;
        }

        @Override
        public final void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login, boolean clientCertificateRequired) {
            //NO-OP to support all login
        }
    }

    /**
     * The supplier is called on every query rather than once, so each answer reflects whatever
     * principal it returns at that moment.
     */
    private static abstract class AbstractSinglePrincipalAllPermissionsManager extends SimpleUserDirectoryComponent implements PermissionsManager {

        private final Supplier<? extends Principal> principalProvider;

        private AbstractSinglePrincipalAllPermissionsManager(final Supplier<? extends Principal> principalProvider) {
            super();
            this.principalProvider = principalProvider;

        }

        /**
         * Every permission in every project is held by the one principal, so the result is always
         * a one-element immutable list.
         */
        @Override
        public final List<? extends Principal> getPrincipals(final Permission p, final Project project) {
            return ImmutableList.of(principalProvider.get());
        }

        /**
         * Unlike the other lookups this one is not final, so a subclass may override it; both
         * subclasses here keep it.
         */
        @Override
        public List<? extends Principal> getPrincipals(Permission p) {
            return ImmutableList.of(principalProvider.get());
        }

        @Override
        public final Permissions getPermissions(final Principal p) {
            // Matching uses equals against the supplier's current principal, so an equal but
            // distinct Principal object still gets the permissions.
            if (principalProvider.get().equals(p)) {
                return getPermissionsForSinglePrincipal();
            }

            //any other principal gets no permissions
            return null;

        }

        protected abstract Permissions getPermissionsForSinglePrincipal();
    }

    private static final class SinglePrincipalAllPermissionsManager extends AbstractSinglePrincipalAllPermissionsManager implements PermissionsManager {

        private SinglePrincipalAllPermissionsManager(Supplier<? extends Principal> principalProvider) {
            super(principalProvider);
        }

        @Override
        protected final Permissions getPermissionsForSinglePrincipal() {
            return PermissionsUtil.allPermissions();
        }
    }

    private static final class SinglePrincipalSpecificServerPermissionsManager extends AbstractSinglePrincipalAllPermissionsManager implements PermissionsManager {

        /**
         * The set passed in is kept by reference and handed to PermissionsUtil on every
         * permissions lookup.
         */
        private final Set<Permission> perms;

        private SinglePrincipalSpecificServerPermissionsManager(Supplier<? extends Principal> principalProvider, final Set<Permission> perms) {
            super(principalProvider);
            this.perms = perms;
        }

        @Override
        protected final Permissions getPermissionsForSinglePrincipal() {
            return PermissionsUtil.getSpecificServerPermissionsOnly(perms);
        }
    }

    /**
     * Each factory call builds a new component; none is cached or shared between callers.
     */
    public static final LoginManager getSingleUserNoOpLoginManager(final String singleUserName) {
        return new SingleUserNoOpLoginManager(singleUserName);
    }

    public static final Authenticator getAllAuthenticationAlwaysAllowedAuthenticator() {
        return new AlwaysAllowedAuthenticator();
    }

    public static final PermissionsManager getSinglePrincipalAllPermissionsManager(final Supplier<? extends Principal> principalProvider) {
        return new SinglePrincipalAllPermissionsManager(principalProvider);
    }

    public static final PermissionsManager getSinglePrincipalSpecificServerPermissionsManager(final Supplier<? extends Principal> principalProvider, final Set<Permission> perms) {
        return new SinglePrincipalSpecificServerPermissionsManager(principalProvider, perms);
    }
}
