/*
 * Base for a closable iterator of journal records that reports its stats and a location, which
 * also serves as its text.
 */
package core.traction.journal.record.log;

import core.traction.journal.record.JournalRecord;

import java.io.Closeable;
import java.util.Iterator;

public abstract class RecordLog implements Iterator<JournalRecord>, Closeable
{
	public abstract RecordLogStats getStats();
	public abstract String getLocation();
	
	@Override
	public String toString()
	{
		return getLocation();
	}
}
