/*
 * Singleton log type named "w3c". It forwards enabling, rotation and the two W3C filter flags to
 * the server's W3CLogger, and reads its options from the server settings. When options are
 * updated, the base handling runs first, and then both flags from the new options are pushed to
 * the logger.
 */
package com.bralatix.sdk.util.log;

import java.io.File;
import java.util.Date;

public final class W3cLogType extends BuiltInLogType<W3cLogOptions> {
	
	private static final W3cLogType instance = new W3cLogType();
	public static final W3cLogType getInstance() {
		return(instance);
	}

	private W3cLogType() {
		super("w3c");
	}
	
	@Override
	public final void setEnabled(boolean enabled) {
		server().getW3CLogger().setEnabled(enabled);
	}
	
	@Override
	public final File rotate(File logFile, Date date) {
		return(server().getW3CLogger().rotate());
	}
	
	@Override
	public final W3cLogOptions getOptions() {
		return(serverSettings().getW3cLogOptions());
	}

	@Override
	protected final W3cLogOptions createEmptyOptions() {
		return(new W3cLogOptions());
	}

	@Override
	protected final LogWriter getLogWriter() {
		return(Debug.w3cWriter);
	}
	
	public final void setLogSelfInduced(boolean log) {
		server().getW3CLogger().setLogSelfInduced(log);
	}

	public final void setLogInternalWebdav(boolean log) {
		server().getW3CLogger().setLogInternalWebdav(log);
	}
	
	@Override
	protected final void onUpdateOptions(W3cLogOptions options) {
		// Base handling runs before the flags are applied, so the W3C-specific settings are set
		// after the shared ones.
		super.onUpdateOptions(options);
		
		setLogSelfInduced(options.getLogSelfInduced());
		setLogInternalWebdav(options.getLogInternalWebdav());
	}
}
