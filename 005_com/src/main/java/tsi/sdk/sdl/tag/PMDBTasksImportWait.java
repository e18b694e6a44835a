package tsi.sdk.sdl.tag;

import com.bralatix.sdk.sdl.Scope;
import com.bralatix.sdk.sdl.tag.WaitFor;

/**
 * Waits for PM DB (tasks) import to finish.
 * @see PMDBTasksImportLock
 */
public final class PMDBTasksImportWait extends WaitFor {

	@Override
	protected final void await(Scope scope) {
		// Blocks until an import in progress ends and ignores interrupts.
		PMDBTasksImportLock.waitForImportUninterruptible();
	}
}
