package com.bralatix.ringi;

import com.bralatix.sdk.Entry;

import java.util.Objects;

/**
 * The request and summary state from it's relationships
 */
public final class RequestDetails {
	/** Returns an instance for when there is no request */
	public static final RequestDetails getMissingInstance() {
		// The status of a missing request is always UNDEFINED.
		return new RequestDetails(null, RequestStatus.UNDEFINED);
	}
	
	/** Returns an instance for when there is a request */
	public static final RequestDetails createInstance(Entry requestEntry, RequestStatus status) {
		return new RequestDetails(requestEntry, status);
	}
	
	private final Entry requestEntry;
	private final RequestStatus status;
	
	private RequestDetails(Entry requestEntry, RequestStatus status) {
		this.requestEntry = requestEntry;
		this.status = status;
	}

	/**
	 * Equality and hash use only the entry, so two instances with the same entry but different
	 * statuses are equal.
	 */
	@Override
	public final boolean equals(Object other) {
		if (!(other instanceof RequestDetails)) {
			return false;
		}
		else {
			RequestDetails otherDetails = (RequestDetails) other;
			if (Objects.equals(requestEntry, otherDetails.requestEntry)) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	@Override
	public final int hashCode() {
		return Objects.hash(requestEntry);
	}

	@Override
	public final String toString() {
		return getClass().getSimpleName() + " for " + requestEntry;
	}

	/** The request entry if there is one */
	public final Entry getEntry() {
		return requestEntry;
	}

	/** Did this article have a request? */
	public final boolean exists() {
		// Only a missing instance has a null entry.
		if (requestEntry == null) {
			return false;
		}
		else {
			return true;
		}
	}

	/** The current status */
	public final RequestStatus getStatus() {
		return status;
	}
	
	/** Has this request been cancelled? */
	public final boolean isCancelled() {
		// Statuses without a cancelled variant, such as WAITING, always give false here.
		switch (status) {
			case CANCELLED:
			case APPROVED_CANCELLED:
			case REJECTED_CANCELLED:
				return true;
			default:
				return false;
		}
	}
	
	/** Has this request been approved, whether or not it was cancelled? */
	public final boolean isApproved() {
		switch (status) {
			case APPROVED_CANCELLED:
			case APPROVED:
				return true;
			default:
				return false;
		}
	}
	
	/** Has this request been rejected, whether or not it was cancelled? */
	public final boolean isRejected() {
		switch (status) {
			case REJECTED_CANCELLED:
			case REJECTED:
				return true;
			default:
				return false;
		}
	}
}
