package com.bralatix.sdk.util.log;

import com.bralatix.sdk.util.FileUtil;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** TeeWriter routes all output to a list of other writers
 *
 */
public class TeeWriter extends java.io.Writer implements Serializable {

    private static final long serialVersionUID = 5591576888324687229L;

    /** name of this writer */
    private final String name;

    /** list of plain Writers, hit after the LogWriters */
    protected final Set<Writer> writers = new CopyOnWriteArraySet<Writer>();

    /** list of other LogWriters we may talk to first */
    protected final Set<LogWriter> logwriters = new CopyOnWriteArraySet<LogWriter>();

    /**
     * Create a TeeWriter with the specified name
     * @param name
     */
    public TeeWriter(final String name) {
        // A null name becomes "---", so LogWriters are always handed a non-null name.
        this.name = name != null ? name : "---";
    }

    /**
     * Create a TeeWriter with the specified name
     * @param object
     * @param name
     */
    public TeeWriter(final Object object, final String name) {
        super(object);
        this.name = name != null ? name : "---";
    }

    /**
     * Returns the number of additional writers
     * @return
     */
    public synchronized int size() {
        // Counts only plain Writers; LogWriters are not included.
        return writers.size();
    }

    /**
     * add a LogWriter to our list
     * @param writer LogWriter to add
     */
    public synchronized void add(LogWriter writer) {
        logwriters.add(writer);
    }

    /**
     * add a Writer
     * @param writer Writer to add
     */
    public synchronized void add(Writer writer) {
        // Backed by a set, so adding the same writer twice keeps one entry and it receives each
        // write once.
        writers.add(writer);
    }

    /** remove a LogWriter from our list
     * @param writer LogWriter to remove
     */
    public synchronized void remove(LogWriter writer) {
        logwriters.remove(writer);
    }

    /** remove a Writer from our list
     * @param writer Writer to remove
     */
    public synchronized void remove(Writer writer) {
        writers.remove(writer);
    }

    /**
     * remove all LogWriters and Writers from our list
     */
    public synchronized void removeAll() {
        logwriters.clear();
        writers.clear();
    }

    /**
     * write to our Tee
     * @param cbuf buffer to write from
     * @param off offset into our buffer
     * @param len number of characters to write
     */
    @Override
    public synchronized void write(char[] cbuf, int off, int len)
            throws IOException {
        // Every target gets the write even if an earlier one fails. Only the last IOException is
        // rethrown; earlier ones are dropped.
        IOException lastXcp = null;

        // LogWriters are written before plain Writers and receive this tee's name with each chunk.
        for (LogWriter logwriter : logwriters) {
            try {
                logwriter.write(name, cbuf, off, len);
                // Each target is flushed after every write, so output appears without waiting for
                // an explicit flush.
                logwriter.flush();
            } catch(IOException xcp) {
                lastXcp = xcp;
            }
        }

        for (Writer cur : writers) {
            try {
                cur.write(cbuf, off, len);
                cur.flush();
            } catch(IOException xcp) {
                lastXcp = xcp;
            }
        }

        if( lastXcp != null ) {
            throw lastXcp;
        }
    }

    /** flush via all our writers
     */
    @Override
    public synchronized void flush() throws IOException {
        // Same error policy as write: flush all targets, then rethrow only the last failure.
        IOException lastXcp = null;

        for (LogWriter logwriter : logwriters) {
            try {
                logwriter.flush();
            } catch(IOException xcp) {
                lastXcp = xcp;
            } 
        }

        for (Writer cur : writers) {
            try {
                cur.flush();
            } catch(IOException xcp) {
                lastXcp = xcp;
            } 
        }
        if (lastXcp != null) {
            throw lastXcp;
        }
    }

    @Override
    /** Flush our list of writers, and close all of them except system out and err
     */
    public synchronized void close() throws IOException {
        IOException lastXcp = null;

        // Closing empties nothing; the writers stay registered after close().
        for (LogWriter cur : logwriters) {
            // flush before closing
            FileUtil.flush(cur);

            try {
                cur.close();
            } catch(IOException xcp) {
                lastXcp = xcp;
            }
        }

        for (Writer cur : writers) {
            // flush before closing
            FileUtil.flush(cur);

            // we don't close System.err and System.out
            if( cur != Debug.systemErrWrapper && cur != Debug.systemOutWrapper ) {
                try {
                    cur.close();
                } catch(IOException xcp) {
                    lastXcp = xcp;
                }
            }
        }

        // The last close failure is thrown only after every target has been handled.
        if( lastXcp != null ) {
            throw lastXcp;
        }
    }

}
