/*
 * Evaluates HTTP conditional request headers (If-Modified-Since, If-Unmodified-Since, If-Range)
 * against a resource's last-modified time in epoch milliseconds. Each check reads the header as a
 * date through getDateHeaderRaw and truncates the resource time to whole seconds. It then compares
 * the two with compareHeaderDateWithDate and maps the comparison to a ConditionTestResult. The
 * method-name helpers limit only the If-Modified-Since check to HEAD and GET.
 */
package tsi.http;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public final class RequestHeaderUtil {
	
	public static enum HeaderDateComparisonResult
	{
		BEFORE,
		AFTER,
		SAME,
		NOT_PRESENT_OR_INVALID;
	}
	
	/**
	 * Both flags are false for INAPPLICABLE and PARAMETER_NOT_PRESENT_OR_INVALID. Callers that
	 * test failed() therefore treat those results like success, and callers that test succeeded()
	 * treat them like failure.
	 */
	public static enum ConditionTestResult
	{
		SUCCESS(true, false),
		FAILURE(false, true),
		INAPPLICABLE(false, false),
		PARAMETER_NOT_PRESENT_OR_INVALID(false, false);
		
		private final boolean succeeded;
		private final boolean failed;
		
		ConditionTestResult(final boolean _succeeded, final boolean _failed)
		{
			this.succeeded = _succeeded;
			this.failed = _failed;
		}
		
		public final boolean succeeded()
		{
			return this.succeeded;
		}
		
		public final boolean failed()
		{
			return this.failed;
		}
	}
	
	/**
	 * HttpServletRequest.getDateHeader returns -1 when the header is absent and throws
	 * IllegalArgumentException when the value can't be read as a date. Both cases yield -1 here,
	 * which getDateHeaderAsDate turns into null.
	 */
	public static final long getDateHeaderRaw(final HttpServletRequest req, final String name)
	{
		try {
		return req.getDateHeader(name); } catch (final IllegalArgumentException e)
		{
			return -1L;	
		}
	}
	public static final Date getDateHeaderAsDate(final HttpServletRequest req,
	  final String name)
	{
		final long raw = getDateHeaderRaw(req, name);
		if (raw < 0L) return null; 
		return new Date(raw);
	}
	
	public static final HeaderDateComparisonResult compareHeaderDateWithDate(
	  final HttpServletRequest req, final String headerName, final Date otherDate)
	{
		final Date headerDate = getDateHeaderAsDate(req, headerName);
		if (headerDate == null) return HeaderDateComparisonResult.NOT_PRESENT_OR_INVALID;
		final int comp = headerDate.compareTo(otherDate);
		if (comp < 0) return HeaderDateComparisonResult.BEFORE;
		if (comp > 0) return HeaderDateComparisonResult.AFTER;
		return HeaderDateComparisonResult.SAME;
	}
	
	/**
	 * Drops the milliseconds because header dates carry whole seconds only. For example, 12345
	 * becomes 12000, so a header naming the resource's own second compares SAME rather than
	 * BEFORE.
	 */
	public static final Date getDateForComparisonWithHeader(final long time)
	{
		return new Date(time - (time % 1000L));
	}
	
	public static final String getMethodName(final HttpServletRequest req)
	{
		// A null method becomes "" so the equalsIgnoreCase checks below return false instead of
		// throwing.
		return ObjectUtils.defaultIfNull(req.getMethod(), "");   
	}
	
	public static final boolean isHead(final HttpServletRequest req)
	{
		return getMethodName(req).equalsIgnoreCase("head");
	}
	
	public static final boolean isGet(final HttpServletRequest req)
	{
		return getMethodName(req).equalsIgnoreCase("get");
	}
	
	public static final boolean isHeadOrGet(final HttpServletRequest req)
	{
		return isHeadOrGet(getMethodName(req));
	}
	
	/**True for HEAD or GET, case-insensitively; false for any other method or null.
	 */
	public static final boolean isHeadOrGet(final String methodName)
	{
		// The case null label is required because a switch on a null String otherwise throws
		// NullPointerException.
		return switch(StringUtils.lowerCase(methodName)) {
			case "head", "get" -> true;
			case null, default -> false;
		};
	}
	
	public static final ConditionTestResult getIfModifiedSinceCondition(
	  final HttpServletRequest req, final long lastModDateRaw)
	{
		if (!isHeadOrGet(req)) {return ConditionTestResult.INAPPLICABLE;}
		// A header date earlier than the resource time means the resource changed since then,
		// giving SUCCESS. An equal or later date means it did not change, giving FAILURE.
		return switch (getIfModifiedSinceConditionImpl(req, lastModDateRaw)) {
			case BEFORE -> ConditionTestResult.SUCCESS;
			case AFTER -> ConditionTestResult.FAILURE;
			case SAME -> ConditionTestResult.FAILURE;
			case NOT_PRESENT_OR_INVALID -> ConditionTestResult.PARAMETER_NOT_PRESENT_OR_INVALID;
		};
	}
	
	
	private static final HeaderDateComparisonResult getIfModifiedSinceConditionImpl(
	  final HttpServletRequest req, final long lastModDateRaw)
	{
		return compareHeaderDateWithDate(req, "If-Modified-Since",
		  getDateForComparisonWithHeader(lastModDateRaw));
	}
	
	public static final ConditionTestResult getIfUnmodifiedSinceCondition(
	  final HttpServletRequest req, final long lastModDateRaw)
	{
		// This is the inverse of If-Modified-Since and applies to every method: a header date at
		// or after the resource time succeeds.
		return switch (compareHeaderDateWithDate(req, "If-Unmodified-Since",
		  getDateForComparisonWithHeader(lastModDateRaw)
		)) {
			case BEFORE -> ConditionTestResult.FAILURE;
			case AFTER -> ConditionTestResult.SUCCESS;
			case SAME -> ConditionTestResult.SUCCESS;
			default -> ConditionTestResult.PARAMETER_NOT_PRESENT_OR_INVALID;
		};
	}
	
	public static final ConditionTestResult getIfRangeCondition(
	  final HttpServletRequest req, final long lastModDateRaw)
	{
		// Only an exact one-second match succeeds. An If-Range value that is not a date, such as
		// an entity tag, reads as invalid through getDateHeaderRaw.
		return switch(getIfRangeConditionImpl(req, lastModDateRaw)) {
		  case AFTER, BEFORE -> ConditionTestResult.FAILURE;
		  case SAME -> ConditionTestResult.SUCCESS;
		  case NOT_PRESENT_OR_INVALID -> ConditionTestResult.PARAMETER_NOT_PRESENT_OR_INVALID;
		};
	}
	
	private static final HeaderDateComparisonResult getIfRangeConditionImpl(
	  final HttpServletRequest req, final long lastModDateRaw)
	{
		return compareHeaderDateWithDate(req, "If-Range",
		  getDateForComparisonWithHeader(lastModDateRaw)
		);
	}
	
	
}
