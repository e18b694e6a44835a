/*
 * Tails whichever of the debug and activity logs is in use and prints its absolute path on the
 * error stream first. Both tails are built from the same server properties, and an enabled log
 * wins, with debug checked first. The chosen tail then acts as the delegate for the file, the
 * charset and the hooks.
 */
package util.helpers.tail;

import com.bralatix.sdk.props.GetProperty;

import java.io.File;
import java.util.Date;

public final class TailFollowCurrentLog extends ForwardingTailFollowFile
{
	private final TailFollowFile currentLogTail;

	public static final void main(String[] args)
	{
		TailFollowLogFile.defaultRun(args, TailFollowCurrentLog::createInstance);
	}
	
	
	private static final TailFollowCurrentLog createInstance(File home, GetProperty serverProps)
	{
		return new TailFollowCurrentLog(getCurrentActiveOrNewest(home, serverProps));
	}
	private static final TailFollowLogFile getCurrentActiveOrNewest(File home, GetProperty serverProps)
	{
		TailFollowDebugLogFile debug = TailFollowDebugLogFile.createInstance(home, serverProps);
		TailFollowActivityLogFile activity = TailFollowActivityLogFile.createInstance(home, serverProps);
		
		if (debug.currentlyDisabled())
		{
			if (activity.currentlyDisabled())
			{
				// Use newest based on timestamp.
				Date debugMod = debug.lastModified();
				Date activityMod = activity.lastModified();
				// Both logs are disabled here. A missing file counts as time zero, and because
				// after is strict a tie goes to activity; e.g. debug at 2000 ms and activity at
				// 1000 ms picks debug.
				if (debugMod.after(activityMod))
				{
					return debug;
				}
				else
				{
					return activity;
				}
			}
			else
			{
				return activity;
			}
		}
		else
		{
			// debug isn't disabled. return it.
			return debug;
		}
	}
	
	
	private TailFollowCurrentLog(TailFollowFile currentLogTail)
	{
		this.currentLogTail = currentLogTail;
	}

	
	@Override
    protected final void onBeforeRun(TailerLauncher tail)
    {
        // The delegate's hook runs first, so its disabled warning comes before the path line.
        super.onBeforeRun(tail);
        tail.printlnErr("[" + currentLogTail.getFile().getAbsolutePath() + "]");
    }
	
	
	@Override
    protected final TailFollowFile delegate()
    {
        return currentLogTail;
    }
}
