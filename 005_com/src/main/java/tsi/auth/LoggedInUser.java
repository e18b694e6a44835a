package tsi.auth;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.admin.Login;
import com.bralatix.sdk.admin.SimpleLogin;

import core.traction.journal.atom.User_;

import java.util.Objects;

/**
 * A final instance containing information about the logged in result for a
 * {@link Login}.
 * 
 */
public final class LoggedInUser {

  private final User_ user;
  private final Login<?> login;
  private final LoginType type;

  /**
   * @param login the login used if no user is passed in
   * @param type the {@link LoginType}
   * @return instance
   * @throws NullPointerException if either params are null
   */
  public static final LoggedInUser forNoUser( Login<?> login, LoginType type ) {
    // No user is stored, so hasValidUser returns false for this instance.
    Objects.requireNonNull( login, "Login" );
    Objects.requireNonNull( type, "LoginType" );
    return new LoggedInUser( null, login, type );
  }

  /**
   * @param user user that's been created or was found
   * @param login the login associated with the user
   * @param type the {@link LoginType}
   * @return instance
   * @throws NullPointerException if any params are null
   */
  public static final LoggedInUser forUser( User_ user, Login<?> login, LoginType type ) {
    Objects.requireNonNull( user, "User" );
    Objects.requireNonNull( login, "Login" );
    Objects.requireNonNull( type, "LoginType" );
    return new LoggedInUser( user, login, type );
  }

  /**
   * @param user user that's been created or was found
   * @param login the login associated with the user
   * @return instance
   * @throws NullPointerException if either param is null
   */
  public static final LoggedInUser forInvitation( User_ user, Login<?> login ) {
    return forSpecial( user, login, LoginType.INVITATION );
  }

  /**
   * @param user user that's been created or was found
   * @param login the login associated with the user
   * @return instance
   * @throws NullPointerException if either param is null
   */
  public static final LoggedInUser forOneTimePassword( User_ user, Login<?> login ) {
    return forSpecial( user, login, LoginType.ONE_TIME_PASSWORD );
  }

  /**
   * Creates an instance with a new login that uses the user's name together
   * with the password and client certificate of the given login.
   * 
   * @param user user that's been created or was found
   * @param login the login associated with the user
   * @return instance
   * @throws NullPointerException if either param is null
   */
  private static final LoggedInUser forSpecial( User_ user, Login<?> login, LoginType specialType ) {
    Objects.requireNonNull( user, "User" );
    Objects.requireNonNull( login, "Login" );
    // The new login takes the user's actual name in place of whatever was typed, while keeping the
    // password and certificate.
    return new LoggedInUser( user, new SimpleLogin( user.getName(), login.getPassword(),
        login.getClientCertificate() ),
        specialType );
  }

  /**
   * Use static methods instead to flag the process correctly.
   * 
   * @param user user that's been created or null if there is none
   * @param login the login associated with the user
   * @param type the {@link LoginType}
   */
  private LoggedInUser( User_ user, Login<?> login, LoginType type ) {
    this.user = user;
    this.login = login;
    this.type = type;
  }

  /**
   * @return the user either created or found.
   */
  public final User_ getUser() {
    return this.user;
  }

  /**
   * @return the {@link Login} used to find the user.
   */
  public final Login<?> getLogin() {
    return this.login;
  }

  /**
   * @return the authentication {@link LoginType} for the {@link #getLogin()}.
   */
  public final LoginType getType() {
    return this.type;
  }

  /**
   * @return true if {@link #getUser()} is neither null nor invalid
   * @see HasBasicProperties#isInvalidOrNull(core.traction.Entity)
   */
  public final boolean hasValidUser() {
    // Both a null user and an invalid one count as no valid user.
    if ( HasBasicProperties.isInvalidOrNull( this.user ) ) {
      return false;
    }
    return true;
  }

  /**
   * @param newLoginType the new {@link LoginType}
   * @return a new instance with values from this instance and the new type
   */
  public final LoggedInUser withNewType( LoginType newLoginType ) {
    Objects.requireNonNull( newLoginType, "new LoginType" );
    // The login is shared with this instance, not copied.
    return new LoggedInUser( this.user, this.login, newLoginType );
  }

}
