package core.traction.sdk.event;

import core.traction.journal.atom.User_;

import java.util.List;
import java.util.Objects;

/**
 * A {@link NotifyConfirmationCheck} that consolidates checks from a list 
 * of other checks. If set to 'and' then <code>true</code> is returned 
 * if and only if all checks pass. If set to 'or' then <code>false</code>
 * is returned if and only if all checks fail. 
 */
public class MultiNotifyConfirmationCheck implements NotifyConfirmationCheck {
	
	/**
	 * The list of confirmation checks
	 */
	private final List<? extends NotifyConfirmationCheck> checks;
	
	/**
	 * Whether or not this is "any" (i.e., 'or') vs. 'and'
	 */
	private final boolean any;
	
	/**
	 * Constructs a new confirmation check that consolidates the given list of checks
	 * @param checks The list of event confirmation checks
	 * @param any <code>true</code> to create a confirmation check where <code>true</code> 
	 * is returned if any of the given checks pass, <code>false</code> to create an 
	 * "and" confirmation meaning that <code>true</code> is returned only if all of 
	 * the given checks pass. 
	 */
	public MultiNotifyConfirmationCheck(
			List<? extends NotifyConfirmationCheck> checks, 
			boolean any) {
		
		// The list is stored without copying, so later changes to it change the outcome of this
		// check.
		Objects.requireNonNull(checks, "checks list");
		this.checks = checks;
		this.any = any;
	}
	
	/*
	 * (non-Javadoc)
	 * @see core.traction.sdk.event.NotifyConfirmationCheck#shouldFireForUser(core.traction.journal.atom.User_)
	 */
	@Override
	public final boolean shouldFireForUser(User_ user) {
		// Stops at the first deciding result: a pass in "any" mode or a fail in "all" mode. Later
		// checks are not evaluated.
		for (final NotifyConfirmationCheck check : checks) {
			if (check.shouldFireForUser(user)) {
				if (any) {
					return true;
				}
			} else if (!any) {
				return false;
			}
		}
		// With an empty list, "any" returns false and "all" returns true. Example: all of [pass,
		// pass] gives true, any of [fail, fail] gives false.
		return !any;
	}
}
