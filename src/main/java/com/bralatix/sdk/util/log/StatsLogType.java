/*
 * Singleton log type named "stats". Its options come from the server settings, and its output goes
 * to the shared stats writer in Debug.
 */
package com.bralatix.sdk.util.log;

public final class StatsLogType extends BuiltInLogType<StatsLogOptions> {
	
	private static final StatsLogType instance = new StatsLogType();
	public static final StatsLogType getInstance() {
		return(instance);
	}

	private StatsLogType() {
		super("stats");
	}
	
	/**
	 * The body is empty, so the enabled flag passed in is not stored or forwarded anywhere.
	 */
	@Override
	public final void setEnabled(boolean enabled) {
	}
	
	@Override
	public final StatsLogOptions getOptions() {
		return(serverSettings().getStatsLogOptions());
	}

	@Override
	protected final StatsLogOptions createEmptyOptions() {
		return(new StatsLogOptions());
	}

	@Override
	protected final LogWriter getLogWriter() {
		return(Debug.statsWriter);
	}
	
}
