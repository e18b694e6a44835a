package core.traction.db.util;

/**
 * The Oracle database of the journal does not fit the Traction licence (see {@link DBVerify#verify()}).
 */
public class DBTractionOracleLicenseMismatchException extends Exception {
  public DBTractionOracleLicenseMismatchException() {
    super();
  }

  public DBTractionOracleLicenseMismatchException(Throwable cause) {
    super(cause);
  }
}
