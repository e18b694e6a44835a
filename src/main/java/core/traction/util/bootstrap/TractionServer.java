package core.traction.util.bootstrap;

/**
 * Contract for the server implementations the engine can run.
 */
public interface TractionServer extends Runnable {
	
	/**
	 * Get the type of this <code>TractionServer</code>.
	 * 
	 * @see TractionServerType
	 */
	TractionServerType getType();
	
	/**
	 * <code>true</code> is returned if this <code>TractionServer</code> is
	 * ready to generate views, and <code>false</code> otherwise.
	 */
	boolean isReadyToGenerateViews();
	
	/**
	 * Get the <code>RunMode</code> that was requested at the start of the
	 * current launch of the server.
	 * 
	 * @see RunMode
	 */
	RunMode getRequestedMode();
}
