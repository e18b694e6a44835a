/*
 * Reads journal records from an XML file and serves them one by one as a forward-only record log.
 * createInstance checks that the path exists and is not a directory, then loads a Records object
 * through Records.xml and keeps only its iterator. The UTF-8 reader is closed before the instance
 * is built, so hasNext and next work only on what loading returned. Nothing stays open afterwards,
 * which is why close does nothing and the stats are always empty.
 */
package core.traction.journal.record.log;

import com.bralatix.sdk.TractionRuntimeException;
import com.bralatix.sdk.util.JavaFileUtil;
import com.bralatix.sdk.util.log.Debug;

import core.traction.journal.record.JournalRecord;
import core.traction.journal.record.Records;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

public final class RecordLogXmlReader extends RecordLog {

	private final File xmlFile;
	private final Iterator<JournalRecord> iter;
	
	private static final Iterator<JournalRecord> getRecordIterator(Reader xml) throws IOException {
		Records records = Records.xml.load(xml, Debug.log);
		// A failed load comes back as null; createInstance turns that into a
		// TractionRuntimeException.
		if ( records == null ) return null;
		return records.iterator();
	}
	
	public static final RecordLogXmlReader createInstance(File xmlFile) {
		if ( !xmlFile.exists() ) {
			throw new RuntimeException("The file '" + xmlFile.getPath() + "' does not exist!");
		}
		if ( xmlFile.isDirectory() ) {
			throw new RuntimeException("The file '" + xmlFile.getPath() + "' is a directory!");
		}
		
		Iterator<JournalRecord> iter;
		// Try-with-resources closes the reader once loading returns, whether it succeeds or fails.
		try ( Reader xml = JavaFileUtil.getBufferedUtf8Reader(xmlFile) ) {
			iter = getRecordIterator(xml);
		} catch ( IOException e ) {
			Debug.logError(e, "Unexpected problem reading xml file " + xmlFile.getPath());
			throw new TractionRuntimeException(e);
		}

		if ( iter == null ) {
			throw new TractionRuntimeException("There was a problem deserializing the Records in the file " + xmlFile + ".");
		}
		
		return new RecordLogXmlReader(xmlFile, iter);
	}
	
	private RecordLogXmlReader(File xmlFile, Iterator<JournalRecord> iter) {
		this.xmlFile = xmlFile;
		this.iter = iter;
	}

	@Override
	public final RecordLogStats getStats() {
		return RecordLogStats.emptyInstance();
	}

	@Override
	public final String getLocation() {
		return xmlFile.getPath();
	}

	@Override
	public final void close() {}

	@Override
	public final boolean hasNext() {
		return iter.hasNext();
	}

	@Override
	public final JournalRecord next() {
		return iter.next();
	}
	
}
