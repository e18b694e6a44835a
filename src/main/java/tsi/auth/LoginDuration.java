package tsi.auth;

/**
 * Information on the lengths of cookie login.
 */
public enum LoginDuration {

  /**
   * Login lasts for the browser session.
   */
  SESSION( 0 ),

  /**
   * Persistent login.
   */
  PERMANENT( -1 ),

  /**
   * Keeps the duration of an existing login unchanged.
   */
  IGNORE( -99 );

  /**
   * Passed on as the login duration: 0 lasts for the session, -1 is persistent, and -99 leaves an
   * existing duration unchanged.
   */
  public final int value;

  private LoginDuration( int value ) {
    this.value = value;
  }

}
