package tsi.file.webdav.slide;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

import org.apache.slide.util.logger.SimpleLogger;

import tsi.admin.ServerAdmin;

/**
 * Sends Slide log output to the Debug streams according to its level.
 */
public class SlideLogger extends SimpleLogger {

	/**
	 * Indexed by level number; the empty entries are levels 3 and 5, which therefore print without
	 * a level name.
	 */
	private final static String[] customLoggingLevels = { "EMERGENCY",
		"CRITICAL", "ERROR", "", "WARNING", "", "INFO", "DEBUG" };
	
	/** Lazily loaded by logDEBUG() */
	private static volatile Boolean logDebugSetting = null;

	private final static boolean getLogDebugSettingValue() {
		return
			SimpleProperties.
				loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(),
						"org.apache.slide.debug",false);
	}

	/**
	 * Concurrent first calls may each load the setting; every thread stores the same value, so
	 * this is harmless.
	 */
	private final static boolean logDEBUG() {
		if (logDebugSetting == null) {
			logDebugSetting = getLogDebugSettingValue();
		}
		return logDebugSetting;
	}

	/**
	 * Logs the specified message to the specified channel with specified
	 * importance level
	 * 
	 * @param data
	 *            Message to log
	 * @param t
	 *            A Throwable
	 * @param channel
	 *            Channel to log the message to
	 * @param level
	 *            Importance level of the message (@see Logger.INFO, etc)
	 */
	public void log(Object data, Throwable t, String channel, int level) {
		PrintWriter out = null;
		// Levels 0 to 2 always go to Debug.err and level 4 to Debug.log. Levels 6 and 7 also need
		// org.apache.slide.debug. All other levels need only Debug.webdav to be enabled.
		switch (level) {
		case 0: // EMERGENCY
		case 1: // ALERT
		case 2: // CRITICAL
			out = Debug.err;
		break;
		case 4: // WARNING
			out = Debug.log;
		break;
		case 6: // INFO
		case 7: // DEBUG
			if (Debug.webdav.enabled() && logDEBUG()) {
				out = Debug.webdav;
			}
			break;
		case 3: // ERROR
		case 5: // NOTICE 
		default:
			if (Debug.webdav.enabled()) {
				out = Debug.webdav;
			}
		}
		
		// When no stream is chosen, the message is dropped.
		if (out != null) {
			// The default channel name is left out of the printed line.
			if(channel.equals("org.apache.slide.util.logger")) {
				channel = "";
			} else {
				channel = channel + " - ";
			}
			
			String levelValue = "";
			// Levels outside the table print without a level name rather than throw.
			if (level >= 0 && level < customLoggingLevels.length) {
				levelValue = customLoggingLevels[level];
			}
			
			// example output: "org.apache.slide.util.logger - WARNING - doing something dubious"
			String msg = channel + levelValue + " - " + data;
			
			out.println(msg);
			if (t != null) t.printStackTrace(out);
			// A Throwable passed as the data also has its stack trace printed.
			if (data instanceof Throwable) {
				((Throwable)data).printStackTrace(out);
			}
		}
	}

	/**
	 * Logs the specified message to the specified channel with specified
	 * importance level
	 * 
	 * @param data
	 *            Message to log
	 * @param channel
	 *            Channel to log the message to
	 * @param level
	 *            Importance level of the message (@see Logger.INFO, etc)
	 */
	public void log(Object data, String channel, int level) {
		log(data, null, channel, level);
	}

	/**
	 * Logs the specified message to the specified channel with the default
	 * channel and the specified importance level
	 * 
	 * @param data
	 *            Message to log
	 * @param level
	 *            Importance level of the message (@see Logger.INFO, etc)
	 */
	public void log(Object data, int level) {
		log(data, "org.apache.slide.util.logger", level);
	}

	/**
	 * Logs the specified message to the specified channel with the default
	 * channel and the default importance level
	 * 
	 * @param data
	 *            Message to log
	 */
	public void log(Object data) {
		// Defaults to level 7, so these messages also need the debug setting to appear.
		log(data, "org.apache.slide.util.logger", 7);
	}
	
}
