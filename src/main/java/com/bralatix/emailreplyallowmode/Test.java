/*
 * Defines the single check run against a request context. Four shared, stateless instances are
 * provided: two give constant answers, and two query the context's security manager for the
 * email-out permission or server-admin status.
 */
package com.bralatix.emailreplyallowmode;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.Permission;

/**
 * Contains all available tests to activate email reply
 */
public interface Test {
    /**
     * Performs the test
     *
     * @param context
     * @return true if email reply is allowed
     */
    boolean allowed(Context context);

    Test CHECK_SHOW_ALWAYS = new Test() {
        @Override
        final public boolean allowed(Context context) {
            return true;
        }
    };

    Test CHECK_HIDE_ALWAYS = new Test() {
        @Override
        final public boolean allowed(Context context) {
            return false;
        }
    };

    Test CHECK_REQUIRE_EMAIL_OUT_PERMISSION = new Test() {
        @Override
        final public boolean allowed(Context context) {
            // Allows a reply only when the security manager grants the outgoing-email permission.
            return context.getSecurityManager().checkPermissionQ(Permission.EMAIL_OUT);
        }
    };

    Test CHECK_REQUIRE_SERVER_ADMIN_PERMISSION = new Test() {
        @Override
        final public boolean allowed(Context context) {
            // Server-admin status alone decides here. The email-out permission is not consulted.
            return context.getSecurityManager().checkServerAdminQ();
        }
    };

}
