/*
 * Exposes three counts: total, active and inactive.
 */
package core.traction.journal.admin;

public interface AtomCounts {

	int getTotal();
	int getActive();
	int getInactive();

}
