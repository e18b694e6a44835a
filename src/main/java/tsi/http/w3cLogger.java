/*
 * Writes one tab-delimited W3C extended log line per request to the W3C debug stream, with
 * directive headers at the top of each new log file. A properties file selects which of the fixed
 * fields are filled. createInstance turns it into a boolean mask held by the shared instance, and
 * getLogEntry walks that mask, writing "-" for inactive fields and filling active ones by index.
 * initConfiguration must run before print, which dereferences the instance. Logging also needs the
 * static enabled flag, which is false until set through the exported W3CLogger adapter, and the
 * nested Manager serializes header writing and rotation.
 */
package tsi.http;

import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.StringUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LogManager;
import com.bralatix.sdk.util.log.W3CLogger;

import core.traction.Engine;
import core.traction.journal.atom.User_;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import tsi.admin.ServerAdmin;

public final class w3cLogger {
	private static final String INACTIVE_OR_EMPTY_FIELD_VALUE = "-";
	private static final String FIELD_DELIMITER = "\t";
	private static final String QUOTE = "\"";
	
	private static final class Manager {
		/**
		 * Nothing is written when the log file already exists, so directives appear only at the
		 * top of a fresh file. The Fields directive names every field, including inactive ones,
		 * because each entry always carries every column.
		 */
		private final synchronized void writeHeadersIfNecessary() {
			if (w3cLogger.logFileExists()) return;
			Debug.w3c.println("#Version: 1.0");
			StringBuilder fields = new StringBuilder(1024);
			fields.append("#Fields: ");
			for (String fieldname : FIELDNAMES) {
				fields.append(fieldname).append(" ");
			}
			Debug.w3c.println(fields);
			Debug.w3c.println("#Software: Traction TeamPage 7.1 (" + ServerAdmin.TRACTION_SERVER_VERSION_ID + ")");
			DateFormat dateFormat = getDateFormat();
			DateFormat timeFormat = getTimeFormat();
			Date now = new Date();
			Debug.w3c.println("#Start-Date: " + dateFormat.format(now) + " " + timeFormat.format(now));
			Debug.w3c.println("#Date: " + dateFormat.format(now) + " " + timeFormat.format(now));
		}
		
		public final synchronized File rotate() {
			// Footers are written and the file archived before headers are considered, so headers
			// follow only if no log file remains afterwards.
			File renamed = writeFootersAndArchive();
			writeHeadersIfNecessary();
			return renamed;
		}
		
		private final synchronized File writeFootersAndArchive() {
			// With no log file there is nothing to close, so null is returned instead of an
			// archived file.
			if (!logFileExists()) return null;
			Date date = new Date();
			Debug.w3c.println("#End-Date: " + getDateFormat().format(date) + " " + getTimeFormat().format(date));
			return LogManager.archive(ServerAdmin.getServerDataInterpreter().getExlfLogfile(), date);
		}
	}
	
	/**
	 * Field names in the order of the indices handled by appendField; each is enabled by a property of the same name.
	 */
	private static final String[] FIELDNAMES = new String[] { "DATE", "TIME", "CS-URI", "CS-URI-QUERY",
			"C-IP", "C-DNS", "CS-USERNAME", "BYTES", "CS(USER-AGENT)", "TIME-TAKEN", "CS-VERSION", "CS(REFERER)", "SC-STATUS", "CS-METHOD", "CS-BYTES", "CS-FROM", "X-SKIN",
			"CS-URI-STEM"
	};
	
	private static volatile w3cLogger instance;
	
	private static volatile boolean enabled_;
	
	private static volatile boolean logSelfInduced = false;
	private static volatile boolean logInternalWebdav = false;
	
	private static final boolean logFileExists() {
		return Debug.w3cWriter.logFileExists();
	}
	
	/**
	 * Embedded quotes are doubled and the result is wrapped in quotes, so a"b becomes "a""b".
	 */
	private static final String getQuotedLiteral(String s) {
		return QUOTE + StringUtil.findReplace(s, QUOTE, QUOTE + QUOTE) + QUOTE;
	}
	
	private static final String W3CLOG_CONFIGURATION_FILENAME = "w3c.properties";
	
	private static final String getConfigurationFilePath() {
		return "config" + File.separator + "logs" + File.separator + W3CLOG_CONFIGURATION_FILENAME;
	}
	
	/**
	 * A field is active only when its property value starts with a lower-case t. So "true" enables
	 * it, but "True" or a missing property does not.
	 */
	private static final w3cLogger createInstance() {
		Properties properties = Engine.config.loadCumulativeProperties(getConfigurationFilePath());
		int numFields = FIELDNAMES.length;
		boolean[] active = new boolean[numFields];
		for (int i = 0; i < numFields; i++) {
			final String val = properties.getProperty(FIELDNAMES[i]);
			if ((val != null) && val.startsWith("t")) {
				active[i] = true;
			} else {
				active[i] = false;
			}
		}
		return new w3cLogger(active);
	}
	
	public static final void initConfiguration() {
		initConfiguration(false);
	}
	
	public static final void resetConfiguration() {
		initConfiguration(true);
	}
	
	private static final void initConfiguration(boolean force) {
		// Without force, an existing configuration is kept. A forced reload replaces the instance
		// in a single volatile write, so print sees either the old mask or the new one.
		if ((instance != null) && !force) return;
		instance = createInstance();
	}
	
	private static final Manager manager = new Manager();
	
	private final boolean[] activeFieldIndices;
	
	private static final void setEnabled(boolean enabled) {
		enabled_ = enabled;
	}
	
	private static final boolean enabled() {
		return enabled_;
	}
	
	private static final DateFormat getDateFormat() {
		return DateFormats.getExlfDateFormat();
	}
	
	private static final DateFormat getTimeFormat() {
		return DateFormats.getExlfTimeFormat();
	}
	
	public static final void print(TsiServletRequest req) {
		if (shouldLog(req)) {
			manager.writeHeadersIfNecessary();
			// Headers are checked before each entry, so the first line in a new file is a
			// directive.
			Debug.w3c.println(instance.getLogEntry(req));
		}
	}
	
	private static final boolean shouldLog(TsiServletRequest req) {
		if (!enabled()) return false;
		// Self-induced and internal WebDAV requests are skipped unless their flags are set; both
		// flags start false.
		if ((req.isSelfInduced() && !logSelfInduced) || (req.isInternalWebdavRequest() && !logInternalWebdav)) {
			return false;
		}
		return true;
	}
	
	private w3cLogger(boolean[] active) {
		this.activeFieldIndices = active;
	}
	
	public final String getLogEntry(TsiServletRequest req) {
		StringBuilder logEntry = new StringBuilder(1024);
		for (int index = 0; index < this.activeFieldIndices.length; index++) {
			if (!this.activeFieldIndices[index]) {
				logEntry.append(INACTIVE_OR_EMPTY_FIELD_VALUE);
			} else {
				appendField(req, logEntry, index);
			}
			// The delimiter follows every field, including the last one, so each line ends with a
			// tab.
			logEntry.append(FIELD_DELIMITER);
		}
		return logEntry.toString();
	}
	
	private final void appendField(TsiServletRequest req, StringBuilder logEntry, int index) {
		// Case numbers must match FIELDNAMES positions. A name appended to FIELDNAMES without a
		// matching case here would log "?".
		switch (index) {
		case 0:
			printDate(logEntry, req);
			break;
		
		case 1:
			printTime(logEntry, req);
			break;
		
		case 2:
			printCsUri(logEntry, req);
			break;
		
		case 3:
			printCsUriQuery(logEntry, req);
			break;
		case 4:
			printCIp(logEntry, req);
			break;
		
		case 5:
			printCDns(logEntry, req);
			break;
		
		case 6:
			printCsUsername(logEntry, req);
			break;
		
		case 7:
			printBytes(logEntry, req);
			break;
		
		case 8:
			printCsUserAgent(logEntry, req);
			break;
		
		case 9:
			printTimeTaken(logEntry, req);
			break;
		
		case 10:
			printCsVersion(logEntry, req);
			break;
		
		case 11:
			printCsReferer(logEntry, req);
			break;
		
		case 12:
			printScStatus(logEntry, req);
			break;
		
		case 13:
			printCsMethod(logEntry, req);
			break;
		
		case 14:
			printCsBytes(logEntry, req);
			break;
		case 15:
			printCsFrom(logEntry, req);
			break;
		
		case 16:
			printXskin(logEntry, req);
			break;
		
		case 17:
			printCsUriStem(logEntry, req);
			break;
		
		default:
			logEntry.append("?");
		}
	}
	
	private final void printDate(StringBuilder logentry, TsiServletRequest req) {
		// The date and time are taken when the entry is written, not when the request arrived.
		logentry.append(getDateFormat().format(new Date()));
	}
	
	private final void printTime(StringBuilder logentry, TsiServletRequest req) {
		logentry.append(getTimeFormat().format(new Date()));
	}
	
	private final void printCsUri(StringBuilder logentry, TsiServletRequest req) {
		logentry.append(req.getRequestURI());
	}
	
	private final void printCsUriQuery(StringBuilder logentry, TsiServletRequest req) {
		// Null means the request had no query string, while an empty query string is logged as
		// empty.
		String qstring = req.getQueryString();
		if (qstring != null) {
			logentry.append(qstring);
		} else {
			logentry.append("-");
		}
	}
	
	private final void printCsUriStem(StringBuilder logentry, TsiServletRequest req) {
		// A null URI becomes empty, and everything from the first "?" onward is dropped.
		String uri = StringUtils.defaultString(req.getRequestURI());
		int offset = uri.indexOf("?");
		if (offset != -1) {
			uri = uri.substring(0, offset);
		}
		logentry.append(uri);
	}
	
	private final void printCIp(StringBuilder logentry, TsiServletRequest req) {
		logentry.append(req.getRemoteIpAddress());
	}
	
	private final void printCDns(StringBuilder logentry, TsiServletRequest req) {
		// The remote host is logged only when the server is configured to log IP addresses.
		if (ServerAdmin.getServerDataInterpreter().getLogIPaddress()) {
			logentry.append(req.getRemoteHost());
		} else {
			logentry.append("-");
		}
	}
	
	private final void printCsUsername(StringBuilder logentry, TsiServletRequest req) {
		User_ theUser = req.getCachedUser();
		// Without a cached user, the field is the empty quoted string "".
		String userName = (theUser != null) ? theUser.getName() : "";
		logentry.append(getQuotedLiteral(userName));
	}
	
	private final void printBytes(StringBuilder logentry, TsiServletRequest req) {
		logentry.append(req.getResponse().getBytesWritten());
	}
	
	private final void printCsUserAgent(StringBuilder logentry, TsiServletRequest req) {
		logentry.append(getQuotedLiteral(req.getHeader("User-Agent")));
	}
	
	private final void printTimeTaken(StringBuilder logentry, TsiServletRequest req) {
		if (req.isTimingEnabled()) {
			// requestDuration is in milliseconds, so 1250 is logged as 1.25.
			double secs = (double) req.requestDuration / (double) 1000;
			logentry.append(secs);
		} else {
			logentry.append("-");
		}
	}
	
	private final void printCsVersion(StringBuilder logentry, TsiServletRequest req) {
		logentry.append(getQuotedLiteral(req.getProtocol()));
	}
	
	public static final void printCsReferer(StringBuilder logentry, TsiServletRequest req) {
		// Servlet header lookup ignores case, so the lower-case name matches Referer.
		String ref = req.getHeader("referer");
		if (ref != null) {
			logentry.append(ref);
		} else {
			logentry.append("-");
		}
	}
	
	private final void printScStatus(StringBuilder logentry, TsiServletRequest req) {
		logentry.append(req.getResponse().getStatus());
	}
	
	private final void printCsMethod(StringBuilder logentry, TsiServletRequest req) {
		logentry.append(req.getMethod());
	}
	
	private final void printCsBytes(StringBuilder logentry, TsiServletRequest req) {
		logentry.append(req.getBytesRead());
	}
	
	private final void printCsFrom(StringBuilder logentry, TsiServletRequest req) {
		// The From header is never logged.
		logentry.append("-");
	}
	
	private final void printXskin(StringBuilder logentry, TsiServletRequest req) {
		// If either the context or its skin name is null, the field is an empty quoted string.
		if ((req.ctx != null) && (req.ctx.curSkinName != null)) {
			logentry.append(getQuotedLiteral(req.ctx.curSkinName));
		} else {
			logentry.append(getQuotedLiteral(""));
		}
	}
	
	/**
	 * Exposes rotation, the enabled flag and the two skip flags to the logging framework. Each
	 * call writes the shared static state, so a setting applies to all later print calls.
	 */
	public static final W3CLogger TRACTION_W3C_LOGGER = new W3CLogger() {
		@Override
		public final File rotate() {
			return manager.rotate();
		}
		
		@Override
		public final void setEnabled(boolean enabled) {
			w3cLogger.setEnabled(enabled);
		}
		
		@Override
		public final boolean enabled() {
			return w3cLogger.enabled();
		}
		
		@Override
		public final void setLogSelfInduced(boolean log) {
			logSelfInduced = log;
		}
		
		@Override
		public final void setLogInternalWebdav(boolean log) {
			logInternalWebdav = log;
		}
	};
	
}
