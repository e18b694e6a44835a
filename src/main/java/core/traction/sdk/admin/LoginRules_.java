/*
 * Answers login policy questions, such as password recovery, persistent and IP-based cookies,
 * login messages and self-registration, by reading server settings through a
 * ServerDataInterpreter. getInstance binds each new instance to the server's interpreter at that
 * moment. allowPersistent, allowIpBased and ipBased return false unless AuthProvider reports a
 * cookie login manager.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.admin.LoginRules;
import com.bralatix.sdk.admin.SelfRegistrationRules;

import core.traction.journal.atom.data.ServerDataInterpreter;

import tsi.admin.ServerAdmin;
import tsi.auth.AuthProvider;
import tsi.sdk.Context_;

public final class LoginRules_ implements LoginRules {
    private final ServerDataInterpreter dataInterpreter;

    public static final LoginRules_ getInstance() {
        return new LoginRules_(ServerAdmin.getServerDataInterpreter());
    }

    private LoginRules_(ServerDataInterpreter dataInterpreter) {
        this.dataInterpreter = dataInterpreter;
    }

    @Override
    public final boolean allowPasswordRecovery() {
        // Recovery is allowed only when SMTP is enabled and the recovery setting is on.
        if (dataInterpreter.smtpIsEnabled() && dataInterpreter.getAllowPasswordRecovery()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final boolean allowPersistent() {
        if (AuthProvider.isCookieLoginManager()) {
            // This reads an interpreter fetched at call time, not the stored dataInterpreter.
            return ServerAdmin.getServerDataInterpreter().getRememberMeCookieOnLogin();
        } else {
            return false;
        }
    }

    @Override
    public final boolean allowIpBased() {
        if (AuthProvider.isCookieLoginManager()) {
            return ServerAdmin.getServerDataInterpreter().getIpBasedCookieOnLogin();
        } else {
            return false;
        }
    }

    @Override
    public final boolean ipBased() {
        if (AuthProvider.isCookieLoginManager()) {
            return ServerAdmin.getServerDataInterpreter().getIpBasedCookieDefault();
        } else {
            return false;
        }
    }

    @Override
    public final long defaultCookieDuration() {
        // Example: remember-me on with duration 30 and IP-based cookies both allowed and default
        // gives -2; remember-me off with the same IP settings gives -100; IP-based off gives 30,
        // or 0 with remember-me off.
        long duration = 0;

        if (dataInterpreter.getRememberMeCookieOnLogin())
            duration = dataInterpreter.getRememberMeCookieDuration();

        // negative values mark IP-based cookies: -100 alone, -2 together with a persistent duration
        if (dataInterpreter.getIpBasedCookieOnLogin() && dataInterpreter.getIpBasedCookieDefault()) {
            if (duration == 0)
                duration = -100L;
            else
                duration = -2L;
        }

        return duration;
    }

    @Override
    public final long defaultPersistentCookieDuration() {
        return dataInterpreter.getRememberMeCookieDuration();
    }

    @Override
    public final String getMessage() {
        return dataInterpreter.getLoginMessage();
    }

    @Override
    public final String getRejectionMessage() {
        return dataInterpreter.getLoginRejection();
    }

    @Override
    public final SelfRegistrationRules getSelfRegistrationRules(Context context) {
        // The given context must be a Context_, because it is cast before use.
        return SelfRegistrationRules_.getInstance((Context_) context);
    }
}
