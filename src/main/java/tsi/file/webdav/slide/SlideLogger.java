package tsi.file.webdav.slide;

import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.log.Debug;

import java.io.PrintWriter;

import org.apache.slide.util.logger.SimpleLogger;

import tsi.admin.ServerAdmin;

public class SlideLogger extends SimpleLogger {

	/**
	 * Indexed by Slide log level; levels 3 and 5 have no name and print an empty label.
	 */
	private static final String[] customLoggingLevels = new String[] {
	    "EMERGENCY", "CRITICAL", "ERROR", "",   "WARNING", "",   "INFO",  "DEBUG"
	};
		
	public static final String SERVER_PROP_NAME_LOG_DEBUG = "org.apache.slide.debug";
	/**
	 * This is a lazily loaded cache. Null means not yet read, and volatile makes a reload visible
	 * across threads.
	 */
	private static volatile Boolean logDebugSetting = null;

	private static final boolean getLogDebugSettingValue() {
		return SimpleProperties.loadBoolean(ServerAdmin.getServerDataInterpreter().getPropertiesWithDefaults(), SlideLogger.SERVER_PROP_NAME_LOG_DEBUG);
	}
	
	/**
	 * Upon a change of the {@link SlideLogger#SERVER_PROP_NAME_LOG_DEBUG logDebug setting},
	 * this method should be called to update {@link SlideLogger#logDebugSetting the cached setting}. 
	 */
	public static final void onLogDebugSettingChange() {
		SlideLogger.logDebugSetting = getLogDebugSettingValue();
	}
		
	/**
	 * The first call reads the server property. Later calls use the cached value until
	 * onLogDebugSettingChange is called.
	 */
	private static final boolean logDEBUG() {
		if (logDebugSetting == null) {
			SlideLogger.logDebugSetting = SlideLogger.getLogDebugSettingValue();
		}
		
		return logDebugSetting;
	}

    public void log(final Object data, final Throwable throwable, String channel, final int level) {
        PrintWriter out = null;
        switch (level) {
	        case 0:
	        case 1:
	        case 2:
	            // log to standard error output if error
	            out = Debug.err;
	            break;
	
	        case 4:
	            // log to process logger
	            out = Debug.log;
	            break;
	
	        // Info and debug levels need both the webdav debug channel and the server property,
	        // because they are high-volume.
	        case 6:
	        case 7:
	        	//this is spammy and noisy - don't turn it on unless the special admin option is set
	            // log to webDAV logger
	            if(Debug.webdav.enabled() && logDEBUG()) {
	                out = Debug.webdav;
	            }
	            break;
	
	        // Levels 3, 5 and values outside 0–7 go to the webdav log only when it is enabled.
	        default:
	        	//only turn it on if Debug.webdav is enabled 
	            // -messages to the webDAV log
	            if (Debug.webdav.enabled()) {
	                out = Debug.webdav;
	            }
	            break;
        }

        // check if we got target to write
        if (out != null) {
            // format channel name
            if (channel.equals("org.apache.slide.util.logger")) {
                channel = "";
            } else {
                channel = channel + " - ";
            }

            final String levelValue;
            
            // A level outside the array gets an empty label instead of throwing.
            if (level >= 0 && level < customLoggingLevels.length) {
            	levelValue = customLoggingLevels[level];
            } else {
            	levelValue = "";
            }            
            
            final String msg = channel + levelValue + " - " + data;

            // log message
            out.println(msg);

            // log throwable
            if (throwable != null) {
                throwable.printStackTrace(out);
            }

            // log throwables in data
            if (data instanceof Throwable) {
            	((Throwable)data).printStackTrace(out);
            }
        }
    }

    public void log(final Object data, final String channel, final int level) {
        log(data, null, channel, level);
    }

    public void log(final Object data, final int level) {
        log(data, "org.apache.slide.util.logger", level);
    }


    public void log(Object data) {
        // With no level given, the message is logged at 7 (DEBUG), so it only appears when debug
        // logging is switched on.
        log(data, "org.apache.slide.util.logger", 7);
    }

}
