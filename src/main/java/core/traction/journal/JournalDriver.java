/*
 * Driver resource whose close() is narrowed to throw no checked exception.
 */
package core.traction.journal;

public interface JournalDriver extends AutoCloseable
{
    @Override
    public void close();
}
