/*
 * An admin operation that yields a Boolean result and throws SettingsChangeException when it
 * fails.
 */
package com.bralatix.sdk.admin;

public interface OneTimePasswordLoginRequest extends AdminOperation<Boolean, SettingsChangeException> {}
