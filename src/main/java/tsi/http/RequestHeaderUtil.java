/*
 * Evaluates the date-based conditional request headers against a resource's last-modified time. An
 * absent or unparsable header date becomes -1 and then null, and it is compared with the
 * last-modified time after that time is cut to whole seconds. Each condition method maps the
 * resulting HeaderDateComparisonResult to a ConditionTestResult, and callers test its succeeded
 * and failed flags. If-Modified-Since is checked only for HEAD and GET, while the other two
 * headers are checked for any method.
 */
package tsi.http;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public final class RequestHeaderUtil {
	public static enum HeaderDateComparisonResult {
		BEFORE, AFTER, SAME, NOT_PRESENT_OR_INVALID;
	}
	
	/**
	 * INAPPLICABLE and PARAMETER_NOT_PRESENT_OR_INVALID are neither succeeded nor failed, so a
	 * caller that checks only failed() goes on as if no condition had been sent.
	 */
	public static enum ConditionTestResult {
		SUCCESS(true, false), FAILURE(false, true), INAPPLICABLE(false, false), PARAMETER_NOT_PRESENT_OR_INVALID(false, false);
		
		private final boolean succeeded;
		private final boolean failed;
		
		private ConditionTestResult(boolean succeeded, boolean failed) {
			this.succeeded = succeeded;
			this.failed = failed;
		}
		
		public final boolean succeeded() {
			return this.succeeded;
		}
		
		public final boolean failed() {
			return this.failed;
		}
		
	}
	
	public static final long getDateHeaderRaw(HttpServletRequest req, String name) {
		try {
			return req.getDateHeader(name);
		}
		catch (IllegalArgumentException e) {
		/* Note: an unparsable date header is reported by an IllegalArgumentException.
		 * Given the expected date value is typically not -1 (as it is in milliseconds since 1/1/1970, 12:00 AM GMT),
		 * we use -1 to denote an invalid or absent header
		 */
			return -1;
		}
	}
	
	/**
	 * Any negative raw value, not only the -1 marker, becomes null, so a header date before 1970
	 * counts as absent.
	 */
	public static final Date getDateHeaderAsDate(HttpServletRequest req, String name) {
		long raw = getDateHeaderRaw(req, name);
		if (raw < 0) return null;
		else
			return new Date(raw);
	}
	
	/**
	 * otherDate must not be null, because Date.compareTo dereferences it. SAME needs millisecond
	 * equality, so otherDate should already be cut to whole seconds.
	 */
	public static final HeaderDateComparisonResult compareHeaderDateWithDate(HttpServletRequest req, String headerName, Date otherDate) {
		Date headerDate = getDateHeaderAsDate(req, headerName);
		if (headerDate == null) return HeaderDateComparisonResult.NOT_PRESENT_OR_INVALID;
		else {
			int comp = headerDate.compareTo(otherDate);
			if (comp < 0) return HeaderDateComparisonResult.BEFORE;
			else if (comp > 0) return HeaderDateComparisonResult.AFTER;
			else return HeaderDateComparisonResult.SAME;
		}
	}
	
	/**
	 * Header dates carry whole seconds, so the milliseconds are dropped. For example,
	 * 1700000000123 becomes 1700000000000, which compares SAME with a header naming that second
	 * instead of BEFORE.
	 */
	public static final Date getDateForComparisonWithHeader(long time) {
		return new Date(time - time % 1000);
	}
	
	public static final String getMethodName(HttpServletRequest req) {
		return ObjectUtils.getIfNull(req.getMethod(), "");
	}
	
	public static final boolean isHead(HttpServletRequest req) {
		return getMethodName(req).equalsIgnoreCase("head");
	}
	
	public static final boolean isGet(HttpServletRequest req) {
		return getMethodName(req).equalsIgnoreCase("get");
	}
	
	public static final boolean isHeadOrGet(HttpServletRequest req) {
		return isHeadOrGet(getMethodName(req));
	}
	
	/**
	 * The name is lower-cased first, so "Get" and "HEAD" both match. The null case handles a null
	 * name, which StringUtils.lowerCase returns unchanged.
	 */
	public static final boolean isHeadOrGet(String methodName) {
		return switch(StringUtils.lowerCase(methodName)) {
			case "head" -> true;
			case "get" -> true;
			case null, default -> false;
		};
	}
	
	/**
	 * A header earlier than the last modification means the resource changed since then, which
	 * gives SUCCESS. An equal or later header gives FAILURE. For example, a header of 10:00:00
	 * against a modification at 10:05:00 gives BEFORE, so SUCCESS.
	 */
	public static final ConditionTestResult getIfModifiedSinceCondition(HttpServletRequest req, long lastModDateRaw) {
		if (!isHeadOrGet(req)) return ConditionTestResult.INAPPLICABLE;
		else {
			return switch(getIfModifiedSinceConditionImpl(req, lastModDateRaw)) {
				case BEFORE -> ConditionTestResult.SUCCESS;
				case AFTER -> ConditionTestResult.FAILURE;
				case SAME -> ConditionTestResult.FAILURE;
				case NOT_PRESENT_OR_INVALID -> ConditionTestResult.PARAMETER_NOT_PRESENT_OR_INVALID;
			};
		}
	}
	
	private static final HeaderDateComparisonResult getIfModifiedSinceConditionImpl(HttpServletRequest req, long lastModDateRaw) {
		return compareHeaderDateWithDate(req, "If-Modified-Since", getDateForComparisonWithHeader(lastModDateRaw));
	}
	
	/**
	 * This is the inverse of If-Modified-Since: the condition holds when the resource was last
	 * modified at or before the header date, and no method check is made.
	 */
	public static final ConditionTestResult getIfUnmodifiedSinceCondition(HttpServletRequest req, long lastModDateRaw) {
		return switch(compareHeaderDateWithDate(req, "If-Unmodified-Since", getDateForComparisonWithHeader(lastModDateRaw))) {
			case BEFORE -> ConditionTestResult.FAILURE;
			case AFTER -> ConditionTestResult.SUCCESS;
			case SAME -> ConditionTestResult.SUCCESS;
			default -> ConditionTestResult.PARAMETER_NOT_PRESENT_OR_INVALID;
		};
	}
	
	/**
	 * Only an exact match to the second succeeds. A non-date If-Range value cannot be parsed, so
	 * it gives PARAMETER_NOT_PRESENT_OR_INVALID rather than FAILURE.
	 */
	public static final ConditionTestResult getIfRangeCondition(HttpServletRequest req, long lastModDateRaw) {
		return switch(getIfRangeConditionImpl(req, lastModDateRaw)) {
			case BEFORE -> ConditionTestResult.FAILURE;
			case AFTER -> ConditionTestResult.FAILURE;
			case SAME -> ConditionTestResult.SUCCESS;
			case NOT_PRESENT_OR_INVALID -> ConditionTestResult.PARAMETER_NOT_PRESENT_OR_INVALID;
		};
	}
	
	private static final HeaderDateComparisonResult getIfRangeConditionImpl(HttpServletRequest req, long lastModDateRaw) {
		return compareHeaderDateWithDate(req, "If-Range", getDateForComparisonWithHeader(lastModDateRaw));
	}
}
