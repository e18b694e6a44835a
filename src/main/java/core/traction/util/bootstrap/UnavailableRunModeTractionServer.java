/*
 * Stands in for a server whose RunMode is unavailable: it never generates views, and running it
 * clears a real rebuild setting when relevant, then exits after a keypress.
 */
package core.traction.util.bootstrap;

import core.traction.Engine;

public final class UnavailableRunModeTractionServer extends AbstractTractionServer {
	
	private final TractionServerType unavailableType;
	
	public UnavailableRunModeTractionServer(final RunMode requestedMode) {
		super(requestedMode);
		this.unavailableType = requestedMode.type();
	}
	
	@Override
	protected final void runImpl() {
		// Only the two real rebuild types clear the stored rebuild property, so the next startup
		// does not retry the same rebuild; the test rebuild type leaves it untouched.
		if (unavailableType == TractionServerType.INDICES_REBUILD_CONFIGURED
				|| unavailableType == TractionServerType.INDICES_REBUILD_REQUESTED) {
			RebuildIndicesTractionServer.clearRebuildProperty();
		}
		Engine.shutdown.exitTractionAfterKeypress();
	}
	
	@Override
	public final TractionServerType getType() {
		return unavailableType;
	}
	
	@Override
	public final boolean isReadyToGenerateViews() {
		return false;
	}
}
