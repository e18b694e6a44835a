package core.traction.db.util;

/**
 * The database user of the journal cannot read the dba_registry view.
 */
public class DBNoAccessDBARegistryException extends Exception {
  public DBNoAccessDBARegistryException() {
    super();
  }

  public DBNoAccessDBARegistryException(Throwable cause) {
    super(cause);
  }
}
