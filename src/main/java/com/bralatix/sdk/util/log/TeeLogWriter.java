package com.bralatix.sdk.util.log;

import com.bralatix.sdk.util.IOUtil;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Writer that copies each write to every registered Writer and LogWriter, continuing past failures
 * and throwing only the last IOException at the end.
 */
public class TeeLogWriter extends Writer {
	
    private final String name;
	/**
	 * Copy-on-write sets let iteration run over a snapshot, and a writer added twice is kept once.
	 */
	protected final Set<Writer> writers = new CopyOnWriteArraySet<Writer>();
    protected final Set<LogWriter> logwriters = new CopyOnWriteArraySet<LogWriter>();
	
	public TeeLogWriter(String name) {
		// A null name is replaced by "---" so LogWriters always receive a non-null name.
		this.name = (name != null) ? name : "---";
	}

	public TeeLogWriter(Object lock, String name) {
		super(lock);

		this.name = (name != null) ? name : "---";
	}

	/**
	 * Counts plain Writers only; LogWriters are not included.
	 */
	public synchronized int size() {
		return((writers.size()));
	}
	
	public synchronized void add(LogWriter writer) {
		logwriters.add(writer);
	}
	
	/**
	* add a writer to the tee
	* 
	*/
	public synchronized void add(Writer writer) {
		writers.add(writer);
	}

	public synchronized void remove(LogWriter writer) {
		logwriters.remove(writer);
	}

	/**
	* remove a writer from the tee
	* 
	*/
	public synchronized void remove(Writer writer) {
		writers.remove(writer);
	}
	
	public synchronized void removeAll() {
		logwriters.clear();
		writers.clear();
	}
	
	/**
	 * write a message header, then any string
	 */
	public synchronized void write(char []cbuf, int off, int len) throws IOException {
		IOException lastXcp = null;
		
		//append header and printable token
		for (LogWriter logwriter : logwriters) {
			try {
				// LogWriters get the tee name along with the text; each one is flushed after every
				// write.
				logwriter.write(name, cbuf, off, len);
				logwriter.flush();
			} catch (IOException xcp) {
				lastXcp = xcp;
			}
		}
		for(Writer cur : writers) {
			try {
				cur.write(cbuf, off, len);
				cur.flush();
			} catch (IOException xcp) {
				lastXcp = xcp;
			}
		}
		
		if(lastXcp != null) {
			throw(lastXcp);
		}
	}

	/**
	* flush every writer in the tee, rethrowing the last failure
	*/
	public synchronized void flush() throws IOException {
		IOException lastXcp = null;
		for (LogWriter logwriter : logwriters) {
			try {
				logwriter.flush();
			} catch (IOException xcp) {
				lastXcp = xcp;
			}
		}
		for(Writer cur : writers) {
			try {
				cur.flush();
			} catch (IOException xcp) {
				lastXcp = xcp;
			}
		}
		
		if(lastXcp != null) {
			throw(lastXcp);
		}
	}

	/**
	* flush and close every writer in the tee, rethrowing the last failure
	*/
	public synchronized void close() throws IOException {
		IOException lastXcp = null;
		// Every writer is closed even after an earlier one fails; flush errors go through
		// IOUtil.flush and are not collected here.
		for (LogWriter cur : logwriters) {
			IOUtil.flush(cur);
			try {
				cur.close();
			} catch (IOException xcp) {
				lastXcp = xcp;
			}
		}
		for(Writer cur : writers) {
			IOUtil.flush(cur);
			// The shared standard stream wrappers are flushed but never closed, because closing
			// them would end process-wide output.
			if((cur != Debug.systemErrWrapper) && (cur != Debug.systemOutWrapper)) {

				//NOTE : we cannot close System.out or System.err
				try {
					cur.close();
				} catch (IOException xcp) {
					lastXcp = xcp;
				}
			}
		}
		
		if(lastXcp != null) {
			throw(lastXcp);
		}
	}
}
