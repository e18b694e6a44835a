/*
 * Tails the debug log, which is located through the debug namespace of the server properties, with
 * debug.log as the default name.
 */
package util.helpers.tail;

import com.bralatix.sdk.props.GetProperty;

import java.io.File;

public final class TailFollowDebugLogFile extends TailFollowLogFile
{
	public static final void main(String[] args)
	{
		defaultRun(args, TailFollowDebugLogFile::createInstance);
	}

	
	static final TailFollowDebugLogFile createInstance(File home, GetProperty serverProps)
	{
		GetProperty logProps = serverProps.getNamespace("debug");
		// With no enabled property the log is marked disabled, which only adds a warning.
		return new TailFollowDebugLogFile(getLogFile(home, logProps, "debug.log"), !isLogEnabled(logProps, false));
	}
	

	private TailFollowDebugLogFile(File debugLog, boolean currentlyDisabled)
	{
		super(debugLog, "debug", currentlyDisabled);
	}
}
