package tsi.util;

/**
 * A lock that lets any number of readers in at once but gives a writer exclusive access. Every
 * enter call must be matched by the exit call of the same kind.
 */
public abstract class ReaderWriterLock {

    /** The standard lock, built on the JDK's reentrant read/write lock. */
    public static final ReaderWriterLock createInstance() {
        return new JavaReaderWriterLock();
    }

    public abstract void enter_read();

    public abstract void exit_read();

    public abstract void enter_write();

    public abstract void exit_write();
}
