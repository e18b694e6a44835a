package core.traction.sdk.iter;

import com.bralatix.sdk.LabelName;

import java.util.function.Predicate;

import tsi.sdk.TractionSecurityManager_;

/**
 * Predicate implementing the check for visibility to the current user of a given label name
 */
public final class LabelNameSeeFilter implements Predicate<LabelName> {
	// instance data
	private final TractionSecurityManager_ security;

	public LabelNameSeeFilter(TractionSecurityManager_ security) {
		this.security = security;
	}

	@Override
	public final boolean test(LabelName ln) {
		// Keeps only the label names the given security manager lets the current user see.
		return security.checkSeeLabelQ(ln);
	}
}
