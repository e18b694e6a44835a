package tsi.sdk.sdl.tag;

import com.bralatix.sdk.Configuration;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.lang.WaitFor;

/**
 * Waits for PM DB (tasks) import to finish.
 * @see PMDBTasksImportLock
 */
public final class PMDBTasksImportWait extends WaitFor {

	public PMDBTasksImportWait(Configuration config) {
		super(config);
	}

	@Override
	protected final void await(Scope scope) {
		// Blocks until an import in progress ends and ignores interrupts.
		PMDBTasksImportLock.waitForImportUninterruptible();
	}
}
