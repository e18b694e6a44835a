/*
 * Runs every record from a RecordLog through the journal's record processors, printing each
 * record, its result and periodic progress to a writer. The expected totals are taken from the
 * log's stats once, at construction, and a separate stats object counts processed records by type;
 * the two together give the percent-complete text. The two-argument doProcessRecords runs a
 * RequestTask as the superuser in the current thread. That task copies the context's default
 * journal request and calls back into the three-argument overload, which runs onBeforeProcess, the
 * processing loop and then onProcessComplete. The log is closed whenever the loop ends, even by an
 * exception.
 */
package core.traction.journal.record.log;

import com.bralatix.sdk.Context;
import com.bralatix.sdk.util.IOUtil;
import com.bralatix.sdk.util.RequestTask;
import com.bralatix.sdk.util.log.Debug;

import core.traction.Engine;
import core.traction.journal.admin.JournalInfo;
import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.processor.RecordProcessor;
import core.traction.util.task.RequestTaskService;

import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Objects;

import tsi.admin.ServerAdmin;
import tsi.sdk.JournalRequest_;

public abstract class RecordLogProcessor {	
	
	private final RecordLog recordSource;
	
	private final RecordLogStats recordsStats;
	private final RecordLogStats progressStats;
	
	public RecordLogProcessor(RecordLog recordSource) {
		Objects.requireNonNull(recordSource, "recordSource");

		this.recordSource = recordSource;
		// Captured once, so totals stay fixed while progressStats grows during processing.
		this.recordsStats = recordSource.getStats();
		this.progressStats = new RecordLogStats();
	}
	
	public String getPercentRecordProcessingComplete() {
		return getPercentRecordProcessingComplete(recordsStats, progressStats);
	}
	
	/**
	 * Empty totals give "Unknown" and zero records done gives "Not yet started", both checked
	 * before any division; 250 done of 1000 total gives "25% Complete - 250 / 1,000", with digit
	 * grouping set by the default locale.
	 */
	public static String getPercentRecordProcessingComplete(RecordLogStats recordsStats, RecordLogStats progressStats) {
		if (recordsStats.isEmpty()) {
			return "Unknown";
		}
		if (progressStats.getLogicalRecordCount() == 0) {
			return "Not yet started";
		}
		// The % suffix multiplies by 100 and keeps at most two decimals, so 1/3 prints as
		// "33.33%".
		final NumberFormat pctFmt = new DecimalFormat("#.##%");
		final int numDone = progressStats.getLogicalRecordCount();
		final int numTotal = recordsStats.getLogicalRecordCount();
		return pctFmt.format((double) numDone / numTotal) + " Complete - "
				+ NumberFormat.getNumberInstance().format(numDone) + " / "
				+ NumberFormat.getNumberInstance().format(numTotal);
	}
	
	public final RecordLogStats getRecordsStats() {
		return recordsStats;
	}

	public final RecordLogStats getProgressStats() {
		return progressStats;
	}

	/**
	 * Processes the records in a request run in the current thread as the superuser.
	 * 
	 * @param out
	 * @param stopOnFatalError
	 */
	public final void doProcessRecords(PrintWriter out, boolean stopOnFatalError) {
		// The superuser request supplies the journal request that the three-argument overload
		// needs.
		makeProcessRequest(out, stopOnFatalError);				
	}
		
	/**
	 * Processes JournalRecords as they are read in the record file passed in.
	 * 
	 * @param out
	 * @param stopOnFatalError
	 * @param jreq
	 */
	public final void doProcessRecords(PrintWriter out, boolean stopOnFatalError, JournalRequest_ jreq) {
				
		// The totals header is printed only when the log has stats.
		if (!getRecordsStats().isEmpty()) {
			out.println(getRecordsStats());
		}
		
		onBeforeProcess();
		
		processAll(out, jreq, stopOnFatalError);
		
		onProcessComplete();
		
	}

	protected abstract void onBeforeProcess();
	
	private final void processAll(PrintWriter out, JournalRequest_ jreq, boolean stopOnFatalError) {		
		final var journalInfo = ServerAdmin.getJournalInfo();
		
		try {
			while (recordSource.hasNext()) {	
				final var  next = recordSource.next();
				
				// Numbering starts at 1: it is the count of records already processed plus one.
				out.println((getProgressStats().getLogicalRecordCount() + 1) + ". Processing " + next);
				
				var result = processRecord(journalInfo, next, out, jreq);
				
				// The record is counted even when its result is fatal, so a stop still counts the
				// record that caused it.
				getProgressStats().countType(next.getType());
			
				out.println("Result: " + result);
				
				if (stopOnFatalError && result.hadFatalException()) break;
				
				// output a progress indicator every 100 items
				if (getProgressStats().getLogicalRecordCount() % 100 == 0) out.println("Progress: " + getPercentRecordProcessingComplete());
				// Flushing every 5 records lets the output appear while processing runs.
				if (getProgressStats().getLogicalRecordCount() % 5 == 0) IOUtil.flush(out);
				
			}
		} finally {
			// The source is closed whether the loop finishes, breaks on a fatal result or throws.
			IOUtil.close(recordSource);
		}
	}

	protected abstract void onProcessComplete();
	
	protected final RecordProcessor.Result processRecord(JournalInfo<?> journalInfo, Object record, PrintWriter out, JournalRequest_ jreq) {
		// Delegates to the processors registered for the current journal.
		return journalInfo.processors().processRecord(record, out, jreq);
	}
	
	private final void makeProcessRequest(PrintWriter out, boolean stopOnFatalError) {

		final var data = new ResumeData(out, stopOnFatalError);					
		// The error check below relies on the task having run, and onError having set data.error,
		// by the time this call returns.
		RequestTaskService.runInCurrentThreadAsUser(data, Engine.atoms.getSuperUser(), "/traction/recproc");
		// A failure of the processing reaches the caller, not only the log.
		if (data.error != null) throw new RuntimeException(data.error);
	}
	
	/**
	 * Called by the task with a copy of the request; it can be overridden, and by default it runs
	 * the full three-argument processing.
	 */
	public void resumeProcess(JournalRequest_ jreq, ResumeData data) {
		doProcessRecords(data.out, data.stopOnFatalError, jreq);			
	}
	
	/**
	 * An inner class, so execute can call back into the enclosing processor and the error can be
	 * carried back to makeProcessRequest.
	 */
	private final class ResumeData implements RequestTask {
		
		private final PrintWriter out;
		private final boolean stopOnFatalError;
		private Exception error;
		
		public ResumeData(PrintWriter out, boolean stopOnFatalError) {
			this.out = out;
			this.stopOnFatalError = stopOnFatalError;
		}
		
		@Override
		public final void execute(Context context) {
			// The default journal request is copied, so processing works on its own request rather
			// than on the context's.
			RecordLogProcessor.this.resumeProcess((JournalRequest_) context.getDefaultJournalRequest().copy(), this);
		}

		@Override
		public final void onError(Exception e) {
			
			// The error is stored before logging, so the caller sees it even if logging itself
			// fails.
			error = e;
			try {																				
				Debug.logSevere(e, "Failed to make a recursive request to continue record processing");
			} catch (Exception x) {
				e.printStackTrace();
			}
		}

		@Override
		public final String getId() {
			return "recordproc";
		}

	}	
}
