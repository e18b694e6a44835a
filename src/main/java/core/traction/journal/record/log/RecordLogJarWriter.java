/*
 * Buffers journal records in memory, saves them as numbered XML batch files in an output
 * directory, then bundles those files and a stats file into one jar. setupOutputDirectory must run
 * first, because it reserves the stats file name and fixes the jar path. Each saved batch is
 * listed for jarring and reported to the tracker. jar writes the tracker's totals to the stats
 * file just before bundling, so the stats cover every batch saved before that call.
 */
package core.traction.journal.record.log;

import com.bralatix.sdk.util.FileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.Records;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public final class RecordLogJarWriter
{
	public interface BatchTracker
	{
		void onEndBatch(File batchFile, PrintWriter log);
		RecordLogStats getTotal();
	}
	
	private final String fileNamePrefix; 

	private File jarFile;
	private final List<JournalRecord> currentRecords = new ArrayList<>();
	/**
	 * Number the next saved batch file will use; it starts at 1, so it is always one more than the
	 * batches saved.
	 */
	private int currentBatch = 1;
	private final File xmlOutputDirectory;
	private final int recordsPerBatch;
	/**
	 * Every file that goes into the jar, with the stats file first once setup has run.
	 */
	private final ArrayList<File> xmlFiles = new ArrayList<>();
	private final BatchTracker tracker;
	/**
	 * Set by setLog and used only when writing stats, not by the log arguments passed to each
	 * call.
	 */
	private PrintWriter log;
	private File statsFile;
	
	public RecordLogJarWriter(File xmlOutputDirectory, String fileNamePrefix, int recordsPerBatch, BatchTracker tracker)
	{
		this.xmlOutputDirectory = xmlOutputDirectory;
		this.fileNamePrefix = fileNamePrefix;
		this.recordsPerBatch = recordsPerBatch;		
		this.tracker = tracker;
		
	}
	
	public void addRecord(JournalRecord rec, boolean okayToEndBatch, PrintWriter log) throws IOException
	{
		records(okayToEndBatch,log).add(rec);
	}
	public void setupOutputDirectory() throws IOException
	{
		if (xmlOutputDirectory.exists())
		{
			if (!xmlOutputDirectory.isDirectory())
				throw new IOException("The file " + xmlOutputDirectory + " already exists and is not a directory.");
		}
		else if (!xmlOutputDirectory.exists())
			xmlOutputDirectory.mkdirs();
		
		// Takes the first unused stats number, so a rerun into the same directory keeps earlier
		// stats files.
		statsFile = getNextStatsFile();
		xmlFiles.add(statsFile);
		
		jarFile = new File(xmlOutputDirectory, fileNamePrefix + "-xml.jar");
	}
	
	//Left-pad the number with zeros to 5 digits
	private static final String pad(int i)
	{
		StringBuilder sb = new StringBuilder();
		
		// Adds one zero for each digit short of five: for 7, j goes 7, 70, 700, 7000, giving
		// 00007.
		for (int j=i; j*10<100000; j*=10)
			sb.append('0');
		
		sb.append(i);
		
		return sb.toString();
	}
	
	private final List<JournalRecord> records(boolean okayToEndBatch, PrintWriter log) throws IOException
	{
		// The batch is closed before the new record is added, so with okayToEndBatch false it can
		// grow past recordsPerBatch.
		if (okayToEndBatch && currentRecords.size() >= recordsPerBatch)
			saveCurrentRecordBatch(log);
		
		return currentRecords;
	}
	
	public final void saveCurrentRecordBatchIfNecessary(PrintWriter log) throws IOException
	{
		if (currentRecords.size() >= recordsPerBatch)
			saveCurrentRecordBatch(log);
	}
	
	public final void saveCurrentRecordBatch(PrintWriter log) throws IOException
	{
		int size = currentRecords.size();
		
		// An empty batch writes nothing and does not advance the batch number.
		if (size == 0)
			return;
		
		File curFile = getNextFile();
		
		Records.xml.save(new Records(currentRecords), curFile, log);

		FileUtil.flush(log);
		
		xmlFiles.add(curFile);			
		
		currentBatch++;
		
		// Cleared before the callback, so the tracker sees an empty buffer and the next batch
		// number.
		currentRecords.clear();
		tracker.onEndBatch(curFile, log);
	}
	
	private File getNextFile()
	{
		return new File(xmlOutputDirectory, getFileName(fileNamePrefix, currentBatch));
	}

	private static final String getFileName(String fileNamePrefix, int n)
	{
		return fileNamePrefix + "-" + pad(n) + ".xml";
	}	

	private String getStatsFilePrefix()
	{
		return fileNamePrefix + "-stats";
	}
	
	public static final boolean isStatsFile(String fileName)
	{
		return fileName.indexOf("-stats-") != -1;
	}
	
	private File getNextStatsFile()
	{
		int n = 1;
	
		String statsPrefix = getStatsFilePrefix();
		
		File nextStatsFile = new File(xmlOutputDirectory, getFileName(statsPrefix, n));
		
		while (nextStatsFile.exists())
			nextStatsFile = new File(xmlOutputDirectory, getFileName(statsPrefix, ++n));
		
		return nextStatsFile;
	}
	
	public void jar(boolean deleteIntermediate) throws IOException
	{
		File[] fArray = new File[xmlFiles.size()];

		// fArray is sized first; writeStats only fills the already listed stats file, so the count
		// still matches.
		writeStats();
		
		Debug.records.println("Jarring xmlFiles: " + xmlFiles.size());

		
		FileUtil.jar(xmlFiles.toArray(fArray), jarFile);
		
		// Deletes the stats file too, since it is in the same array.
		if (deleteIntermediate)
			FileUtil.delete(fArray);
	}

	/**
	 * Counts saved batches, since numbering starts at 1.
	 */
	public int getFileCount()
	{
		return currentBatch - 1;
	}
	
	public int getCurrentBatchNumber()
	{
		return currentBatch;
	}

	public File getJarFile()
	{
		return jarFile;
	}
	
	public void setLog(PrintWriter log)
	{
		this.log = log;
	}

	public final String debugRecs()
	{
		StringBuilder sb = new StringBuilder();
		
		for (JournalRecord r : currentRecords)
		{
			sb.append('\n');
			sb.append(r);
		}

		return sb.toString();
	}
	
	public final JournalRecord lastRecordInBatch()
	{
		int sz = currentRecords.size();
		
		if (sz == 0)
			return null;
		
		return currentRecords.get(sz-1);
	}
	
	private void writeStats() throws IOException
	{
		try 
		{
			RecordLogStats.xml.save(tracker.getTotal(), statsFile,log);
		}
		catch (IOException e)
		{
			e.printStackTrace(log);
			// The trace goes to the stored log, and the failure still aborts jar.
			throw e;
		}
	}
}
