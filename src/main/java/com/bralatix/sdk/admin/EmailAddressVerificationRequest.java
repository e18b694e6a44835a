package com.bralatix.sdk.admin;

/**
 * Sends a user a message to verify one of the user's email addresses.
 */
public interface EmailAddressVerificationRequest extends AdminOperation<Boolean, SettingsChangeException> {}
