package core.traction.sdk.admin;

import com.bralatix.sdk.admin.IllegalPasswordException;
import com.bralatix.sdk.admin.InvalidPasswordResetRequestException;
import com.bralatix.sdk.admin.PasswordResetOperation;
import com.bralatix.sdk.admin.SimpleLogin;
import com.bralatix.sdk.props.PropStore;
import com.bralatix.sdk.util.log.Debug;

import core.traction.sdk.util.PasswordResetUtil;

import java.io.IOException;

import tsi.auth.AuthProvider;
import tsi.auth.LoginDuration;
import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.props.UserPropChanges;

/**
 * Server_ implementation of {@link PasswordResetOperation}.
 */
public final class PasswordResetOperation_ extends AbstractUserSettingsChange
    implements PasswordResetOperation {
  private PasswordResetOperation.LoginType loginType = PasswordResetOperation.LoginType.None;
  private String newPassword;
  
  /**
   * Creates a new {@link PasswordResetOperation_} instance for the given <code>userPropStore</code> (which
   * must not be <code>null</code>).
   * <p>
   * <code>passwordKey</code> <i>MUST</i> be a valid "password key" string.
   * 
   * @throws InvalidPasswordResetRequestException
   *           if the password key is invalid
   */
  public static final PasswordResetOperation_ getInstance(Context_ ctx, UserPropChanges userPropStore,
      String passwordKey) throws InvalidPasswordResetRequestException {
    // verify that this has the right key
    PasswordResetUtil.validateStoredPasswordKeyX(userPropStore.getUser().getUserDataInterpreter(),
        passwordKey);
    
    return new PasswordResetOperation_(ctx, userPropStore,
        MasterPropStore.getLocatorForUserDefaults(userPropStore));
  }
  
  /**
   * Constructs a new {@link PasswordResetOperation_} instance.
   * 
   * @param ctx
   *          the {@link Context_} in which to operate (should be an admin version with the right security settings
   *          for enabling changes to certain secure settings).
   * @param userPropStore
   *          the {@link UserPropChanges} object delivering access to the user settings that will be changed.
   * @param propStoreWithDefaults
   *          the {@link PropStore} that supports getting (but not setting) the user and default setting values.
   */
  private PasswordResetOperation_(Context_ ctx, UserPropChanges userPropStore, PropStore propStoreWithDefaults) {
    super(ctx, userPropStore, propStoreWithDefaults);
  }
  
  /**
   * Indicates that we will be setting the user's password.
   * 
   * @param newPassword
   *          the new password.
   * @param loginType
   *          the kind of login to establish for this user at the end of the operation, if any.
   * @throws IllegalPasswordException
   *           if the provided password is not accepted
   */
  @Override
  public final void setPassword(String newPassword, PasswordResetOperation.LoginType loginType) throws IllegalPasswordException {
    // saves the password
    propStore.getSpecialChanges().setPasswordReset(newPassword);
    
    // save this for later if we log in
    this.newPassword = newPassword;
    
    // now remove the special "temp password" field
    PasswordResetUtil.clearTemporaryPassword(propStore);
    
    this.loginType = loginType;
  }
  
  @Override
  protected final void onOperationSuccess() {
    // check for login
    switch (loginType) {
      // RememberMe gives a permanent login, Session a session-length one, None nothing.
      case RememberMe:
        applyLogin(LoginDuration.PERMANENT);
        break;
        
      case Session:
        applyLogin(LoginDuration.IGNORE);
        break;
        
      default:
        // nothing to do
        break;
    }
  }
  
  private final void applyLogin(LoginDuration duration) {
    try {
      // Needs request and response in the context; an IO failure only logs, leaving the password
      // changed.
      AuthProvider.getInstance().setOrRemoveLogin(ctx.req, ctx.res,
          getLogin(), duration.value);
    } catch (IOException e) {
      Debug.logWarning(e, "Unable to set new login after password change.");
    }
  }
  
  private final SimpleLogin getLogin() {
    // The client certificate of the current request is carried into the login.
    return new SimpleLogin(getTargetUser().getName(),
        newPassword, ctx.req.getClientCertificate());
  }
  
  @Override
  protected final boolean changesRequireModifyAccountPermission() {
    return false;
  }
}
