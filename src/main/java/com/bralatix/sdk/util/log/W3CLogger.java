/*
 * Operations a server-side W3C request logger offers for rotating, enabling and filtering its
 * output.
 */
package com.bralatix.sdk.util.log;

import java.io.File;

public interface W3CLogger {
	
	public File rotate();
	
	public void setEnabled(boolean enabled);
	public boolean enabled();
	public void setLogSelfInduced(boolean log);
	public void setLogInternalWebdav(boolean log);
}
