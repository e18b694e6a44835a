/*
 * Ties each reply mode to one fixed Test. A mode name read from settings can then be resolved with
 * valueOf and asked whether the current context may send an email reply.
 */
package com.bralatix.emailreplyallowmode;

import com.bralatix.sdk.Context;

public enum EmailReplyAllowMode {
    Always(Test.CHECK_SHOW_ALWAYS),
    RequirePermissionEmailOut(Test.CHECK_REQUIRE_EMAIL_OUT_PERMISSION),
    RequirePermissionServerAdmin(Test.CHECK_REQUIRE_SERVER_ADMIN_PERMISSION),
    Never(Test.CHECK_HIDE_ALWAYS);

    final private Test test;

    EmailReplyAllowMode(Test test) {
        this.test = test;
    }

    /**
     * @param context
     * @return true if email reply is allowed
     */
    final public boolean allowed(Context context) {
        // Delegates entirely to the shared Test instance. The mode holds no other state.
        return test.allowed(context);
    }

}
