/*
 * Builds user-directory components for a setup with one fixed user. The login manager resolves
 * every request to that user without prompting or storing a login. The authenticator allows owner
 * and visitor logins and verifies nothing. The permissions managers report a single principal
 * taken from a supplier and grant it either all permissions or a given set of server permissions.
 * Each public static factory wraps one private nested class, and the two permissions managers
 * share an abstract base that answers principal queries and leaves the permission set to the
 * subclass.
 */
package core.traction.sdk.util;

import com.bralatix.sdk.Project;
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
import com.bralatix.sdk.admin.UserDirectory;
import com.bralatix.sdk.http.TractionRequest;
import com.bralatix.sdk.http.TractionResponse;
import com.bralatix.sdk.util.FormattedMessage;

import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

public final class UserDirectoryUtil {
    /**
     * Resolves every request to the same named user: no credentials are read from the request, no
     * prompt is shown, no login is stored, and an existing login is always kept.
     */
    private static final class SingleUserNoOpLoginManager extends AbstractLoginManager {
        private final String singleUserName;

        private SingleUserNoOpLoginManager(UserDirectory directory, String singleUserName) {
            super(directory, null);
            this.singleUserName = singleUserName;
        }

        @Override
        public final Login<?> findLogin(TractionRequest req, TractionResponse res) {
            // The request is ignored, and the login carries only the configured user name with a
            // null password and certificate, so each call builds a new login for the same user.
            return createLogin(req, singleUserName, null, null);
        }

        @Override
        public final Login<?> createLogin(TractionRequest req, String user, char[] password,
                ClientCertificate certificate) {
            // Wraps exactly what is passed, without checking the password or certificate, whether
            // it is called from findLogin or by another caller.
            return new SimpleLogin(user, password, certificate);
        }

        @Override
        public final boolean keepLogin(TractionRequest req, TractionResponse res, User user) {
            // Returning true for every user means this manager never drops a login.
            return true;
        }

        @Override
        public final void promptLogin(TractionRequest req, TractionResponse res, Login<?> login,
                FormattedMessage loginMessage, String afterLoginURL)  {
            // no-op
        }

        @Override
        public final void setLogin(TractionRequest req, TractionResponse res, Login<?> login, long duration) {
            // no-op
        }

        @Override
        protected final boolean useOldRedirectToLoginFormOnLogout() {
            return false;
        }
    }

    /**
     * Allows owner and visitor logins and accepts every login in verifyLogin without any check, so
     * this component never rejects a login.
     */
    private static final class AlwaysAllowedAuthenticator extends SimpleUserDirectoryComponent
            implements Authenticator {
        public AlwaysAllowedAuthenticator(UserDirectory directory) {
            super(directory, null);
        }

        @Override
        public final boolean getAllowOwnerLogin() {
            return true;
        }

        @Override
        public final boolean getAllowVisitorLogin() {
            return true;
        }

        @Override
        public final void verifyLogin(TractionRequest req, TractionResponse res, Login<?> login) {
            // no-op
        }

        @Override
        protected final String getDefaultName() {
            return "authenticator";
        }
    }

    private static abstract class AbstractSinglePrincipalAllPermissionsManager extends SimpleUserDirectoryComponent
            implements PermissionsManager {
        /**
         * Queried afresh on every call, so the single principal may differ from one call to the
         * next. It must yield a non-null value, since getPermissions calls equals on it.
         */
        private final Supplier<? extends Principal> principalProvider;

        private AbstractSinglePrincipalAllPermissionsManager(UserDirectory directory,
                Supplier<? extends Principal> principalProvider) {
            super(directory, null);
            this.principalProvider = principalProvider;
        }

        @Override
        public final Stream<? extends Principal> getPrincipals(Permission permission, Project project) {
            // The permission and project are ignored: every question about who holds a permission
            // returns a one-element stream with the current principal.
            return Stream.of(principalProvider.get());
        }

        @Override
        public Stream<? extends Principal> getPrincipals(Permission permission) {
            return Stream.of(principalProvider.get());
        }

        @Override
        public final Permissions getPermissions(Principal principal) {
            // Only the supplier's current principal gets permissions; any other principal,
            // including null, gets null rather than an empty set.
            if (principalProvider.get().equals(principal)) {
                return getPermissionsForSinglePrincipal();
            } else {
                return null;
            }
        }

        /**
         * Subclasses choose the permission set granted to the single principal.
         */
        protected abstract Permissions getPermissionsForSinglePrincipal();
    }

    private static final class SinglePrincipalAllPermissionsManager extends AbstractSinglePrincipalAllPermissionsManager
            implements PermissionsManager {
        private SinglePrincipalAllPermissionsManager(UserDirectory directory,
                Supplier<? extends Principal> principalProvider) {
            super(directory, principalProvider);
        }

        @Override
        protected final Permissions getPermissionsForSinglePrincipal() {
            // Grants every permission from PermissionsUtil to the single principal.
            return PermissionsUtil.allPermissions();
        }

        @Override
        protected final String getDefaultName() {
            return "permissions_manager";
        }
    }

    private static final class SinglePrincipalSpecificServerPermissionsManager extends AbstractSinglePrincipalAllPermissionsManager
            implements PermissionsManager {
        private final Set<Permission> perms;

        private SinglePrincipalSpecificServerPermissionsManager(UserDirectory directory,
                Supplier<? extends Principal> principalProvider, Set<Permission> perms) {
            super(directory, principalProvider);
            this.perms = perms;
        }

        @Override
        protected final Permissions getPermissionsForSinglePrincipal() {
            // Limits the grant to the given server permissions via PermissionsUtil; the set is
            // held by reference as passed.
            return PermissionsUtil.getSpecificServerPermissionsOnly(perms);
        }

        @Override
        protected final String getDefaultName() {
            return "permissions_manager";
        }
    }

    /**
     * Each factory returns a new instance on every call, and the concrete classes are private, so
     * callers see only the SDK interfaces.
     */
    public static final LoginManager getSingleUserNoOpLoginManager(UserDirectory directory, String singleUserName) {
        return new SingleUserNoOpLoginManager(directory, singleUserName);
    }

    public static final Authenticator getAllAuthenticationAlwaysAllowedAuthenticator(UserDirectory directory) {
        return new AlwaysAllowedAuthenticator(directory);
    }

    public static final PermissionsManager getSinglePrincipalAllPermissionsManager(UserDirectory directory,
            Supplier<? extends Principal> principalProvider) {
        return new SinglePrincipalAllPermissionsManager(directory, principalProvider);
    }

    public static final PermissionsManager getSinglePrincipalSpecificServerPermissionsManager(UserDirectory directory,
            Supplier<? extends Principal> principalProvider, Set<Permission> perms) {
        return new SinglePrincipalSpecificServerPermissionsManager(directory, principalProvider, perms);
    }
}
