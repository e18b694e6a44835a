package core.traction.db.util;

/**
 * The Traction core schema of the journal database has another version than this server expects.
 */
public class DBWrongSchemaVersionException extends Exception {
  public DBWrongSchemaVersionException() {
    super();
  }

  public DBWrongSchemaVersionException(Throwable cause) {
    super(cause);
  }
}
