/*
 * Background task that brings the full-text data up to date through tsiDb.Meta.makeFtCurrent, with
 * the flag false.
 */
package tsi;

import java.io.IOException;

import tsi.sdk.JournalRequest_;

public final class BackgroundFtBuildTask extends AbstractRebuildTask {

	//============================================
	// public final functions
	//============================================
	
	@Override
	public final String getId() {
		return "tsidb-background-ft-build";
	}

	@Override
	protected final void runRebuild(JournalRequest_ jreq) throws IOException {
		tsiDb.Meta.makeFtCurrent(jreq, false);
	}
	
	/**
	 * Returning false lets the same instance be executed repeatedly.
	 */
	@Override protected final boolean runOnce() { return false; }
}
