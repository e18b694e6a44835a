/*
 * Holds fixed identifier strings for the global and server projects as public constants.
 */
package core.traction.db.jpa;

/* These values SHOULD be HARD-CODED. */
public class JpaReservedId {

	public static final String GLOBAL_PROJECT_ID = "2c90fb9e-6c79-4279-9f6d-22e31cdb2257";
	public static final String SERVER_PROJECT_ID = "4bee71d3-16e7-4088-8089-5330828f3f7e";

}
