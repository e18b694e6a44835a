package core.traction.db.util;

/**
 * The journal database holds no Traction core schema (no tsi_schema row named "tsi.core").
 */
public class DBNoSchemaInstalledException extends Exception {
  public DBNoSchemaInstalledException() {
    super();
  }

  public DBNoSchemaInstalledException(Throwable cause) {
    super(cause);
  }
}
