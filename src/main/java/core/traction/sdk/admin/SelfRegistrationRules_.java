/*
 * Answers three self-registration questions. enabled reads the server setting but is forced false
 * for a read-only journal, and allowed additionally requires the license to permit more active
 * accounts. available asks the context's security whether a new user may be created by
 * self-registration, independently of the other two.
 */
package core.traction.sdk.admin;

import com.bralatix.sdk.admin.SelfRegistrationRules;

import java.util.Objects;

import tsi.admin.ServerAdmin;
import tsi.admin.UserAdmin;
import tsi.sdk.Context_;

public final class SelfRegistrationRules_ implements SelfRegistrationRules {

  // no settings for this at this point so all we need is the context
  private final Context_ ctx;

  public static final SelfRegistrationRules_ getInstance(Context_ ctx) {
    // A null context fails here rather than later in available.
    Objects.requireNonNull(ctx, "Context");
    return new SelfRegistrationRules_(ctx);
  }

  private SelfRegistrationRules_(Context_ ctx) {
    this.ctx = ctx;
  }

  @Override
  public final boolean allowed() {
    if (!enabled())
      return false;
    if (!UserAdmin.licenseAllowsMoreActiveAccounts())
      return false;
    return true;
  }

  @Override
  public final boolean enabled() {
    if(ServerAdmin.isReadOnlyJournal())
    	return false;
    return ServerAdmin.getServerDataInterpreter().getSelfRegistrationEnabled();
  }

  @Override
  public final boolean available() {
    return ctx.security().checkCreateNewUserQ(NewUserCreationMethod.SELF_REGISTRATION);
  }

}
