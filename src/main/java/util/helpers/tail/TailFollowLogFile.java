/*
 * Shared base for tails of configured server logs. It resolves a log's file and its enabled flag
 * from a property namespace, and it warns before tailing when that log is disabled. defaultRun
 * loads the server properties for the home directory given in the arguments, builds a tail through
 * the factory, runs it and exits. It exits with status -1 when the properties cannot be loaded.
 */
package util.helpers.tail;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;

import java.io.File;
import java.util.function.BiFunction;

import org.apache.commons.lang3.StringUtils;

import util.admin.Util;

public abstract class TailFollowLogFile extends TailFollowFile 
{
	static final void defaultRun(String[] args, BiFunction<File, GetProperty, ? extends AbstractTailFollowFile> tailFileProvider)
	{
		File home = Util.getHomeDirectory(args);
		
		// Used only for log details:
		GetProperty serverProps = Util.getBaseServerPropertiesSafe(home);
		if (serverProps == null)
		{
			System.exit(-1);
		}
		
		tailFileProvider.apply(home, serverProps).run();
		System.exit(0);
	}
	
	
	static final File getLogFile(File home, GetProperty logProps, String defaultLogFileName)
	{
		File log = getConfiguredLogFile(logProps, defaultLogFileName);
		if (log.isAbsolute())
		{
			return log;
		}
		else
		{
			// A relative name keeps its directory part, or gets logs when it has none, and that
			// directory goes under home when home is known; e.g. app.log becomes home/logs/app.log
			// and var/x.log becomes home/var/x.log.
			File logs = log.getParentFile();
			if (logs == null)
			{
				logs = new File("logs");
			}
			
			if (home != null)
			{
				logs = new File(home, logs.getPath());
			}
			return new File(logs, log.getName());
		}
	}
	
	static final boolean isLogEnabled(GetProperty logProps, boolean defaultStatus)
	{
		return SimpleProperties.loadBoolean(logProps, "enabled", defaultStatus);
	}
	static final File getConfiguredLogFile(GetProperty logProps, String defaultLogFileName)
	{
		// defaultIfBlank treats null, empty and whitespace-only values alike, so each of these
		// falls back to logs/ plus the default name.
		return new File(StringUtils.defaultIfBlank(SimpleProperties.loadString(logProps, "filename"), "logs" + File.separator + defaultLogFileName));
	}
	
	
	private final String typeName;
	private final boolean currentlyDisabled;
	
	public TailFollowLogFile(File logFile, String typeName, boolean currentlyDisabled)
	{
		super(logFile);
		this.typeName = typeName;
		this.currentlyDisabled = currentlyDisabled;
	}

	@Override
    protected final void onBeforeRun(TailerLauncher tailer)
    {
        if (currentlyDisabled)
        {
            tailer.printlnErr("WARNING: " + typeName + " logging is currently disabled.");
        }
    }
	
	final boolean currentlyDisabled()
	{
		return currentlyDisabled;
	}
}
