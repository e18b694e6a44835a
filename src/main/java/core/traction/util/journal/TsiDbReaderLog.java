/*
 * Opens a fresh date-stamped log file for one TsiDbReader and exposes four named channels (info,
 * warn, err, status) that all write to that file. Each channel is a NamedLogWriter over a
 * TeeLogWriter to which the shared LogWriter is added. The err and status tees are kept in fields,
 * so addWriter and removeWriter can copy those two channels to extra writers. close releases only
 * the shared file writer.
 */
package core.traction.util.journal;

import com.bralatix.sdk.props.GetProperty;
import com.bralatix.sdk.props.SimpleProperties;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LogManager;
import com.bralatix.sdk.util.log.LogOptions;
import com.bralatix.sdk.util.log.LogWriter;
import com.bralatix.sdk.util.log.NamedLogWriter;
import com.bralatix.sdk.util.log.OtherLogType;
import com.bralatix.sdk.util.log.TeeLogWriter;

import core.traction.Engine;

import java.io.Closeable;
import java.io.File;
import java.io.Writer;
import java.util.Date;
import java.util.HashMap;

public final class TsiDbReaderLog implements Closeable {

	private static final class TsiDbDebugLogWriter extends NamedLogWriter {
		private TsiDbDebugLogWriter(TeeLogWriter tee, String name, String desc) {
			super(tee, name, desc);
		}
	}

	/**
	 * These options are shared by every reader log: enabled, no size limit (-1), and no automatic
	 * date, size or zip handling; getLogOptions copies them and adds each log's own filename.
	 */
	private static final HashMap<String, String> BASE_LOG_OPTIONS = new HashMap<String, String>();
	static {
		try {
			BASE_LOG_OPTIONS.put("enabled", String.valueOf(true));
			BASE_LOG_OPTIONS.put("maxsizemb", String.valueOf(-1));
			BASE_LOG_OPTIONS.put("autodate", String.valueOf(false));
			BASE_LOG_OPTIONS.put("autosize", String.valueOf(false));
			BASE_LOG_OPTIONS.put("autozip", String.valueOf(false));
		} catch (Exception e) {
			Debug.reportStaticInitializerError(e, "Could not initialize log options for TsiDbReaderLog");
		}
	}

	public final File logFile;
	public final NamedLogWriter info;
	public final NamedLogWriter warn;
	public final NamedLogWriter status;
	public final NamedLogWriter err;

	private final LogWriter logWriter;
	private final TeeLogWriter errTee;
	private final TeeLogWriter statusTee;

	private static final File getNextLogFile(String readerName) {
		// This path serves only as the base name that LogManager.getNewArchiveFile stamps with the
		// current date; the returned file is the one logged to.
		File fakeBaseLog = Engine.config.getMappedSystemFile("logs" + File.separator + readerName + ".log");
		return LogManager.getNewArchiveFile(fakeBaseLog, new Date(), DateFormats.getDefaultArchiveLogFileNameDateStampFormat());
	}

	private static final GetProperty getLogOptions(File logFile, String readerName) {
		// Copying leaves the static BASE_LOG_OPTIONS unchanged, so adding this reader's filename
		// cannot leak into other reader logs.
		HashMap<String, String> options = new HashMap<String, String>(BASE_LOG_OPTIONS);
		options.put("filename", logFile.getPath());
		return SimpleProperties.asGetProperty(options);
	}
	
	public TsiDbReaderLog(TsiDbReader<?, ?, ?> reader) {
		logFile = getNextLogFile(reader.getName());
		LogOptions options = OtherLogType.createInstance("tsidbreader").createOptions(getLogOptions(logFile, reader.getName()));
		// logWriter must be assigned before the create calls below, because each of them adds it
		// to a tee.
		logWriter = new LogWriter(options);

		// Info and warn get tees that are not kept, so they reach only the file and cannot receive
		// writers from addWriter.
		info = create(null, "info", "informational messages", true);
		warn = create(null, "warn", "warning messages", true);

		errTee = new TeeLogWriter("err");
		// The err channel is created with the name "err", so its messages can be told apart from
		// those of the status channel.
		err = create(errTee, "err", "error messages", true);

		statusTee = new TeeLogWriter("status");
		status = create(statusTee, "status", "status messages", true);
	}

	/**
	 * The writer is removed from the err and status tees; the info and warn channels never held
	 * it.
	 */
	public final void removeWriter(Writer writer) {
		statusTee.remove(writer);
		errTee.remove(writer);
	}

	public final void addWriter(Writer writer) {
		statusTee.add(writer);
		errTee.add(writer);
	}	
	
	public final String getLogFilePath() {
		return logFile.getPath();
	}

	@Override
	public final void close() {
		// Only the file writer is closed here; writers passed to addWriter are left open for their
		// caller.
		IOUtil.close(logWriter);
	}


	/**
	 * A null tee is replaced by a new one named after the channel; in both cases the file writer
	 * is added, so every channel writes to logFile.
	 */
	private final TsiDbDebugLogWriter create(TeeLogWriter useTee, String name, String desc, boolean enabled) {
		if (useTee == null) {
			useTee = new TeeLogWriter(name);
		}

		useTee.add(logWriter);
		TsiDbDebugLogWriter result = new TsiDbDebugLogWriter(useTee, name, desc);
		result.setEnabled(enabled);
		return result;
	}
	

}
