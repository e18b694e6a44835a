package com.bralatix.sdk.admin;

import com.bralatix.sdk.User;
import com.bralatix.sdk.props.GetProperty;

import org.apache.commons.lang3.StringUtils;

/**
 * The password manager of a user directory whose passwords are kept in an external directory (such as
 * Active Directory): passwords cannot be changed here, and users are told where to change them instead.
 */
public abstract class ExternalDirectoryPasswordManager implements PasswordManager {

  /** The setting holding the message that tells users where to change their password. */
  public static final String PROP_CHANGE_PASSWORD_MESSAGE = "change_password_msg";

  private volatile UserDirectory userDirectory;

  private volatile String changePasswordMessage;

  /**
   * Connects this password manager to its directory and reads its settings; called once, after construction.
   */
  public void init(final UserDirectory directory, final GetProperty settings) {
    if (this.userDirectory != null) {
      throw new IllegalStateException("Already initialized " + this + ".");
    }
    this.userDirectory = directory;
    this.changePasswordMessage = settings == null ? null : settings.getProperty(PROP_CHANGE_PASSWORD_MESSAGE);
  }

  @Override
  public UserDirectory getUserDirectory() {
    return userDirectory;
  }

  /**
   * @return The message shown when no message is configured.
   */
  protected abstract String getDefaultChangePasswordMessage();

  @Override
  public String getName() {
    return "password";
  }

  @Override
  public String toString() {
    return userDirectory + ":" + getClass().getSimpleName();
  }

  @Override
  public void changePassword(final User user, final String password) throws ChangePasswordException {
    throw new ChangePasswordException(getChangePasswordMessage(user, false));
  }

  @Override
  public boolean isNewPasswordLegal(final User user, final String newPassword) {
    // no password can be set here
    return false;
  }

  @Override
  public boolean getRequirePasswordChange(final User user) {
    return false;
  }

  @Override
  public String getChangePasswordMessage(final User user, final boolean onLogin) {
    final String configured = changePasswordMessage;
    return StringUtils.isBlank(configured) ? getDefaultChangePasswordMessage() : configured;
  }
}
