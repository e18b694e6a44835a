package core.traction.journal.atom;

import com.bralatix.sdk.TractionException;

/**
 * This is an exception that is thrown when the naming of a new label is illegal.
 */
public final class IllegalLabelNameException extends TractionException {

  private static final long serialVersionUID = -7860985111361102451L;

  /**
   * Creates a default new exception.
   */
  public IllegalLabelNameException() {
    super();
  }

  /**
   * Creates a new exception with an error message.
   *
   * @param message The error message.
   */
  public IllegalLabelNameException(String message) {
    super(message);
  }

  public IllegalLabelNameException(Throwable t) {
    super(t);
  }

  public IllegalLabelNameException(String msg, Throwable t) {
    super(msg, t);
  }

  public IllegalLabelNameException(String msg, int i) {
    super(msg, i);
  }

  public IllegalLabelNameException(String msg, Throwable t, int i) {
    super(msg, t, i);
  }

}
