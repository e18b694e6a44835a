package tsi.util;

/**
 * Use this when a writer may become starved.
 * It will allow all readers and writers blocked when no writers are active in
 * arbitrary order when a writer exits
 * critical read or write region.
 * 
 */
public final class TSIReaderWriterLock extends ReaderWriterLock
{
	public final static int BYTESIZE = 16;

	private int activeReaders_ = 0;
	private int activeWriters_ = 0;
	private int blockedReaders_ = 0;
	private int blockedWriters_ = 0;

	@Override
	public final synchronized void enter_read()
	{
		blockedReaders_++;
		boolean interrupted = false;
		// Readers also wait while any writer is blocked, so a queued writer gets in ahead of new
		// readers.
		while (!allow_reader())
		{
			try
			{
				wait();
			}
			catch (final InterruptedException e)
			{
				interrupted = true;
			}
		}
		blockedReaders_--;
		activeReaders_++;
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	@Override
	public final synchronized void exit_read()
	{
		activeReaders_--;

		// Every waiter is woken and rechecks its condition, so the order in which blocked threads
		// proceed is arbitrary.
		if (blockedReaders_ > 0 || blockedWriters_ > 0)
			notifyAll();
	}

	@Override
	public final synchronized void enter_write()
	{
		blockedWriters_++;
		boolean interrupted = false;
		while (!allow_writer())
		{
			try
			{
				wait();
			}
			catch (final InterruptedException e)
			{
				interrupted = true;
			}
		}
		blockedWriters_--;
		activeWriters_++;
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	@Override
	public final synchronized void exit_write()
	{
		activeWriters_--;

		if (blockedReaders_ > 0 || blockedWriters_ > 0)
			notifyAll();
	}

	private final boolean allow_reader()
	{
		return blockedWriters_ == 0 && activeWriters_ == 0;
	}

	/**
	 * Writers need no active readers or writers. Blocked readers do not hold them back.
	 */
	private final boolean allow_writer()
	{
		return activeReaders_ == 0 && activeWriters_ == 0;
	}
}
