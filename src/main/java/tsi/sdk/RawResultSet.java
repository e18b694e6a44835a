package tsi.sdk;

import com.google.common.collect.Sets;

import core.traction.sdk.util.FqidPredicate;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * A set of result fqids with a debug description, supporting set operations
 * and use as an {@link FqidPredicate}.
 */
public final class RawResultSet
{

	/**
	 * The result fqids.
	 */
	public final Set<Long> results;

	private final String reqDebugStr;

	private FqidPredicate fqidPredicate;

	/**
	 * Constructs a wrapper around a result set.
	 * 
	 * @param results
	 *            a result set
	 * @param reqDebugStr
	 *            a description used by the predicate's toString
	 */
	public RawResultSet(Set<Long> results, String reqDebugStr)
	{
		// A null description falls back to "search results containment". A null set is rejected.
		this.results = Objects.requireNonNull(results, "result set");
		this.reqDebugStr = StringUtils.defaultString(reqDebugStr,
				"search results containment");
		// fqidPredicate null until needed
	}

	/**
	 * Predicate for enquiring whether this set is empty.
	 * 
	 * @return true if this set is empty
	 */
	public final boolean isEmpty()
	{
		return results.isEmpty();
	}

	/**
	 * Forms a union of this result set with another.
	 * 
	 * @param otherResults
	 *            a result set to join with this one
	 * @return an object representing a union with the other result set
	 */
	public final RawResultSet getUnionWith(RawResultSet otherResults)
	{
		// The Guava Sets results are live views of both operand sets, not copies. Later changes to
		// either operand show through here.
		return new RawResultSet(Sets.union(this.results, otherResults.results),
				"(" + reqDebugStr + " \u222A "
						+ otherResults.reqDebugStr + ")");
	}

	/**
	 * Forms the intersection of this result set with another.
	 * 
	 * @param otherResults
	 *            a result set to meet with this one
	 * @return an object representing the intersection with the other result set
	 */
	public final RawResultSet getIntersectionWith(RawResultSet otherResults)
	{
		return new RawResultSet(
				Sets.intersection(this.results, otherResults.results), "("
						+ reqDebugStr + " \u2229 " + otherResults.reqDebugStr
						+ ")");
	}

	/**
	 * Forms the difference of this result set with another.
	 * 
	 * @param otherResults
	 *            a result set to subtract from this one
	 * @return an object representing the difference from the other result set
	 */
	public final RawResultSet getDifferenceFrom(RawResultSet otherResults)
	{
		return new RawResultSet(
				Sets.difference(this.results, otherResults.results), "("
						+ reqDebugStr + " \u2212 " + otherResults.reqDebugStr
						+ ")");
	}

	/**
	 * Produces an object that implements the {@link FqidPredicate} via an
	 * inclusion test of its internal result set.
	 * 
	 * @return an object that works as a "lazy" FqidPredicate
	 */
	public final FqidPredicate asFqidPredicate()
	{
		// The predicate is created lazily and reused. This is not synchronized, so concurrent
		// first calls may each build one; all of them behave the same.
		if (fqidPredicate == null)
		{
			fqidPredicate = new LocalFqidPredicate();
		}

		return fqidPredicate;
	}

	private final class LocalFqidPredicate extends FqidPredicate
	{
		@Override
		public final boolean test(long fqid)
		{
			// The check runs against the live results set, so it reflects any later changes to
			// that set.
			return results.contains(fqid);
		}

		@Override
		public final String toString()
		{
			return reqDebugStr;
		}
	}

}
