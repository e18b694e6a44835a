/*
 * File-manipulation exception that also carries the HTTP status code of the WebDAV response that
 * failed.
 */
package core.traction.sdk.file;

public class WebdavFileManipulationException extends FileManipulationException {
	private static final long serialVersionUID = 2094424048600347779L;
	private final int responseCode;
	
	public WebdavFileManipulationException(Throwable cause, int responseCode) {
		super(cause);
		this.responseCode = responseCode;
	}
	
	public WebdavFileManipulationException(String msg, int responseCode) {
		super(msg);
		this.responseCode = responseCode;
	}
	
	/**
	 * Reports the code given to the constructor in place of the status the parent type would
	 * otherwise report.
	 */
	@Override
	public final int getHttpResponseStatusCode() {
		return responseCode;
	}
}
