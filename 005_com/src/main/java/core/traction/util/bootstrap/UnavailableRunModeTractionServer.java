/*
 * Stands in for a run mode that RunMode reports as unavailable. Running it clears the rebuild
 * property for the configured and requested rebuild types, then exits after a keypress.
 */
package core.traction.util.bootstrap;

import core.traction.Engine;

public final class UnavailableRunModeTractionServer extends AbstractTractionServer {

	private final TractionServerType unavailableType;

	public UnavailableRunModeTractionServer(final TractionServerType unavailableType) {
		this.unavailableType = unavailableType;
	}

	@Override
	public final void run() {
		ensureUsedOnce();
		// The test rebuild type is not in this check, so its property is not cleared.
		if (unavailableType == TractionServerType.INDICES_REBUILD_CONFIGURED || unavailableType == TractionServerType.INDICES_REBUILD_REQUESTED) {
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
		// Never serves views, because run only clean-up and exits.
		return false;
	}

}
