package core.traction.util.bootstrap;

/**
 * A startup mode of the server; run() carries out that mode.
 */
public interface TractionServer extends Runnable {

	/**
	 * @return the {@link TractionServerType} of this {@link TractionServer}.
	 */
	public TractionServerType getType();

	/**
	 * @return true if this server is ready to generate views, false otherwise.
	 */
	public boolean isReadyToGenerateViews();

}
