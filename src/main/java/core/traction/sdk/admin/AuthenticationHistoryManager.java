/*
 * Declares how sign-in history is read, recorded per outcome and cleared for a user. Each outcome
 * can be reported by name, by principal or by resolved User_ account;
 * AbstractAuthenticationHistoryManager funnels the first two forms into the third.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.admin.AuthenticationHistory;
import com.bralatix.sdk.admin.Principal;

import core.traction.journal.atom.User_;

public interface AuthenticationHistoryManager
{

    AuthenticationHistory getHistory(User_ user);

    void recordSuccessfulAttempt(String userName, String remoteAddress);

    void recordSuccessfulAttempt(Principal principal, String remoteAddress);

    void recordSuccessfulAttempt(User_ accountForPrincipal, String remoteAddress);

    void recordFailedAttempt(String userName, String remoteAddress);

    void recordFailedAttempt(Principal principal, String remoteAddress);

    void recordFailedAttempt(User_ accountForPrincipal, String remoteAddress);

    void clearHistory(User_ user);

}
