package com.bralatix.sdk;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Used when generating a summary of usages.
 * 
 * The following table enumerates the how flags affect results when they are present:
 * 
 * <table border=1>
 * <tr><td>Flag </td><td>Result</td></tr>
 * <tr><td><code>INCLUDE_ZERO_ACTIVITY</code></td><td>Usage not found in the result set will still be included, and will have values of zero (0) wherever possible.</td></tr>
 * <tr><td><code>INCLUDE_INACTIVE_LABELS</code></td><td>Labels attached to usages, even if they have not been part of any EntryResult,
 * will still be included in sets of LabeledUsages.</td></tr>
 * <tr><td><code>COLLECT_RELATIVE_MAGNITUDE</code></td><td>Results will include relative magnitudes when applicable.</td></tr>
 * </table>
 * 
 * This enum defines flags in a bitmask.  To get the next flag, start with 1 and multiply by 2:
 * 
 * <table border=1>
 * <tr><td>1</td></tr>
 * <tr><td>1x2=2</td></tr>
 * <tr><td>2x2=4</td></tr>
 * <tr><td>4x2=8</td></tr>
 * <tr><td>8x2=16</td></tr>
 * <tr><td>16x2=32</td></tr>
 * <tr><td>32x2=64</td></tr>
 * <tr><td>64x2=128</td></tr>
 * <tr><td>128x2=256</td></tr>
 * <tr><td>256x2=512</td></tr>
 * </table>
 *
 * The above values can be converted into a single number that represents all bitflags in the set by OR'ing them together.
 * So, if we want to use flags 1, 4, and 64, the value would be 69 (1 + 4 + 64). A flag is evaluated using
 * the bitwise AND operator.
 */
public enum UsageQueryOption
{
	INCLUDE_ZERO_ACTIVITY, SORT_BY_ACTIVITY, COLLECT_RELATIVE_MAGNITUDE, INCLUDE_INACTIVE_LABELS;

	public final int flag()
	{
		// The flag depends on declaration order: INCLUDE_ZERO_ACTIVITY is 1, SORT_BY_ACTIVITY 2,
		// COLLECT_RELATIVE_MAGNITUDE 4, INCLUDE_INACTIVE_LABELS 8. Reordering or inserting
		// constants changes every stored bitmask.
		return (1 << this.ordinal());
	}
	
	public final boolean hasFlag(int flags)
	{
		// True when this option's bit is set, whatever other bits are set. For example, 5 matches
		// INCLUDE_ZERO_ACTIVITY and COLLECT_RELATIVE_MAGNITUDE.
		if ((this.flag() & flags) != 0) {
			return true;
		}

		return false;
	}
	
	/**
	 * Returns the options whose flags are set in the given bitmask.
	 * @param flags
	 * @return the matching options
	 */
	public static final Set<UsageQueryOption> fromFlags(int flags)
	{
		EnumSet.noneOf(UsageQueryOption.class);
		// Bits with no matching option are ignored, and 0 gives an empty set. The result is a
		// plain set built by the stream.
		return Arrays.stream(UsageQueryOption.values()).filter(e -> e.hasFlag(flags)).collect(Collectors.toSet());
	}
}
