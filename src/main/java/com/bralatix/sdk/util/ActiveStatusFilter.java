package com.bralatix.sdk.util;

import com.bralatix.sdk.HasBasicProperties;
import com.bralatix.sdk.LabelName;
import com.bralatix.sdk.UsageQueryOption;
import com.bralatix.sdk.iter.FilteringProjectIterator;
import com.bralatix.sdk.iter.FilteringUserIterator;
import com.bralatix.sdk.iter.ProjectIterator;
import com.bralatix.sdk.iter.UserIterator;

import java.util.Set;
import java.util.function.Predicate;

/**
 * Methods related to implementing filtering for active status.
 *
 */
public enum ActiveStatusFilter implements Predicate<HasBasicProperties> {

	  /**
	   * A null required status means no filtering at all. The code values 1, -1 and 0 are the
	   * reverse of fromCode.
	   */
	  ACTIVE (Boolean.TRUE,  1),
	INACTIVE (Boolean.FALSE, -1),
	  EITHER (null,           0);

	/**
	 * @param code the code value
	 * @return the instance that maps to the provided code value
	 */
	public final static ActiveStatusFilter fromCode(final int code) {
		// Only the sign matters. For example, 7 maps to ACTIVE, -3 to INACTIVE and 0 to EITHER, so
		// any int is accepted.
		return code > 0? ACTIVE : code < 0? INACTIVE : EITHER;
	}

	/**
	 * @param includeInactive <code>true</code> if the resulting matcher should match active and inactive items
	 * @return the matching instance
	 */
	public final static ActiveStatusFilter get(final boolean includeInactive) {
		// With false, the result is always ACTIVE. This method never returns INACTIVE.
		return includeInactive? EITHER : ACTIVE;
	}

	/**
	 * @param options the set of usage_query_option values
	 * @return the matching instance
	 */
	public final static ActiveStatusFilter get(final Set<UsageQueryOption> options) {
		return get(options.contains(UsageQueryOption.INCLUDE_INACTIVE_LABELS));
	}

	private final Boolean filterRequiredStatus;
	private final int statusCode;

	ActiveStatusFilter(final Boolean filterRequiredStatus, final int statusCode) {
		this.filterRequiredStatus = filterRequiredStatus;
		this.statusCode = statusCode;
	}

	@Override
	public final boolean test(final HasBasicProperties object) {
		return this.matchesActiveStatus(object.isActive());
	}

	/**
	 * @param activeStatus the active status to check
	 * @return <code>true</code> if the provided status value is matched by this instance
	 */
	public final boolean matchesActiveStatus(final boolean activeStatus) {
		// EITHER accepts every status. The other two constants accept only their own status.
		if (this.filterRequiredStatus == null)
		{
			return true;
		}
		else if (activeStatus == this.filterRequiredStatus.booleanValue())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/** The 7.0 name of {@link #matchesActiveStatus(boolean)}. */
	public final boolean matches(final boolean activeStatus) {
		return this.matchesActiveStatus(activeStatus);
	}

	/**
	 * @return the return code value
	 */
	public final int getCode() {
		return this.statusCode;
	}

	/**
	 * @param iter the iterator to filter
	 * @return the filtered iterator
	 */
	public final UserIterator getFilteredIterator(final UserIterator iter) {
		// EITHER, or an iterator that is already empty, is returned as-is, so no wrapper is
		// created when filtering cannot change the result.
		if (this.filterRequiredStatus == null || !iter.hasNext())
		{
			return iter;
		}
		else
		{
			return new FilteringUserIterator(iter, this);
		}
	}

	/**
	 * @param iter the iterator to filter
	 * @return the filtered iterator
	 */
	public final ProjectIterator getFilteredIterator(final ProjectIterator iter) {
		if (this.filterRequiredStatus == null || !iter.hasNext())
		{
			return iter;
		}
		else
		{
			return new FilteringProjectIterator(iter, this);
		}
	}

	/**
	 * @param labelName the labelName object to be matched
	 * @return <code>true</code> if the provided labelName matches this filter
	 */
	public final boolean matchesLabelName(final LabelName labelName) {
		return this.matchesActiveStatus(labelName.isActive());
	}

	/**
	 * @return <code>true</code> if the desired set should include both active and inactive entries
	 */
	public final boolean includeInactive() {
		// This is false only for ACTIVE. Both INACTIVE and EITHER report true.
		return !(this.filterRequiredStatus != null && this.filterRequiredStatus);
	}
}
