/*
 * Tails the activity log, which is located through the log namespace of the server properties,
 * with traction.log as the default name.
 */
package util.helpers.tail;

import com.bralatix.sdk.props.GetProperty;

import java.io.File;

public final class TailFollowActivityLogFile extends TailFollowLogFile
{
	public static final void main(String[] args)
	{
		defaultRun(args, TailFollowActivityLogFile::createInstance);
	}

	
	static final TailFollowActivityLogFile createInstance(File home, GetProperty serverProps)
	{
		GetProperty logProps = serverProps.getNamespace("log");
		// With no enabled property the log counts as disabled, which only adds a warning before
		// tailing.
		return new TailFollowActivityLogFile(getLogFile(home, logProps, "traction.log"), !isLogEnabled(logProps, false));
	}
	

	private TailFollowActivityLogFile(File tractionLog, boolean currentlyDisabled)
	{
		super(tractionLog, "activity", currentlyDisabled);
	}
}
