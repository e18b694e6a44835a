package com.bralatix.sdk.admin;

/**
 * A target login method: an authenticator and the name of the requested login method.
 */
public class TargetLoginMethod {
  
  /**
   * Protected, so instances can only be made in this package or by subclasses. Both fields are
   * fixed once the object is built.
   */
  protected TargetLoginMethod(Authenticator authenticator, String requestedMethodName) {
    this.authenticator = authenticator;
    this.requestedMethodName = requestedMethodName;
  }
  
  public final Authenticator authenticator;
  
  public final String requestedMethodName;
  
}
