/*
 * Deletes and compresses archived log files for five server logs: activity, debug, W3C, stats and
 * user creation. requestCleanup queues a single task on the blocking task processor, waiting for
 * server start through an event listener if the engine does not yet exist. The task runs only on a
 * normal server type with a current journal. For each log, the options decide whether files older
 * than a day threshold are deleted, compressed or both, with deletion done first on the same list
 * of archived files.
 */
package tsi.util;

import com.bralatix.sdk.props.NativeTypeConversion;
import com.bralatix.sdk.util.CompressionUtil;
import com.bralatix.sdk.util.DateFormats;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;
import com.bralatix.sdk.util.log.LogManager;
import com.bralatix.sdk.util.log.LogOptions;

import core.traction.Engine;
import core.traction.event.SingleServerStartedEventListener;
import core.traction.journal.atom.data.ServerDataInterpreter;
import core.traction.util.task.TaskProcessor;
import core.traction.util.task.Taskable;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import tsi.admin.ServerAdmin;

/**
 * Task that deletes or compresses old log files
 *
 **/
public class LogCleanupTask implements Taskable {
	private static final SingleServerStartedEventListener serverStartEventListener() {
		return(new SingleServerStartedEventListener() {
			@Override public final void onServerStarted() {
				enqueueTaskIfSupported();
			}
		});
	}
	
	public static final void requestCleanup() {
		if (Engine.traction == null) {
			Engine.events.register(serverStartEventListener());
			// The listener queues the task once the server has started, since the server type and
			// journal are not known before then.
			return;//wait till the server starts
		}
		enqueueTaskIfSupported();
	}
	
	private static final void enqueueTaskIfSupported() {
		if (Engine.traction.getType().isNormal() && ServerAdmin.hasCurrentJournal()) {
			TaskProcessor.blocking().enqueue(new LogCleanupTask());
		}
	}

	@Override
	public int getPriority() {
		return(Thread.NORM_PRIORITY);
	}
	
	@Override
	public void run() {
		// The threshold is measured from the start of today, so the day counts are whole days.
		Calendar now = DateFormats.getGregorianCalendarForDay(new Date());
		DateFormat format = DateFormats.getDefaultArchiveLogFileNameDateStampFormat();
		ServerDataInterpreter serverData = ServerAdmin.getServerDataInterpreter();
		process(now, format, serverData.getActivityLogOptions());
		process(now, format, serverData.getDebugLogOptions());
		process(now, format, serverData.getW3cLogOptions());
		process(now, format, serverData.getStatsLogOptions());
		process(now, format, serverData.getUserCreationLogOptions());
	}
	
	private void process(Calendar now, DateFormat format, LogOptions options) {
		if (options.getAutoZip() || options.getAutoDelete()) {
			File file = options.getFile();
			String fname = JavaFileUtil.stripExtension(file.getName());
			String ext = JavaFileUtil.getExtension(file.getName(), null);
			File[] archive = LogManager.getArchivedFiles(file, Integer.MAX_VALUE);
			if (options.getAutoDelete()) {
				int deleteDaysAgo = options.getDeleteDays();
				Calendar deleteThreshold = (Calendar)now.clone();
				deleteThreshold.add(Calendar.DATE, -deleteDaysAgo);
				// The threshold day is turned into a number by formatting it with the archive file
				// name stamp format, so it can be compared with the stamp read from each file
				// name. If the text is not numeric, -1 results and no file is deleted, since only
				// stamps above zero are considered.
				int oldest = NativeTypeConversion.stringToInt(format.format(deleteThreshold.getTime()), -1);
				for (File f : archive) {
					int fdate = LogManager.getYYYYMMDDFromName(f, fname, ext);
					// Strictly older only: with 30 delete days, a file stamped exactly 30 days
					// back is kept and one stamped 31 days back is deleted.
					if (fdate > 0 && fdate < oldest) {
						Debug.logInfo("Deleting old log file: " + f);
						JavaFileUtil.deleteOrDeleteOnExit(f);
					}
				}
			}
			if (options.getAutoZip()) {
				int zipDaysAgo = options.getZipDays();
				Calendar zipThreshold = (Calendar)now.clone();
				zipThreshold.add(Calendar.DATE, -zipDaysAgo);
				int oldest = NativeTypeConversion.stringToInt(format.format(zipThreshold.getTime()), -1);
				for (File f : archive) {
					// The exists check skips files the delete pass just removed.
					if (f.exists()) {
						if (f.getName().endsWith(".zip")) {
							// Returns from the whole method, relying on the archive list placing
							// every zipped file after the unzipped ones.
							return;//all of the following are zipped
						}
						int fdate = LogManager.getYYYYMMDDFromName(f, fname, ext);
						if (fdate > 0 && fdate < oldest) {
							Debug.logInfo("Compressing old log file: " + f);
							CompressionUtil.compress(f);
						}
					}
				}
			}
		}
	}
}
