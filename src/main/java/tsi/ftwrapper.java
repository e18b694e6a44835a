package tsi;

import java.io.IOException;

import tsi.sdk.JournalRequest_;

/**
 * A full-text index as tsiDb holds it (tsiDb.Ftsearch): the disk-based ftsearch engine, or
 * ftNull when the full-text tables are disabled.
 */
public interface ftwrapper
{
  /** A name for the index implementation, shown in status output. */
  public String name();

  /** Indexes the words of the given entry. */
  public void add(JournalRequest_ jreq, entry msg) throws IOException;

  /** Removes the words of the given entry from the index. */
  public void remove(JournalRequest_ jreq, entry msg) throws IOException;

  /** Writes pending changes to the index files. */
  public void flush(boolean append) throws IOException;

  /** Drops every word from the index. */
  public void clear();

  /** Returns once no index work is running. */
  public void waitForIdle();

  /** The disk-based engine behind this wrapper, or null if there is none. */
  public ftsearch getFtsearch();
}
