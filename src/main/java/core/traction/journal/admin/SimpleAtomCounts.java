/*
 * Fixed pair of active and inactive counts, with the total computed on each call as their int sum.
 */
package core.traction.journal.admin;

public final class SimpleAtomCounts implements AtomCounts {

	private final int active;
	private final int inactive;

	public SimpleAtomCounts(int active, int inactive) {
		this.active = active;
		this.inactive = inactive;
	}

	@Override
	public final int getActive() {
		return active;
	}

	@Override
	public final int getInactive() {
		return inactive;
	}

	@Override
	public final int getTotal() {
		return active + inactive;
	}

}
