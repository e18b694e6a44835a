/*
 * Exception for failed file operations, built either from a message or from a cause whose message
 * it reuses.
 */
package core.traction.sdk.file;

import com.bralatix.sdk.TractionException;

public class FileManipulationException extends TractionException {
	private static final long serialVersionUID = 4099662505127614532L;
	
	public FileManipulationException(Throwable cause) {
		// The message comes from cause.getMessage(), so a cause without a message gives an
		// exception without a message.
		super(cause.getMessage(), cause, 3);
	}
	
	public FileManipulationException(String msg) {
		super(msg, 3);
	}
}
