package tsi.file;

/**
 * An enumeration to designate the security policy for whether the raw contents 
 * of a file can be returned to a client. 
 * 
 *
 */
public enum RealFileServeAccessAllowedPolicy {
	/**
	 * Raw content access is always allowed. 
	 */
	ALWAYS, 
	/**
	 * Use the security policy of the context and object. 
	 */
	WITH_SECURITY_CHECK, 
	/**
	 * Raw content access is allowed only for server administrators. 
	 */
	FOR_SERVER_ADMINISTRATORS
}
