package core.traction.db.util;

/**
 * No connection to the journal database could be made (see {@link DBVerify#verify()}).
 */
public class DBConnectionException extends Exception {
  public DBConnectionException() {
    super();
  }

  public DBConnectionException(Throwable cause) {
    super(cause);
  }
}
