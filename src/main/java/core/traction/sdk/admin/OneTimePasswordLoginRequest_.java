package core.traction.sdk.admin;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.admin.OneTimePasswordLoginRequest;
import com.bralatix.sdk.admin.SettingsChangeException;
import com.bralatix.sdk.mail.MessagingException;
import com.bralatix.sdk.props.PropStore;

import core.traction.sdk.util.OTPUtil;
import core.traction.sdk.util.OneTimeLoginMessage;

import tsi.sdk.Context_;
import tsi.sdk.props.MasterPropStore;
import tsi.sdk.props.UserPropChanges;

/**
 * Server_ implementation of {@link OneTimePasswordLoginRequest}.
 */
public final class OneTimePasswordLoginRequest_ extends AbstractUserSettingsChange
    implements OneTimePasswordLoginRequest {
  private OTPUtil.StoredOTP otp;
  private final OneTimeLoginMessage otpLoginMessage;
  
  /**
   * Creates a new {@link OneTimePasswordLoginRequest_} instance for the given <code>userPropStore</code>
   * (which must not be <code>null</code>).
   */
  public static final OneTimePasswordLoginRequest_ getInstance(Context_ ctx,
      UserPropChanges userPropStore, OneTimeLoginMessage oneTimeLoginMsg) {
    return new OneTimePasswordLoginRequest_(ctx, userPropStore,
        MasterPropStore.getLocatorForUserDefaults(userPropStore), oneTimeLoginMsg);
  }
  
  /**
   * Constructs a new {@link OneTimePasswordLoginRequest_} instance.
   * 
   * @param ctx
   *          the {@link Context_} in which to operate (should be an admin version with the right security settings
   *          for enabling changes to certain secure settings).
   * @param userPropStore
   *          the {@link UserPropChanges} object delivering access to the user settings that will be changed.
   * @param propStoreWithDefaults
   *          the {@link PropStore} that supports getting (but not setting) the user and default setting values.
   * @param otpLoginMessage
   *          an instance of {@link OneTimeLoginMessage}
   */
  private OneTimePasswordLoginRequest_(Context_ ctx, UserPropChanges userPropStore, PropStore propStoreWithDefaults, OneTimeLoginMessage otpLoginMessage) {
    super(ctx, userPropStore, propStoreWithDefaults);
    this.otpLoginMessage = otpLoginMessage;
  }
  
  @Override
  protected final void onBeforeOperationStart() throws SettingsChangeException {
    // generate and store the OTP
    otp = OTPUtil.generateAndSetOTP(ctx, propStore);
  }
  
  @Override
  protected final void onOperationSuccess() {
    // send the message with the key URL parameter
    try {
      // Runs only after success; a mail failure becomes an unchecked exception after the value was
      // already stored.
      otpLoginMessage.send(otp.getKeyUrlParameter());
    } catch (MessagingException e) {
      throw new TractionRuntimeException(e);
    }
  }
  
  @Override
  protected final boolean changesRequireModifyAccountPermission() {
    // Users may request this for themselves without modify-account permission.
    return false;
  }
}
