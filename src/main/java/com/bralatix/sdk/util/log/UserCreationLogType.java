/*
 * Singleton log type named "usercreation". It forwards enabling and rotation to the server and
 * reads its options from the server settings. Its output goes to the user-creation writer held by
 * Debug.
 */
package com.bralatix.sdk.util.log;

import java.io.File;
import java.util.Date;

public final class UserCreationLogType extends BuiltInLogType<UserCreationLogOptions> {
	
	private static final UserCreationLogType instance = new UserCreationLogType();
	public static final UserCreationLogType getInstance() {
		return(instance);
	}

	private UserCreationLogType() {
		super("usercreation");
	}
	
	@Override
	public final void setEnabled(boolean enabled) {
		server().setUserCreationEnabled(enabled);
	}
	
	/**
	 * Both arguments are ignored. The server rotates its own user-creation log, and the File it
	 * returns is passed back unchanged.
	 */
	@Override
	public final File rotate(File logFile, Date date) {
		return(server().rotateUserCreationLog());
	}
	
	@Override
	public final UserCreationLogOptions getOptions() {
		return(serverSettings().getUserCreationLogOptions());
	}

	@Override
	protected final UserCreationLogOptions createEmptyOptions() {
		return(new UserCreationLogOptions());
	}

	@Override
	protected LogWriter getLogWriter() {
		return(Debug.usercreationWriter);
	}
}
