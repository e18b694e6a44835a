/*
 * An admin operation with a Boolean result that throws SettingsChangeException when it fails.
 */
package com.bralatix.sdk.admin;

public interface PasswordResetRequest extends AdminOperation<Boolean, SettingsChangeException> {}
