package core.traction.sdk.admin;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.PasswordResetRequest;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.PropStore;

import core.traction.sdk.util.PasswordResetUtil.PasswordResetMessage;
import core.traction.sdk.util.PasswordResetUtil;

import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.props.UserPropChanges;

/**
 * Server_ implementation of {@link PasswordResetRequest}.
 */
public final class PasswordResetRequest_ extends AbstractUserSettingsChange
    implements PasswordResetRequest {
  private String tempPassword;
  private final PasswordResetMessage passwordResetMessage;
  
  /**
   * Creates a new {@link PasswordResetRequest_} instance for the given <code>userPropStore</code> (which
   * must not be <code>null</code>).
   */
  public static final PasswordResetRequest_ getInstance(Context_ ctx, UserPropChanges userPropStore,
      PasswordResetMessage passwordResetMessage) {
    return new PasswordResetRequest_(ctx, userPropStore,
        MasterPropStore.getLocatorForUserDefaults(userPropStore), passwordResetMessage);
  }
  
  /**
   * Constructs a new {@link PasswordResetRequest_} instance.
   * 
   * @param ctx
   *          the {@link Context_} in which to operate (should be an admin version with the right security
   *          settings for enabling changes to certain secure settings).
   * @param userPropStore
   *          the {@link UserPropChanges} object delivering access to the user settings that will be changed.
   * @param propStoreWithDefaults
   *          the {@link PropStore} that supports getting (but not setting) the user and default setting values.
   * @param passwordResetMessage
   *          an instance of {@link PasswordResetMessage}
   */
  private PasswordResetRequest_(Context_ ctx, UserPropChanges userPropStore, PropStore propStoreWithDefaults,
      PasswordResetMessage passwordResetMessage) {
    super(ctx, userPropStore, propStoreWithDefaults);
    this.passwordResetMessage = passwordResetMessage;
  }
  
  @Override
  protected final void onBeforeOperationStart() throws SettingsChangeException {
    // generate a temporary password
    tempPassword = PasswordResetUtil.createTemporaryPassword();
    // store an encrypted key for the password
    PasswordResetUtil.setTemporaryEncryptedPasswordKey(ctx, tempPassword, propStore);
  }
  
  @Override
  protected final void onOperationSuccess() {
    // send the message with the temporary password
    try {
      // Sent only after success, so a failed change never mails an unusable temporary password.
      passwordResetMessage.send(tempPassword);
    } catch (MessagingException e) {
      throw new TractionRuntimeException(e);
    }
  }
  
  @Override
  protected final boolean changesRequireModifyAccountPermission() {
    // A reset may be requested without modify-account permission.
    return false;
  }
}
